package com.selnovio.utils.common;

import android.util.DisplayMetrics;
import android.view.View;

public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Makes the dialog content at least the given fractions of the display width and height.
     * Returns the same view, so the call can wrap setView's argument.
     */
    public static View changeSizeDialog(View view, float widthFraction, float heightFraction) {
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        view.setMinimumWidth((int) (displayMetrics.widthPixels * widthFraction));
        view.setMinimumHeight((int) (displayMetrics.heightPixels * heightFraction));
        return view;
    }
}
