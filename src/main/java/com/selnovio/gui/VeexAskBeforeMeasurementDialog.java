/*
 * Builds an AlertDialog whose custom view is a vertical layout holding one checkbox, and reads the
 * box only when OK is clicked.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks for confirmation before a measurement under VEEX naming. OK passes the state of the "apply
 * to all measurements" box; Cancel calls nothing.
 */
public class VeexAskBeforeMeasurementDialog {

    public interface Callback {
        void onOk(boolean isApplyForAllMeasurement);
    }

    public static void show(Context context, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.gui_veex_ask_before_measurement);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // These paddings are plain pixels, because setPadding takes no dp.
        linearLayout.setPadding(10, 0, 10, 0);
        // A new CheckBox is made on each call, so the box always starts unchecked.
        final CheckBox cbApplyForAll = new CheckBox(context);
        cbApplyForAll.setText(R.string.gui_apply_for_all_measurements);
        linearLayout.addView(cbApplyForAll);
        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> callback.onOk(cbApplyForAll.isChecked()));
        // Cancel closes the dialog and onOk is never called, so a refusal reaches the caller as no
        // call at all.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.create().show();
    }
}
