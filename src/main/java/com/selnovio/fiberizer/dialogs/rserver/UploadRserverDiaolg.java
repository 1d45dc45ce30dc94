/*
 * Shows a form for naming an upload to the remote server and optionally attaching a camera or
 * gallery photo. When advanced saving is on in storage, it also shows extra job fields prefilled
 * from storage. The constructor subscribes to photo responses, inflates the layout, binds views in
 * initView, wires buttons in listeners and then shows the dialog. Photo requests go out as
 * broadcasts, and the answer comes back through the ResponsePhoto subscription, which stores the
 * bitmap and swaps the picker buttons for the delete control. Save writes the advanced fields back
 * to storage and hands the name and bitmap to the Callback.
 */
package com.selnovio.fiberizer.dialogs.rserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.utils.common.DialogUtils;
import com.selnovio.utils.observer.Subscriptions;

public class UploadRserverDiaolg {

    private Activity activity;
    private RServerStorage rserverStorage;
    /**
     * Read once in the constructor. It decides both whether initView binds the advanced fields and
     * whether Save reads and stores them, so the two stay consistent.
     */
    private boolean isAdvancedSaving;
    private boolean isVscout;
    private Callback callback;
    private AlertDialog dialog;
    private EditText etName;
    private EditText etJobNumber;
    private EditText etNodeId;
    private EditText etAccount;
    private EditText etLocation;
    private EditText etComment;
    private EditText etTechId;
    private EditText etTechName;
    private Button btnImage;
    private Button btnGallery;
    private ImageView btnDelete;
    private ImageView ivImage;
    private RelativeLayout rlDelete;
    /**
     * Current photo. It is null when no photo was picked or after delete, and it is passed as is
     * to Callback.onOk.
     */
    private Bitmap bitmap;
    /**
     * Holds the photo-response subscription created in the constructor.
     */
    private Subscriptions subscriptions = new Subscriptions();

