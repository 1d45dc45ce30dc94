/*
 * Saves, updates, opens and uploads measurement, link-map and power-meter files for an Android
 * activity. A scheme string picks the cloud helper or the local filesystem, and it travels as the
 * first element of a (scheme, location) pair. Most save paths follow the same order: a dialog
 * callback starts the work, user interaction is blocked, file work runs on a Thread or AsyncTask,
 * and the result goes back to the UI thread through one of the nested callback interfaces before
 * unblocking. A measurement save writes one .sor file per SorDocument and, after the last one, an
 * optional PDF report and link map. VEEX-style saves write into a folder named by job, cable,
 * fiber and test ids.
 */
package com.selnovio.fiberizer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.DeserializationException;
import com.selnovio.fiberizer.DocumentsList;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.dialogs.rserver.UploadRserverDiaolg;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.DocumentDataOpener;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.async.AsyncNode;
import com.selnovio.filesystem.cloudapi.CloudHelper;
import com.selnovio.filesystem.local.FileHelper;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.filesystem.veex.VeexFileHelper;
import com.selnovio.filesystem.veex.VeexNamingGenerator;
import com.selnovio.gui.ApplyChangesDialog;
import com.selnovio.gui.FileMeasSavedDialog;
import com.selnovio.gui.FileSavedDialog;
import com.selnovio.gui.FileSystemAbstrDialog;
import com.selnovio.gui.ReplacingDialog;
import com.selnovio.gui.VeexSavingDialog;
import com.selnovio.powermeter.OpmModel;
import com.selnovio.powermeter.OpmParser;
import com.selnovio.report.LinkMapJsonSerializer;
import com.selnovio.report.ReportException;
import com.selnovio.report.TraceReportGenerator;
import com.selnovio.report.impl.HtmlReporter;
import com.selnovio.report.impl.TreportC;
import com.selnovio.rserver.RServerClient;
import com.selnovio.rserver.ResultType;
import com.selnovio.rserver.model.XmlForUploadFile;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.PreferenceUtils;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.StringUtils;

import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileExistsException;
import org.json.JSONException;

/**
 * Holds no document state of its own: each operation reads the documents, naming preferences and
 * singletons it needs at the moment it is called, so results depend on preference values at call
 * time.
 */
public class DocumentOperationsHelper {

    /**
     * Used for dialogs, string lookup and runOnUiThread; background threads reach the UI only
     * through this activity.
     */
    private Activity context;
    /**
     * Blocked when a background operation starts and unblocked when its result is delivered; every
     * change to it goes through setUserInteractionBlocker, which posts to the UI thread.
     */
    private UserInteractionBlocker userInteractionBlocker;
    private ServicesContainer servicesContainer;

    /**
     * Appended to the test name to form the images directory of the HTML report, e.g. title "T1"
     * gives "T1_files".
     */
    private String LAST_PART_DIR_NAME_IMAGE = "_files";
    /**
     * Name given to the page that holds an optional attached bitmap in the HTML report.
     */
    private String NAME_IMAGE_ATTACH = "attach_image";

    /**
     * Rejects null arguments up front, so later callbacks and worker threads can use the fields
     * without checks.
     */
    public DocumentOperationsHelper(Activity context, UserInteractionBlocker userInteractionBlocker, ServicesContainer servicesContainer) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(userInteractionBlocker, "userInteractionBlocker");
        ExceptionsUtils.throwIfArgumentIsNull(servicesContainer, "servicesContainer");

