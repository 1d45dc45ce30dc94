/*
 * Draws a dashed, labelled coordinate grid onto a bitmap for a given value range. draw spreads the
 * range in pixelsRect across the bitmap and picks a round step per axis with getStep. It lists the
 * grid values with getPoints and formats their labels with getLabelFormat. The two Paint objects
 * are cached, and the setters drop them so the next draw rebuilds them with the new color or text
 * size.
 */
package com.selnovio.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GridDrawer {

    private int color = Color.WHITE;
    private float textSize = 20f;
    private Paint linePaint;
    private Paint textPaint;

    public void setColor(int color) {
        this.color = color;
        linePaint = null;
        textPaint = null;
    }

    public void setTextSize(float value) {
        textSize = value;
        textPaint = null;
    }

    public void draw(Bitmap bitmap, RectF pixelsRect){
        Canvas plotCanvas = new Canvas(bitmap);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // The paints are created on the first draw and created again after color or text size
        // changes.
        createLinePaint();

        createTextPaint();

        RectF textRect = new RectF();

        // Vertical lines for the horizontal range. Each label sits half a text size to the right
        // of its line, just above the bottom edge.
        float horStep = getStep(bitmapWidth, pixelsRect.right - pixelsRect.left);
        List<Float> horPoints = getPoints(pixelsRect.left, pixelsRect.right, horStep);
        String horFormat = getLabelFormat(horStep);
        for(int i = 0; i < horPoints.size(); i++) {
            float pointValue = horPoints.get(i);
            float x = getBitmapCoordinate(bitmapWidth, pixelsRect.left, pixelsRect.right, pointValue);
            plotCanvas.drawLine(x, 0, x, bitmapHeight, linePaint);
            String text = String.format(horFormat, pointValue);
            plotCanvas.drawText(text, x + textSize * 0.5f, bitmapHeight - textSize * 0.5f, textPaint);
            // Keeps the box of the first bottom label so the first left label can be skipped where
            // the two meet in the corner.
            if (i == 0) {
                textRect = new RectF(x + textSize * 0.5f, bitmapHeight - textSize * 1.5f, x + textSize * 0.5f + textPaint.measureText(text), bitmapHeight - textSize * 0.5f);
            }
        }

        float verStep = getStep(bitmapHeight, pixelsRect.bottom - pixelsRect.top);
        List<Float> verPoints = getPoints(pixelsRect.top, pixelsRect.bottom, verStep);
        String verFormat = getLabelFormat(verStep);
        for(int i = 0; i < verPoints.size(); i++) {
            float pointValue = verPoints.get(i);
            // Flipped so that pixelsRect.top maps to the bottom of the bitmap and values grow
            // upward.
            float y = (float)bitmapHeight - getBitmapCoordinate((float)bitmapHeight, pixelsRect.top, pixelsRect.bottom, pointValue);
            plotCanvas.drawLine(0, y, bitmapWidth, y, linePaint);
            String text = String.format(verFormat, pointValue);
            RectF newRect = new RectF(textSize * 0.5f, y - textSize * 1.5f, textSize * 0.5f + textPaint.measureText(text), y - textSize * 0.5f);
            // Only the first left label is tested. If there were no bottom labels, textRect is
            // empty, does not intersect, and the label is drawn.
            if (i != 0 || !textRect.intersect(newRect)) {
                plotCanvas.drawText(text, textSize * 0.5f, y - textSize * 0.5f, textPaint);
            }
        }
    }

    private void createTextPaint() {
        if (textPaint != null) {
            return;
        }

        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
    }

    private void createLinePaint() {
        if (linePaint != null) {
            return;
        }

        linePaint = new Paint();
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));
    }

    /**
     * Returns the multiples of step in [min, max). The int cast truncates toward zero, so a
     * positive min needs one extra step: min 7 with step 5 gives 5 and then 10, while min -7
     * already starts at -5.
     */
    private List<Float> getPoints(float min, float max, float step) {
        List<Float> points = new ArrayList<Float>();
        float curPoint = step * (int)(min / step);
        if (curPoint < min) {
            curPoint += step;
        }
        while (curPoint < max) {
            points.add(curPoint);
            curPoint += step;
        }

        return points;
    }

    /**
     * Aims for about one grid line every 50 pixels, then rounds to 1, 2 or 5 times a power of ten.
     * For example, 230 units over 1000 pixels gives 11.5, which is 1.15 times 10 and becomes 20.
     */
    private float getStep(int bitmapSize, float rectSize) {
        float approxStep = rectSize / (float)bitmapSize * 50f;
        float pwr10 = (float)Math.pow(10, Math.floor(Math.log10(approxStep)));
        double step = (double)approxStep / (double)pwr10;
        if (step < 1.05) {
            step = 1.0;
        } else if(step < 2.05) {
            step = 2.0;
        } else if (step < 5.05) {
            step = 5.0;
        } else {
            step = 1.0;
            pwr10 *= 10f;
        }

        return (float)step * pwr10;
    }

    /**
     * Steps of about one or more get no decimals. Smaller steps get enough decimals to show their
     * leading digit, so 0.02 gives floor(log10) of -2 and the format %.2f.
     */
    private String getLabelFormat(float step) {
        if (step >= 0.99) {
            return "%.0f";
        }

        int decimalPlaces = -(int)Math.floor(Math.log10(step));
        return String.format("%%.%df", decimalPlaces);
    }

    /**
     * Linear map from [min, max] onto [0, bitmapSize].
     */
    private float getBitmapCoordinate(float bitmapSize, float min, float max, float value) {
        float drawableSize = max - min;
        return bitmapSize * (value - min) / drawableSize;
    }
}
