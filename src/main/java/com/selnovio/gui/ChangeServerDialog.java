/*
 * Lets the user edit the cloud server URL and store it in preferences, together with a flag
 * telling whether it equals the built-in default, then reports the result through the callback.
 * Save normalises and stores the typed URL, the neutral button restores the default, and cancel
 * stores nothing.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.PreferenceUtils;
import com.selnovio.utils.common.ExceptionsUtils;

public class ChangeServerDialog {

    public static void show(Context context, String serverName, Callback callback) {
        // Null arguments are rejected before any dialog is built.
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(serverName, "severName");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.change_server_name));

        final EditText editText = new EditText(context);
        editText.setText(serverName);

        alert.setView(editText);
        alert.setPositiveButton(context.getString(com.radaee.viewlib.R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty text skips saving and the callback, though AlertDialog still closes the
                // dialog after the click. The non-empty check also keeps the substring call below
                // from receiving an index of -1.
                if (!editText.getText().toString().equals("")) {
                    String url = editText.getText().toString();
                    String subStringPath = url.substring(url.length()-1);
                    if (!subStringPath.equals("/")) {
                        url = url + "/";
                    }
                    // Compared after the slash is added, so the default typed without its trailing
                    // slash still counts as the default.
                    boolean isDefault = "https://api.cloud-service.example/v1/".equals(url);

                    PreferenceUtils.saveFiberCurrentUrlCloud(context, url);
                    PreferenceUtils.saveFiberCurrentCloudisDefault(context, isDefault);

                    if (isDefault) {
                        callback.onOk("https://api.cloud-service.example/v1/", true);
                    } else {
                        callback.onOk(url, false);
                    }

                    dialog.cancel();
                }
            }
        });
        alert.setNeutralButton(context.getString(R.string.default_name), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PreferenceUtils.saveFiberCurrentUrlCloud(context, "https://api.cloud-service.example/v1/");
                PreferenceUtils.saveFiberCurrentCloudisDefault(context, true);

                callback.onOk("https://api.cloud-service.example/v1/", true);

                dialog.cancel();
            }
        });
        alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }


    public interface Callback {

        void onOk(String serverName, boolean isDefaultName);
    }
}
