/*
 * Builds a text toast and, when its view is the usual LinearLayout holding a single TextView, puts
 * an icon to the left of the text. The toast is returned unshown either way.
 */
package com.selnovio.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

    public static Toast makeImageToast(Context context, int drawable, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);

        TextView tvToast = null;
        LinearLayout linearLayout = null;

        View view = toast.getView();
        if (view instanceof LinearLayout) {
            linearLayout = (LinearLayout)view;

            if (linearLayout.getChildCount() == 1) {
                View child = linearLayout.getChildAt(0);

                if (child instanceof TextView) {
                    tvToast = (TextView)child;
                }
            }
        }

        // Any other layout, including a null view since instanceof is false for null, gets the
        // plain text toast unchanged.
        if (linearLayout == null || tvToast == null) {
            return toast;
        }

        LinearLayout.LayoutParams toastTextParams = (LinearLayout.LayoutParams)tvToast.getLayoutParams();
        toastTextParams.gravity = Gravity.CENTER_VERTICAL;

        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, adding 0.5 to round: at density 2.0, 25 dp gives 50.5, which
        // truncates to 50 px.
        int iconSizePx = (int) (25.0f * density + 0.5f);
        int marginPx = (int) (15.0f * density + 0.5f);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        iconParams.setMargins(0, 0, marginPx, 0);
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        ImageView iv = new ImageView(context);
        iv.setImageResource(drawable);
        iv.setLayoutParams(iconParams);

        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Index 0 with horizontal orientation places the icon before the text, and the icon's
        // right margin separates the two.
        linearLayout.addView(iv, 0);

        return toast;
    }
}
