/*
 * Asks the user how to handle a detected bad connection and reports the choice as one of three
 * QUALITY_TYPE values through the callback.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Dialog asks the user what to do when a bad connection is detected
 */
public class ConnectionQualityDialog {

    public static void show(Context context, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(context.getString(R.string.bad_connection_detected_please_select_your_action));
        dialogBuilder.setPositiveButton(R.string.continue_text, (dialog, which) -> callback.onResult(QUALITY_TYPE.CONTINUE));
        dialogBuilder.setNeutralButton(R.string.restart, (dialog, which) -> callback.onResult(QUALITY_TYPE.RESTART));
        dialogBuilder.setNegativeButton(R.string.stop, (dialog, which) -> callback.onResult(QUALITY_TYPE.STOP));
        // Not cancelable, so the dialog closes only through a button, and each button reports its
        // own result.
        dialogBuilder.setCancelable(false);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    public interface Callback {

        void onResult(QUALITY_TYPE type);
    }


    /**
     * CONTINUE comes from the positive button, RESTART from the neutral one and STOP from the
     * negative one.
     */
    public enum QUALITY_TYPE {

        CONTINUE, RESTART, STOP
    }
}
