/*
 * Single-file save dialog: the user edits one name and sees it previewed with the fixed extension,
 * and Save hands the selected folder node and the typed name to Callback. Its three constructors
 * differ only in where the folder chooser starts and whether the picked folder is remembered as
 * the last saved path.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.PreferenceUtils;

public class FileSavedDialog extends FileSavedAbstrDialog {

    /**
     * Extension shown in the preview after a dot; it is not part of the name passed to the
     * callback.
     */
    String extension;

    /**
     * onSave gets the resolved folder node, which is null if the background lookup has not
     * finished or has failed, and the name without extension.
     */
    public interface Callback {
        void onSave(Node node, String name);
    }

    public FileSavedDialog(Context context, String name, String extension, final Callback callback) {
        super(context, PreferenceUtils.getPathLastSavedFile(context), true); //isSavedPath = true
        this.extension = extension;
        etNaming.setText(name);
        viewListeners(name, callback);
    }

    public FileSavedDialog(Context context, String name, String extension,
                           Pair<String, String> pathToOpen, final Callback callback) {
        super(context, pathToOpen, false); //isSavedPath = false
        this.extension = extension;
        etNaming.setText(name);
        viewListeners(name, callback);
    }

    /**
     * Opens at the parent folder of the given locator.
     */
    public FileSavedDialog(Context context, String name, String extension, Locator currentNodeLocator,
                           final Callback callback) {
        // Starts at the parent of the given locator, always with the current locator's scheme. A
        // local parent is identified by its path string, any other parent by its id.
        super(context, new Pair<>(currentNodeLocator.getScheme(),
                        "com-selnovio-filesystem-local".equals(currentNodeLocator.getParent().getScheme())
                                ? currentNodeLocator.getParent().getPath().toString()
                                : currentNodeLocator.getParent().getId()),
                false); //isSavedPath = false
        this.extension = extension;
        etNaming.setText(name);
        viewListeners(name, callback);
    }

    private void viewListeners(String name, final Callback callback) {
        llName.setVisibility(View.VISIBLE);
        etNaming.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                addNameToSample(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The watcher only sees later edits, so the initial name is previewed here.
        addNameToSample(name);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSave(node, etNaming.getText().toString());
                dialog.dismiss();
            }
        });

        // Cancel only closes the dialog; the callback is not told.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Replaces the single preview entry; for example, name "report" with extension "pdf" shows
     * report.pdf.
     */
    private void addNameToSample(String name) {
        llNamingFiles.removeAllViews();
        TextView textView = new TextView(context);
        textView.setText(name + "." + extension);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text_dialog_blue));
        textView.setTypeface(null, Typeface.ITALIC);
        llNamingFiles.addView(textView);
    }
}
