/*
 * Shows a dialog for creating or editing one entry of the custom analysis profile list held in
 * ScopeStorage. A factory picks the mode. show inflates the layout, has ButterKnife fill the view
 * fields, and seeds them from single-mode defaults or from the stored entry at the given position.
 * Saving turns the field texts into an AnalysisParam, writes the whole list back and then calls
 * the callback; cancelling closes without touching storage or the callback.
 */
package com.selnovio.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.selnovio.fiberanalyser.model.AnalysisLimit;
import com.selnovio.fiberanalyser.model.AnalysisParam;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.utils.common.NumberUtils;

import java.util.List;

/**
 * Dialog allows to create or edit an analysis profile and save it
 */
public class AnalysisProfileDialog {

    /**
     * Package-private so the paired ViewBinder can assign them; they stay null until
     * ButterKnife.bind runs in show.
     */
    EditText etShortName;
    EditText etFullName;
    CheckBox cbApcMode;
    CheckBox cbMultiMode;

    EditText etCoreDefectSizeMin;
    EditText etCoreDefectSizeMax;
    EditText etCoreDefectCountMax;

    EditText etCladdingDefectSizeMin;
    EditText etCladdingDefectSizeMax;
    EditText etCladdingDefectCountMax;

    EditText etAdhesiveDefectSizeMin;
    EditText etAdhesiveDefectSizeMax;
    EditText etAdhesiveDefectCountMax;

    EditText etContactDefectSizeMin;
    EditText etContactDefectSizeMax;
    EditText etContactDefectCountMax;

    private Context context;
    private boolean isAdd;
    /**
     * Index into the custom list. It is only read in edit mode, where it must be a valid index or
     * the list get and set calls throw.
     */
    private int position;
    private Callback callback;

    private ScopeStorage scopeStorage;



    private AnalysisProfileDialog(Context context, boolean isAdd, int position, Callback callback) {
        scopeStorage = Application.current().getStorageProvider().provideScopeStorage();

        this.context = context;
        this.isAdd = isAdd;
        this.position = position;
        this.callback = callback;
    }


    public static void createEditAnalysisProfileDialog(Context context, int position, Callback callback) {
        new AnalysisProfileDialog(context, false, position, callback).show();
    }
    
    
    /**
     * Position 0 only fills the parameter; add mode appends and never reads it.
     */
    public static void createAddAnalysisProfileDialog(Context context, Callback callback) {
        new AnalysisProfileDialog(context, true, 0, callback).show();
    }


    public void show() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Not cancelable, so a back press or an outside touch cannot close it; only the two
        // buttons do.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(isAdd ? R.string.add_analysis_profile : R.string.edit_analysis_profile);

        View view = LayoutInflater.from(context).inflate(R.layout.setting_scope_analysis_profile_edit_dialog, null);
        ButterKnife.bind(this, view);

        if (isAdd) {
            setAnalysisLimits(AnalysisParam.Limits.getSingleModeAnalysisLimits());
        } else {
            // Filling the fields here, before the multi-mode listener is attached below, means
            // setChecked in initEditParam does not overwrite the stored limits with presets.
            initEditParam(scopeStorage.getCustomAnalysisParamList().get(position));
        }

        dialogBuilder.setView(view);

        // A null listener is given here and the real one is attached after show. AlertDialog's own
        // button handling dismisses on every click, so the later setOnClickListener lets the
        // handler close the dialog itself.
        dialogBuilder.setPositiveButton(context.getString(com.radaee.viewlib.R.string.save), null);

        dialogBuilder.setNegativeButton(context.getString(R.string.cancel), null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Toggling replaces every limit field with the multi-mode or single-mode presets,
        // discarding any values typed so far.
        cbMultiMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                setAnalysisLimits(AnalysisParam.Limits.getMultiModeAnalysisLimits());
            } else {
                setAnalysisLimits(AnalysisParam.Limits.getSingleModeAnalysisLimits());
            }
        });

        // getButton is called only after dialog.show because the buttons do not exist before the
        // dialog is shown.
        Button btPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btPositive.setOnClickListener(v -> {
            // The list is read fresh on each click and written back whole. The callback runs after
            // dismiss, so the caller can reload from storage.
            List<AnalysisParam> paramList = scopeStorage.getCustomAnalysisParamList();

            if (isAdd) {
                paramList.add(getAnalysisParam());
                scopeStorage.saveCustomAnalysisParamList(paramList);
            } else {
                paramList.set(position, getAnalysisParam());
                scopeStorage.saveCustomAnalysisParamList(paramList);
            }

            dialog.dismiss();
            callback.onUpdate();
        });

        Button btNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btNegative.setOnClickListener(v -> dialog.dismiss());
    }


    private void initEditParam(AnalysisParam param) {
        etShortName.setText(param.shortName);
        etFullName.setText(param.fullName);
        cbApcMode.setChecked(param.APCMode);
        cbMultiMode.setChecked(param.multiMode);
        setAnalysisLimits(param.limits);
    }


    /**
     * Values are written as decimal text through String.valueOf, the form that getAnalysisParam
     * parses back with NumberUtils.toInt.
     */
    private void setAnalysisLimits(AnalysisParam.Limits limits) {
        etCoreDefectSizeMin.setText(String.valueOf(limits.core.sizeMin));
        etCoreDefectSizeMax.setText(String.valueOf(limits.core.sizeMax));
        etCoreDefectCountMax.setText(String.valueOf(limits.core.countMax));

        etCladdingDefectSizeMin.setText(String.valueOf(limits.cladding.sizeMin));
        etCladdingDefectSizeMax.setText(String.valueOf(limits.cladding.sizeMax));
        etCladdingDefectCountMax.setText(String.valueOf(limits.cladding.countMax));

        etContactDefectSizeMin.setText(String.valueOf(limits.contact.sizeMin));
        etContactDefectSizeMax.setText(String.valueOf(limits.contact.sizeMax));
        etContactDefectCountMax.setText(String.valueOf(limits.contact.countMax));
    }


    private AnalysisParam getAnalysisParam() {
        String shortName = etShortName.getText().toString();
        String fullName = etFullName.getText().toString();
        boolean apcMode = cbApcMode.isChecked();
        boolean multiMode = cbMultiMode.isChecked();

        AnalysisLimit coreLimit = new AnalysisLimit(
                NumberUtils.toInt(etCoreDefectSizeMin.getText().toString()),
                NumberUtils.toInt(etCoreDefectSizeMax.getText().toString()),
                NumberUtils.toInt(etCoreDefectCountMax.getText().toString()));

        AnalysisLimit claddingLimit = new AnalysisLimit(
                NumberUtils.toInt(etCladdingDefectSizeMin.getText().toString()),
                NumberUtils.toInt(etCladdingDefectSizeMax.getText().toString()),
                NumberUtils.toInt(etCladdingDefectCountMax.getText().toString()));

        AnalysisLimit contactLimit = new AnalysisLimit(
                NumberUtils.toInt(etContactDefectSizeMin.getText().toString()),
                NumberUtils.toInt(etContactDefectSizeMax.getText().toString()),
                NumberUtils.toInt(etContactDefectCountMax.getText().toString()));

        AnalysisParam.Limits limits = new AnalysisParam.Limits(coreLimit, claddingLimit, contactLimit);

        // The argument order puts multiMode before apcMode, unlike the order of the local reads
        // above.
        return new AnalysisParam(shortName, fullName, multiMode, apcMode, limits);
    }


    public interface Callback {

        /**
         * Called only after a successful save, never on cancel.
         */
        void onUpdate();
    }
}
