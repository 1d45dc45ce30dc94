/*
 * Keeps the power meter result panel and its document in step with broadcasts. The constructor
 * starts from an empty in-memory document and subscribes to the live-reading, save, download,
 * create and open commands. Added tables go through addResults, which drops duplicates by date and
 * wavelength names and writes the file only when something was added and the document is no longer
 * the in-memory one. The writing and writeAgain flags allow at most one update in flight, and any
 * changes made during it trigger one more write.
 */
package com.selnovio.fiberizer.viewmodels.powermeter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.fiberizer.UserInteractionBlockerWrapper;
import com.selnovio.fiberizer.activities.DocumentOperationsHelper;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.fiberizer.viewmodels.tablet.PowerMeterViewerAbstr;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.local.File;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.gui.PowerMeterCreateFileDialog;
import com.selnovio.gui.PowerMeterOpenDialog;
import com.selnovio.powermeter.OpmModel;
import com.selnovio.powermeter.OpmParser;
import com.selnovio.utils.common.StreamUtils;
import com.selnovio.utils.observer.Subscriptions;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

/**
 * Right panel of the power meter screen: the live reading the panel sends (UpdateResultOpm) above
 * the results document. Until a file is created or opened that document is an unsaved measurement;
 * a saved reading (SaveDataOpm, as an A->B result) and the results downloaded from the meter
 * (PowermeterDownloadResults) are added to it, and once it is a file they are written to the file
 * at once.
 */
public class PowermeterMeasurementResultViewModel extends PowerMeterViewerAbstr {

    public final StringObservable MainInfo = new StringObservable("");
    public final IntegerObservable MainInfoColor = new IntegerObservable(Color.WHITE);
    public final StringObservable ExtraInfo = new StringObservable("");
    public final StringObservable RefLevel = new StringObservable("");

    /**
     * Collects the five subscriptions made in the constructor.
     */
    public final Subscriptions subscriptions = new Subscriptions();
    /**
     * Created on first use by documentOperations, not in the constructor.
     */
    private DocumentOperationsHelper documentOperationsHelper;
    /**
     * True from the start of an update until its callback reaches written().
     */
    private boolean writing;
    /**
     * Raised when writeFile is called during an update; written() then starts one more write.
     */
    private boolean writeAgain;

    public PowermeterMeasurementResultViewModel(Activity activity) {
        super(activity, false);
        // The in-memory document's scheme is MeasurementPowerMeter, which addResults checks to
        // skip writing a file.
        setDocument(new PowerMeterDocument(new OpmModel(), Locator.MeasurementPowerMeter.getLocatorForName()));

        subscriptions.add(BroadcastCommands.UpdateResultOpm.weakSubscribe((name, sender, bundle) -> {
            MainInfo.set(bundle.getString(BroadcastCommands.UpdateResultOpm.MAIN_INFO));
            MainInfoColor.set(bundle.getInt(BroadcastCommands.UpdateResultOpm.MAIN_INFO_COLOR));
            ExtraInfo.set(bundle.getString(BroadcastCommands.UpdateResultOpm.EXTRA_INFO));
            RefLevel.set(bundle.getString(BroadcastCommands.UpdateResultOpm.REF_LEVEL));
        }));

        // A saved reading becomes one table dated now with direction "ab", and goes through the
        // same duplicate check as downloads.
        subscriptions.add(BroadcastCommands.SaveDataOpm.weakSubscribe((name, sender, bundle) ->
                addResults(Collections.singletonList(OpmParser.createOpmTable(new Date(),
                        bundle.getString(BroadcastCommands.SaveDataOpm.WAVELENGTH), "ab",
                        bundle.getString(BroadcastCommands.SaveDataOpm.INSERTION_LOSS),
                        bundle.getString(BroadcastCommands.SaveDataOpm.DBM))))));

        subscriptions.add(BroadcastCommands.PowermeterDownloadResults.weakSubscribe((name, sender, bundle) ->
                addDownloadedResults(bundle.getString(BroadcastCommands.PowermeterDownloadResults.RESULTS))));

        // The dialog calls createFile with the folder and the labels the user entered.
        subscriptions.add(BroadcastCommands.CreateFilePowerMeter.weakSubscribe((name, sender, bundle) ->
                new PowerMeterCreateFileDialog(activity, bundle.getString(BroadcastCommands.CreateFilePowerMeter.FILE_NAME),
                        bundle.getString(BroadcastCommands.CreateFilePowerMeter.SERIAL_NUMBER), true, this::createFile)));

        subscriptions.add(BroadcastCommands.OpenFilePowerMeter.weakSubscribe((name, sender, bundle) ->
                new PowerMeterOpenDialog(activity, this::openFile)));
    }

    private DocumentOperationsHelper documentOperations() {
        if (documentOperationsHelper == null) {
            documentOperationsHelper = new DocumentOperationsHelper(activity, new UserInteractionBlockerWrapper(),
                    Application.current().getServicesContainer());
        }
        return documentOperationsHelper;
    }

