/*
 * Converts a length in density-independent pixels to physical pixels using the context's current
 * display metrics.
 */
package com.selnovio.utils.common;

import android.content.Context;
import android.util.TypedValue;

public final class Utils {
    private Utils() {
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
