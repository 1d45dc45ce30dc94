package com.selnovio.report;

import android.graphics.Bitmap;

import com.selnovio.report.impl.TreportC;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to render bitmaps of the link maps.
 */
public class LinkMapRenderer {

    public LinkMapRenderer() {

    }

    /**
     * Converts a packed RGB buffer (3 bytes per pixel, row-major, no row padding) into an opaque
     * ARGB_8888 bitmap. For example, w=4 and h=2 need exactly 24 bytes, otherwise this throws.
     */
    private static Bitmap makeBitmapFromBuffer(byte[] buff, int w, int h) {
        if (buff.length != w * h * 3) {
            throw new IllegalStateException("buff should be in RGB format");
        }

        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixel at x=2, y=1 with w=4 starts at byte (1*4)*3 + 2*3 = 18.
                int index = (y * w) * 3 + x * 3;
                // The & 0xff stops sign extension, so byte 0x80 gives 128 instead of -128 and does
                // not spill into the alpha bits.
                int r = (buff[index] & 0xff) << 16;
                int g = (buff[index + 1] & 0xff) << 8;
                int b = buff[index + 2] & 0xff;
                // The source has no alpha channel, so every pixel is fully opaque.
                int alpha = 0xff000000;
                colors[y * w + x] = alpha | r | g | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Renders a link map bitmap for given SOR files.
     *
     * @param sors              SOR files
     * @param width             width of the bitmap
     * @param macrobendsThresh  macro bend threshold
     * @param unit              distance units
     * @return link map bitmap
     * @throws EOFException     in case of problems with SOR handles
     * @throws ReportException in case of problems with internal native lib
     */
    public Bitmap render(List<SorHandle> sors, int width, double macrobendsThresh, TreportC.DistanceUnit unit) throws EOFException, ReportException {
        ExceptionsUtils.throwIfArgumentIsNull(sors, "sors");
        if (sors.isEmpty()) {
            throw new IllegalArgumentException("sors can't be empty");
        }
        // Both handles start at 0 so the finally block can free them whichever step fails.
        long mapHandle = 0, tListHandle = 0;
        try {
            tListHandle = TreportC.makeTraceReportInput();
            if (tListHandle == 0) {
                throw new IllegalStateException("can't create traces list");
            }
            List<byte[]> sorsData = new ArrayList<>(sors.size());
            getDataListFromSorHandle(sors, sorsData);
            for (byte[] e : sorsData) {
                if (TreportC.addTraceToTraceReportInput(tListHandle, e, "trace-name", 0) == 0) {
                    throw new ReportException("can't add trace to traces list; broken sor data ?");
                }
            }

            mapHandle = TreportC.makeLinkMap(tListHandle, macrobendsThresh);
            if (mapHandle == 0) {
                throw new IllegalStateException("can't create link map");
            }

            // The map is rendered before the finally block frees it. The returned bitmap holds its
            // own Java-side pixels, so it stays usable after the frees.
            return render(mapHandle, width, unit);
        } finally {
            TreportC.freeReportInput(tListHandle);
            TreportC.freeLinkMap(mapHandle);
        }
    }

    /**
     * Same contract as the serializer's helper: order is kept and a null element throws
     * IllegalArgumentException.
     */
    private void getDataListFromSorHandle(List<SorHandle> list, List<byte[]> dataList) throws EOFException {
        for (SorHandle s : list) {
            if (s == null) {
                throw new IllegalArgumentException("one of sors is null");
            }
            byte[] data = SorUtils.serialize(s);
            dataList.add(data);
        }
    }

    /**
     * Renders a link map bitmap for a link map which is deserialized from JSON.
     *
     * @param json          JSON of the link map
     * @param width         width of the bitmap
     * @param unit          distance units
     * @return link map bitmap
     *
     * @throws ReportException in case of problems with internal native lib
     */
    public Bitmap render(String json, int width, TreportC.DistanceUnit unit) throws ReportException {
        ExceptionsUtils.throwIfArgumentIsNull(json, "json");
        // The map handle is freed in finally even when deserialization returned 0.
        long map = 0;
        try {
            map = TreportC.deserializeLinkMapFromJson(json);
            if (map == 0) {
                throw new ReportException("can't deserialize link map");
            }
            return render(map, width, unit);
        } finally {
            TreportC.freeLinkMap(map);
        }
    }

    /**
     * Renders a link map bitmap for a given SOR.
     *
     * @param sor              SOR file
     * @param width            width of the bitmap
     * @param macrobendsThresh macrobend threshold
     * @param unit             distance units
     * @throws EOFException    in case of problems with SOR handles
     * @throws ReportException in case of problems with internal native lib
     */
    public Bitmap render(SorHandle sor, int width, double macrobendsThresh,
                         TreportC.DistanceUnit unit) throws EOFException, ReportException {
        // A null sor reaches the list overload and fails there with IllegalArgumentException.
        List<SorHandle> list = new ArrayList<>();
        list.add(sor);
        return render(list, width, macrobendsThresh, unit);
    }

    /**
     * Renders a bitmap for a native link map handle.
     */
    public Bitmap render(long mapHandle, int width, TreportC.DistanceUnit unit) {
        // Width is checked before any native allocation. The height is not a parameter and comes
        // back from the rendered image.
        if (width <= 0) {
            throw new IllegalArgumentException("width/height should be > 0");
        }
        long rHandle = 0, iHandle = 0;
        try {
            // This check sits inside try, so the finally block still runs with both handles at 0.
            if (mapHandle == 0) {
                throw new IllegalStateException("can't render null link map");
            }

            rHandle = TreportC.makeCairoLinkMapRenderer();
            if (rHandle == 0) {
                throw new IllegalStateException("can't create link map renderer");
            }

            iHandle = TreportC.renderLinkMap(rHandle, mapHandle, width, 100, unit);
            if (iHandle == 0) {
                throw new IllegalStateException("can't render link map");
            }

            // The real image size is read back from the image handle instead of assuming it equals
            // the requested width. Both sizes must be positive before the pixels are read.
            int w = TreportC.getImageWidth(iHandle);
            if (w <= 0) {
                throw new IllegalStateException("link map image has wrong size");
            }
            int h = TreportC.getImageHeight(iHandle);
            if (h <= 0) {
                throw new IllegalStateException("link map image has wrong size");
            }

            byte[] data = TreportC.getImageData(iHandle);

            return makeBitmapFromBuffer(data, w, h);
        } finally {
            // The caller owns mapHandle. This method frees only the renderer and the image it
            // created.
            TreportC.freeLinkMapRenderer(rHandle);
            TreportC.freeImage(iHandle);
        }
    }
}
