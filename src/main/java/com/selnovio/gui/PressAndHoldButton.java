/*
 * A press fires once immediately and posts a repeater on the view. Each run of the repeater fires
 * again, reposts itself and shrinks the next delay by a tenth. Release, cancel or detachment
 * removes it.
 */
package com.selnovio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Image button that calls onUpdate once on press and then repeatedly while it is held. The first
 * repeat comes after 400 ms, later ones every 100 ms, shortening to 20 ms the longer it is held.
 */
public class PressAndHoldButton extends ImageButton {
    private static final long INITIAL_DELAY_MS = 400;
    private static final long REPEAT_DELAY_MS = 100;
    private static final long MIN_REPEAT_DELAY_MS = 20;

    public interface OnUpdateListener {
        void onUpdate();
    }

    private OnUpdateListener onUpdateListener;
    private long repeatDelay;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            fireUpdate();
            // Reposts with the current delay before shrinking it, so gaps run 100, 90, 81, 72 ms
            // and so on; integer division floors each step and the max stops it at 20.
            postDelayed(this, repeatDelay);
            repeatDelay = Math.max(MIN_REPEAT_DELAY_MS, repeatDelay * 9 / 10);
        }
    };

    public PressAndHoldButton(Context context) {
        super(context);
    }

    public PressAndHoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressAndHoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any pending repeater, so a repeated down never starts a second chain.
                removeCallbacks(repeater);
                fireUpdate();
                repeatDelay = REPEAT_DELAY_MS;
                postDelayed(repeater, INITIAL_DELAY_MS);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(repeater);
                break;
        }
        // The superclass still sees every event, for pressed state and clicks, but true is
        // returned so the whole gesture keeps coming here.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeater so it does not keep posting once the view has left its window.
        removeCallbacks(repeater);
        super.onDetachedFromWindow();
    }

    private void fireUpdate() {
        // A disabled button fires nothing, though a running repeater keeps reposting until
        // release.
        if (onUpdateListener != null && isEnabled()) {
            onUpdateListener.onUpdate();
        }
    }
}
