/*
 * A FrameLayout that can be collapsed to zero size along one axis and expanded back to the size it
 * first measured. The parent toolbar sets the axis. It then calls expand for an instant change or
 * animateExpanding for a 150 ms animation between zero and that remembered size.
 */
package com.selnovio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PulldownToolbarContent extends FrameLayout {

    /**
     * Natural size captured at the first measure pass; -1 means not measured yet.
     */
    private int height = -1;
    private int width = -1;

    private boolean isExpandingHorizontal = false;

    public PulldownToolbarContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateExpanding(boolean isExpanded){
        ExpandCollapseAnimation.Orientation orientation = isExpandingHorizontal ?
                ExpandCollapseAnimation.Orientation.HORIZONTAL_ANIMATION : ExpandCollapseAnimation.Orientation.VERTICAL_ANIMATION;
        ExpandCollapseAnimation animation = new ExpandCollapseAnimation(this, orientation, getStartSize(isExpanded), getEndSize(isExpanded));
        animation.setDuration(150);
        startAnimation(animation);
    }

    public void expand(boolean isExpanded){

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        int size = getEndSize(isExpanded);

        if ( isExpandingHorizontal ) {
            layoutParams.width = size;
        } else {
            layoutParams.height = size;
        }

        setLayoutParams(layoutParams);
    }

    public void setExpandingHorizontal(boolean isExpandingHorizontal){
        this.isExpandingHorizontal = isExpandingHorizontal;
    }

    private int getStartSize(boolean isExpanded){
        // Expanding starts from 0 and collapsing from the remembered size; with a vertical height
        // of 120, expanding runs from 0 to 120 and collapsing from 120 to 0.
        return isExpanded ? 0 : isExpandingHorizontal ? width : height;
    }

    private int getEndSize(boolean isExpanded){
        return isExpanded ? isExpandingHorizontal ? width : height : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first measurement is kept, so later passes that see a collapsed size such as 0
        // do not overwrite the full size.
        if ( height < 0 ){
            height = getMeasuredHeight();
        }
        if ( width < 0 ){
            width = getMeasuredWidth();
        }
    }
}
