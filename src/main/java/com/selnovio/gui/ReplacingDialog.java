/*
 * Holds a context and builds, without showing, a warning dialog whose message names a folder or a
 * file. Each button calls one callback method.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks whether an existing folder (or file) should be replaced. The user has to answer Yes or No.
 */
public class ReplacingDialog {

    public interface Callback {
        void onYes();

        void onNo();
    }

    private final Context context;

    public ReplacingDialog(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
    }

    public AlertDialog create(boolean isFolder, final Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(isFolder ? R.string.gui_replace_existing_folder : R.string.gui_replace_existing_file);
        // The back key and touches outside are ignored, so the dialog closes only through a
        // button.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> callback.onYes());
        builder.setNegativeButton(R.string.no, (dialog, which) -> callback.onNo());
        // Returned unshown, so the caller chooses when to show it and keeps a handle to dismiss
        // it.
        return builder.create();
    }
}
