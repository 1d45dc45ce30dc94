/*
 * Builds and shows an AlertDialog in one call. Yes and No call the callback directly. The neutral
 * button only cancels the dialog, so the cancel listener is the single place where onBack is
 * reached.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks whether to apply changes: Yes, No, or Cancel. Cancel and the back key both go to onBack.
 */
public class ApplyChangesDialog {

    public interface Callback {
        void onYes();

        void onNo();

        void onBack();
    }

    public static void show(Context context, String title, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> callback.onYes());
        builder.setNegativeButton(R.string.no, (dialog, which) -> callback.onNo());
        // dialog.cancel() fires the cancel listener set below, which is how this button ends in
        // onBack, just as the back key does.
        builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(dialog -> callback.onBack());
        builder.create().show();
    }
}
