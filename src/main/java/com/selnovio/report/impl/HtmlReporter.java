/*
 * Builds an HTML report in memory, in one StringBuilder. begin writes the head, the style and the
 * title. Each newPage closes the page div opened before it and opens another, and the other
 * writers append to whatever is open. finish closes the last page and the body and returns the
 * UTF-8 page with every picture gathered on the way. Each picture is encoded once to PNG and
 * referenced by a relative path, so the caller must store the returned images under those paths
 * beside the page.
 */
package com.selnovio.report.impl;

import android.graphics.Bitmap;

import com.selnovio.report.ReportException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes reports as one HTML page with its pictures as PNG files in a folder beside the page (the
 * page names them as "&lt;imagesDirName&gt;/imageN.png"). Attached files are left out.
 */
public class HtmlReporter extends Reporter<HtmlReporter.HtmlResult> {

    /** A picture of the page: its path relative to the page and its PNG file. */
    public static final class HtmlImage {
        public String path;
        public byte[] pngImage;
    }

    /** The page (UTF-8) and its pictures. */
    public static final class HtmlResult {
        public byte[] page;
        public List<HtmlImage> images = new ArrayList<>();
    }

    private static final String STYLE = "body{font-family:Roboto,sans-serif;font-size:10pt}"
            + "table{border-collapse:collapse;margin-bottom:8px}"
            + "th,td{border:1px solid #999;padding:2px 4px}th{background:#e0e0e0}"
            + "img{max-width:100%}.page{page-break-before:always}";

    private final String title;
    private final String imagesDirName;
    /**
     * Holds the whole page until finish encodes it. images is handed to the result as it is, so
     * each picture keeps the number addImage gave it.
     */
    private final StringBuilder html = new StringBuilder();
    private final List<HtmlImage> images = new ArrayList<>();
    /**
     * Tells newPage and finish whether a page div is still open, so each div is closed exactly
     * once.
     */
    private boolean pageOpen;

    public HtmlReporter(String title, String imagesDirName) {
        this.title = title != null ? title : "";
        // A null or empty folder name falls back to "images", so picture paths never start with a
        // bare slash.
        this.imagesDirName = imagesDirName != null && !imagesDirName.isEmpty() ? imagesDirName : "images";
    }

    @Override
    void begin(String reportTitle, Bitmap logo) throws ReportException {
        // A null title given to the constructor became "" and so also falls back to the report's
        // own title.
        String pageTitle = title.isEmpty() ? reportTitle : title;
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(escape(pageTitle))
                .append("</title><style>").append(STYLE).append("</style></head><body>\n");
        if (logo != null) {
            // The logo is added before any other picture, so it always becomes image1.png.
            html.append("<img src=\"").append(addImage(logo)).append("\" alt=\"logo\" style=\"height:48px\">\n");
        }
        html.append("<h1>").append(escape(pageTitle)).append("</h1>\n");
    }

    @Override
    void newPage() {
        if (pageOpen) {
            html.append("</div>\n");
        }
        html.append("<div class=\"page\">\n");
        pageOpen = true;
    }

    @Override
    void heading(String text) {
        html.append("<h2>").append(escape(text)).append("</h2>\n");
    }

    @Override
    void text(String text, int color) {
        html.append("<p style=\"color:").append(cssColor(color)).append("\">").append(escape(text)).append("</p>\n");
    }

    @Override
    void table(Table table) {
        html.append("<table><tr>");
        for (String cell : table.header) {
            html.append("<th>").append(escape(cell)).append("</th>");
        }
        html.append("</tr>\n");
        for (Table.Row row : table.rows) {
            html.append("<tr>");
            for (int c = 0; c < row.cells.length; c++) {
                // A colour of 0 means the cell has no background. The colors array must be at
                // least as long as the cells of its row.
                html.append(row.colors[c] != 0 ? "<td style=\"background:" + cssColor(row.colors[c]) + "\">" : "<td>")
                        .append(escape(row.cells[c])).append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n");
    }

    @Override
    void image(Bitmap bitmap, float heightShare) throws ReportException {
        html.append("<p><img src=\"").append(addImage(bitmap)).append("\" alt=\"\"></p>\n");
    }

    @Override
    void attach(String name, byte[] data) {
        // an HTML page carries no files; the caller sends the traces beside it
    }

    @Override
    HtmlResult finish() {
        if (pageOpen) {
            html.append("</div>\n");
        }
        html.append("</body></html>\n");
        HtmlResult result = new HtmlResult();
        result.page = html.toString().getBytes(StandardCharsets.UTF_8);
        result.images = images;
        return result;
    }

    private String addImage(Bitmap bitmap) throws ReportException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
            throw new ReportException("can't encode an image of the report as png");
        }
        // Pictures are numbered from 1 in the order they are added: with the folder "img" and two
        // pictures before, this one is "img/image3.png".
        String path = imagesDirName + "/image" + (images.size() + 1) + ".png";
        HtmlImage image = new HtmlImage();
        image.path = path;
        image.pngImage = png.toByteArray();
        images.add(image);
        // Only the copy written into the src attribute is escaped; HtmlImage keeps the raw path
        // for the file name.
        return escape(path);
    }

    private static String cssColor(int color) {
        // The alpha byte is dropped and the rest is written as six hex digits: 0xFF2E7D32 becomes
        // "#2e7d32".
        return String.format(Locale.US, "#%06x", color & 0xFFFFFF);
    }

    private static String escape(String text) {
        // text must not be null. Single quotes are left as they are, since every attribute here is
        // written in double quotes.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
