package com.selnovio.report.impl;

import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentNameDictionary;
import com.tom_roush.pdfbox.pdmodel.common.PDNameTreeNode;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handle-based API of the report library: lists of traces that reports and link maps are made
 * from, and the files embedded in PDF documents. A handle is a positive number naming an object
 * held here until it is freed; 0 stands for "none" (a failed call) and freeing 0 does nothing.
 */
public final class TreportC {
    public static final int LANDSCAPE_PAGE_ORIENTATION = 0;
    public static final int PORTRAIT_PAGE_ORIENTATION = 1;

    /**
     * Distance units of the reports, in the order of the application's units (the application
     * passes its unit's ordinal).
     */
    public enum DistanceUnit {
        KILOMETERS_DISTANCE_UNIT,
        METERS_DISTANCE_UNIT,
        KILOFEET_DISTANCE_UNIT,
        FEET_DISTANCE_UNIT,
        MILES_DISTANCE_UNIT
    }

    /**
     * One trace of a list: its name, its SOR file and the parsed trace.
     */
    static final class Trace {
        final String name;
        final byte[] sor;
        final SorHandle handle;

        Trace(String name, byte[] sor, SorHandle handle) {
            this.name = name;
            this.sor = sor;
            this.handle = handle;
        }
    }

    /**
     * A file embedded in a PDF document.
     */
    private static final class EmbeddedFile {
        final String name;
        final byte[] data;

        EmbeddedFile(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private TreportC() {
    }

    private static long register(Object object) {
        long handle = lastHandle.incrementAndGet();
        objects.put(handle, object);
        return handle;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        if (!type.isInstance(object)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " for handle " + handle);
        }
        return type.cast(object);
    }

    private static void free(long handle, Class<?> type) {
        if (handle != 0) {
            get(handle, type);
            objects.remove(handle);
        }
    }

    /* Trace lists */

    private static final class TraceList {
        final List<Trace> traces = Collections.synchronizedList(new ArrayList<Trace>());
    }

    public static long makeTraceReportInput() {
        return register(new TraceList());
    }

    /**
     * Parses the SOR file and adds it to the list under the name. The last argument is reserved
     * and callers pass 0.
     *
     * @return the number of traces in the list, or 0 when the SOR file can't be read
     */
    public static int addTraceToTraceReportInput(long list, byte[] sor, String name, int reserved) {
        TraceList traceList = get(list, TraceList.class);
        SorHandle handle;
        try {
            handle = SorUtils.deserialize(sor);
        } catch (EOFException | RuntimeException e) {
            return 0;
        }
        if (handle == null) {
            return 0;
        }
        traceList.traces.add(new Trace(name, sor, handle));
        return traceList.traces.size();
    }

    public static void freeReportInput(long list) {
        free(list, TraceList.class);
    }

    static List<Trace> getTraces(long list) {
        return new ArrayList<>(get(list, TraceList.class).traces);
    }

    /* PDF documents */

    private static final class PdfFiles {
        final List<EmbeddedFile> files = new ArrayList<>();
    }

    /**
     * Reads a PDF document and keeps the files embedded in it, in the order of its name tree.
     *
     * @return the document's handle, or 0 when the bytes are not a readable PDF document
     */
    public static long parsePdfFile(byte[] pdf) {
        PdfFiles files = new PdfFiles();
        try (PDDocument document = PDDocument.load(pdf)) {
            PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
            if (names != null && names.getEmbeddedFiles() != null) {
                collectFiles(names.getEmbeddedFiles(), files.files);
            }
        } catch (IOException e) {
            return 0;
        }
        return register(files);
    }

    private static void collectFiles(PDNameTreeNode<PDComplexFileSpecification> node, List<EmbeddedFile> out) throws IOException {
        Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            for (Map.Entry<String, PDComplexFileSpecification> e : names.entrySet()) {
                PDComplexFileSpecification spec = e.getValue();
                PDEmbeddedFile file = spec.getEmbeddedFileUnicode() != null ? spec.getEmbeddedFileUnicode() : spec.getEmbeddedFile();
                if (file != null) {
                    String name = spec.getFilename() != null ? spec.getFilename() : e.getKey();
                    out.add(new EmbeddedFile(name, file.toByteArray()));
                }
            }
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
                collectFiles(kid, out);
            }
        }
    }

    public static int getEmbeddedFilesNum(long pdf) {
        return get(pdf, PdfFiles.class).files.size();
    }

    public static byte[] extractEmbeddedFile(long pdf, int index) {
        return get(pdf, PdfFiles.class).files.get(index).data.clone();
    }

    public static String getEmbeddedFileName(long pdf, int index) {
        return get(pdf, PdfFiles.class).files.get(index).name;
    }

    public static void freePdfDocument(long pdf) {
        free(pdf, PdfFiles.class);
    }

    /* Link maps (made, kept as JSON and drawn by LinkMaps) */

    /**
     * Makes the link map of the traces in the list.
     *
     * @return the link map's handle, or 0 for an empty list
     */
    public static long makeLinkMap(long traces, double macrobendThr) {
        LinkMap map = LinkMaps.make(getTraces(traces), macrobendThr);
        return map == null ? 0 : register(map);
    }

    public static void freeLinkMap(long map) {
        free(map, LinkMap.class);
    }

    public static String serializeLinkMapToJson(long map) {
        return LinkMaps.toJson(get(map, LinkMap.class));
    }

    /**
     * @return the link map's handle, or 0 when the json is not a link map
     */
    public static long deserializeLinkMapFromJson(String json) {
        LinkMap map = LinkMaps.fromJson(json);
        return map == null ? 0 : register(map);
    }

    public static long makeCairoLinkMapRenderer() {
        return register(new LinkMaps.Renderer());
    }

    public static void freeLinkMapRenderer(long renderer) {
        free(renderer, LinkMaps.Renderer.class);
    }

    /**
     * Draws the link map on an image of width x height pixels.
     *
     * @return the image's handle, or 0 for an empty size
     */
    public static long renderLinkMap(long renderer, long map, int width, int height, DistanceUnit unit) {
        LinkMaps.Image image = get(renderer, LinkMaps.Renderer.class).render(get(map, LinkMap.class), width, height, unit);
        return image == null ? 0 : register(image);
    }

    public static int getImageWidth(long image) {
        return get(image, LinkMaps.Image.class).width;
    }

    public static int getImageHeight(long image) {
        return get(image, LinkMaps.Image.class).height;
    }

    /** The image's pixels as packed RGB bytes, row by row (width * height * 3). */
    public static byte[] getImageData(long image) {
        return get(image, LinkMaps.Image.class).rgb.clone();
    }

    public static void freeImage(long image) {
        free(image, LinkMaps.Image.class);
    }
}
