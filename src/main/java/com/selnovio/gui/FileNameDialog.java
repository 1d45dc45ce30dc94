/*
 * Builds an AlertDialog around a vertical layout holding one KeyboardEditText, optionally
 * prefilled, and hands the trimmed text to the callback when OK is pressed; Cancel only cancels
 * the dialog.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Asks for a file or folder name. The field accepts only the characters KeyboardEditText allows,
 * and onOk is called only for a name that is not blank.
 */
public class FileNameDialog {

    public interface Callback {
        void onOk(String name);
    }

    public static void show(String title, Context context, Callback callback) {
        // Delegates with an empty default, so the field starts empty.
        show(title, "", context, callback);
    }

    public static void show(String title, String defaultName, Context context, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // These are raw pixels, not dp.
        linearLayout.setPadding(10, 0, 10, 0);

        final KeyboardEditText etName = new KeyboardEditText(context);
        // A null default leaves the field empty, as the two-argument overload does.
        if (defaultName != null) {
            etName.setText(defaultName);
            // Puts the cursor after the prefilled text, so typing extends the name.
            etName.setSelection(etName.getText().length());
        }
        linearLayout.addView(etName);
        builder.setView(linearLayout);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String name = etName.getText().toString().trim();
            // The text is trimmed first, so "  a.txt " becomes "a.txt" and a whitespace-only entry
            // is dropped without a callback; the OK button still closes the dialog.
            if (name.length() == 0) {
                return;
            }
            callback.onOk(name);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());

        builder.create().show();
    }
}