        this.context = context;
        this.userInteractionBlocker = userInteractionBlocker;
        this.servicesContainer = servicesContainer;
    }

    /**
     * Asks in a non-cancelable list dialog whether to save a modified measurement. On yes, a
     * document in the measurement scheme is saved as new: through the VEEX dialog in manual mode
     * if VEEX naming is active, otherwise through the folder picker. A document from any other
     * scheme has only its dirty SOR files rewritten in place. No reports onNoSavingComplete and
     * clears the dirty flag without writing anything; Cancel reports onCancel and leaves the
     * document dirty.
     */
    public void saveFilesSorLocally(final MeasResultsDocument measResultsDocument, SavingResultCallback callback) {
        // One callback held under two names, one for the cancel path and one for completion; both
        // refer to the same object.
        final SavingResultCallback
                cancelCallback = callback,
                savingCompleteCallback = callback;

        // The order matters: click positions 0, 1 and 2 in the listener below map to yes, no and
        // cancel.
        final String[] items = {context.getString(R.string.yes), context.getString(R.string.no), context.getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        // A custom multi-line TextView is used as the title so the long prompt can wrap instead of
        // being cut to one line.
        final TextView tv = setMultiLineForTitle();
        // The same scheme test as the yes branch decides the wording: measurement-scheme documents
        // get the foreign-document prompt, all others the apply-changes prompt.
        int title = measResultsDocument.getScheme().equals("com-selnovio-measurement") ?
                R.string.foreign_document_saving_title :
                R.string.apply_changes_before_opening_new_document;
        tv.setText(context.getString(title));
        builder.setCustomTitle(tv);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                switch (position) {
                    case 0: {
                        if (measResultsDocument.getScheme().equals("com-selnovio-measurement")) {
                            // true marks a manual save, so the report choice comes from the dialog
                            // and the VEEX name counter is not advanced.
                            if (FileNamingPrefUtils.getInstance().getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.VEEX))
                                savingVeexDialog(measResultsDocument, true, callback);
                            else
                                saveAsMeasurementData(measResultsDocument, callback);
                        } else {
                            updateSorFiles(measResultsDocument, callback);
                        }
                    }
                    break;
                    case 1: {
                        savingCompleteCallback.onNoSavingComplete();
                        // Runs after the callback, so the callback still sees the document as
                        // dirty; afterwards it is treated as unmodified.
                        measResultsDocument.setDirty(false);
                    }
                    break;
                    case 2: {
                        cancelCallback.onCancel();
                    }
                    break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Measurement-scheme documents open the picker at its default location; documents from other
     * schemes open it at the folder derived from their own locator.
     */
    public void saveAsMeasurement(final MeasResultsDocument measResultsDocument, SavingResultCallback callback) {
        if ("com-selnovio-measurement".equals(measResultsDocument.getScheme())) {
            this.saveAsMeasurementData(measResultsDocument, callback);
        } else {
            this.saveAsMeasurementDocument(measResultsDocument, callback);
        }
    }

    /**
     * Opens the folder picker with no start path; on save, every file of the measurement is
     * written into the chosen (scheme, location) pair by saveMeasurementFile.
     */
    private void saveAsMeasurementData(final MeasResultsDocument measResultsDocument, SavingResultCallback callback) {
        final SavingResultCallback
                cancelCallback = callback,
                savingCompleteCallback = callback;
        new FileMeasSavedDialog(context, measResultsDocument, new FileMeasSavedDialog.Callback() {
            @Override
            public void onSave(Pair<String, String> folder) {
                saveMeasurementFile(folder, measResultsDocument, savingCompleteCallback);
            }

            @Override
            public void onCancel() {
                cancelCallback.onCancel();
            }
        });
    }

    /**
     * Works out the picker's start folder from the document's locator before showing it. A cloud
     * document starts at its parent's id, a jobs-scheme document at the last local folder stored
     * in preferences, and any other scheme at its parent's path string.
     */
    private void saveAsMeasurementDocument(final MeasResultsDocument measResultsDocument, SavingResultCallback callback) {
        Locator locator = measResultsDocument.getLocator();
        final Pair<String, String> path;
        Locator locatorParent = locator.getParent();
        String scheme = locator.getScheme();
        if ("cloudapi".equals(scheme)) {
            path = new Pair<>(scheme, locatorParent.getId());
        } else if ("com-selnovio-jobs".equals(scheme)) {
            Pair<String, String> pair = PreferenceUtils.getPathLastSavedFile(context);
            // Only the location half of the stored pair is used; the scheme is forced to local
            // whatever the stored scheme was.
            path = new Pair<>("com-selnovio-filesystem-local", pair.second);
        } else {
            path = new Pair<>(scheme, locatorParent.getPath().toString());
        }

        final SavingResultCallback
                cancelCallback = callback,
                savingCompleteCallback = callback;
        new FileMeasSavedDialog(context, measResultsDocument, path, new FileMeasSavedDialog.Callback() {
            @Override
            public void onSave(Pair<String, String> folder) {
                saveMeasurementFile(folder, measResultsDocument, savingCompleteCallback);
            }

            @Override
            public void onCancel() {
                cancelCallback.onCancel();
            }
        });
    }

    /**
     * Worker-thread save. It may first create a test subfolder, then applies custom header values
     * to each SorDocument and writes it as .sor. After the last index it writes the PDF report and
     * the link map. A failure on one file shows a toast and the loop goes on to the next. After
     * the loop, the UI thread gets completion, the dirty reset and the unblock, whether or not
     * single files failed.
     */
    private void saveMeasurementFile(final Pair<String, String> path, final MeasResultsDocument measResultsDocument, final SavingResultCallback callback) {
        setUserInteractionBlocker(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<String, String> saveAsPath;

                // Replaced by a numbered subfolder only under CUSTOM naming with the subfolder
                // option; if creating the folder fails, the original path is kept.
                saveAsPath = createFolderForCustomStyle(path);

                Pair<Boolean, String> result;
                // Read before the loop because the first successful write replaces the
                // measurement's locator, which would change the scheme tested after the loop.
                final String scheme = measResultsDocument.getLocator().getScheme();
                for (int i = 0; i < measResultsDocument.getSizeSorDocumentList(); i++) {
                    SorDocument sorDocument = measResultsDocument.getSorDocummentByIndex(i);
                    final String name = sorDocument.getNameForSaveAs();
                    try {
                        setCustomParamSorFile(sorDocument);
                        // SOR files are skipped only for a cloud target when a PDF name was
                        // chosen; in that case only the report (and link map) is created on the
                        // last pass. Local targets, and cloud targets without a report, write
                        // every SOR.
                        if (!"cloudapi".equals(saveAsPath.first) || measResultsDocument.getPdfNameForSaveAs() == null) {
                            result = createFile(name, "sor", saveAsPath, sorDocument.serialize());
                            final boolean isOk = result.first;
                            if (isOk) {
                                // Only the first SOR written sets the measurement's own locator;
                                // later SORs update just their own documents.
                                if (i == 0) {
                                    measResultsDocument.setLocator(saveAsPath.first, result.second);
                                }
                                sorDocument.setLocator(saveAsPath.first, result.second);
                                // The locator name is set to the save-as name plus ".sor",
                                // matching the extension passed to createFile.
                                sorDocument.getLocator().setName(name + ".sor");
                            } else {
                                makeToast(result.second, context);
                            }
                        }
                        // Reports are written once, inside the last iteration and so inside its
                        // try. If the PDF fails, the finally still writes the link map, and the
                        // PDF exception then reaches the catches below. With an empty SOR list the
                        // loop never runs, so no report or link map is written.
                        if (i == measResultsDocument.getSizeSorDocumentList() - 1) {
                            try {
                                saveMeasurementPdfFile(measResultsDocument, measResultsDocument.getPdfNameForSaveAs(), saveAsPath);
                            } finally {
                                saveMeasurementVscoutFile(measResultsDocument, measResultsDocument.getLinkMapNameForSaveAs(), saveAsPath);
                            }
                        }
                    } catch (ReportException e) {
                        // ReportException can come from the PDF or the link-map generation, but
                        // the message shown always names the PDF.
                        String mes = Application.current().getString(R.string.generate_pdf_error);
                        makeToast(mes, context);
                    } catch (SerializationException e) {
                        String template = Application.current().getString(R.string.error_during_sor_document_serialization);
                        // Fills the SOR's save-as name into the serialization error template.
                        String mes = String.format(template, name);
                        makeToast(mes, context);
                    } catch (EOFException e) {
                        // EOFException is declared by the link-map JSON generation path.
                        String mes = Application.current().getString(R.string.generate_linkmap_error);
                        makeToast(mes, context);
                    } catch (Exception e) {
                        String mes = Application.current().getString(R.string.error);
                        makeToast(mes, context);
                    }
                }
                // The test number advances only when the document started in the measurement
                // scheme; saves of documents from other schemes reuse the current number.
                if (scheme.equals("com-selnovio-measurement"))
                    incrementTestIdForCustomStyle();
                // Completion runs on the UI thread, after every file has been tried: the callback
                // gets the measurement name, a new-node broadcast is sent, the dirty flag is
                // cleared and input is unblocked.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSavingComplete(measResultsDocument.getName());
                        BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
                        measResultsDocument.setDirty(false);
                        setUserInteractionBlocker(false);
                    }
                });
            }
        }).start();
    }

    /**
     * With CUSTOM naming and the test-subfolder option on, creates a folder named after the
     * current test number under the given location. It returns a pair with the same scheme and the
     * created folder's path. For example, test number 7 gives a folder named "7", and the pair's
     * second becomes whatever createFolder returns. Any failure, an existing folder included,
     * shows a toast and returns the input pair unchanged.
     */
    private Pair<String, String> createFolderForCustomStyle(Pair<String, String> path) {
        Pair<String, String> saveAsPath = path;

        FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
        String name;

        if (fileNamingPrefUtils.getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM)) {
            if (fileNamingPrefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST_SUB_FOLDER.name())) {
                int idTest = fileNamingPrefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name());
                name = null;
                try {
                    name = createFolder(String.valueOf(idTest), path);
                    saveAsPath = new Pair<>(path.first, name);
                } catch (Exception e) {
                    context.runOnUiThread(() -> {
                        makeToast(context.getString(R.string.create_folder_error), context);
                    });
                }
            }
        }
        return saveAsPath;
    }

    /**
     * Writes CUSTOM naming values into the SOR header. With the test option on, the test number
     * becomes the group; the from and to texts become the originating and terminating locations
     * only when the from-to option is also on. Under other naming styles it does nothing.
     * saveMeasurementFile calls it before serialize, so the written file carries these values.
     */
    public void setCustomParamSorFile(SorDocument sorDocument) {
        SorHandle handle = sorDocument.getSorHandle();
        FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
        String name;
        if (fileNamingPrefUtils.getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM)) {
            if (fileNamingPrefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name())) {
                int idTest = fileNamingPrefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name());
                name = String.valueOf(idTest);
                SorInfo.setGroup(handle, name);
                if (fileNamingPrefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_FROM_TO.name())) {
                    String textFrom = fileNamingPrefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEXT_FROM.name());
                    String textTo = fileNamingPrefUtils.getTextParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEXT_TO.name());
                    SorInfo.setOriginatingLocation(handle, textFrom);
                    SorInfo.setTerminatingLocation(handle, textTo);
                }
            }
        }
    }

    /**
     * Adds one to the stored CUSTOM test number, e.g. 7 becomes 8, so the next save gets a new
     * group and subfolder name. The increment depends on the test option, not on the subfolder
     * option.
     */
    private void incrementTestIdForCustomStyle() {
        FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
        if (fileNamingPrefUtils.getFileNamingStyle().equals(FileNamingPrefUtils.FileNamingStyle.CUSTOM)) {
            if (fileNamingPrefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.IS_CHECKED_TEST.name())) {
                int idTest = fileNamingPrefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name());
                fileNamingPrefUtils.saveIntParam(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.CUSTOM_STYLE_PARAM.TEST_NUMBER.name(), idTest + 1);
            }
        }
    }

    /**
     * Returns without writing when no PDF name was chosen. Otherwise it builds the PDF, adding a
     * link-map page when a link-map name was also chosen, and stores it as nameReport with the
     * sor.pdf extension. On success it broadcasts the bytes as a read file.
     */
    private void saveMeasurementPdfFile(MeasResultsDocument measResultsDocument, String nameReport,
                                        Pair<String, String> saveAsPath) throws SerializationException, ReportException, JSONException {
        String filenameExt = "sor.pdf";
        if (measResultsDocument.getPdfNameForSaveAs() == null) return;
        byte[] resultPdf = generatePdfReport(measResultsDocument, measResultsDocument.getLinkMapNameForSaveAs() != null, false);
        Pair<Boolean, String> result = createFile(nameReport, filenameExt, saveAsPath, resultPdf);
        final boolean isOk = result.first;
        if (isOk) {
            // For cloud targets the measurement locator moves to the report, since no SOR file was
            // written there when a PDF is requested.
            if ("cloudapi".equals(saveAsPath.first)) {
                measResultsDocument.setLocator(saveAsPath.first, result.second);
            }
            MimeType mimeType = MimeTypes.SOR_REPORT_FILE;
            // Measurement-scheme documents get a measurement locator built from the report name;
            // others get a URL built from the location returned by createFile.
            String url = "com-selnovio-measurement".equals(
                            measResultsDocument.getScheme()) ?
                    Locator.Measurement.getLocatorForName(nameReport).toStringWithIds() :
                    makeUrlWithId(saveAsPath.first, result.second);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    measResultsDocument.setDirty(false);
                    BroadcastCommands.FileReaded.send(this, new DocumentDataOpener(url, mimeType.type, mimeType.subtype, resultPdf));
                }
            });
        } else {
            makeToast(result.second, context);
        }
    }

    /**
     * A cloud id is turned into a rooted path with ids, e.g. "abc" becomes "/abc"; anything else
     * is read as a local path. The result is the locator's string form with ids.
     */
    private String makeUrlWithId(String path, String id) {
        return "cloudapi".equals(path) ?
                Locator.makeFromPathWithIds(
                        "cloudapi",
                        File.separator + id).toStringWithIds() :
                Locator.makeFromPath("com-selnovio-filesystem-local", id).toStringWithIds();
    }

    /**
     * Skips when no link-map name was chosen. Otherwise it turns the live SOR handles into
     * link-map JSON, writes it as nameVSCOUT.lmap, and points the link-map document, if there is
     * one, at the new file. getBytes uses the platform default charset.
     */
    private void saveMeasurementVscoutFile(MeasResultsDocument measResultsDocument, String nameVSCOUT,
                                           Pair<String, String> saveAsPath) throws ReportException, EOFException {
        String filenameExt = "lmap";
        if (measResultsDocument.getLinkMapNameForSaveAs() == null) return;
        String resultVscout = generateJsonLinkMap(measResultsDocument);
        Pair<Boolean, String> result = createFile(nameVSCOUT, filenameExt, saveAsPath, resultVscout.getBytes());
        final boolean isOk = result.first;
        if (isOk) {
            LinkMapDocument linkMapDocument = measResultsDocument.getLinkMapDocument();
            if (linkMapDocument != null) {
                linkMapDocument.setLocator(saveAsPath.first, result.second);
                linkMapDocument.getLocator().setName(
                        nameVSCOUT + ".lmap");
            }
        } else {
            makeToast(result.second, context);
        }
    }

    /**
     * Rewrites in place, on a worker thread, only the SOR documents marked dirty, each at its
     * existing locator. A failed write or serialization shows a toast and the loop continues. The
     * measurement is then marked clean and completion is reported with an empty name, even if some
     * files failed.
     */
    public void updateSorFiles(MeasResultsDocument measResultsDocument, SavingResultCallback callback) {

        setUserInteractionBlocker(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, String> result;
                for (int i = 0; i < measResultsDocument.getSizeSorDocumentList(); i++) {
                    SorDocument sorDocument = measResultsDocument.getSorDocummentByIndex(i);

                    if (sorDocument.isDirty()) {
                        try {
                            byte[] contents = sorDocument.serialize();
                            result = updateFile(sorDocument, contents);
                            if (!result.first) {
                                makeToast(result.second, context);
                            }
                        } catch (SerializationException e) {
                            makeToast(Application.current().getString(R.string.error_during_sor_document_serialization), context);
                        }
                    }

                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        measResultsDocument.setDirty(false);
                        callback.onSavingComplete("");
                        setUserInteractionBlocker(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Dispatches by scheme: cloud creates the folder under a parent id, any other scheme creates a
     * local folder under a path. Failures propagate as the declared exceptions.
     */
    private String createFolder(String name, Pair<String, String> path) throws FilesystemException, FileExistsException {
        String createdFolderPath;

        if ("cloudapi".equals(path.first)) {
            createdFolderPath = CloudHelper.getInstance().createFolder(name, path.second);
        } else {
            createdFolderPath = FileHelper.getInstance().createFolder(name, path.second);
        }
        return createdFolderPath;
    }

    /**
     * Dispatches file creation by scheme. Callers read the result as (success, new location) or
     * (failure, error message): second becomes the locator on success and a toast text on failure.
     */
    private Pair<Boolean, String> createFile(String name, String ext, Pair<String, String> path, byte[] content) {
        Pair<Boolean, String> result;

        if ("cloudapi".equals(path.first)) {
            result = CloudHelper.getInstance().createFile(name, ext, path.second, content);
        } else {
            result = FileHelper.getInstance().saveFileFullPath(path.second, name, ext, content);
        }
        return result;
    }

    /**
     * Builds a centered, padded, multi-line TextView for use as a dialog title; the padding values
     * are raw pixels, not dp.
     */
    private TextView setMultiLineForTitle() {
        final TextView tv = new TextView(context);
        tv.setSingleLine(false);
        tv.setPadding(5, 5, 5, 5);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        return tv;
    }

    /**
     * Turns file data that was already read into documents. Several files are built one by one and
     * set as one measurement with the given index. A single SOR is also set as a measurement, and
     * a single non-SOR file is deserialized as the current document. An empty list changes nothing
     * but still reports completion. On a deserialization failure a toast is shown directly (not
     * through runOnUiThread), so this method expects the UI thread, and the callback is skipped.
     */
    public void openNewDocument(ArrayList<DocumentDataOpener> files, int index, OpeningResultCallback openingResultCallback) {
        try {
            Application application = Application.current();
            DocumentsList documentsList = application.getDocumentsList();
            List<Document> documentList = new ArrayList<Document>();
            if (files.size() > 1) {
                for (int i = 0; i < files.size(); i++) {
                    DocumentDataOpener df = files.get(i);
                    MimeType mimeType = new MimeType(df.getMimeType(), df.getMimeSubtype());
                    documentList.add(documentsList.makeDocument(df.getData(), df.getUrl(), mimeType));
                }
                // The index is passed through unchanged to the documents list.
                documentsList.setMeasResultsDocument(documentList, index);
            } else if (files.size() == 1) {
                DocumentDataOpener df = files.get(0);
                MimeType mimeType = new MimeType(df.getMimeType(), df.getMimeSubtype());
                // Only the exact SOR mime type goes through the measurement path; any other single
                // file goes through deserializeAndSetCurrentDocument.
                if (mimeType.equals(MimeTypes.SOR_FILE)) {
                    Locator locator = Locator.makeFromUrl(df.getUrl());
                    documentList.add(documentsList.makeDocument(df.getData(), df.getUrl(), mimeType));
                    // A single SOR under the measurement scheme always gets index 0, whatever
                    // index was passed.
                    if (locator.getScheme().equals("com-selnovio-measurement"))
                        documentsList.setMeasResultsDocument(documentList, 0);
                    else
                        documentsList.setMeasResultsDocument(documentList, index);
                } else {
                    documentsList.deserializeAndSetCurrentDocument(df.getData(), df.getUrl(), mimeType);
                }
            }
            // The callback may be null.
            if (openingResultCallback != null)
                openingResultCallback.onOpeningComplete();
        } catch (DeserializationException e) {
            Toast.makeText(context, R.string.error_reading_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the current document back to setCurrentDocument without changing which document is
     * current.
     */
    public void reopenCurrentDocument() {
        Application application = Application.current();
        DocumentsList documentsList = application.getDocumentsList();
        Document currentDocument = documentsList.getCurrentDocument();

        documentsList.setCurrentDocument(currentDocument);
    }

    public void autoSaveVeex(final MeasResultsDocument document, final SavingResultCallback callback) {
        FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
        int autoSavePosition = fileNamingPrefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.AUTO_SAVE_POSITION.name());
        boolean isAskBefore = fileNamingPrefUtils.getBooleanParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.IS_ASK_BEFORE.name());

        final boolean isAddReport = autoSavePosition == 2;
        final boolean isVscout = document.getLinkMapDocument() != null;

        // Returns without calling any callback method, so the caller gets no result at all when
        // auto-save is off.
        if (autoSavePosition == 0)
            return;

        if (isAskBefore)
            savingVeexDialog(document, false, callback);
        else {
            VeexFileHelper.VeexFolder veexFolder = VeexNamingGenerator.getInstance().getAutoVeexFolder();
            File folder = VeexFileHelper.getInstance().createUniqueFolder(veexFolder.generateVeexFolderPath());

            VeexFileHelper.getInstance().createOrCleanFolder(folder);
            saveMeasurementInVeexSystem(document, isAddReport, isVscout, folder, callback);
            // Runs as soon as the background save has started, not after it finishes.
            VeexNamingGenerator.getInstance().incrementVeexName();
        }
    }

    /**
     * Collects job, cable, fiber and test ids and saves into the folder they name. In manual mode
     * (isNotAutoSaving) the report choice comes from the dialog; in auto mode it comes from the
     * stored position, where 2 adds a report. If the folder exists, a replace prompt follows: yes
     * reuses the folder after createOrCleanFolder, no reopens this dialog with the same mode so
     * other ids can be entered. Only auto mode advances the VEEX name counter.
     */
    public void savingVeexDialog(MeasResultsDocument measResultsDocument, boolean isNotAutoSaving, SavingResultCallback savingResultCallback) {
        new VeexSavingDialog(context, isNotAutoSaving, new VeexSavingDialog.Callback() {
            @Override
            public void onOk(String jobId, String cableId, String fiberId, String testId, boolean addReportParam) {
                FileNamingPrefUtils fileNamingPrefUtils = FileNamingPrefUtils.getInstance();
                int autoSavePosition = fileNamingPrefUtils.getIntParam(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.VEEX_STYLE_PARAM.AUTO_SAVE_POSITION.name());

                // Read again inside the dialog callback, so a position changed while the dialog
                // was open is respected.
                boolean isAddReport;
                if (isNotAutoSaving)
                    isAddReport = addReportParam;
                else
                    isAddReport = autoSavePosition == 2;

                boolean isVscout = measResultsDocument.getLinkMapDocument() != null;

                VeexFileHelper.VeexFolder veexFolder = new VeexFileHelper.VeexFolder(jobId, cableId, fiberId, testId);

                String folderPath = veexFolder.generateVeexFolderPath();
                File folder = new File(folderPath);

                if (VeexFileHelper.getInstance().isExistFolder(folder)) {
                    new ReplacingDialog(context)
                            .create(true, new ReplacingDialog.Callback() {
                                @Override
                                public void onYes() {
                                    VeexFileHelper.getInstance().createOrCleanFolder(folder);
                                    saveMeasurementInVeexSystem(measResultsDocument, isAddReport, isVscout, folder, savingResultCallback);
                                    if (!isNotAutoSaving)
                                        VeexNamingGenerator.getInstance().incrementVeexName();
                                }

                                @Override
                                public void onNo() {
                                    savingVeexDialog(measResultsDocument, isNotAutoSaving, savingResultCallback);
                                }
                            })
                            .show();
                } else {
                    // createOrCleanFolder runs on both branches before the background save writes
                    // into the folder.
                    VeexFileHelper.getInstance().createOrCleanFolder(folder);
                    saveMeasurementInVeexSystem(measResultsDocument, isAddReport, isVscout, folder, savingResultCallback);
                    if (!isNotAutoSaving)
                        VeexNamingGenerator.getInstance().incrementVeexName();
                }
            }

            @Override
            public void cancel() {
                // Cancel reports onCancel; nothing is written and the counter is not touched.
                savingResultCallback.onCancel();
            }
        });
    }

    /**
     * Writes each SOR into the folder as its suffix name plus .sor, after stamping VEEX ids into
     * its header. After the last SOR it writes report.sor.pdf if requested and V-Scout.lmap if a
     * link map exists. The measurement's locator follows every successful SOR write, so it ends at
     * the last one saved. Completion is reported with an empty name, and the dirty flag is not
     * changed here.
     */
    public void saveMeasurementInVeexSystem(final MeasResultsDocument measResultsDocument, final boolean isAddReport, final boolean isVscout,
                                            final File folder, final SavingResultCallback savingResultCallback) {
        setUserInteractionBlocker(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, String> result;
                for (int i = 0; i < measResultsDocument.getSizeSorDocumentList(); i++) {
                    SorDocument sorDocument = measResultsDocument.getSorDocummentByIndex(i);
                    try {
                        // The folder itself is passed, so its own name becomes the group and its
                        // ancestors become fiber, cable and job.
                        setVeexNamingInSorFile(sorDocument, folder);

                        byte[] contentPdf;
                        String name = sorDocument.getSuffixName();
                        byte[] contents = sorDocument.serialize();
                        result = FileHelper.getInstance().saveFileFullPath(folder.getAbsolutePath(), name, "sor", contents);
                        if (result.first) {
                            measResultsDocument.setLocator("com-selnovio-filesystem-local", result.second);
                            sorDocument.setLocator("com-selnovio-filesystem-local", result.second);
                        } else {
                            makeToast(result.second, context);
                        }

                        if (i == measResultsDocument.getSizeSorDocumentList() - 1) {
                            if (isAddReport) {
                                // true means report entries are named by file name without
                                // extension instead of by their save-as names.
                                contentPdf = generatePdfReport(measResultsDocument, isVscout, true);
                                result = FileHelper.getInstance().saveFileFullPath(folder.getAbsolutePath(), "report", "sor.pdf", contentPdf);
                                if (!result.first) {
                                    makeToast(result.second, context);
                                }
                            }
                            if (isVscout) {
                                String contentVscout = generateJsonLinkMap(measResultsDocument);
                                result = FileHelper.getInstance().saveFileFullPath(folder.getAbsolutePath(), "V-Scout", "lmap", contentVscout.getBytes());
                                if (!result.first) {
                                    makeToast(result.second, context);
                                }
                            }
                        }
                    } catch (ReportException e) {
                        String mes = Application.current().getString(R.string.generate_pdf_error);
                        makeToast(mes, context);
                    } catch (SerializationException e) {
                        String template = Application.current().getString(R.string.error_during_sor_document_serialization);
                        // Here the template is filled with the name without extension, unlike the
                        // save-as name used in saveMeasurementFile.
                        String mes = String.format(template, sorDocument.getNameWithoutExtension());
                        makeToast(mes, context);
                    } catch (EOFException e) {
                        String mes = Application.current().getString(R.string.generate_linkmap_error);
                        makeToast(mes, context);
                    } catch (Exception e) {
                        String mes = Application.current().getString(R.string.error);
                        makeToast(mes, context);
                    }
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savingResultCallback.onSavingComplete("");
                        setUserInteractionBlocker(false);
                    }
                });

            }
        }).start();
    }

    /**
     * Reads four path levels upward: the given file's name becomes the group, its parent the fiber
     * id, the grandparent the cable id and the great-grandparent the job id. Example:
     * .../J1/C2/F3/T4 gives group T4, fiber F3, cable C2, job J1. The path needs at least three
     * ancestor directories, since getParentFile returns null at the top.
     */
    public void setVeexNamingInSorFile(SorDocument sorDocument, File fileSor) {
        File fiberDir = fileSor.getParentFile();
        File cableDir = fiberDir.getParentFile();
        File locationDir = cableDir.getParentFile();
        String sorFileName = fileSor.getName();
        String fiberDirName = fiberDir.getName();
        String cableDirName = cableDir.getName();
        String locationDirName = locationDir.getName();

        SorHandle handle = sorDocument.getSorHandle();

        SorInfo.setGroup(handle, sorFileName);
        SorInfo.setFiberId(handle, fiberDirName);
        SorInfo.setCableId(handle, cableDirName);
        SorInfo.setJobId(handle, locationDirName);
    }

    /**
     * Lets the user pick a folder and file name, then saves the bytes there through saveFile using
     * the chosen folder's scheme and id; the caller's callback is passed on to saveFile.
     */
    public void saveAsDocument(final String fileName, final String extension, final byte[] content, final FileSavedDialog.Callback callback) {
        new FileSavedDialog(
                context,
                fileName,
                extension,
                new FileSavedDialog.Callback() {
                    @Override
                    public void onSave(Node folder, String fileName) {
                        String scheme = folder.getLocator().getScheme();
                        saveFile(fileName, extension, content, new Pair<String, String>(scheme, folder.getId()), callback);
                    }
                });
    }

    /**
     * After the user picks a folder, reads and parses every SOR node in the background, builds
     * link-map JSON from them and writes it. On success it broadcasts a new node and opens the
     * link map followed by each SOR. The one-element array carries the bytes from doInBackground
     * to onPostExecute, because anonymous classes can only capture effectively final locals.
     */
    public void saveVscoutDocumentAndOpen(final String fileName, final String extension, Locator locator, final List<Node> sorLinkMap) {
        final byte[][] contentLMAP = new byte[1][];
        new FileSavedDialog(
                context, fileName, extension, locator,
                new FileSavedDialog.Callback() {
                    @Override
                    public void onSave(Node folder, String fileName) {
                        String scheme = folder.getLocator().getScheme();
                        new AsyncTask<Void, Void, Pair<Boolean, String>>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                setUserInteractionBlocker(true);
                            }

                            @Override
                            protected Pair<Boolean, String> doInBackground(Void... params) {
                                List<SorHandle> sorHandleList = new ArrayList<SorHandle>(sorLinkMap.size());
                                Pair<Boolean, String> result;
                                try {
                                    for (Node node : sorLinkMap) {
                                        sorHandleList.add(SorUtils.deserialize(AsyncNode.getContents(node, null)));
                                        // Rebuilt after each added handle; the value from the last
                                        // pass covers every handle and is the one written.
                                        contentLMAP[0] = generateJsonLinkMapFromSorHandles(sorHandleList).getBytes();
                                    }
                                    String folderScheme = folder.getLocator().getScheme();
                                    result = createFile(fileName, extension, new Pair<String, String>(folderScheme, folder.getId()), contentLMAP[0]);
                                } catch (Exception e) {
                                    // Any failure becomes a (false, message) pair, with an empty
                                    // string when the message is null or empty.
                                    String message = e.getMessage();
                                    result = new Pair<Boolean, String>(false,
                                            !StringUtils.isNotEmpty(message)
                                                    ? ""
                                                    : message);
                                }
                                return result;
                            }

                            @Override
                            protected void onPostExecute(Pair<Boolean, String> result) {
                                super.onPostExecute(result);
                                if (result.first) {
                                    BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);

                                    ArrayList<DocumentDataOpener> array = new ArrayList<>();
                                    array.add(
                                            new DocumentDataOpener(
                                                    stringWithIds(scheme.equals("cloudapi"), result.second),
                                                    MimeTypes.LMAP_FILE.type, MimeTypes.LMAP_FILE.subtype, contentLMAP[0]
                                            )
                                    );
                                    // The SOR nodes are read again here; one that fails to load is
                                    // left out and the rest still open.
                                    for (int i = 0; i < sorLinkMap.size(); i++) {
                                        Node node = sorLinkMap.get(i);
                                        MimeType mimeType = node.getName().mimeType;
                                        try {
                                            array.add(
                                                    new DocumentDataOpener(
                                                            node.getLocator().toStringWithIds(),
                                                            mimeType.type, mimeType.subtype, AsyncNode.getContents(node, null))
                                            );
                                        } catch (Exception e) {
                                            /*nop: try add next sor file*/
                                        }
                                    }
                                    // The link map and its SORs are sent together as one list,
                                    // link map first.
                                    BroadcastCommands.FileReaded.send(this, array);
                                } else {
                                    makeToast(result.second, context);
                                }
                                setUserInteractionBlocker(false);
                            }
                        }.execute();
                    }
                });
    }

    /**
     * Overwrites the file a document already points at: cloud documents by locator id together
     * with their name, all others by locator path string with false as the last argument.
     */
    private Pair<Boolean, String> updateFile(Document document, byte[] content) {
        Pair<Boolean, String> result;

        if (document.getScheme().equals("cloudapi")) {

            String id = document.getLocator().getId();
            String name = document.getName();
            result = CloudHelper.getInstance().updateFile(name, id, content);

        } else {

            String path = document.getLocator().getPath().toString();

            result = FileHelper.getInstance().updateFile(path, content, false);
        }

        return result;
    }


    /**
     * Skips the folder dialog and saves straight into the last-saved (scheme, location) pair
     * stored in preferences.
     */
    public void saveFileInWorkingDir(final String fileName, final String extension, final byte[] content, final FileSavedDialog.Callback callback) {
        Pair<String, String> save = PreferenceUtils.getPathLastSavedFile(context);
        saveFile(fileName, extension, content, save, callback);
    }

    /**
     * Resolves the (scheme, location) pair to a filesystem node in the background and writes
     * there: cloud files by the node id, local files by the node id or, when that id is null, the
     * app's data folder. On success the caller's callback gets a null folder and the file name,
     * then a new-node broadcast follows; on failure the message is shown as a toast. A
     * FilesystemException is reduced to the fixed message "error".
     */
    public void saveFile(final String fileName, final String extension, final byte[] content,
                         final Pair<String, String> pathToFolder, final FileSavedDialog.Callback callback) {
        new AsyncTask<Void, Void, Pair<Boolean, String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setUserInteractionBlocker(true);
            }

            @Override
            protected Pair<Boolean, String> doInBackground(Void... params) {
                Pair<Boolean, String> result;
                try {
                    Node finalPlace = FileSystemAbstrDialog.getItemFromPath(pathToFolder).node;
                    if ("cloudapi".equals(finalPlace.getLocator().getScheme())) {
                        result = CloudHelper.getInstance().createFile(fileName, extension, finalPlace.getId(), content);
                    } else {
                        String dirLocation = finalPlace.getId() != null ? finalPlace.getId() : Application.current().getDataFolderPath().toString();
                        result = FileHelper.getInstance().saveFileFullPath(dirLocation, fileName, extension, content);
                    }
                } catch (FilesystemException e) {
                    result = new Pair<>(false, "error");
                }
                return result;
            }

            @Override
            protected void onPostExecute(Pair<Boolean, String> result) {
                super.onPostExecute(result);
                // Unblocked before the callback, so the callback may start new blocking work.
                setUserInteractionBlocker(false);
                if (result.first) {
                    callback.onSave(null, fileName);
                    BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
                } else {
                    makeToast(result.second, context);
                }
            }
        }.execute();
    }

    /**
     * Asks whether to apply changes to a power-meter document before another file opens. Yes
     * overwrites the document's file with data and reports onSaveOk with the name without
     * extension, or onSaveError with the helper's message. No maps to onNoSave and Back maps to
     * onCancel; neither writes.
     */
    public void saveClosedDirtyPowerMeterDocument(final Document documentToClose, final byte[] data, final SaveResultBeforeOpenDocumentCallback callback) {
        String title = context.getString(R.string.apply_changes_before_new_open_file);
        ApplyChangesDialog.show(context, title, new ApplyChangesDialog.Callback() {
            @Override
            public void onYes() {
                updateFileOpm(documentToClose, data, new UpdateResultCallback() {
                    @Override
                    public void onUpdateOk() {
                        callback.onSaveOk(documentToClose.getNameWithoutExtension());
                    }

                    @Override
                    public void onUpdateError(String message) {
                        callback.onSaveError(message);
                    }
                });
            }

            @Override
            public void onNo() {
                callback.onNoSave();
            }

            @Override
            public void onBack() {
                callback.onCancel();
            }
        });
    }

    /**
     * Folder picker, then the file is created on a worker thread. On success the caller gets the
     * file name, the saved OPM bytes are broadcast as a read file with a locator built from the
     * returned location, and a new node is announced. On failure the message goes to onSaveError.
     * Both outcomes unblock on the UI thread.
     */
    public void saveAsPowerMeterDocument(final String fileName, final String extension, Locator lastSavedFolderLocator,
                                         final byte[] data, SaveResultCallback callback) {
        new FileSavedDialog(
                context,
                fileName, extension,
                lastSavedFolderLocator,
                new FileSavedDialog.Callback() {

                    @Override
                    public void onSave(Node folder, String fileName) {
                        setUserInteractionBlocker(true);
                        final String scheme = folder.getLocator().getScheme();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Pair<Boolean, String> result;
                                result = createFile(fileName, extension, new Pair<String, String>(scheme, folder.getId()), data);
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result.first) {
                                            callback.onSaveOk(fileName);
                                            BroadcastCommands.FileReaded.send(this, new DocumentDataOpener(
                                                    stringWithIds(scheme.equals("cloudapi"), result.second),
                                                    MimeTypes.OPM_FILE.type, MimeTypes.OPM_FILE.subtype, data
                                            ));
                                            BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
                                        } else {
                                            callback.onSaveError(result.second);
                                        }
                                        setUserInteractionBlocker(false);
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    /**
     * For cloud, the id is prefixed with the path separator and parsed as a path with ids, e.g.
     * "abc" becomes "/abc". For local, the path is used as is. Returns the locator's string form
     * with ids.
     */
    public String stringWithIds(boolean isCloud, String path) {
        Locator locator;
        if (isCloud)
            locator = Locator.makeFromPathWithIds("cloudapi", File.separator + path);
        else
            locator = Locator.makeFromPath("com-selnovio-filesystem-local", path);
        return locator.toStringWithIds();
    }

    /**
     * Builds an OPM model with only the device serial and the job, cable and fiber ids set, then
     * saves it as JSON through createFileOpm.
     */
    public Pair<Boolean, String> createFileOpmMeas(String path, String fileName, String serialDeviceId, String jobNumber, String cableId, String fiberId) {
        OpmModel model = new OpmModel();
        model.serialDeviceId = serialDeviceId;
        model.jobId = jobNumber;
        model.cableId = cableId;
        model.fiberId = fiberId;
        return createFileOpm(path, fileName, model);
    }

    /**
     * Always writes to the local filesystem under path, with the extension oxlts, whatever scheme
     * the caller has in mind. A JSON conversion failure returns (false, fixed message) instead of
     * throwing.
     */
    public Pair<Boolean, String> createFileOpm(String path, String fileName, OpmModel model) {
        try {
            String json = OpmParser.modelToJsonString(model);
            return FileHelper.getInstance().saveFileFullPath(path, fileName, "oxlts", json.getBytes());
        } catch (JSONException e) {
            return Pair.create(false, "Results not converted to json!");
        }
    }

    /**
     * Overwrites the document's file on a worker thread. Both the unblock and the callback are
     * posted to the UI thread, and the blocker release is posted before the callback runs.
     */
    public void updateFileOpm(final Document document, final byte[] data, final UpdateResultCallback callback) {
        setUserInteractionBlocker(true);
        new Thread(() -> {
            final Pair<Boolean, String> result;
            result = updateFile(document, data);
            context.runOnUiThread(() -> {
                setUserInteractionBlocker(false);
                if (result.first) {
                    callback.onUpdateOk();
                } else {
                    callback.onUpdateError(result.second);
                }
            });
        }).start();
    }

    /**
     * Builds a full PDF from every SOR in the measurement, in list order. Entries are named by
     * file name without extension when isFileNaming is set, or by save-as name otherwise. When
     * isVscout is set, a link-map page with the analysis macrobend threshold is added; the logo,
     * the distance unit and, if enabled, the event thresholds are added in any case. A
     * serialization failure of any SOR aborts the whole report.
     */
    private byte[] generatePdfReport(MeasResultsDocument measResultsDocument, boolean isVscout, boolean isFileNaming)
            throws ReportException, SerializationException, JSONException {
        TraceReportGenerator reportGenerator = new TraceReportGenerator();
        TraceReportGenerator.Input reportInput = new TraceReportGenerator.Input();

        SorDocument sordocument;
        for (int i = 0, size = measResultsDocument.getSizeSorDocumentList(); i < size; i++) {
            sordocument = measResultsDocument.getSorDocummentByIndex(i);
            reportInput.addEntry(isFileNaming ? sordocument.getNameWithoutExtension() : sordocument.getNameForSaveAs(), sordocument.serialize());
        }

        if (isVscout) {
            reportInput.setMacrobendThreshold(getMacrobend());
            reportInput.enableLinkMapPage();
        }

        reportInput.setLogo(BitmapFactory.decodeResource(
                Application.current().getBaseContext().getResources(), R.drawable.report_logo));
        // The formatter's int is used as an ordinal into DistanceUnit, so both must list the units
        // in the same order; an out-of-range value throws ArrayIndexOutOfBoundsException.
        reportInput.setDistanceUnit(TreportC.DistanceUnit.values()[Application.current().getUnitFormatter().getDistanceUnit()]);


        ThresholdsContainer thresholdsContainer = Application.current().getThresholdsContainer();
        if (thresholdsContainer.isEnable())
            reportInput.setEventThresholdsContainerJson(thresholdsContainer.getThresholdsReport());

        return reportGenerator.generateFullPdfReport(reportInput).pdf;
    }

    /**
     * Collects the live SOR handles (not serialized bytes) of every SOR in list order, so unsaved
     * edits to the handles are included.
     */
    private String generateJsonLinkMap(MeasResultsDocument measResultsDocument) throws EOFException, ReportException {
        List<SorHandle> sorHandleList = new ArrayList<>();
        int size = measResultsDocument.getSizeSorDocumentList();

        for (int i = 0; i < size; i++)
            sorHandleList.add(measResultsDocument.getSorDocummentByIndex(i).getSorHandle());

        return generateJsonLinkMapFromSorHandles(sorHandleList);
    }

    /**
     * Uses the report library's default macrobend threshold, unlike the PDF link-map page, which
     * uses the analysis threshold.
     */
    private String generateJsonLinkMapFromSorHandles(List<SorHandle> sorHandleList) throws EOFException, ReportException {
        return new LinkMapJsonSerializer().serialize(sorHandleList, com.selnovio.report.Constants.DEFAULT_MACROBEND_THRESHOLD);
    }

    private double getMacrobend() {
        return Application.current().getAnalysisThresholdsContainer().getAnalysisThreshold().getMacrobend();
    }


    /**
     * Shows the upload dialog, telling it whether a link map exists. Ok starts the upload with the
     * entered name and optional image; cancel does nothing.
     */
    public void saveDialogRserver(final MeasResultsDocument measResultsDocument, final String testName) {
        boolean isVscout = measResultsDocument.getLinkMapDocument() != null;
        new UploadRserverDiaolg(context, testName, isVscout, new UploadRserverDiaolg.Callback() {
            @Override
            public void onOk(String testName, Bitmap bitmapAttched) {
                saveSorDataRserver(measResultsDocument, testName, bitmapAttched);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Uploads only while the client reports a connection; otherwise a failure toast is shown at
     * once. The background job renders an HTML report, builds upload XML from the stored server
     * fields and uploads it; the outcome is shown as a toast on the UI thread.
     */
    public void saveSorDataRserver(final MeasResultsDocument measResultsDocument, final String testName, Bitmap bitmap) {
        if (!RServerClient.getInstance().isConnected()) {
            makeToast(context.getString(R.string.upload_rserver_fail), context);
        } else {
            setUserInteractionBlocker(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isVscout = measResultsDocument.getLinkMapDocument() != null;
                        final boolean resultUpload;

                        HtmlReporter.HtmlResult resultHtml = generateHtml(measResultsDocument, testName, isVscout, bitmap);
                        RServerStorage rServerStorage = Application.current().getStorageProvider().provideRServerStorage();
                        // A regex character class: each listed punctuation character is replaced
                        // by an underscore in every stored field. For example, "Job#12/A" becomes
                        // "Job_12/A", because the slash is not in the class.
                        String pattern = "[!@#$%\\^&*()?:\",.\\[\\]{}+=~`]";
                        byte[] xmlBuff = XmlForUploadFile.createXml(
                                rServerStorage.getSerialNumber().replaceAll(pattern, "_"),
                                rServerStorage.getJobNumber().replaceAll(pattern, "_"),
                                rServerStorage.getNodeId().replaceAll(pattern, "_"),
                                rServerStorage.getAccount().replaceAll(pattern, "_"),
                                rServerStorage.getLocation().replaceAll(pattern, "_"),
                                rServerStorage.getComment().replaceAll(pattern, "_"),
                                rServerStorage.getTechId().replaceAll(pattern, "_"),
                                rServerStorage.getTechName().replaceAll(pattern, "_"),
                                isVscout);
                        // ResultType gives a (type code, title) pair; the code goes to the upload
                        // here, and the title becomes the HTML report title in generateHtml.
                        int resultType = ResultType.getResultType(isVscout).first;
                        resultUpload = RServerClient.getInstance().UploadResults(testName, resultHtml, measResultsDocument, xmlBuff, resultType,
                                rServerStorage.getJobNumber().replaceAll(pattern, "_"),
                                rServerStorage.getLocation().replaceAll(pattern, "_"),
                                rServerStorage.getComment().replaceAll(pattern, "_"));
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUserInteractionBlocker(false);
                                makeToast(context.getString(resultUpload ? R.string.upload_rserver_successful : R.string.upload_rserver_fail), context);
                            }
                        });
                    } catch (ReportException | JSONException e) {
                        // Both helpers post to the UI thread themselves, so they can be called
                        // directly from this worker thread.
                        setUserInteractionBlocker(false);
                        makeToast(context.getString(R.string.upload_rserver_fail), context);
                    }
                }
            }).start();
        }
    }

    /**
     * Like the PDF report, but every entry takes the test title as its name, and images go to a
     * directory named title plus "_files". The ResultType title is set, and an attached bitmap
     * becomes an extra image page. A SOR that fails to serialize shows a toast and is left out,
     * instead of aborting the report.
     */
    private HtmlReporter.HtmlResult generateHtml(MeasResultsDocument document, String title, boolean isVscout, Bitmap bitmap) throws
            ReportException, JSONException {
        TraceReportGenerator reportGenerator = new TraceReportGenerator();
        TraceReportGenerator.Input reportInput = new TraceReportGenerator.Input();
        reportInput.setImagesDirName(title + LAST_PART_DIR_NAME_IMAGE);
        SorDocument sordocument;
        for (int i = 0, size = document.getSizeSorDocumentList(); i < size; i++) {
            sordocument = document.getSorDocummentByIndex(i);
            try {
                reportInput.addEntry(title, sordocument.serialize());
            } catch (SerializationException e) {
                String template = Application.current().getString(R.string.error_during_sor_document_serialization);
                String mes = String.format(template, sordocument.getNameWithoutExtension());
                makeToast(mes, context);
            }
        }
        if (isVscout) {
            reportInput.setMacrobendThreshold(getMacrobend());
            reportInput.enableLinkMapPage();
        }
        reportInput.setLogo(BitmapFactory.decodeResource(Application.current().getBaseContext().getResources(), R.drawable.report_logo));
        reportInput.setTitle(ResultType.getResultType(isVscout).second);
        reportInput.setDistanceUnit(TreportC.DistanceUnit.values()[Application.current().getUnitFormatter().getDistanceUnit()]);
        ThresholdsContainer thresholdsContainer = Application.current().getThresholdsContainer();
        if (thresholdsContainer.isEnable())
            reportInput.setEventThresholdsContainerJson(thresholdsContainer.getThresholdsReport());

        if (bitmap != null)
            reportInput.addImagePage(NAME_IMAGE_ATTACH, bitmap);

        return reportGenerator.generateFullHtmlReport(reportInput);
    }

    /**
     * Posts block or unblock to the UI thread, so it can be called from any thread; when called on
     * the UI thread, runOnUiThread runs it at once.
     */
    private void setUserInteractionBlocker(final boolean visible) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible)
                    userInteractionBlocker.blockInteraction();
                else
                    userInteractionBlocker.unblockInteraction();
            }
        });
    }

    /**
     * Posts a short toast through the given activity, which lets worker threads report errors.
     */
    private void makeToast(final String message, final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * onSavingComplete receives the measurement name from saveMeasurementFile and an empty string
     * from the update and VEEX paths.
     */
    public interface SavingResultCallback {
        void onSavingComplete(String nameFolder);

        void onNoSavingComplete();

        void onCancel();
    }

    public interface OpeningResultCallback {
        void onOpeningComplete();
    }

    /**
     * Result of power-meter saves: onSaveOk gets the saved file name and onSaveError the helper's
     * message.
     */
    public interface SaveResultCallback {
        void onSaveOk(String fileName);

        void onSaveError(String message);

        void onCancel();
    }

    /**
     * Adds onNoSave for the choice to discard changes.
     */
    public interface SaveResultBeforeOpenDocumentCallback extends SaveResultCallback {
        void onNoSave();
    }

    /**
     * Result of overwriting an existing power-meter file; both methods are called on the UI
     * thread.
     */
    public interface UpdateResultCallback {
        void onUpdateOk();

        void onUpdateError(String message);
    }
}
