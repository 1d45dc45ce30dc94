package com.selnovio.gui;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws a trace into the RGB_565 pixels of a bitmap: for each pixel column, a vertical line over
 * the level range the trace covers in that column, joined to the previous column.
 * <p>
 * Pan and zoom are fractions of the trace's own extent, as in PanAndZoom: column x shows the
 * distances from panX + zoomX * x / width to panX + zoomX * (x + 1) / width of the length range,
 * and row y the level (panY + zoomY * y / height) of the level range down from the maximum level.
 */
public class SorDrawer {

    public static void draw(SorHandle sorHandle, float zoomX, float zoomY, float panX, float panY,
                            Bitmap bitmap, ByteBuffer pixels, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = bitmap.getRowBytes();
        if (width <= 0 || height <= 0 || zoomX <= 0 || zoomY <= 0) {
            return;
        }
        double minLength = SorInfo.getMinLength(sorHandle);
        double maxLength = SorInfo.getMaxLength(sorHandle);
        double minLevel = SorInfo.getMinLevel(sorHandle);
        double maxLevel = SorInfo.getMaxLevel(sorHandle);
        double lengthRange = maxLength - minLength;
        double levelRange = maxLevel - minLevel;

        short pixel = (short) (((Color.red(color) >> 3) << 11) | ((Color.green(color) >> 2) << 5) | (Color.blue(color) >> 3));
        ByteBuffer buffer = pixels.duplicate().order(ByteOrder.nativeOrder());

        boolean joined = false;
        int previousTop = 0;
        int previousBottom = 0;
        for (int x = 0; x < width; x++) {
            double left = minLength + (panX + zoomX * x / width) * lengthRange;
            double right = minLength + (panX + zoomX * (x + 1) / width) * lengthRange;
            if (right < minLength || left > maxLength) {
                joined = false;
                continue;
            }
            SorInfo.MinMax levels = SorInfo.getMinMaxLevel(sorHandle, left, right);
            int top = levelToRow(levels.getMax(), maxLevel, levelRange, panY, zoomY, height);
            int bottom = levelToRow(levels.getMin(), maxLevel, levelRange, panY, zoomY, height);
            int lineTop = top;
            int lineBottom = bottom;
            if (joined) {
                // Overlap the previous column so steep slopes stay one line.
                lineTop = Math.min(top, previousBottom);
                lineBottom = Math.max(bottom, previousTop);
            }
            joined = true;
            previousTop = top;
            previousBottom = bottom;

            int from = Math.max(lineTop, 0);
            int to = Math.min(lineBottom, height - 1);
            for (int y = from; y <= to; y++) {
                buffer.putShort(y * rowBytes + x * 2, pixel);
            }
        }
        // TraceView hands the buffer straight from copyPixelsToBuffer back to copyPixelsFromBuffer,
        // which reads from the position.
        pixels.rewind();
    }

    private static int levelToRow(double level, double maxLevel, double levelRange, float panY, float zoomY, int height) {
        double row = ((maxLevel - level) / levelRange - panY) / zoomY * height;
        // Keeps far off-screen values inside int range; the caller clips to the bitmap.
        return (int) Math.round(Math.max(-1, Math.min(height, row)));
    }
}
