/*
 * Lays out report content on PDF pages with the Android port of PdfBox. It keeps one open page
 * content stream and a vertical cursor y that falls from the page top as headings, text lines,
 * tables and images are drawn. begin creates the document and loads the font and logo, and newPage
 * draws the logo, the right-aligned title and a rule on every page. The other output calls first
 * check the room left above the bottom margin and open a page when needed. attach only collects
 * files, which finish embeds before saving the document to bytes and closing it; any I/O failure
 * closes the document and becomes a ReportException.
 */
package com.selnovio.report.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selnovio.report.ReportException;
import com.selnovio.report.ResourcesLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentNameDictionary;
import com.tom_roush.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes reports as PDF documents on A4 pages, in landscape or portrait orientation. Text is set
 * in the application's font (embedded as a subset); attached files become the document's embedded
 * files.
 */
public class PdfReporter extends Reporter<PdfReporter.PdfResult> {

    /**
     * The saved PDF as bytes, produced by finish.
     */
    public static final class PdfResult {
        public final byte[] pdf;

        PdfResult(byte[] pdf) {
            this.pdf = pdf;
        }
    }

    /**
     * All sizes are in PDF points; the margin applies to all four page edges.
     */
    private static final float MARGIN = 30;
    /**
     * Height of the band at the top of each page that holds the logo and the title, closed by a
     * grey rule.
     */
    private static final float HEADER_HEIGHT = 36;
    private static final float HEADING_SIZE = 13;
    private static final float TEXT_SIZE = 10;
    private static final float TABLE_SIZE = 8;
    private static final float CELL_PADDING = 3;
    private static final float GAP = 8;

    /**
     * Fixed by the constructor; width() and every position on the page derive from it.
     */
    private final PDRectangle pageSize;
    private PDDocument document;
    private PDType0Font font;
    private PDImageXObject logo;
    private String title;
    private PDPageContentStream content;
    /**
     * Top of the next thing to draw, in PDF coordinates where y grows upward, so each drawing step
     * subtracts from it.
     */
    private float y;
    /**
     * Insertion order is kept, so the embedded files are listed in the order they were attached;
     * keys are already unique names.
     */
    private final Map<String, byte[]> attachments = new LinkedHashMap<>();

    public PdfReporter(int pageOrientation) {
        if (pageOrientation == TreportC.LANDSCAPE_PAGE_ORIENTATION) {
            // Landscape swaps A4's width and height, giving a page wider than tall.
            pageSize = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
        } else if (pageOrientation == TreportC.PORTRAIT_PAGE_ORIENTATION) {
            pageSize = PDRectangle.A4;
        } else {
            // Any other value is refused at construction, before a document exists.
            throw new IllegalArgumentException("unknown page orientation " + pageOrientation);
        }
    }

    @Override
    void begin(String title, Bitmap logo) throws ReportException {
        this.title = title;
        document = new PDDocument();
        // try-with-resources closes the font stream once the font is loaded; on failure the
        // half-built document is closed so nothing stays open.
        try (InputStream fontStream = ResourcesLoader.openFont()) {
            font = PDType0Font.load(document, fontStream);
            // The logo is converted once here and reused on every page.
            this.logo = logo != null ? LosslessFactory.createFromImage(document, logo) : null;
        } catch (IOException e) {
            closeDocument();
            throw new ReportException("can't prepare the pdf document", e);
        }
        document.getDocumentInformation().setTitle(title);
    }

    private float width() {
        // Usable width between the side margins; on portrait A4 (595.28 pt wide) this is about
        // 535.3 pt.
        return pageSize.getWidth() - 2 * MARGIN;
    }

