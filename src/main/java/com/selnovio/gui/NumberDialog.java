/*
 * Shows a one-field dialog prefilled with value and passes the field's text to Callback.onOk when
 * OK is pressed; cancel only closes it.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

public class NumberDialog {

    public interface Callback {
        void onOk(String number);
    }

    public static void show(String title, String value, Context context, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null or empty title leaves the dialog without one.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.number_dialog, null);
        builder.setView(view);

        final EditText et = (EditText) view.findViewById(R.id.et_number_edit);

        et.setText(value);

        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // The text is read at click time, so the callback receives whatever the user typed. No
            // checking or parsing is done here.
            callback.onOk(et.getText().toString());
                }
        );
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
