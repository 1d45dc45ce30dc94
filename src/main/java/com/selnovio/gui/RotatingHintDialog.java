/*
 * Shows a title-less hint dialog that covers most of the screen and closes when its content is
 * touched.
 */
package com.selnovio.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selnovio.fiberizer.R;

public class RotatingHintDialog {

    public static void show(final Context context){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rotating_hint_dialog, null);

        // Returning true consumes the touch, so any touch on the view only dismisses the dialog.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.dismiss();
                return true;
            }
        });

        dialog.setContentView(view);

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Multiplying before dividing keeps integer math from truncating the fraction to 0; a
        // 1080x1920 display gives a 925x1536 window.
        dialog.getWindow().setLayout(6 * width / 7, 4 * height / 5);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xBF7F7F7F));
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undarkened.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }
}
