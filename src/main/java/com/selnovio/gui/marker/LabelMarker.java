/*
 * Draws a marker as bitmaps on the trace: one bitmap held near the bottom edge at the marker's x,
 * optional span-begin and span-end bitmaps beside the point, a centered point bitmap and the name
 * under it. When those bitmaps are missing it draws only a vertical signal-power bar, or nothing.
 * Hit testing uses the horizontal distance alone. fixSpanBegin reads levels from the layer's
 * SorHandle, so that path needs the layer to be an EventLabels.
 */
package com.selnovio.gui.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;

/**
 * cursor-metka, vizualizirovannaja bitmapami s nazvanijem pod nimi
 */
public class LabelMarker extends Marker {
    /**
     * When true and the bitmaps are absent, draw shows the signal-power bar instead.
     */
    public boolean isSignalPower=false;
    public float range=0;
    private static final  double OFFSET_SIGNAL_POWER=1.5;
    /**
     * Separate from Marker's private name, so Marker.setName does not change the text draw writes;
     * a null here is drawn as "null".
     */
    public String name;
    public Bitmap bitmapSpanBegin;
    public Bitmap bitmapSpanEnd;
    public Bitmap bitmapMetka;
    public Bitmap currentBitmap;
    private MarkerLayer markerLayer;

    public LabelMarker(MarkerLayer markerLayer, String markerName) {
        super(markerLayer);
        this.markerLayer = markerLayer;
        name = markerName;
    }

    public LabelMarker(MarkerLayer markerLayer) {
        super(markerLayer);
        this.markerLayer = markerLayer;
    }

    /**
     * Ignores pixelY, so a touch anywhere in the marker's column can pick it; the added 1 keeps
     * the result at least 1. Example: marker at pixel 200 and touch at 230 give 31.
     */
    @Override
    protected float getPurePixelDistance(float pixelX, float pixelY) {
        float markerX = markerLayer.xRelativeToPixels(x);
        return Math.abs(markerX - pixelX) + 1;
    }

    protected float getPurePixelDistanceY(float pixelX, float pixelY) {
        float markerY = markerLayer.yRelativeToPixels(y);
        return Math.abs(markerY - pixelY) + 1;
    }

    @Override
    protected void draw(Canvas canvas, float width, float height) {
        float xPixel = markerLayer.xRelativeToPixels(x);
        float yPixel = markerLayer.yRelativeToPixels(y);
        // The full drawing needs both currentBitmap and bitmapMetka; with either missing, nothing
        // else is drawn.
        if (currentBitmap == null || bitmapMetka == null) {
            if(isSignalPower){
                drawSignalPower(canvas,height,yPixel);
            }
            return;
        }

        // Centered on xPixel with its top two bitmap heights above the bottom, so its bottom edge
        // sits one height above the area's bottom.
        canvas.drawBitmap(currentBitmap, xPixel - currentBitmap.getWidth() / 2, height - 2 * currentBitmap.getHeight(), new Paint());

        // Span-begin extends to the right of the point and span-end, its right edge at xPixel, to
        // the left; both are centered vertically on the point.
        if (bitmapSpanBegin != null) {
            fixSpanBegin(canvas, xPixel, yPixel);
        }
        if (bitmapSpanEnd != null) {
            canvas.drawBitmap(bitmapSpanEnd, xPixel - bitmapSpanEnd.getWidth(), yPixel - bitmapSpanEnd.getHeight() / 2, new Paint());
        }
        canvas.drawBitmap(bitmapMetka, xPixel - bitmapMetka.getWidth() / 2, yPixel - bitmapMetka.getHeight() / 2, new Paint());
        Paint textPaint = new Paint();
        textPaint.setTextSize(25);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(ContextCompat.getColor(Application.current(), R.color.light_text_color));
        // The baseline lies one full point-bitmap height plus 5 px below the point.
        canvas.drawText(String.valueOf(name), xPixel, yPixel + bitmapMetka.getHeight() + 5, textPaint);
    }

    private void drawSignalPower(Canvas canvas,float height,float yPixel){
        float zoomY=markerLayer.panAndZoom.getZoomY();
        // Bar half-height a = 1.5 / (range * zoomY) * height. Example: range 30, zoomY 0.5 and
        // height 600 give p = 0.1 and a = 60, so the bar is 120 px tall and 15 px wide at the left
        // edge, centered on yPixel.
        float p=(float) OFFSET_SIGNAL_POWER/(range*zoomY);
        float a=p*height;

        RectF rect=new RectF(0,yPixel-a,15,yPixel+a);
        Paint rectpaint=new Paint();
        rectpaint.setColor(Application.current().getBaseContext().getResources().getColor(R.color.color_signal_power));
        canvas.drawRect(rect, rectpaint);
    }

    private void fixSpanBegin(Canvas canvas, float xPixel, float yPixel) {
        // The cast throws ClassCastException unless the layer is an EventLabels.
        SorHandle sorHandle = ((EventLabels) markerLayer).sorHandle;
        // For y above 1 the span-begin bitmap is placed at a level computed from the trace, not at
        // the marker. Example: maxLevel 10, minLevel -30 and detected power 2 give (10 + 2) / 40 =
        // 0.3, which is then converted to pixels like any relative y.
        if (y > 1) {
            double minLevel = SorInfo.getMinLevel(sorHandle);
            double maxLevel = SorInfo.getMaxLevel(sorHandle);
            float normalizedSpanPower = (float) ((maxLevel + SorInfo.getSignalPowerDetected(sorHandle)) / (maxLevel - minLevel));
            float pixel = markerLayer.yRelativeToPixels(normalizedSpanPower);
            canvas.drawBitmap(bitmapSpanBegin, xPixel, pixel - bitmapSpanBegin.getHeight() / 2, new Paint());
        } else {
            canvas.drawBitmap(bitmapSpanBegin, xPixel, yPixel - bitmapSpanBegin.getHeight() / 2, new Paint());
        }

    }
}
