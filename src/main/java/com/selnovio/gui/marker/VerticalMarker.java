/*
 * Draws one marker as a thin blue line over the top fraction of the canvas, a thicker line in the
 * marker's color below it, a ring at its y position, and its name on a colored tag at the bottom.
 * Hit testing uses only horizontal pixel distance, so a touch anywhere in the marker's column
 * counts. Highlighted markers get a shadow and keep their alpha; the others have alpha capped at
 * 0xA0.
 */
package com.selnovio.gui.marker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

public class VerticalMarker extends Marker {
    /**
     * Доля высоты сверху, занятая тонкой линией; ниже рисуется основная линия маркера.
     */
    private float topBottomPartsRatio;
    /**
     * Created on the first draw and reused afterwards.
     */
    private Paints paints;

    private static class Paints {
        Paint linePaint = new Paint();
        Paint textPaint;
        Paint textBackgroundPaint;

        Paints() {
            linePaint.setStyle(Paint.Style.STROKE);
            textPaint = new TextPaint();
            textPaint.setColor(0x80000000);
            textPaint.setTextAlign(Paint.Align.CENTER);

            float textSizeSp = 20;
            float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, Resources.getSystem().getDisplayMetrics());
            textPaint.setTextSize(textSizePx);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            textBackgroundPaint = new Paint();
            textBackgroundPaint.setStyle(Paint.Style.FILL);
            textBackgroundPaint.setAlpha(255);
        }
    }

    public VerticalMarker(MarkerLayer markerLayer) {
        // Leaves topBottomPartsRatio at 0, so the pencil line has zero height and the main line
        // starts at the top.
        super(markerLayer);
    }

    public VerticalMarker(MarkerLayer markerLayer, float topBottomPartsRatio) {
        super(markerLayer);
        if (topBottomPartsRatio < 0)
            throw new IllegalArgumentException("topBottomPartsRatio should be >= 0.0");
        this.topBottomPartsRatio = topBottomPartsRatio;
    }

    @Override
    protected float getPurePixelDistance(float touchX, float touchY) {
        // The added 1 keeps the distance at least 1, even for a touch exactly on the line.
        return Math.abs(markerLayer.xRelativeToPixels(x) - touchX) + 1.0f;
    }

    @Override
    protected void draw(Canvas canvas, float canvasWidth, float canvasHeight) {
        if (paints == null) {
            paints = new Paints();
        }

        // ставим тень, только если локальный маркер выделен
        paints.linePaint.setShadowLayer(isHighlighted ? 7 : 0, 0, 0, color & 0x80FFFFFF);

        float xPos = markerLayer.xRelativeToPixels(x);
        float yPos = markerLayer.yRelativeToPixels(y);

        // рисуем карандашную линию
        {
            int pencilWidth = 2;
            paints.linePaint.setStrokeWidth(pencilWidth);

            // карандаш синего цвета
            paints.linePaint.setColor(~0xFFFF00 & (isHighlighted ? 0xFFFFFFFF : 0xA0FFFFFF));
            float pencilHeight = canvasHeight * topBottomPartsRatio;
            canvas.drawLine(xPos, 0, xPos, pencilHeight, paints.linePaint);
        }

        int markerThickness = 4;

        // рисуем маркер
        {
            paints.linePaint.setStrokeWidth(markerThickness);

            paints.linePaint.setColor(color & (isHighlighted ? 0xFFFFFFFF : 0xA0FFFFFF));
            // A 5 px gap separates the pencil line from the main line.
            float startLineY = (topBottomPartsRatio == 0 ? 0 : ((topBottomPartsRatio * canvasHeight) + 5));
            float stopLineY = canvasHeight;
            canvas.drawLine(xPos, startLineY, xPos, stopLineY, paints.linePaint);
        }

        // рисуем точку маркера
        {
            int pointThickness = markerThickness - 1;
            // Uses the stroke paint, so the dot is a ring of radius 3 in the main line's color and
            // width.
            canvas.drawCircle(xPos, yPos, pointThickness, paints.linePaint);
        }

        // рисуем фон для текста
        if (getName() != null) {
            RectF textBackground = new RectF(0, 0, paints.textPaint.measureText(getName()), paints.textPaint.getTextSize());
            textBackground.offset(xPos - (textBackground.width() / 2.0f), canvasHeight - textBackground.height());
            // The negative inset widens the box by half its width on each side, so text 30 px wide
            // gets a 60 px tag centered on the marker.
            textBackground.inset((-textBackground.width() / 2.0f), 0);

            paints.textBackgroundPaint.setColor(paints.linePaint.getColor());

            canvas.drawRect(textBackground, paints.textBackgroundPaint);

            // рисуем текст
            canvas.drawText(getName(), textBackground.centerX(), textBackground.bottom - 2, paints.textPaint);
        }
    }
}
