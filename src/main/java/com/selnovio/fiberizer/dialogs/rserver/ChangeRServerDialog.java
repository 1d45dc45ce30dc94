/*
 * Shows an AlertDialog with three EditTexts, stacked vertically and filled from RServerStorage.
 * Save trims the texts and checks the type, works out whether anything differs from storage, saves
 * all three values, closes the dialog, and then calls the callback if anything changed. Cancel
 * only closes the dialog.
 */
package com.selnovio.fiberizer.dialogs.rserver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.fiberizer.storage.pref.PrefStorageProvider;
import com.selnovio.utils.common.ExceptionsUtils;

/**
 * Edits the R-Server IP, the device's serial number and its type code (0 to 255) in the
 * RServerStorage.
 */
public class ChangeRServerDialog {

    /**
     * The callback runs after saving, and only when a value changed.
     */
    public static void show(Context context, Callback callback) {
        // Both arguments are checked before any view or storage is created.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");
        // The same preferences file the app's own provider reads.
        final RServerStorage storage = new PrefStorageProvider(context.getApplicationContext()).provideRServerStorage();

        final EditText etIp = editText(context, R.string.ip, storage.getIp(), InputType.TYPE_CLASS_TEXT);
        final EditText etSerialNumber = editText(context, R.string.serial_number, storage.getSerialNumber(),
                InputType.TYPE_CLASS_TEXT);
        // The mask shows the signed stored byte as 0 to 255; for example, a stored byte of -56 is
        // shown as "200".
        final EditText etType = editText(context, R.string.rserver_type, String.valueOf(storage.getType() & 0xFF),
                InputType.TYPE_CLASS_NUMBER);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etIp);
        layout.addView(etSerialNumber);
        layout.addView(etType);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.change_rserver));
        alert.setView(layout);
        alert.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String ip = etIp.getText().toString().trim();
                String serialNumber = etSerialNumber.getText().toString().trim();
                // A type that is not a number from 0 to 255 keeps the stored one.
                byte type = storage.getType();
                try {
                    int value = Integer.parseInt(etType.getText().toString().trim());
                    // A value above 127 wraps when cast: 200 is stored as the byte -56 and is read
                    // back as 200 through the mask. Input such as "300", "-1" or "abc" never
                    // reaches the cast.
                    if (value >= 0 && value <= 255)
                        type = (byte) value;
                } catch (NumberFormatException ignored) {
                }

                // This must be worked out before saving, because after the saves every comparison
                // would be equal.
                boolean changed = !ip.equals(storage.getIp())
                        || !serialNumber.equals(storage.getSerialNumber())
                        || type != storage.getType();
                // All three values are written even when nothing changed, and trimmed text
                // replaces the stored text.
                storage.saveIp(ip);
                storage.saveSerialNumber(serialNumber);
                storage.saveType(type);
                // The dialog is closed before the callback runs.
                dialog.cancel();
                if (changed)
                    callback.onChanged();
            }
        });
        alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * The hint is shown while the field is empty, and the input type picks the keyboard, with
     * numbers only for the type.
     */
    private static EditText editText(Context context, int hintId, String text, int inputType) {
        EditText editText = new EditText(context);
        editText.setHint(hintId);
        editText.setInputType(inputType);
        editText.setText(text);
        return editText;
    }

    /**
     * Implemented by callers of show and run only from the Save handler.
     */
    public interface Callback {
        void onChanged();
    }
}
