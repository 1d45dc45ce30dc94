package com.selnovio.gui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.selnovio.gui.ExpandCollapseAnimation;

/**
 * Vertical panel whose first child is a header and second child the content. Both come from the
 * layout, so they are bound like any other views. A click on the header collapses or expands the
 * content with an animation; the panel starts expanded.
 */
public class ExpandableLayoutItem extends LinearLayout {
    private static final int ANIMATION_DURATION_MS = 200;

    private View content;
    private boolean isExpanded = true;
    private boolean isAnimating;

    public ExpandableLayoutItem(Context context) {
        this(context, null);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(1);
        getChildAt(0).setOnClickListener(v -> toggle());
    }

    private void toggle() {
        if (isAnimating) {
            return;
        }
        if (isExpanded) {
            animateContent(content.getHeight(), 0, false);
        } else {
            content.setVisibility(View.VISIBLE);
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            content.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            animateContent(0, content.getMeasuredHeight(), true);
        }
    }

    private void animateContent(int startHeight, int endHeight, final boolean expanding) {
        ExpandCollapseAnimation animation = new ExpandCollapseAnimation(content,
                ExpandCollapseAnimation.Orientation.VERTICAL_ANIMATION, startHeight, endHeight);
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Back to wrap_content, so later changes of the content resize the panel.
                ViewGroup.LayoutParams params = content.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.setVisibility(expanding ? View.VISIBLE : View.GONE);
                content.setLayoutParams(params);
                isExpanded = expanding;
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        content.startAnimation(animation);
    }
}
