/*
 * Shows a modal warning with the given message and one OK button that dismisses it; back and
 * outside taps are ignored, and the window background is set to holo orange light.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

public class WarningDialog {

    public static void show(Context context, String message) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.setMessage(message);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.holo_orange_light);
        dialog.show();
    }
}
