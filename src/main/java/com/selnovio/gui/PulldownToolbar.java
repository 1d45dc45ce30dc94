/*
 * A LinearLayout that pairs one PulldownToolbarButton with one PulldownToolbarContent and lets the
 * button expand or collapse the content. The two children are found once after inflation. On the
 * first layout pass the view reads which parent edge its RelativeLayout rules pin it to. It then
 * picks its orientation, moves the content to the edge side, paints both children with rounded
 * backgrounds and applies the initial expanded state. After that, each toggle of the button
 * animates the content open or closed.
 */
package com.selnovio.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selnovio.fiberizer.R;

public class PulldownToolbar  extends LinearLayout implements  CompoundButton.OnCheckedChangeListener {

    /**
     * Corner radius of the rounded backgrounds, in pixels; only the corners facing away from the
     * pinned parent edge use it.
     */
    final private int ANGLE_RADIUS = 15;

    private PulldownToolbarButton uiButton;
    private PulldownToolbarContent uiContent;

    private enum ParentAlignment{
        UNDEFINED,
        TOP,
        RIGHT,
        BOTTOM,
        LEFT
    };

    private ParentAlignment parentAlignment = ParentAlignment.UNDEFINED;

    /**
     * Fill color of the rounded backgrounds, kept when the first attribute of the PulldownToolbar
     * styleable is not set.
     */
    private int backgroundColor = 0x80808080;
    /**
     * Initial state of the button and content, replaced by the second styleable attribute when
     * present; later toggles of the button do not update it.
     */
    private boolean isExpanded = true;

