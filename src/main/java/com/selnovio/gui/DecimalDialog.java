/*
 * Shows a modal prompt for one decimal number, prefilled with the caller's text, and reports the
 * accepted value through a one-method callback. The same validity test runs on every edit, where
 * it toggles the OK button and an inline error, and again when OK is pressed. Because of that
 * second check, the callback only receives parsable, in-range numbers. An optional integer pair
 * sets exclusive bounds.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

public class DecimalDialog {

    public interface Callback {
        void onOk(double value);
    }

    public static void show(Context context, @Nullable String title, @Nullable String message, String initialValue, Callback callback) {
        show(context, title, message, initialValue, null, callback);
    }

    /**
     * A null context or callback is rejected up front. The range, when given, is appended to the
     * message only if a message is present.
     */
    public static void show(Context context, @Nullable String title, @Nullable String message, String initialValue, @Nullable Pair<Integer, Integer> range,  Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            if(range != null){
                String rangeStr = "["+ String.valueOf(range.first) + "," + String.valueOf(range.second) + "]";
                builder.setMessage(message + " " + rangeStr);
            }else{
                builder.setMessage(message);
            }
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.decimal_edit_dialog, null);
        builder.setView(view);

        TextInputLayout textInputLayout = view.findViewById(R.id.til_decimal_edit);
        EditText input = view.findViewById(R.id.et_decimal_edit);
        // The text is set before the watcher is attached, so the initial value is not validated
        // and OK starts enabled even if that value is invalid.
        input.setText(initialValue);

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Text that cannot be parsed or is out of range closes the dialog without calling the callback.
            Double value = parseValue(input.getText().toString());
            // The parsed value may be null, but it is only unboxed when the same text passes the
            // validity check, which requires a successful parse.
            if (isCorrectValue(input.getText().toString(), range)) {
                callback.onOk(value);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        // The dialog is built before the watcher is attached so that the watcher can reach the
        // dialog's positive button.
        AlertDialog dialog = builder.create();

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {    }

            @Override
            public void afterTextChanged(Editable editable) {
                if(isCorrectValue(editable.toString(), range)){
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    textInputLayout.setError(null);
                }else {
                    textInputLayout.setError(context.getString(R.string.set_the_correct_value));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Empty or unparsable text fails. Without a range, any parsable number passes, including forms
     * such as 1e3. With range (0,10), 5 passes while 0 and 10 fail, because both bounds are
     * exclusive.
     */
    private static boolean isCorrectValue(String value, Pair<Integer, Integer> range){
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            double number = Double.parseDouble(value);
            if(range != null){
                return number > range.first && number < range.second;
            }
        } catch (Exception ex) {
            return false;
        }
       return true;
    }


    /**
     * Returns null instead of throwing when the text is not a number.
     */
    static Double parseValue(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return null;
        }
    }
}
