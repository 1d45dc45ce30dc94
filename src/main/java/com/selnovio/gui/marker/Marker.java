/*
 * Holds a marker's state in relative coordinates, x and y normally from 0 to 1 of the trace, with
 * color, highlight, name and type. Subclasses supply hit distance and drawing, which the owning
 * MarkerLayer calls through getPixelDistance and draw.
 */
package com.selnovio.gui.marker;

import android.graphics.Canvas;
import android.graphics.Color;

import com.selnovio.utils.common.ExceptionsUtils;

public abstract class Marker {
    /**
     * When false, MarkerLayer.recalculateIntersections leaves y as it was set.
     */
    private boolean isDependsOnTrace = true;
    /**
     * Extra pixels added to every hit distance; see getPixelDistance.
     */
    private float slipperiness;
    protected boolean isHighlighted;
    protected float x;
    protected float y;
    protected int color = Color.BLUE;
    /**
     * Set by MarkerLayer to the pixel y of the touch that started a drag.
     */
    private float touchY;
    private String name;
    private int type;
    protected MarkerLayer markerLayer;

    public Marker(MarkerLayer markerLayer) {
        ExceptionsUtils.throwIfArgumentIsNull(markerLayer, "markerLayer");
        this.markerLayer = markerLayer;
    }

    public void setSlipperiness(float slipperiness) {
        this.slipperiness = slipperiness;
    }

    public boolean isDependsOnTrace() {
        return isDependsOnTrace;
    }

    public void setDependsOnTrace(boolean dependsOnTrace) {
        isDependsOnTrace = dependsOnTrace;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isHighlighted() {
        return isHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        isHighlighted = highlighted;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getTouchY() {
        return touchY;
    }

    public void setTouchY(float touchY) {
        this.touchY = touchY;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    /**
     * Negative type values mark merge markers; zero, the default, does not.
     */
    public boolean isMergeType() {
        return type < 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * MarkerLayer picks the closest marker whose result is below 50 px, so slipperiness makes a
     * marker harder to grab. Example: a pure distance of 45 with slipperiness 10 gives 55, and the
     * marker is not picked.
     */
    public float getPixelDistance(float screenX, float screenY) {
        float distance = getPurePixelDistance(screenX, screenY);

        return distance + slipperiness;
    }

    /**
     * vozvraschajet **absoljutnoje** rastojanije ot markera do tochki (X,Y)
     */
    protected abstract float getPurePixelDistance(float screenX, float screenY);

    /**
     * Рисует маркер
     * <p>
     * areaWidth Ширина области
     * areaHeight Высота области
     */
    protected abstract void draw(Canvas canvas, float areaWidth, float areaHeight);
}
