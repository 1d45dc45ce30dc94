/*
 * Shows a non-cancelable dialog for saving a report. The user edits the base name, sees the full
 * name with its extension, picks a destination folder and may attach a photo. Save hands the
 * folder node, typed name and photo to the Callback. When the dialog shows, a background task
 * resolves the last-saved folder from preferences into node and its label. Choosing another folder
 * updates node and stores it back. Photos are requested with a RequestPhoto broadcast and arrive
 * through a ResponsePhoto subscription, which fills bitmap and the preview.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.utils.PreferenceUtils;
import com.selnovio.utils.observer.Subscriptions;

public class ReportSavedDialog {


    /**
     * Label prefixes for the folder line; the chosen folder's name is appended to one of them.
     */
    public static final String LOCAL = "Local files:...";
    public static final String CLOUD = "Fiberizer Cloud:...";
    /**
     * Assigned by the view binder during construction, so these fields must stay non-private for
     * it to set them.
     */
    TextView tvChooseFolder;
    EditText etName;
    TextView tvFullName;
    TextView tvAddPhoto;
    Button btnCamera;
    Button btnGallery;
    RelativeLayout rlImageContainer;
    ImageView ivImage;
    ImageView ivDelete;
    RelativeLayout rlProgress;
    /**
     * Destination folder; null until the last-saved folder is resolved, and it stays null if that
     * lookup fails.
     */
    private Node node;
    private Subscriptions subscriptions = new Subscriptions();
    private Context context;
    private String name;
    private String extension;
    private AlertDialog dialog;
    /**
     * Full-size photo from the latest ResponsePhoto, or null; the preview shows a scaled copy, but
     * onSave receives this one.
     */
    private Bitmap bitmap;
    private Callback callback;

    public ReportSavedDialog(Context context, String name, String extension, Callback callback) {
        this.context = context;
        this.name = name;
        this.extension = extension;
        this.callback = callback;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.save_file_to_system));
        builder.setCancelable(false);
        View view = inflateLayout(R.layout.report_saved_dialog);
        // The layout must be bound before init, which reads the bound fields to fill in text and
        // attach listeners.
        ButterKnife.bind(this, view);
        init();
        builder.setView(view);
        builder.setPositiveButton(context.getString(com.radaee.viewlib.R.string.save), null);
        builder.setNegativeButton(context.getString(R.string.cancel), null);

        dialog = builder.create();
        // The last-saved folder is looked up only once the dialog is showing, so the progress
        // overlay in the bound layout is visible while it loads.
        dialog.setOnShowListener((dialogInterface) ->
                new NodeAsync().execute(PreferenceUtils.getPathLastSavedFile(context)));
        dialog.show();
        // Buttons are fetched after show because they do not exist before it. Replacing the click
        // listener drops the dialog's automatic dismissal, so Save and Cancel dismiss explicitly.
        // Save passes node even while it is still null.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view1 -> {
            callback.onSave(node, etName.getText().toString(), bitmap);
            dialog.dismiss();
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view12 -> dialog.dismiss());
        // Each photo reply replaces bitmap and switches from the add-photo buttons to the preview.
        subscriptions.add(BroadcastCommands.ResponsePhoto.weakSubscribe((sender, receiver, bundle) -> {
            bitmap = bundle.getParcelable("bitmap");
            ivImage.setImageBitmap(scaledBitmap(bitmap));
            photoViewVisible(true);
        }));
    }

    /**
     * true shows the photo preview and hides the add-photo text and buttons; false does the
     * opposite.
     */
    private void photoViewVisible(boolean b) {
        tvAddPhoto.setVisibility(b ? View.GONE : View.VISIBLE);
        btnCamera.setVisibility(b ? View.GONE : View.VISIBLE);
        btnGallery.setVisibility(b ? View.GONE : View.VISIBLE);
        rlImageContainer.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Fits the preview into a fixed landscape 320x240 or portrait 240x320 box, ignoring the exact
     * aspect ratio. A 4000x3000 image becomes 320x240, while a square 3000x3000 one takes the
     * portrait branch and becomes 240x320. false skips filtering.
     */
    private Bitmap scaledBitmap(Bitmap bitmap1) {
        if (bitmap1.getWidth() > bitmap1.getHeight()) {
            return Bitmap.createScaledBitmap(bitmap1, 320, 240, false);
        } else {
            return Bitmap.createScaledBitmap(bitmap1, 240, 320, false);
        }
    }

    private void init() {
        etName.setText(name);
        // The full name is the base name, a dot and the extension; for example, report and pdf
        // give report.pdf.
        tvFullName.setText(name + "." + extension);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recomputed on every edit from the new text, so the full-name line follows the
                // edit field.
                tvFullName.setText(charSequence.toString() + "." + extension);
            }

            @Override
            public void afterTextChanged(Editable annotation) {

            }
        });
        // The photo arrives later through the ResponsePhoto subscription set up in the
        // constructor.
        btnCamera.setOnClickListener(view -> {
            BroadcastCommands.RequestPhoto.send(this, BroadcastCommands.RequestPhoto.Type.CAMERA);
        });
        btnGallery.setOnClickListener(view -> {
            BroadcastCommands.RequestPhoto.send(this, BroadcastCommands.RequestPhoto.Type.GALLERY);
        });
        ivDelete.setOnClickListener(view -> {
            // Clearing bitmap means a later Save passes a null image.
            bitmap = null;
            ivImage.setImageDrawable(null);
            photoViewVisible(false);
        });
        tvChooseFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Folder picking is ignored until a starting node is known, because the picker
                // opens at that node's scheme and id.
                if (node == null)
                    return;
                String scheme = node.getLocator().getScheme();
                String id = node.getId();
                new FileSystemDialog(context,
                        new Pair<>(scheme, id),
                        true, true, new FileSystemAbstrDialog.Callback() {
                    @Override
                    public void onSuccess(Node node) {
                        ReportSavedDialog.this.node = node;
                        final String scheme = node.getLocator().getScheme();
                        final String id = node.getId();
                        String name;
                        // A node without an id is labelled Default instead of by its name.
                        if (id != null)
                            name = node.getName().name;
                        else
                            name = "Default";
                        tvChooseFolder.setText(getTextForChooseFolder(scheme, name));
                        // Storing the choice makes it the folder resolved the next time this
                        // dialog is shown.
                        PreferenceUtils.savePathLastSavedFile(context, new Pair<>(scheme, id), name);
                    }
                });
            }
        });
    }

    private String getTextForChooseFolder(String scheme, String name) {
        // The local file-system scheme selects the LOCAL prefix and every other scheme the CLOUD
        // one, so a local folder named Reports reads Local files:...Reports.
        return ("com-selnovio-filesystem-local".equals(scheme) ? LOCAL : CLOUD) + name;
    }

    private View inflateLayout(int resId) {
        // Inflated with no parent, since the view is handed to the dialog builder afterwards.
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
    }

    public interface Callback {
        void onSave(Node node, String fileName, Bitmap image);
    }

    /**
     * Resolves the stored folder path off the main thread, with the progress overlay shown while
     * it runs.
     */
    public class NodeAsync extends AsyncTask<Pair, Void, FileSystemAbstrDialog.Item> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rlProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected FileSystemAbstrDialog.Item doInBackground(Pair... param) {
            try {
                return FileSystemAbstrDialog.getItemFromPath(param[0]);
            } catch (FilesystemException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(FileSystemAbstrDialog.Item oItem) {
            super.onPostExecute(oItem);
            // On a null result, node is cleared, the overlay is hidden and the folder label is
            // left as it was.
            node = oItem != null ? oItem.node : null;
            rlProgress.setVisibility(View.GONE);
            if (node == null)
                return;
            final String name = oItem.node.getId() != null ? node.getName().name : "Default";
            tvChooseFolder.setText(getTextForChooseFolder(node.getLocator().getScheme(), name));
        }
    }
}
