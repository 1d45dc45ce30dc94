/*
 * Shows a non-cancelable dialog holding a NumberPicker limited to min..max and starting at value.
 * OK passes the picked number to the Callback, and Cancel closes without calling it.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.NumberPicker;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

public class SimpleNumberPickerDialog {

    public interface Callback{
        void onOk(int value);
    }

    public static void show(Context context, String title, int value, int min, int max, Callback callback){

        // Unlike SimpleTextDialog, this dialog also requires a non-null title.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(title, "title");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(false);

        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The value is set after the range, otherwise it gets clamped to the default range
        picker.setValue(value);
        builder.setView(picker);

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            callback.onOk(picker.getValue());
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        Dialog dialog = builder.create();
        dialog.show();

        // The size is applied after show, once the window exists; both sides are 300
        // density-independent pixels.
        dialog.getWindow().setLayout(getPixels(context, 300), getPixels(context, 300));
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the int cast; for example,
     * 25 at density 1.5 gives 37.5 + 0.5 = 38.
     */
    private static int getPixels(Context context, int value){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }
}
