/*
 * Builds and shows a modal dialog where the user either types a folder name or taps an existing
 * subfolder of folderPath. The result goes through Callback: setFolder receives the typed text on
 * OK or the tapped name, and cancel is called on Cancel. The constructor shows the dialog itself,
 * so the caller needs no other call. The dialog cannot be cancelled by back or an outside touch,
 * so the user must close it with OK, Cancel or a list tap.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VeexChooseFolderDialog {
    private Context context;
    private Dialog dialog;
    private String folderPath;
    private String nameFolder;
    private KeyboardEditText etNewFolderName;
    private Callback callback;
    private ListView lvExistingFolder;
    private TextView tvTitleForList;

    /**
     * context and callback are checked for null; a null folderPath would make new File throw when
     * the list is built.
     */
    public VeexChooseFolderDialog(Context context, int titleId, String folderPath, String nameFolder, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");
        this.context = context;
        this.callback = callback;
        this.folderPath = folderPath;
        this.nameFolder = nameFolder;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleId));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View addLibraryView = inflater.inflate(R.layout.veex_choose_folder_dialog, null);
        // initViews runs before dialog is assigned, which is fine only because the list listener
        // reads dialog on a tap, after the constructor has finished.
        initViews(context, addLibraryView);
        builder.setView(addLibraryView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is passed on unchanged and may be empty.
                callback.setFolder(etNewFolderName.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.cancel();
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public void initViews(final Context context, View view) {
        etNewFolderName = (KeyboardEditText) view.findViewById(R.id.et_new_folder_name);
        etNewFolderName.setText(nameFolder);
        lvExistingFolder = (ListView) view.findViewById(R.id.lv_choose_folder);
        tvTitleForList = (TextView) view.findViewById(R.id.tv_title_for_list);
        String[] foldersName = getExistingFoldersNameArray();
        // When there are no subfolders, both the list and its title are hidden, leaving only the
        // name field.
        if (foldersName.length == 0) {
            lvExistingFolder.setVisibility(View.GONE);
            tvTitleForList.setVisibility(View.GONE);
        } else {
            // The sort uses String ordering, which is case-sensitive: "b", "A", "a" becomes "A",
            // "a", "b".
            Arrays.sort(foldersName);
            final ArrayAdapter<String> ad = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, foldersName);
            lvExistingFolder.setAdapter(ad);
            // A tap reports the folder and closes the dialog directly, without going through OK.
            lvExistingFolder.setOnItemClickListener((parent, view1, position, id) -> {
                callback.setFolder(ad.getItem(position));
                dialog.dismiss();
            });
        }
    }

    /**
     * Collects the names of direct subdirectories only, not files; the result is empty if
     * folderPath is not a directory.
     */
    private String[] getExistingFoldersNameArray() {
        List<String> foldersName = new ArrayList<>();
        File folder = new File(folderPath);
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        foldersName.add(file.getName());
                    }
                }
            }
        }
        return foldersName.toArray(new String[0]);
    }

    /**
     * Each closing path calls exactly one of these methods: setFolder for OK or a list tap, cancel
     * for Cancel.
     */
    public interface Callback {
        void setFolder(String name);

        void cancel();
    }
}
