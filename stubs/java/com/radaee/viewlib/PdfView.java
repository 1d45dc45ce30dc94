// Stand-in for the PDF viewer library's view (com.radaee.*), which no package registry serves.
// It shows every page of the document one under the other (scrolling), rendered by the PDF library the
// reports are written with (pdfbox-android); a document it can't read shows a line saying so. As the library
// does, it opens documents only once Global.Init has activated its licence.
package com.radaee.viewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.radaee.pdf.Global;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public class PdfView extends ScrollView {
    /** Pixels per PDF point: an A4 page is rendered 1190 pixels wide or high. */
    private static final float SCALE = 1.4f;

    private final LinearLayout pages;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the pages of the PDF document held in the bytes. */
    public void open(byte[] pdf) {
        pages.removeAllViews();
        scrollTo(0, 0);
        if (!Global.activated) {
            TextView message = new TextView(getContext());
            message.setText("The PDF viewer library is not licensed: the document can't be shown.");
            pages.addView(message);
            return;
        }
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(getContext());
        }
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                ImageView page = new ImageView(getContext());
                page.setAdjustViewBounds(true);
                page.setImageBitmap(renderer.renderImage(i, SCALE, ImageType.RGB));
                pages.addView(page, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        } catch (IOException e) {
            TextView message = new TextView(getContext());
            message.setText("The PDF document can't be shown: " + e.getMessage());
            pages.addView(message);
        }
    }

    public void close() {
        pages.removeAllViews();
    }
}
