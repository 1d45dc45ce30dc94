/*
 * Draws a marker as a stroked circle with a one-pixel dot at its center, and measures hits by the
 * straight-line pixel distance from that center.
 */
package com.selnovio.gui.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RoundMarker extends Marker {
    private class Paints {
        Paint linePaint;

        Paints() {
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2);
            linePaint.setAntiAlias(true);
        }
    }

    /**
     * Created on the first draw and reused after that.
     */
    Paints paints;
    private float radius = 15.0f;

    public RoundMarker(MarkerLayer markerLayer) {
        super(markerLayer);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    protected float getPurePixelDistance(float screenX, float screenY) {

        final float xOnScreen = markerLayer.xRelativeToPixels(x);
        final float yOnScreen = markerLayer.yRelativeToPixels(y);

        final float dx = xOnScreen - screenX;
        final float dy = yOnScreen - screenY;

        // Example: a center 30 px right of and 40 px above the touch gives 50.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    protected void draw(Canvas canvas, float areaWidth, float areaHeight) {
        if (paints == null) {
            paints = new Paints();
        }

        // ANDing with 0xa0ffffff cuts an opaque color's alpha to 0xa0 when not highlighted; a
        // highlighted marker also gets a shadow of radius 7.
        paints.linePaint.setColor(color & (isHighlighted ? 0xffffffff : 0xa0ffffff));
        paints.linePaint.setShadowLayer(isHighlighted ? 7 : 0, 0, 0, color & 0x80ffffff);

        final float xOnScreen = markerLayer.xRelativeToPixels(x);
        final float yOnScreen = markerLayer.yRelativeToPixels(y);

        canvas.drawCircle(xOnScreen, yOnScreen, radius, paints.linePaint);
        canvas.drawCircle(xOnScreen, yOnScreen, 1.0f, paints.linePaint);
    }
}