    @Override
    void newPage() throws ReportException {
        try {
            // The previous page's stream must be closed before the next page's stream is opened.
            closeContent();
            PDPage page = new PDPage(pageSize);
            document.addPage(page);
            content = new PDPageContentStream(document, page);
            float top = pageSize.getHeight() - MARGIN;
            if (logo != null) {
                float h = HEADER_HEIGHT - 6;
                // The logo is 30 pt high and keeps its aspect ratio, but is never wider than a
                // third of the usable width; e.g. a 400×100 bitmap becomes 120 pt wide, while on
                // portrait A4 the cap is about 178 pt.
                float w = Math.min(logo.getWidth() * h / logo.getHeight(), width() / 3);
                content.drawImage(logo, MARGIN, top - h, w, h);
            }
            // The title is cut to two thirds of the usable width so it does not run into the logo.
            // It is then placed against the right margin, with its baseline halfway down the
            // header band.
            String text = fit(title, TEXT_SIZE, width() * 2 / 3);
            showText(text, TEXT_SIZE, pageSize.getWidth() - MARGIN - textWidth(text, TEXT_SIZE), top - HEADER_HEIGHT / 2, Color.BLACK);
            content.setStrokingColor(0.6f, 0.6f, 0.6f);
            content.moveTo(MARGIN, top - HEADER_HEIGHT);
            content.lineTo(pageSize.getWidth() - MARGIN, top - HEADER_HEIGHT);
            content.stroke();
            // Content starts one gap below the header rule.
            y = top - HEADER_HEIGHT - GAP;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /** Starts a new page when less than height is left on this one. */
    private void ensureSpace(float height) throws ReportException {
        // content is null before the first page and after closeContent, so the first output call
        // always opens a page.
        if (content == null || y - height < MARGIN) {
            newPage();
        }
    }

    @Override
    void heading(String text) throws ReportException {
        // Reserves exactly what writeLine consumes: the font size plus the gap below the line.
        ensureSpace(HEADING_SIZE + GAP);
        writeLine(text, HEADING_SIZE, Color.BLACK);
    }

    @Override
    void text(String text, int color) throws ReportException {
        ensureSpace(TEXT_SIZE + GAP);
        writeLine(text, TEXT_SIZE, color);
    }

    private void writeLine(String text, float size, int color) throws ReportException {
        try {
            // y drops by the font size first, so the baseline sits a full line below the previous
            // cursor.
            y -= size;
            showText(fit(text, size, width()), size, MARGIN, y, color);
            y -= GAP;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    void table(Table table) throws ReportException {
        // Column count comes from the header; Table.row guarantees every row has the same number
        // of cells.
        int columns = table.header.length;
        float[] widths = new float[columns];
        try {
            for (int c = 0; c < columns; c++) {
                widths[c] = textWidth(table.header[c], TABLE_SIZE);
                for (Table.Row row : table.rows) {
                    widths[c] = Math.max(widths[c], textWidth(row.cells[c], TABLE_SIZE));
                }
                // The natural width of a column is its widest text, header included, plus padding
                // on both sides.
                widths[c] += 2 * CELL_PADDING;
            }
            // The columns share the page's width in proportion to their widest text.
            float sum = 0;
            for (float w : widths) {
                sum += w;
            }
            for (int c = 0; c < columns; c++) {
                // Scaling makes the columns fill the usable width exactly, and also shrinks them
                // when the natural widths exceed it; fit then cuts the text. E.g. natural widths
                // 60 and 140 on a 500 pt width become 150 and 350.
                widths[c] = widths[c] * width() / sum;
            }
            // With 8 pt text and 3 pt padding a row is 15 pt high.
            float rowHeight = TABLE_SIZE + 2 * CELL_PADDING + 1;
            // Room for the header plus one row, so a header is not left alone at the bottom of a
            // page.
            ensureSpace(2 * rowHeight);
            writeRow(table.header, null, widths, rowHeight, 0xFFE0E0E0);
            for (Table.Row row : table.rows) {
                // A row that would cross the bottom margin goes to a new page, which repeats the
                // header before the row.
                if (y - rowHeight < MARGIN) {
                    newPage();
                    writeRow(table.header, null, widths, rowHeight, 0xFFE0E0E0);
                }
                writeRow(row.cells, row.colors, widths, rowHeight, 0);
            }
            y -= GAP;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private void writeRow(String[] cells, int[] colors, float[] widths, float height, int background) throws IOException {
        float x = MARGIN;
        for (int c = 0; c < cells.length; c++) {
            // A cell's own colour wins over the row background; 0 in both means no fill.
            int color = colors != null && colors[c] != 0 ? colors[c] : background;
            if (color != 0) {
                setFillColor(color);
                content.addRect(x, y - height, widths[c], height);
                content.fill();
            }
            // Borders are drawn after the fill so the fill does not cover them.
            content.setStrokingColor(0.6f, 0.6f, 0.6f);
            content.addRect(x, y - height, widths[c], height);
            content.stroke();
            String text = fit(cells[c], TABLE_SIZE, widths[c] - 2 * CELL_PADDING);
            // The text baseline sits 4 pt above the cell's bottom edge.
            showText(text, TABLE_SIZE, x + CELL_PADDING, y - height + CELL_PADDING + 1, Color.BLACK);
            x += widths[c];
        }
        // The cursor moves down only once all cells of the row are drawn, since they share one top
        // edge.
        y -= height;
    }

    @Override
    void image(Bitmap bitmap, float heightShare) throws ReportException {
        // The height cap is a share of the page's content height below the header; e.g. portrait
        // A4 (841.89 pt high) with share 0.6 gives (841.89 − 60 − 36 − 8) × 0.6 ≈ 442.7 pt.
        float maxHeight = (pageSize.getHeight() - 2 * MARGIN - HEADER_HEIGHT - GAP) * heightShare;
        // The smaller factor keeps both limits and the aspect ratio; a small bitmap is scaled up
        // as well as down.
        float scale = Math.min(width() / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        ensureSpace(h + GAP);
        try {
            PDImageXObject image = LosslessFactory.createFromImage(document, bitmap);
            y -= h;
            // The image is centred horizontally between the margins.
            content.drawImage(image, MARGIN + (width() - w) / 2, y, w, h);
            y -= GAP;
        } catch (IOException e) {
            throw failed(e);
        }
    }

    @Override
    void attach(String name, byte[] data) {
        // Names must differ in the document's list of files: "a.sor", "a (2).sor", ...
        String unique = name;
        // The suffix is always built from the original name and goes before its last dot: a second
        // "a.sor" becomes "a (2).sor", a third "a (3).sor". A name without a dot, or whose only
        // dot is its first character, gets the suffix at the end, e.g. ".sor (2)".
        for (int n = 2; attachments.containsKey(unique); n++) {
            int dot = name.lastIndexOf('.');
            unique = dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")";
        }
        attachments.put(unique, data);
    }

    @Override
    PdfResult finish() throws ReportException {
        try {
            // The last page's stream must be closed before the document is saved.
            closeContent();
            if (document.getNumberOfPages() == 0) {
                // A report that drew nothing still yields one blank page.
                document.addPage(new PDPage(pageSize));
            }
            if (!attachments.isEmpty()) {
                Map<String, PDComplexFileSpecification> files = new LinkedHashMap<>();
                for (Map.Entry<String, byte[]> e : attachments.entrySet()) {
                    // Each attachment becomes an embedded file stream from its bytes, with its
                    // size and a generic binary subtype.
                    PDEmbeddedFile file = new PDEmbeddedFile(document, new ByteArrayInputStream(e.getValue()));
                    file.setSize(e.getValue().length);
                    file.setSubtype("application/octet-stream");
                    PDComplexFileSpecification spec = new PDComplexFileSpecification();
                    spec.setFile(e.getKey());
                    // The plain and Unicode file names are set to the same unique key, and so are
                    // the plain and Unicode embedded streams.
                    spec.setFileUnicode(e.getKey());
                    spec.setEmbeddedFile(file);
                    spec.setEmbeddedFileUnicode(file);
                    files.put(e.getKey(), spec);
                }
                PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
                tree.setNames(files);
                PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
                names.setEmbeddedFiles(tree);
                document.getDocumentCatalog().setNames(names);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole document is serialised in memory; the result carries the bytes.
            document.save(out);
            return new PdfResult(out.toByteArray());
        } catch (IOException e) {
            throw failed(e);
        } finally {
            // The document is closed whether saving worked or not; when failed has already closed
            // it, closeDocument finds null fields and does nothing.
            closeDocument();
        }
    }

    private ReportException failed(IOException e) {
        // Closes the document before handing back the exception, so callers only need to throw it;
        // afterwards the reporter has no document left.
        closeDocument();
        return new ReportException("can't write the pdf document", e);
    }

    private void closeContent() throws IOException {
        if (content != null) {
            content.close();
            content = null;
        }
    }

    private void closeDocument() {
        // Close errors are swallowed because this runs on the way out of a failure or after
        // saving. The fields are nulled below in every case, so a second call does nothing.
        try {
            if (content != null) {
                content.close();
            }
            if (document != null) {
                document.close();
            }
        } catch (IOException ignored) {
            // nothing is left to release
        }
        content = null;
        document = null;
    }

    private void setFillColor(int color) throws IOException {
        // Only the red, green and blue channels of the ARGB int are used.
        content.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    private void showText(String text, float size, float x, float baseline, int color) throws IOException {
        setFillColor(color);
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, baseline);
        content.showText(text);
        content.endText();
    }

    private float textWidth(String text, float size) throws IOException {
        // Font widths are in thousandths of the font size; e.g. a string 2500 units wide at size
        // 10 is 25 pt.
        return font.getStringWidth(printable(text)) / 1000 * size;
    }

    /** The text with what the font can't show replaced, cut with "..." to the width. */
    private String fit(String text, float size, float width) throws IOException {
        String s = printable(text);
        if (textWidth(s, size) <= width) {
            return s;
        }
        // Characters are removed one at a time from the end until the text plus "..." fits; if not
        // even "..." fits, the loop empties the text and "..." alone is returned.
        while (!s.isEmpty() && textWidth(s + "...", size) > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    private String printable(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            // The loop walks by code point, so characters outside the Basic Multilingual Plane are
            // tested whole.
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            String c = new String(Character.toChars(cp));
            // Control characters such as tabs and line breaks are shown as spaces.
            if (Character.isISOControl(cp)) {
                out.append(' ');
                continue;
            }
            try {
                // Encoding serves as the test for whether the font has a glyph for the character;
                // the result itself is not kept.
                font.encode(c);
                out.append(c);
            } catch (IllegalArgumentException | IOException e) {
                // arrows (as in "A→B") are written as ASCII arrows, anything else as "?"
                out.append(cp == '\u2192' ? "->" : cp == '\u2190' ? "<-" : "?");
            }
        }
        return out.toString();
    }
}
