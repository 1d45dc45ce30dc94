/*
 * Shows a non-cancelable dialog for naming a new file, picking its folder and filling serial, job,
 * cable and fiber fields. It then hands all of them, with the chosen folder node, to
 * Callback.onCreateFile. The folder starts as the node from
 * FileSystemAbstrDialog.makeFilesystemItem and can be replaced through
 * PowerMeterChooseFolderDialog by tapping the directory field. The dialog is shown before the
 * fields are looked up, which works because the button handler reads them only when clicked.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.utils.common.ExceptionsUtils;

public class PowerMeterCreateFileDialog {

    public interface Callback {
        void onCreateFile(Node node, String fileName, String serialNumber, String jobID, String cableID, String fiberID);
    }

    private Context context;
    private Callback callback;
    private Node node;
    private EditText etDirectory;
    private EditText etName;
    private LinearLayout llMainInfo;
    private EditText etSerialNumber;
    private EditText etJobId;
    private EditText etCableId;
    private EditText etFiberId;

    /**
     * fileName and serialNumber prefill their fields; showMainInfo only toggles the llMainInfo
     * group.
     */
    public PowerMeterCreateFileDialog(Context context, String fileName, String serialNumber, boolean showMainInfo, Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");
        this.context = context;
        this.callback = callback;

        View view = inflateLayout();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setDialogListeners(builder);
        builder.setTitle(R.string.create_file);
        builder.setView(view);
        builder.setCancelable(false); //disable cancelable by back button

        builder.create().show();

        // If the default item cannot be made, node stays null and the directory field stays blank.
        // Unless a folder is then picked, a null node reaches the callback.
        try {
            node = FileSystemAbstrDialog.makeFilesystemItem().node;
        }
        catch (FilesystemException e) {
            e.printStackTrace();
        }

        etDirectory = view.findViewById(R.id.dialog_opm_et_directory);
        etName = view.findViewById(R.id.dialog_opm_et_name);
        llMainInfo = view.findViewById(R.id.dialog_opm_ll_main_info);
        etSerialNumber = view.findViewById(R.id.dialog_opm_et_serial_number);
        etJobId = view.findViewById(R.id.dialog_opm_et_job_id);
        etCableId = view.findViewById(R.id.dialog_opm_et_cable_id);
        etFiberId = view.findViewById(R.id.dialog_opm_et_fiber_id);

        etName.setText(fileName);
        if (node != null) {
            etDirectory.setText(node.getName().name);
        }

        etDirectory.setOnClickListener((view1) -> {
            // The lambda parameter shadows the field, so this.node is needed to store the chosen
            // folder.
            new PowerMeterChooseFolderDialog(context, new TypesMapper(), (node) -> {
                this.node = node;
                etDirectory.setText(node.getName().name);
            });
        });
        etSerialNumber.setText(serialNumber);
        // This sets visibility only; the create button still reads every field, whether hidden or
        // not.
        if (showMainInfo) {
            llMainInfo.setVisibility(View.VISIBLE);
        }
        else {
            llMainInfo.setVisibility(View.GONE);
        }
    }

    private View inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.create_file_opm, null);
    }

    private void setDialogListeners(AlertDialog.Builder builder) {
        // Reads each field's text at click time, so job, cable and fiber are empty unless the user
        // typed them.
        builder.setPositiveButton(context.getString(R.string.create_file), (dialog, id) -> {
            callback.onCreateFile(node, etName.getText().toString(), etSerialNumber.getText().toString(),
                    etJobId.getText().toString(), etCableId.getText().toString(), etFiberId.getText().toString());
            dialog.dismiss();
        });


        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, id) -> {
            dialog.dismiss();
        });
    }

}
