/*
 * Draws a seek bar whose track is split into coloured horizontal segments, one per ProgressItem
 * given to initData. The segments are painted left to right, and then the standard bar and thumb
 * are drawn over them.
 */
package com.selnovio.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.List;

public class InputPowerSeekBar extends AppCompatSeekBar {

    /**
     * progressItemPercentage is a share of the full width out of 100. color is a colour resource
     * id, resolved with getResources().getColor at draw time.
     */
    public static class ProgressItem {
        public float progressItemPercentage;
        public int color;
    }

    private List<ProgressItem> mProgressItemsList;

    public InputPowerSeekBar(Context context) {
        super(context);
    }

    public InputPowerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputPowerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keeps the given list itself rather than a copy of its items; onDraw reads it on every pass,
     * so a change shows after the next invalidate.
     */
    public void initData(List<ProgressItem> progressItemsList) {
        mProgressItemsList = progressItemsList;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgressItemsList.size() > 0) {
            int progressBarWidth = getWidth();
            int progressBarHeight = getHeight();
            int thumboffset = getThumbOffset();
            int lastProgressX = 0;
            int progressItemWidth, progressItemRight;
            for (int i = 0; i < mProgressItemsList.size(); i++) {
                ProgressItem progressItem = mProgressItemsList.get(i);

                Paint progressPaint = new Paint();
                progressPaint.setColor(getResources().getColor(progressItem.color));

                // Width is truncated to whole pixels. For example, on a 1000 px bar 42.857 percent
                // gives 428 and 57.143 gives 571, which add up to 999.
                progressItemWidth = (int) (progressItem.progressItemPercentage * progressBarWidth / 100);

                progressItemRight = lastProgressX + progressItemWidth;
                //for last item give right to progress item to maximum
                if (i == mProgressItemsList.size() - 1 && progressItemRight != progressBarWidth) {
                    // In the example above, the last right edge moves from 999 to 1000, so no
                    // strip is left unpainted.
                    progressItemRight = progressBarWidth;
                }
                Rect progressRect = new Rect();
                // Each rectangle starts where the previous one ended and is inset by half the
                // thumb offset at top and bottom.
                progressRect.set(lastProgressX, thumboffset / 2, progressItemRight, progressBarHeight - thumboffset / 2);
                canvas.drawRect(progressRect, progressPaint);
                lastProgressX = progressItemRight;
            }
            // Runs after the segments, so the standard track and thumb paint on top of them.
            super.onDraw(canvas);
        }
    }
}
