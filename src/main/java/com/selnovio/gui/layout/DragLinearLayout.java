package com.selnovio.gui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical LinearLayout whose rows, added with addDragView, can be reordered by dragging their
 * handle. The dragged row follows the finger; once its centre passes a neighbour's centre the two
 * swap places, and the swap listener is called after the children are in their new order. Near
 * the edges of the container scroll view (if one is set) the drag scrolls it.
 */
public class DragLinearLayout extends LinearLayout {
    private static final float SCROLL_EDGE_FRACTION = 0.15f;
    private static final float SCROLL_STEP_DP = 8;
    private static final float DRAGGED_ALPHA = 0.8f;

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;

    /**
     * The row being dragged, or null. startRawY and startScrollY are taken when the drag starts.
     * layoutShift is how far the row's layout slot has moved since then through swaps.
     */
    private View draggedView;
    private float startRawY;
    private int startScrollY;
    private int layoutShift;
    private float dragOffset;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The dragged row is drawn last so it stays above the rows it passes.
        setChildrenDrawingOrderEnabled(true);
    }

    public void addDragView(final View child, View handle) {
        addView(child);
        handle.setOnTouchListener((v, event) -> onHandleTouch(child, event));
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    public void setContainerScrollView(ScrollView containerScrollView) {
        this.containerScrollView = containerScrollView;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        int draggedIndex = draggedView == null ? -1 : indexOfChild(draggedView);
        if (draggedIndex < 0) {
            return drawingPosition;
        }
        if (drawingPosition == childCount - 1) {
            return draggedIndex;
        }
        return drawingPosition < draggedIndex ? drawingPosition : drawingPosition + 1;
    }

    private boolean onHandleTouch(View child, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (draggedView != null || indexOfChild(child) < 0) {
                    return false;
                }
                draggedView = child;
                startRawY = event.getRawY();
                startScrollY = getContainerScrollY();
                layoutShift = 0;
                dragOffset = 0;
                child.setAlpha(DRAGGED_ALPHA);
                // Keeps the scroll view from taking over the gesture.
                requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != child) {
                    return false;
                }
                scrollContainerNearEdges(event.getRawY());
                onDrag(event.getRawY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedView != child) {
                    return false;
                }
                child.setTranslationY(0);
                child.setAlpha(1.0f);
                draggedView = null;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void onDrag(float rawY) {
        dragOffset = rawY - startRawY + (getContainerScrollY() - startScrollY);
        draggedView.setTranslationY(dragOffset - layoutShift);
        // Until the next layout pass the rows' tops are stale, so no further swap is decided.
        if (isLayoutRequested()) {
            return;
        }
        int index = indexOfChild(draggedView);
        float center = draggedView.getTop() + draggedView.getTranslationY() + draggedView.getHeight() / 2.0f;
        if (index + 1 < getChildCount()) {
            View next = getChildAt(index + 1);
            if (center > next.getTop() + next.getHeight() / 2.0f) {
                swap(index, index + 1, slotHeight(next));
                return;
            }
        }
        if (index > 0) {
            View previous = getChildAt(index - 1);
            if (center < previous.getTop() + previous.getHeight() / 2.0f) {
                swap(index, index - 1, -slotHeight(previous));
            }
        }
    }

    /**
     * Moves the neighbour to the other side of the dragged row. The dragged row itself stays
     * attached, so its handle keeps receiving the gesture.
     */
    private void swap(int draggedIndex, int neighbourIndex, int shift) {
        View neighbour = getChildAt(neighbourIndex);
        removeViewAt(neighbourIndex);
        addView(neighbour, draggedIndex);
        layoutShift += shift;
        draggedView.setTranslationY(dragOffset - layoutShift);
        if (swapListener != null) {
            swapListener.onSwap(draggedView, draggedIndex, neighbour, neighbourIndex);
        }
    }

    private int slotHeight(View view) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        return view.getHeight() + params.topMargin + params.bottomMargin;
    }

    private void scrollContainerNearEdges(float rawY) {
        if (containerScrollView == null) {
            return;
        }
        int[] location = new int[2];
        containerScrollView.getLocationOnScreen(location);
        float y = rawY - location[1];
        float edge = containerScrollView.getHeight() * SCROLL_EDGE_FRACTION;
        int step = (int) (SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
        if (y < edge) {
            containerScrollView.scrollBy(0, -step);
        } else if (y > containerScrollView.getHeight() - edge) {
            containerScrollView.scrollBy(0, step);
        }
    }

    private int getContainerScrollY() {
        return containerScrollView == null ? 0 : containerScrollView.getScrollY();
    }
}