    public PulldownToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index into R.styleable.PulldownToolbar, so indices 0 and 1 must
        // stay in step with the order of that styleable; recycle hands the TypedArray back for
        // reuse.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PulldownToolbar);
        backgroundColor = a.getColor(0, backgroundColor);
        isExpanded = a.getBoolean(1, isExpanded);
        a.recycle();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked animates the content open and unchecked animates it closed.
        uiContent.animateExpanding(isChecked);
    }

    @Override
    protected void onFinishInflate() {

        //
        // Find Button and Content
        //
        for (int i =0; i < getChildCount(); i++){
            View child = getChildAt(i);
            if ( child instanceof PulldownToolbarButton){
                uiButton = (PulldownToolbarButton)child;
                // The checked state is set before the listener is registered, so the initial state
                // starts no animation; uiContent, which may come later in the child list, is not
                // needed yet.
                uiButton.setChecked(isExpanded);
                uiButton.setOnCheckedChangeListener(this);
            } else if ( child instanceof PulldownToolbarContent ){
                uiContent = (PulldownToolbarContent)child;
            }
        }

        // Both kinds of child are required; if several of one kind exist, the last one found is
        // kept.
        if ( uiButton == null || uiContent == null ){
            throw new InflateException("Pulldown toolbar must contain both PulldownToolbarButton and PulldownToolbarContent");
        }

        super.onFinishInflate();

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Alignment is resolved only once: after the first layout it is no longer UNDEFINED, so
        // reordering and background setup are not repeated on later passes. If no ALIGN_PARENT
        // rule is found it stays UNDEFINED and setOrientation throws.
        if ( parentAlignment == ParentAlignment.UNDEFINED ){
            detectAlignment();
            layoutChildrenAndSelf();
        }

        super.onLayout(changed, l, t, r, b);
    }

    private void detectAlignment(){
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if ( !(layoutParams instanceof RelativeLayout.LayoutParams)){
            throw new UnsupportedOperationException("PulldownToolbar must have RelativeLayout.LatoutParams");
        }

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams)layoutParams;
        int[] rules = relativeLayoutParams.getRules();
        // Rules are tested in the order top, bottom, left, right, so a view pinned to both the top
        // and the left edge is treated as TOP.
        if ( rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 ){
            parentAlignment = ParentAlignment.TOP;
        } else if ( rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 ){
            parentAlignment = ParentAlignment.BOTTOM;
        } else if ( rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 ){
            parentAlignment = ParentAlignment.LEFT;
        } else if ( rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 ){
            parentAlignment = ParentAlignment.RIGHT;
        }
    }

    private void layoutChildrenAndSelf(){
        setOrientation();
        setChildrenOrder();
        setToolbarBackground(uiButton);
        setToolbarBackground(uiContent);
        // LEFT and RIGHT make the toolbar a row, so the content expands horizontally; TOP and
        // BOTTOM expand it vertically.
        uiContent.setExpandingHorizontal(parentAlignment == ParentAlignment.LEFT || parentAlignment == ParentAlignment.RIGHT);
        // Applies the stored initial state straight to the content's layout size, without
        // animation.
        uiContent.expand(isExpanded);
    }

    private void setOrientation(){

        switch (parentAlignment){
            case TOP:
            case BOTTOM:
                setOrientation(LinearLayout.VERTICAL);
                setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case LEFT:
            case RIGHT:
                setOrientation(LinearLayout.HORIZONTAL);
                setGravity(Gravity.CENTER_VERTICAL);
                break;
            default:
                throw new UnsupportedOperationException("Alignment is undefined or unsupported");
        }
    }

    private void setChildrenOrder(){
        switch (parentAlignment){
            case TOP:
            case LEFT:
                // For TOP and LEFT the content is moved to index 0, so it sits against the parent
                // edge with the button below it or to its right; the check avoids a needless
                // remove and re-add.
                if ( uiContent != getChildAt(0) ){
                    removeView(uiContent);
                    addView(uiContent, 0);
                }
                break;
            case BOTTOM:
            case RIGHT:
                // For BOTTOM and RIGHT the content is moved to the end, again next to the parent
                // edge, with the button above it or to its left.
                if ( uiContent != getChildAt(getChildCount()-1) ){
                    removeView(uiContent);
                    addView(uiContent);
                }
                break;
            default:
                throw new UnsupportedOperationException("Alignment is undefined or unsupported");
        }
    }

    private void setToolbarBackground(View view){

        final Drawable  btnDrawable        = view.getBackground();
        final RoundRectShape rectShape     = createRoundRect();
        final ShapeDrawable  shapeDrawable = new ShapeDrawable(rectShape);

        shapeDrawable.getPaint().setColor(backgroundColor);

        final Drawable drawable;
        // An existing background on the child is kept by layering it over the rounded shape;
        // without one, the shape alone becomes the background.
        if ( btnDrawable != null ) {
            drawable = new LayerDrawable(new Drawable[]{shapeDrawable, btnDrawable});
        } else {
            drawable = shapeDrawable;
        }

        view.setBackgroundDrawable(drawable);
    }

    private RoundRectShape createRoundRect(){
        // Outer radii come as x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. Only the corners away from the pinned edge are rounded: TOP rounds the bottom
        // two, BOTTOM the top two, LEFT the right-hand two and RIGHT the left-hand two.
        switch ( parentAlignment ) {
            case TOP:
                return new RoundRectShape(new float[]{0, 0, 0, 0, ANGLE_RADIUS, ANGLE_RADIUS,ANGLE_RADIUS,ANGLE_RADIUS}, null, null);
            case BOTTOM:
                return new RoundRectShape(new float[]{ANGLE_RADIUS, ANGLE_RADIUS,ANGLE_RADIUS,ANGLE_RADIUS, 0, 0, 0, 0}, null, null);
            case LEFT:
                return new RoundRectShape(new float[]{0, 0, ANGLE_RADIUS, ANGLE_RADIUS,ANGLE_RADIUS,ANGLE_RADIUS, 0, 0}, null, null);
            case RIGHT:
                return new RoundRectShape(new float[]{ANGLE_RADIUS, ANGLE_RADIUS, 0, 0, 0, 0, ANGLE_RADIUS, ANGLE_RADIUS}, null, null);
            default:
                throw new UnsupportedOperationException("Alignment is unsupported");
        }
    }
}
