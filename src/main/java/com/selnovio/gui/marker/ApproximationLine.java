/*
 * Holds one line segment set through the setters and draws it over a marker layer, whose
 * xRelativeToPixels and yRelativeToPixels map each endpoint to the canvas.
 */
package com.selnovio.gui.marker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selnovio.utils.common.ExceptionsUtils;

/**
 * The straight line Y = A * X + B in the layer's relative coordinates (Y down), drawn between
 * X = left and X = right through the layer's pan and zoom.
 */
public class ApproximationLine {
    private final MarkerLayer markerLayer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float left;
    private float right;
    private float a;
    private float b;

    public ApproximationLine(MarkerLayer markerLayer) {
        ExceptionsUtils.throwIfArgumentIsNull(markerLayer, "markerLayer");
        this.markerLayer = markerLayer;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.RED);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setA(float a) {
        this.a = a;
    }

    public void setB(float b) {
        this.b = b;
    }

    public void draw(Canvas canvas, int width, int height) {
        // Until right is set above left (both start at 0) nothing is drawn, and equal ends draw
        // nothing either.
        if (right <= left) {
            return;
        }
        // Example: a = 0.5, b = 0.1, left = 0.2 and right = 0.6 give the relative endpoints (0.2,
        // 0.2) and (0.6, 0.4) before mapping to pixels; width and height are not used.
        canvas.drawLine(
                markerLayer.xRelativeToPixels(left), markerLayer.yRelativeToPixels(a * left + b),
                markerLayer.xRelativeToPixels(right), markerLayer.yRelativeToPixels(a * right + b),
                paint);
    }
}
