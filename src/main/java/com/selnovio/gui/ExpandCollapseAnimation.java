/*
 * On each frame, writes a linearly interpolated size into one dimension of the view's layout
 * params and requests a layout, so the parent resizes the view as the animation runs.
 */
package com.selnovio.gui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width or height from startSize to endSize, in pixels. The last frame
 * leaves exactly endSize in the layout params.
 */
public class ExpandCollapseAnimation extends Animation {

    public enum Orientation {
        HORIZONTAL_ANIMATION,
        VERTICAL_ANIMATION
    }

    private final View view;
    private final Orientation orientation;
    private final int startSize;
    private final int endSize;

    public ExpandCollapseAnimation(View view, Orientation orientation, int startSize, int endSize) {
        this.view = view;
        this.orientation = orientation;
        this.startSize = startSize;
        this.endSize = endSize;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Times at or past 1, which an overshooting interpolator can give, are pinned to endSize;
        // otherwise, with start 0 and end 200, time 0.5 gives 0 + round(200 * 0.5) = 100.
        int size = interpolatedTime >= 1.0f ? endSize : startSize + Math.round((endSize - startSize) * interpolatedTime);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (orientation == Orientation.HORIZONTAL_ANIMATION) {
            layoutParams.width = size;
        } else {
            layoutParams.height = size;
        }
        view.requestLayout();
    }

    /**
     * Reports that the view's bounds change, as they do here through the layout params.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
