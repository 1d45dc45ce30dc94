/*
 * Base class for the save dialogs. It builds and shows a non-cancelable AlertDialog with Save and
 * Cancel buttons, a name field, option checkboxes and a preview list, with the optional parts
 * hidden so subclasses reveal what they need. When the dialog is shown, it resolves the start
 * folder in the background into the shared node field, which subclasses read when Save is pressed.
 * The choose-folder button lets the user pick another folder and, when isSavedPath is set, stores
 * the pick as the last saved path. Because show() runs inside the constructor, subclass
 * constructors can fetch the dialog's buttons right after super().
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.utils.PreferenceUtils;

public class FileSavedAbstrDialog {

    protected Context context;
    /**
     * Folder the files go to. It stays null until the background lookup finishes, and after a
     * failed lookup.
     */
    protected Node node;
    protected AlertDialog dialog;
    EditText etNaming;
    LinearLayout llName;
    CheckBox cbPdf;
    CheckBox cbVscout;
    LinearLayout llNamingFiles;
    TextView tvSubFolderName;
    TextView tvEditTemplate;
    private TextView btnChooseFolder;
    private RelativeLayout rlProgressBar;

    /**
     * When true, every folder picked in the chooser is written to preferences as the last saved
     * path.
     */
    private boolean isSavedPath;
    public static final String LOCAL = "Local files:...";
    public static final String CLOUD = "Fiberizer Cloud:...";

    /**
     * Creating a FileSavedAbstractDialog and handles the dialog loaded.
     *
     * @param context       Context
     * @param pathToOpen    File system path, used to open the location.
     * @param isSavedSource whether the chosen folder is stored as the last saved path.
     */
    public FileSavedAbstrDialog(final Context context, Pair<String, String> pathToOpen, boolean isSavedSource) {
        this.context = context;
        this.isSavedPath = isSavedSource;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(context.getString(R.string.save_file_to_system));
        builder.setCancelable(false);
        View view = inflateLayout(R.layout.new_file_saved_dialog);

        builder.setView(view);

        listeners(context, builder);
        dialog = builder.create();

        initView(view);

        // The folder lookup starts only once the dialog is visible, so the progress bar it shows
        // is on screen.
        dialog.setOnShowListener((dialogInterface) -> getNodeByPathAsync(pathToOpen));
        // show() must come last: AlertDialog.getButton returns null until the dialog is shown, and
        // subclasses call it right after super.
        dialog.show();
    }

    protected View inflateLayout(int file_saved_dialog) {
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(file_saved_dialog, null);
    }

    private void listeners(final Context context, AlertDialog.Builder builder) {
        // Null listeners only create the buttons; subclasses install the real handlers after show.
        builder.setPositiveButton(context.getString(com.radaee.viewlib.R.string.save), null);
        builder.setNegativeButton(context.getString(R.string.cancel), null);
    }

    private void initView(View view) {
        btnChooseFolder = view.findViewById(R.id.file_saved_dialog_tv_choose_folder);
        cbPdf = view.findViewById(R.id.file_saved_dialog_cb_pdf);
        // Optional widgets start hidden; each subclass makes visible only the ones it uses.
        cbPdf.setVisibility(View.GONE);
        cbVscout = view.findViewById(R.id.file_saved_dialog_cb_vscout);
        cbVscout.setVisibility(View.GONE);
        llName = view.findViewById(R.id.file_saved_dialog_ll_naming);
        llName.setVisibility(View.GONE);
        etNaming = view.findViewById(R.id.file_saved_dialog_et_naming);
        llNamingFiles = view.findViewById(R.id.file_saved_dialog_ll_naming_files);
        tvSubFolderName = view.findViewById(R.id.file_saved_dialog_tv_sub_folder);
        tvSubFolderName.setVisibility(View.GONE);
        tvEditTemplate = view.findViewById(R.id.file_saved_dialog_btn_edit_template);
        tvEditTemplate.setVisibility(View.GONE);
        rlProgressBar = view.findViewById(R.id.file_saved_dialog_progress_bar);
        btnChooseFolder.setOnClickListener(view1 -> {
            // Clicks are ignored until the start folder has resolved, because the chooser opens at
            // the current node's scheme and id.
            if (node == null) {
                return;
            }
            String scheme = node.getLocator().getScheme();
            String id = node.getId();
            new FileSystemDialog(context, new Pair<>(
                    scheme,
                    id), true, true, node -> {
                // The picked folder replaces the shared node, so a later Save uses it.
                FileSavedAbstrDialog.this.node = node;
                String schemeFromNode = node.getLocator().getScheme();
                String idFromNode = node.getId();
                // A node without an id is labelled "Default".
                String name = idFromNode != null ? node.getName().name : "Default";
                btnChooseFolder.setText(getTextForChooseFolder(schemeFromNode, name));

                if (isSavedPath) {
                    PreferenceUtils.savePathLastSavedFile(context, new Pair<>(schemeFromNode, idFromNode), name);
                }
            });
        });
    }

    /**
     * Runs FileSystemAbstrDialog.getItemFromPath off the UI thread and shows the progress bar
     * meanwhile. A FilesystemException yields null, which leaves node null and the folder label
     * unchanged.
     */
    private void getNodeByPathAsync(Pair<String, String> pathToOpen) {
        new AsyncTask<Pair, Void, FileSystemAbstrDialog.Item>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                rlProgressBar.setVisibility(View.VISIBLE);
            }


            @Override
            protected FileSystemAbstrDialog.Item doInBackground(Pair... params) {
                try {
                    return FileSystemAbstrDialog.getItemFromPath(params[0]);
                } catch (FilesystemException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(FileSystemAbstrDialog.Item nodeOfPath) {
                super.onPostExecute(nodeOfPath);
                node = nodeOfPath != null ? nodeOfPath.node : null;
                rlProgressBar.setVisibility(View.GONE);
                if (node == null) {
                    return;
                }
                String name = node.getId() != null ? node.getName().name : "Default";
                btnChooseFolder.setText(getTextForChooseFolder(node.getLocator().getScheme(), name));
            }
        }.execute(pathToOpen);
    }

    /**
     * Prefixes the folder name with LOCAL for the local scheme and with CLOUD for any other
     * scheme; for example, a local folder named "Traces" gives "Local files:...Traces".
     */
    private String getTextForChooseFolder(String scheme, String name) {
        String text = "com-selnovio-filesystem-local".equals(scheme) ? LOCAL : CLOUD;
        text += name;
        return text;
    }
}
