/*
 * Shows the save dialog for a set of measurement results and keeps a live preview of every file
 * name that will be written: one .sor per SorDocument, plus optional .sor.pdf and .lmap entries.
 * Names come either from the free-text field or, when the custom naming style is set, from the
 * FileNamingPrefUtils template. addNameForFiles rebuilds the preview and, in the same pass, stores
 * each chosen name on the documents through their setNameForSaveAs setters. The inherited dialog
 * is already shown when the constructors run, so the button listeners can be attached afterwards.
 * The caller learns the target folder through Callback.
 */
package com.selnovio.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.PreferenceUtils;

import gueei.binding.Binder;

import java.util.Date;

public class FileMeasSavedDialog extends FileSavedAbstrDialog {

    private MeasResultsDocument measResultsDocument;
    private Callback callback;

    /**
     * onSave receives the target folder as a (scheme, id) pair; onCancel fires only from the
     * Cancel button, after which the dialog closes.
     */
    public interface Callback {
        void onSave(Pair<String, String> pathToSave);

        void onCancel();
    }

    /**
     * Opens at the last saved folder and remembers the chosen one.
     */
    public FileMeasSavedDialog(Context context, final MeasResultsDocument measResultsDocument,
                               final Callback callback) {
        // Passing true makes the base class store each folder picked in the folder chooser as the
        // last saved path.
        super(context, PreferenceUtils.getPathLastSavedFile(context), true); //isSavedPath = true
        this.measResultsDocument = measResultsDocument;
        this.callback = callback;

        // viewListeners must run before addNameForFiles, because in the default style it fills
        // etNaming, which addNameForFiles reads.
        viewListeners();
        // The .lmap option is offered only when the results carry a link map. It is pre-checked so
        // the link map is saved by default.
        if (measResultsDocument.getLinkMapDocument() != null) {
            cbVscout.setVisibility(View.VISIBLE);
            cbVscout.setChecked(true);
            cbVscout.setOnCheckedChangeListener((compoundButton, b) -> addNameForFiles());
        }

        addNameForFiles();
    }

    /**
     * Opens at the given folder without remembering the chosen one.
     */
    public FileMeasSavedDialog(Context context, final MeasResultsDocument measResultsDocument,
                               Pair<String, String> pathToOpen, final Callback callback) {
        super(context, pathToOpen, false); //isSavedPath = false
        this.measResultsDocument = measResultsDocument;
        this.callback = callback;

        viewListeners();

        // Here the .lmap checkbox is shown whether or not a link map exists, and it is not
        // pre-checked.
        cbVscout.setVisibility(View.VISIBLE);
        cbVscout.setOnCheckedChangeListener((compoundButton, b) -> addNameForFiles());

        addNameForFiles();
    }

