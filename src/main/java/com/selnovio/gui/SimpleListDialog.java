/*
 * Shows a single-choice list dialog built with AlertDialog.Builder and hands the tapped position
 * to the caller's Callback.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Single-choice list. Picking an item calls onApply with its index and closes the dialog. A
 * checked index of -1 preselects nothing.
 */
public class SimpleListDialog {

    public interface Callback {
        void onApply(int which);
    }

    public static void show(Context context, String title, String[] items, int checkedIndex, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(items, "items");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, checkedIndex, (dialog, which) -> {
            // The dialog is dismissed before onApply runs, so the callback can open another dialog
            // while this one is already gone.
            dialog.dismiss();
            callback.onApply(which);
        });
        // Cancel only closes the dialog; onApply is not called.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.create().show();
    }
}
