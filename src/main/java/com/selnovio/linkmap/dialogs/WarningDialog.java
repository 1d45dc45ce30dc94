/*
 * Shows a modal warning alert with the given message and an OK button that dismisses it, on an
 * orange background, and requires a non-null context.
 */
package com.selnovio.linkmap.dialogs;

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

        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

        builder.setMessage(message);
        // Back presses and outside taps do not close it, so only OK does.
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.holo_orange_light);
        dialog.show();
    }

}
