// Stand-in for the PDF viewer library's view (com.radaee.*), which no package registry serves.
package com.radaee.viewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a PDF document's bytes and shows its page count: page rendering
 * (android.graphics.pdf.PdfRenderer) does not run under Robolectric.
 */
public class PdfView extends TextView {
    /** A page object's dictionary entry; "/Type /Pages" (the page tree) does not match. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private byte[] document;

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the PDF document held in the bytes. */
    public void open(byte[] pdf) {
        document = pdf;
        Matcher matcher = PAGE.matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (matcher.find()) {
            pages++;
        }
        setText(String.format(Locale.US, "PDF, %d page(s)", pages));
    }

    public void close() {
        document = null;
        setText("");
    }

    public byte[] getDocument() {
        return document;
    }
}
