/*
 * Builds and immediately shows a dialog that asks for the job, cable, fiber and test IDs for
 * saving a result, then reports them with a PDF-report flag through Callback. In editable mode the
 * three folder names come from the saved VEEX naming preferences and form a nested path under the
 * data jobs folder, root/job/cable/fiber. Tapping a name opens VeexChooseFolderDialog for that
 * level. The choice is saved back to preferences, deeper levels are reset, and then paths, labels
 * and the test ID are recomputed. In read-only mode all four values come from
 * VeexNamingGenerator's auto folder and the fields are disabled.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.veex.VeexFileHelper;
import com.selnovio.filesystem.veex.VeexNamingGenerator;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;
import java.util.TreeSet;

public class VeexSavingDialog {

    private Context context;
    private boolean isEditable;

    private TextView tvJobID;
    private TextView tvCableID;
    private TextView tvFiberID;
    private EditText etTestID;
    private CheckBox cbIsGeneratePdfReport;

    private String nameFolderJobId;
    private String nameFolderCableId;
    private String nameFolderFiberId;
    private String nameFolderTestId;
    private String pathRootVeex;
    private String pathJobId;
    private String pathCableId;
    private String pathFiberId;

    private Callback callback;

    /**
     * Each label opens a chooser with the parent level's path and this level's current name: job
     * chooses inside the root, cable inside the job folder, fiber inside the cable folder.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_job_id:
                    setVeexFolder(R.string.job_id, pathRootVeex, nameFolderJobId);
                    break;
                case R.id.tv_cable_id:
                    setVeexFolder(R.string.cable_id, pathJobId, nameFolderCableId);
                    break;
                case R.id.tv_fiber_id:
                    setVeexFolder(R.string.fiber_id, pathCableId, nameFolderFiberId);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Context and callback are rejected when null. The dialog is shown before the constructor
     * returns. setVeexPath must run before initView, because initView reads the folder names and
     * pathFiberId.
     */
    public VeexSavingDialog(Context context, boolean isEditable, final Callback callback) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(callback, "callback");

        this.context = context;
        this.isEditable = isEditable;
        this.callback = callback;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(isEditable ? context.getString(R.string.result_saving) : context.getString(R.string.result_autosaving));

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.veex_saving_dialog, null);

        setVeexPath();
        initView(dialogView);
        builder.setView(dialogView);
        // Back and outside taps do not close the dialog, so it closes through OK or Cancel, and
        // each calls the matching callback method.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the text the widgets hold at that moment, including any edit the user
                // made to the test ID; in read-only mode these are the auto values.
                callback.onOk(tvJobID.getText().toString(),
                        tvCableID.getText().toString(),
                        tvFiberID.getText().toString(),
                        etTestID.getText().toString(),
                        cbIsGeneratePdfReport.isChecked());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The paths are cached in fields, so this must run again after any preference change. Example:
     * root "/data/jobs" with job "J1", cable "C2" and fiber "F3" gives pathFiberId
     * "/data/jobs/J1/C2/F3".
     */
    private void setVeexPath() {
        FileNamingPrefUtils prefUtils = FileNamingPrefUtils.getInstance();
        nameFolderJobId = prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.JOB_NAME.name());
        nameFolderCableId = prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.CABLE_NAME.name());
        nameFolderFiberId = prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name());
        nameFolderTestId = prefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.TEST_NAME.name());
        pathRootVeex = Application.current().getDataJobsFolderPath().toString();
        pathJobId = pathRootVeex + File.separator + nameFolderJobId;
        pathCableId = pathJobId + File.separator + nameFolderCableId;
        pathFiberId = pathCableId + File.separator + nameFolderFiberId;
    }

    private void setNameForFolders() {
        tvJobID.setText(nameFolderJobId);
        tvCableID.setText(nameFolderCableId);
        tvFiberID.setText(nameFolderFiberId);
    }

    private void initView(View dialogView) {
        tvJobID = (TextView) dialogView.findViewById(R.id.tv_job_id);
        tvCableID = (TextView) dialogView.findViewById(R.id.tv_cable_id);
        tvFiberID = (TextView) dialogView.findViewById(R.id.tv_fiber_id);
        etTestID = (EditText) dialogView.findViewById(R.id.et_trace_id);
        cbIsGeneratePdfReport = (CheckBox) dialogView.findViewById(R.id.cb_generate_pdf_report);
        // Disabled views cannot be edited or tapped in read-only mode, and click listeners are
        // only attached in the editable branch.
        tvJobID.setEnabled(isEditable);
        tvCableID.setEnabled(isEditable);
        tvFiberID.setEnabled(isEditable);
        etTestID.setEnabled(isEditable);
        if (isEditable) {
            setNameForFolders();
            setTestIdInView();
            cbIsGeneratePdfReport.setVisibility(View.VISIBLE);
            tvJobID.setOnClickListener(onClickListener);
            tvCableID.setOnClickListener(onClickListener);
            tvFiberID.setOnClickListener(onClickListener);
        } else {
            VeexFileHelper.VeexFolder veexFolder = VeexNamingGenerator.getInstance().getAutoVeexFolder();
            tvJobID.setText(veexFolder.getJobId());
            tvCableID.setText(veexFolder.getCableId());
            tvFiberID.setText(veexFolder.getFiberId());
            etTestID.setText(veexFolder.getTestId());
            cbIsGeneratePdfReport.setVisibility(View.GONE);

        }
        // The checkbox always starts unchecked; in read-only mode it is also hidden, so onOk then
        // reports false.
        cbIsGeneratePdfReport.setChecked(false);
    }

    private void setTestIdInView() {
        // The number comes first and the saved test name follows. Example: the fiber folder holds
        // "1_a" and "2_b" and the test name is "abc", so the field shows "3abc".
        etTestID.setText(getTestId() + nameFolderTestId);
    }

    // Smallest positive number not yet used as a numeric prefix in the fiber folder
    private String getTestId() {
        // If the fiber folder is missing or is not a directory, z stays 1.
        File dir = new File(pathFiberId);
        int z = 1;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            TreeSet<Integer> names = new TreeSet<>();
            // File.list can return null, which is treated as an empty folder. Names without
            // leading digits map to 0, which never blocks a number because the search starts at 1.
            for (int i = 0; children != null && i < children.length; i++) {
                names.add(getIntPrefix(children[i]));
            }
            z = 1;
            boolean isSet = true;
            // Example: prefixes {0, 1, 2, 4} make z step through 1, 2 and 3 and stop at 3.
            while (isSet) {
                if (names.contains(z)) {
                    z++;
                } else {
                    isSet = false;
                }
            }
        }

        return String.valueOf(z);
    }

    /**
     * Returns the leading digits of a name as an int: "12abc" gives 12, while "abc" and "" give 0.
     * A digit run too long for an int throws NumberFormatException, which is caught and also gives
     * 0.
     */
    private int getIntPrefix(String sample) {
        int N = sample.length();
        String result = "";
        for (int i = 0; i < N; i++) {
            Character character = sample.charAt(i);
            if (!Character.isDigit(character)) {
                break;
            } else {
                result += character;
            }
        }

        try {
            return result.length() == 0 ? 0 : Integer.valueOf(result);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Choosing a job resets cable and fiber to "cableId" and "fiberId", and choosing a cable
     * resets fiber, so deeper levels do not keep names picked under the old parent. Choosing a
     * fiber changes only the fiber, and the test name is never touched here.
     */
    public void setVeexFolder(final int titleId, String path, String currentFolder) {
        final FileNamingPrefUtils prefUtils = FileNamingPrefUtils.getInstance();
        new VeexChooseFolderDialog(context, titleId, path, currentFolder, new VeexChooseFolderDialog.Callback() {
            @Override
            public void setFolder(String folderName) {
                switch (titleId) {
                    case R.string.job_id:
                        prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.JOB_NAME.name(), folderName);
                        prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.CABLE_NAME.name(), "cableId");
                        prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name(), "fiberId");
                        break;
                    case R.string.cable_id:
                        prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.CABLE_NAME.name(), folderName);
                        prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name(), "fiberId");
                        break;
                    case R.string.fiber_id:
                        prefUtils.saveTextParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.FIBER_NAME.name(), folderName);
                        break;
                }
                // Order matters: the labels and the test ID read the fields that setVeexPath
                // refreshes, and the test ID scans the new fiber folder.
                setVeexPath();
                setNameForFolders();
                setTestIdInView();
            }
            // Cancelling the chooser leaves preferences and the dialog's fields unchanged.
            @Override
            public void cancel() {}
        });
    }

        /**
         * onOk receives the four IDs as displayed plus the checkbox state; cancel is called for
         * the Cancel button.
         */
        public interface Callback {

            void onOk(String jobId, String cableId, String fiberId, String testId, boolean generatePdfReport);

            void cancel();
        }
    }