    private void viewListeners() {
        // The naming style is read on each call. CUSTOM hides the free-text field and offers the
        // template editor instead.
        boolean isCustomStyle = FileNamingPrefUtils.getInstance().getFileNamingStyle()
                .equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM);
        if (!isCustomStyle) {
            llName.setVisibility(View.VISIBLE);
            int amountSorFiles = measResultsDocument.getSizeSorDocumentList();
            boolean isMeasurementScheme = "com-selnovio-measurement".equals(measResultsDocument.getScheme());
            // Several SOR documents, or results from the measurement scheme, get a default name
            // built by Locator.Measurement.getData from the current date. These are the same cases
            // in which addNameForFiles appends a per-file suffix. A single file keeps its own name
            // without extension.
            String name = amountSorFiles > 1 || isMeasurementScheme ?
                    Locator.Measurement.getData(new Date()) : measResultsDocument.getNameWithoutExtension();
            // The text is set before the watcher is attached, so this initial value triggers no
            // rebuild; the constructor calls addNameForFiles itself.
            etNaming.setText(name);
            etNaming.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    addNameForFiles();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        // Toggling the PDF option rebuilds the list, so the .sor.pdf entry appears or disappears
        // and the stored PDF name is set or cleared.
        cbPdf.setVisibility(View.VISIBLE);
        cbPdf.setOnCheckedChangeListener((compoundButton, b) -> addNameForFiles());

        if (isCustomStyle) {
            tvEditTemplate.setVisibility(View.VISIBLE);
            tvEditTemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The context must be an Activity here, or this cast throws.
                    Activity activity = ((Activity) context);
                    AlertDialog.Builder builderCustomStyle = new AlertDialog.Builder((activity));
                    builderCustomStyle.setTitle(R.string.custom_saved_style);
                    Binder.InflateResult result = Binder.inflateView(context, R.layout
                            .file_naming_section_custom, null, false);
                    EditCustomStyleFileNamingViewModelDialog editFileNamingViewModel = new
                            EditCustomStyleFileNamingViewModelDialog(activity);

                    AndroidBindingUtils.bindDialog(builderCustomStyle, activity, result, editFileNamingViewModel);
                    // Saving the template rebuilds the preview so the new custom names apply at
                    // once.
                    builderCustomStyle.setPositiveButton(context.getString(com.radaee.viewlib.R.string.save),
                            (dialogInterface, which) -> {
                                addNameForFiles();
                                dialogInterface.dismiss();
                            });
                    Dialog alertDialog = builderCustomStyle.create();
                    // The template view is initialised in the show listener, after the dialog has
                    // been created and displayed.
                    alertDialog.setOnShowListener((dialog -> {
                        editFileNamingViewModel.initCustomStyleView();
                        editFileNamingViewModel.setDragLinearLayout(alertDialog);
                    }));
                    alertDialog.show();
                }
            });
        }

        // Replacing the positive button's click handler after show means the dialog closes only
        // through the explicit dismiss below, not automatically.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String scheme = node.getLocator().getScheme();
            String id = node.getId();
            // A local node with no id is reported as the application's data folder path instead of
            // a null id.
            if (scheme.equals("com-selnovio-filesystem-local") && node.getId() == null) {
                id = Application.current().getDataFolderPath().toString();
            }
            callback.onSave(new Pair<>(scheme, id));
            dialog.dismiss();
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            callback.onCancel();
            dialog.dismiss();
        });
    }

    /**
     * Clears and rebuilds the preview list on every call, so repeated triggers (typing, toggles,
     * template save) never leave stale entries. In the default style tvSubFolderName is not
     * touched and stays hidden as initView left it.
     */
    private void addNameForFiles() {
        boolean isCustomStyle = FileNamingPrefUtils.getInstance().getFileNamingStyle()
                .equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM);
        llNamingFiles.removeAllViews();
        int amountSorFiles = measResultsDocument.getSizeSorDocumentList();

        if (isCustomStyle) {
            FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
            boolean isCheckedTestSubFolder = fileNamingPrefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle
                            .CUSTOM,
                    FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name());
            // The subfolder line appears only when the template enables a test subfolder;
            // otherwise it is hidden again, which undoes an earlier rebuild.
            if (isCheckedTestSubFolder) {
                String numberTest = String.valueOf(fileNamingPrefUtils
                        .getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM,
                                FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name()));
                tvSubFolderName.setVisibility(View.VISIBLE);
                // Builds "<subfolder label> : <test number>" with the label in the dark text
                // colour and the number in blue.
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                SpannableString forPartName = new SpannableString(context.getString(R.string.subfolder) + " : ");
                forPartName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color
                        .dark_text_color)), 0, forPartName.length(), 0);
                spannable.append(forPartName);
                SpannableString forNumberPart = new SpannableString(numberTest);
                forNumberPart.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color
                                .text_dialog_blue)), 0, forNumberPart.length(),
                        0);
                spannable.append(forNumberPart);
                tvSubFolderName.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                tvSubFolderName.setVisibility(View.GONE);
            }

            // Each SOR document gets its template name from its own SOR handle. With the index
            // option on, the 1-based position is appended, so the third document gets name + "(3)"
            // and previews as name(3).sor.
            for (int i = 0; i < amountSorFiles; i++) {
                SorDocument sorDocument = measResultsDocument.getSorDocummentByIndex(i);
                String name;
                boolean addIndexBoolean = FileNamingPrefUtils.getInstance().isAddIndexInCustomStyle();
                name = FileNamingPrefUtils.getInstance().getFullNameCustomStyleSorData(sorDocument.getSorHandle());
                if (addIndexBoolean) {
                    name += "(" + (i + 1) + ")";
                }

                String nameAndExtension = name + ".sor";
                llNamingFiles.addView(createTextView(nameAndExtension));
                // The name is stored without extension; the preview and the stored names come from
                // this one loop, so they always match.
                sorDocument.setNameForSaveAs(name);
            }

            // PDF and link-map names use the template variant that takes no SOR data, so one name
            // serves the whole result set.
            String name = FileNamingPrefUtils.getInstance().getFullNameCustomStyleNotSorData();
            addNameForPdf(name);
            addNameForVscout(name);
        } else {
            String name = etNaming.getText().toString();
            for (int i = 0; i < amountSorFiles; i++) {
                SorDocument sorDocument = measResultsDocument.getSorDocummentByIndex(i);
                boolean isMeasurementScheme = "com-selnovio-measurement".equals(measResultsDocument.getScheme());
                String nameWithIndexOfSoRFile = name;
                // The suffix is added under the same condition that chose a date-based default.
                // For example, base "Route" and a document suffix "2" give Route_2.sor, while a
                // single file outside the measurement scheme stays Route.sor.
                if (amountSorFiles > 1 || isMeasurementScheme) {
                    nameWithIndexOfSoRFile += "_" + sorDocument.getSuffixName();
                }

                String nameAndExtension = nameWithIndexOfSoRFile + ".sor";
                llNamingFiles.addView(createTextView(nameAndExtension));
                sorDocument.setNameForSaveAs(nameWithIndexOfSoRFile);
            }

            // PDF and link map use the bare base name without any per-file suffix.
            addNameForPdf(name);
            addNameForVscout(name);
        }
    }

    /**
     * When the checkbox is ticked, adds the .sor.pdf entry and records the PDF name. Otherwise it
     * stores null, so unticking clears a name set by an earlier rebuild.
     */
    private void addNameForPdf(String name) {
        if (cbPdf.isChecked()) {
            String nameAndExtension = name + ".sor.pdf";
            llNamingFiles.addView(createTextView(nameAndExtension));
            measResultsDocument.setPdfNameForSaveAs(name);
        } else {
            measResultsDocument.setPdfNameForSaveAs(null);
        }
    }

    /**
     * Works the same way as addNameForPdf, for the link map with the .lmap extension.
     */
    private void addNameForVscout(String name) {
        if (cbVscout.isChecked()) {
            String nameAndExtension = name + ".lmap";
            llNamingFiles.addView(createTextView(nameAndExtension));
            measResultsDocument.setLinkMapNameForSaveAs(name);
        } else {
            measResultsDocument.setLinkMapNameForSaveAs(null);
        }
    }

    /**
     * Preview entries share one look: blue italic text.
     */
    private TextView createTextView(String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text_dialog_blue));
        textView.setTypeface(null, Typeface.ITALIC);
        return textView;
    }
}