    private void createFile(Node folder, String fileName, String serialNumber, String jobId, String cableId, String fiberId) {
        // A null folder id is the local data folder.
        Pair<Boolean, String> result = documentOperations().createFileOpmMeas(folder != null ? folder.getId() : null,
                fileName, serialNumber, jobId, cableId, fiberId);
        // result.first reports success; result.second holds the new file's path on success and the
        // message to show on failure.
        if (!result.first) {
            Toast.makeText(activity, result.second, Toast.LENGTH_SHORT).show();
            return;
        }
        // The new document starts with no tables, only the labels entered; tables held by the
        // previous document are not carried over.
        OpmModel model = new OpmModel();
        model.serialDeviceId = serialNumber;
        model.jobId = jobId;
        model.cableId = cableId;
        model.fiberId = fiberId;
        BroadcastCommands.SaveFilePrefixPowerMeter.send(this);
        BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
        // The document gets a local file locator built from the returned path, so later additions
        // are written to that file.
        replace(new PowerMeterDocument(model, Locator.makeFromPath(File.SCHEME, result.second)));
    }

    private void openFile(Node node) {
        // try-with-resources closes the stream even when parsing fails; any exception, including a
        // parse failure, only shows a toast and keeps the current document.
        try (InputStream stream = node.getContentsStream()) {
            OpmModel model = OpmParser.bytesToModel(StreamUtils.readWholeStreamData(stream));
            replace(new PowerMeterDocument(model, node.getLocator()));
        } catch (Exception e) {
            Toast.makeText(activity, R.string.opening_file_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty answer means the download failed. Results the document already holds (same date and
     * wavelengths) are not added twice.
     */
    private void addDownloadedResults(String results) {
        OpmModel downloaded;
        try {
            // Empty text and unparsable text both end as null, which the check below reports.
            downloaded = TextUtils.isEmpty(results) ? null : OpmParser.jsonToModel(results);
        } catch (Exception e) {
            downloaded = null;
        }
        if (downloaded == null) {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        OpmModel model = document.getOpmModel();
        // The serial number is taken from the meter only when the document has none, so a number
        // entered on creation is kept.
        if (TextUtils.isEmpty(model.serialDeviceId)) {
            model.serialDeviceId = downloaded.serialDeviceId;
        }
        addResults(downloaded.tables);
    }

    private void addResults(List<OpmModel.Table> tables) {
        List<OpmModel.Table> held = document.getOpmModel().tables;
        // Counted before adding; an unchanged count afterwards means every table was a duplicate,
        // and nothing is redrawn or written.
        int count = held.size();
        for (OpmModel.Table table : tables) {
            // Checked against held, which grows during the loop, so duplicates within the incoming
            // list are dropped too.
            if (!contains(held, table)) {
                held.add(table);
            }
        }
        if (held.size() == count) {
            return;
        }
        restoreExpandedForTable();
        // Only a document backed by a file is written; the in-memory one just keeps the tables.
        if (!Locator.MeasurementPowerMeter.SCHEME.equals(document.getScheme())) {
            writeFile();
        }
    }

    private static boolean contains(List<OpmModel.Table> tables, OpmModel.Table table) {
        for (OpmModel.Table held : tables) {
            // A held table without a date never matches. Wavelength names are joined with a
            // trailing space, so 1310 and 1550 give "1310 1550 ", and the same names in another
            // order do not match.
            if (held.getDate() != null && held.getDate().equals(table.getDate())
                    && wavelengths(held).equals(wavelengths(table))) {
                return true;
            }
        }
        return false;
    }

    private static String wavelengths(OpmModel.Table table) {
        StringBuilder names = new StringBuilder();
        for (OpmModel.Wavelength wavelength : table.wavelengthList) {
            names.append(wavelength.wavelengthName).append(' ');
        }
        return names.toString();
    }

    /**
     * Writes the document to its file. A change made while a write is under way is written once that
     * write has finished, so the file ends with the latest results.
     */
    private void writeFile() {
        // A call during a running write only raises writeAgain; several such calls still cause a
        // single extra write.
        if (writing) {
            writeAgain = true;
            return;
        }
        byte[] data;
        try {
            // Serialized at call time, so a write started later by written() picks up tables added
            // in the meantime.
            data = document.serialize();
        } catch (SerializationException e) {
            // On a serialization failure writing stays false, so the next addition tries again.
            Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after serialize succeeds, so a failure there cannot leave the flag stuck.
        writing = true;
        documentOperations().updateFileOpm(document, data, new DocumentOperationsHelper.UpdateResultCallback() {
            @Override
            public void onUpdateOk() {
                written();
            }

            @Override
            public void onUpdateError(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                // A failed write still goes through written(), which clears the flag and writes
                // again if more tables arrived.
                written();
            }
        });
    }

    private void written() {
        writing = false;
        if (writeAgain) {
            writeAgain = false;
            writeFile();
        }
    }
}
