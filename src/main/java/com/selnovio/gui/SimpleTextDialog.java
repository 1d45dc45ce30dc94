/*
 * Shows a dialog with one text field, prefilled with text and the cursor at its end. OK passes the
 * entered text to the Callback unless it is blank.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

public class SimpleTextDialog {

    public interface Callback {
        void onOk(String text);
    }

    public static void show(Context context, String title, String text, Callback callback) {

        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Side padding of 10 raw pixels, not scaled by density.
        linearLayout.setPadding(10, 0, 10, 0);

        final EditText etText = new EditText(context);
        etText.setText(text);
        etText.setSelection(etText.getText().length());

        linearLayout.addView(etText);
        builder.setView(linearLayout);

        builder.setPositiveButton(context.getString(R.string.ok), (dialogInterface, i) -> {
            // Blank or whitespace-only input skips the callback, yet the dialog still closes, as
            // builder buttons do. Non-blank text is passed untrimmed, so "  a " arrives as "  a ".
            if (etText.getText().toString().trim().length() == 0) {
                return;
            }
            callback.onOk(etText.getText().toString());
        });

        // Unlike dismiss, cancel also fires a cancel listener, though none is set here.
        builder.setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());

        builder.create().show();
    }
}