    public UploadRserverDiaolg(Activity activity, String name, boolean isVscout, Callback callback) {
        this.activity = activity;
        this.rserverStorage = Application.current().getStorageProvider().provideRServerStorage();
        this.isAdvancedSaving = rserverStorage.isAdvancedSaving();
        this.isVscout = isVscout;
        this.callback = callback;

        subscriptions.add(BroadcastCommands.ResponsePhoto.weakSubscribe((s, p, data) -> {
            // The full-size bitmap is kept for the callback while only a scaled copy is shown.
            // Hiding the picker buttons reveals the delete control.
            bitmap = data.getParcelable("bitmap");
            ivImage.setImageBitmap(scaledBitmap(bitmap));
            changeButtonVisibility(View.GONE);
        }));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.upload_result_to_rserver);
        final View dialogView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.upload_rserver_dialog, null);

        initView(dialogView, name);
        builder.setView(DialogUtils.changeSizeDialog(dialogView, 0.7f, 0.7f));

        // Buttons must be set on the builder before create(), so listeners runs before the dialog
        // is built.
        listeners(activity, builder);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Scales to a fixed size by orientation, without filtering and ignoring the source aspect
     * ratio. For example, 1600x1200 becomes 800x600, while a square 1000x1000 fails the width >
     * height test and becomes 600x800.
     */
    private Bitmap scaledBitmap(Bitmap originalBitmap) {
        Bitmap scaledBitmap;

        if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,800, 600, false);
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap,600, 800, false);
        }

        return scaledBitmap;
    }


    public void initView(View dialogView, String name) {
        etName = (EditText) dialogView.findViewById(R.id.dialog_et_new_document);
        btnImage = (Button) dialogView.findViewById(R.id.dialog_btn_add_image);
        btnGallery = (Button) dialogView.findViewById(R.id.dialog_btn_add_image_gallery);
        btnDelete = (ImageView) dialogView.findViewById(R.id.dialog_btn_delete_image);
        rlDelete = (RelativeLayout) dialogView.findViewById(R.id.dialog_rl_image_delete);

        LinearLayout llAddvansedSaving = (LinearLayout) dialogView.findViewById(R.id.ll_advanced_saving);
        llAddvansedSaving.setVisibility(isAdvancedSaving ? View.VISIBLE : View.GONE);

        ivImage = (ImageView) dialogView.findViewById(R.id.dialog_iv_image);

        etName.setText(name);

        // The advanced EditTexts are looked up only here, so they stay null when advanced saving
        // is off. Save checks the same flag before reading them.
        if (isAdvancedSaving) {
            etJobNumber = (EditText) dialogView.findViewById(R.id.dialog_et_job_number);
            etNodeId = (EditText) dialogView.findViewById(R.id.dialog_et_node_id);
            etAccount = (EditText) dialogView.findViewById(R.id.dialog_et_account);
            etLocation = (EditText) dialogView.findViewById(R.id.dialog_et_location);
            etComment = (EditText) dialogView.findViewById(R.id.dialog_et_comment);
            etTechId = (EditText) dialogView.findViewById(R.id.dialog_et_tech_id);
            etTechName = (EditText) dialogView.findViewById(R.id.dialog_et_tech_name);
            EditText etTypeRServerData = (EditText) dialogView.findViewById(R.id.dialog_et_type_rserver_data);
            etTypeRServerData.setText(isVscout ? "OTDR V-Scout" : "OTDR Result");
            // Removing the key listener makes the type field display-only.
            etTypeRServerData.setKeyListener(null);

            // Prefills the fields from the values stored by the last advanced save.
            etJobNumber.setText(rserverStorage.getJobNumber());
            etNodeId.setText(rserverStorage.getNodeId());
            etAccount.setText(rserverStorage.getAccount());
            etLocation.setText(rserverStorage.getLocation());
            etComment.setText(rserverStorage.getComment());
            etTechId.setText(rserverStorage.getTechId());
            etTechName.setText(rserverStorage.getTechName());
        }
    }

    public void listeners(Activity activity, AlertDialog.Builder builder) {
        // Photo requests are fire-and-forget broadcasts; the result arrives through the
        // ResponsePhoto subscription made in the constructor.
        btnImage.setOnClickListener(v -> BroadcastCommands.RequestPhoto.send(this, BroadcastCommands.RequestPhoto.Type.CAMERA));
        btnGallery.setOnClickListener(v -> BroadcastCommands.RequestPhoto.send(this, BroadcastCommands.RequestPhoto.Type.GALLERY));
        // Clearing the field means a later Save passes a null bitmap. Restoring the picker buttons
        // hides the delete control again.
        btnDelete.setOnClickListener(v -> {
            bitmap = null;
            ivImage.setImageDrawable(null);
            changeButtonVisibility(View.VISIBLE);
        });

        builder.setPositiveButton(activity.getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The builder's button closes the dialog after this handler, so with an empty name
                // the toast appears but neither callback runs.
                if (!etName.getText().toString().equals("")) {
                    String name = etName.getText().toString();

                    if (isAdvancedSaving) {
                        // Fields are stored before the callback so that the next dialog opens
                        // prefilled with them.
                        rserverStorage.saveJobNumber(etJobNumber.getText().toString());
                        rserverStorage.saveNodeId(etNodeId.getText().toString());
                        rserverStorage.saveAccount(etAccount.getText().toString());
                        rserverStorage.saveLocation(etLocation.getText().toString());
                        rserverStorage.saveComment(etComment.getText().toString());
                        rserverStorage.saveTechId(etTechId.getText().toString());
                        rserverStorage.saveTechName(etTechName.getText().toString());
                        callback.onOk(name, bitmap);
                    } else {
                        callback.onOk(name, bitmap);
                    }

                    dialog.cancel();
                } else {
                    Toast.makeText(activity, R.string.empty_field_name, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // onCancel fires only from this button. Closing the dialog any other way invokes
                // no callback.
                callback.onCancel();
                dialog.cancel();
            }
        });
    }


    /**
     * The delete control is shown exactly when the picker buttons are not VISIBLE. VISIBLE shows
     * camera and gallery and hides delete; GONE does the reverse.
     */
    private void changeButtonVisibility(int visibility) {
        btnImage.setVisibility(visibility);
        btnGallery.setVisibility(visibility);
        rlDelete.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * onOk receives the non-empty name and the chosen bitmap or null. onCancel is reached only
     * through the Cancel button.
     */
    public interface Callback {
        void onOk(String name, Bitmap bitmap);
        void onCancel();
    }

}
