/*
 * Shows text in a PopupWindow below an anchor and closes it on a timer. showToolTip sets the text,
 * shows the popup and restarts the timer, and the dismiss listener drops any pending timer however
 * the popup closes.
 */
package com.selnovio.gui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnovio.utils.common.Utils;

/**
 * A text tooltip shown under its anchor view. It closes on a touch outside it or after 5 s.
 */
public class TooltipWindow {
    private static final long SHOW_DURATION_MS = 5000;

    private final PopupWindow popupWindow;
    private final TextView tvText;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the timer runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };

    public TooltipWindow(Activity activity) {
        tvText = new TextView(activity);
        int padding = (int) Utils.dpToPx(8, activity);
        tvText.setPadding(padding, padding, padding, padding);
        tvText.setTextColor(Color.WHITE);
        tvText.setBackgroundColor(0xE0303030);

        popupWindow = new PopupWindow(tvText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that touches outside the popup reach it and close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOnDismissListener(() -> handler.removeCallbacks(dismissRunnable));
    }

    public boolean isTooltipShown() {
        return popupWindow.isShowing();
    }

    public void showToolTip(View anchor, String text) {
        tvText.setText(text);
        popupWindow.showAsDropDown(anchor);
        // Removing the old timer first gives a repeated call a full 5 s instead of closing on the
        // earlier schedule.
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, SHOW_DURATION_MS);
    }
}
