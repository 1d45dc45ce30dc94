/*
 * Drives the settings screen of the app on a 1280 by 800 dp landscape configuration and checks
 * that each category's edits land in the app's storages and survive a relaunch. Each test launches
 * through start(), which records the activity for closeApp to destroy. settings() then opens
 * drawer item 5 and a row of lv_settings_categories. The tests tap views by their visible text
 * through StartApp and fill value dialogs with answer(). Before each test, tablet() sets the
 * screen qualifiers and empties FileProvider's static cache.
 */
package com.selnovio.fiberizer.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.storage.MeasurementStorage;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.gui.HelpUserWebView;
import com.selnovio.host.StartApp;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

/** The settings screen from the launcher intent, each category through its own view model. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Every activity launched by start() in this test, in launch order, including ones replaced by
     * a later launch.
     */
    private final List<Activity> started = new ArrayList<>();

    @Before
    public void tablet() {
        // Set before any activity is built, so every launch in the test uses resources for this
        // size, orientation and density.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
        // a new process starts with no FileProvider roots; Robolectric keeps them from the last test's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void closeApp() {
        // Destroys each recorded activity through Instrumentation, not just the last one, since
        // several tests launch more than once.
        for (Activity activity : started) {
            new Instrumentation().callActivityOnDestroy(activity);
        }
        // The flag is static, so it outlives the destroyed activities; clearing it keeps it from
        // carrying into the next test.
        MainActivity.isExist = false;
    }

    @Test
    public void measurementPreferencesAreKept() throws Exception {
        // Row 2 of the category list is where the unit spinner and the GPS, connection-quality and
        // direction options are found.
        Activity app = settings(2);
        ((Spinner) StartApp.find(app, "id/sp_unit_of_length")).setSelection(2);
        // One tap each is expected to leave all three options on, as the assertion below checks.
        StartApp.run(app, "tap:text/Add GPS data to SOR");
        StartApp.run(app, "tap:text/Check connection quality");
        StartApp.run(app, "tap:text/A→B");
        MeasurementStorage storage = Application.current().getStorageProvider().provideMeasurementStorage();
        // The spinner position is stored as is: position 2 reads back as 2, and UnitFormatterTest
        // shows distance unit 2 formatted as kft, matching the label checked next.
        assertEquals(2, Application.current().getStorageProvider().provideUnitStorage().getDistancePosition());
        assertTrue(storage.isGpsEnable() && storage.isCheckConnectionQuality() && storage.isDirectionEnable());
        // the thresholds follow the new unit of length
        StartApp.find(app, "text/Fiber length (kft) ");
        // a length typed in kft is kept in km
        StartApp.run(app, "tap:text/" + Application.current().getUnitFormatter().formatLength(100));
        // The dialog takes the length in the displayed unit: 10 kft is 10 × 0.3048 = 3.048 km, the
        // value the threshold holds.
        answer("10");
        // The tolerance absorbs rounding from the kft to km conversion.
        assertEquals(3.048, Application.current().getThresholdsContainer().getThresholdByPosition().getFiberLength(), 1e-6);
        // A fresh launch still shows kft on the start screen, so the unit choice is read back from
        // storage.
        StartApp.find(start(), "text/kft");
    }

    @Test
    public void thresholdsAreEditedAndDefaultsCanBeUsed() throws Exception {
        Activity app = settings(2);
        // 0.3 is the splice loss shown before any edit, the same value PrefStoragesTest reads as
        // the unsaved 1310 threshold.
        StartApp.run(app, "tap:text/0.3");
        answer("0.5");
        // A zero delta works because answer() stores the typed 0.5 unchanged.
        assertEquals(0.5, Application.current().getThresholdsContainer().getThresholdByPosition().getSpliceLoss(), 0);
        // the default values replace the user's while chosen, and the user's come back after
        StartApp.run(app, "tap:text/Default values");
        StartApp.find(app, "text/0.3");
        StartApp.run(app, "tap:text/Default values");
        StartApp.find(app, "text/0.5");
        // The user's 0.5 is found in the threshold storage under key 850, so the toggle to
        // defaults and back did not overwrite it.
        assertEquals(0.5, Application.current().getStorageProvider().provideThresholdStorage().getThresholds()
                .get(850).getSpliceLoss(), 0);
        // an analysis threshold out of its range can't be accepted
        StartApp.run(app, "tap:text/0.05");
        // The dialog opened by tapping the analysis splice loss, shown as 0.05.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText value = dialog.findViewById(R.id.et_decimal_edit);
        // setText fires the field's text listeners at once, so the OK button's state is already
        // updated when read on the next line.
        value.setText("7");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // answer() picks up the same dialog as the latest one, replaces the out-of-range 7 and
        // presses OK.
        answer("0.1");
        assertEquals(0.1, Application.current().getStorageProvider().provideAnalysisThresholdStorage()
                .getAnalysisThreshold().getSpliceLoss(), 0);
    }

    @Test
    public void fileNamingStyles() throws Exception {
        // Row 4 holds the file naming options.
        Activity app = settings(4);
        StartApp.run(app, "tap:text/Custom");
        // The choice is written to the FileNamingPrefUtils singleton as soon as the row is tapped,
        // with no save step.
        assertEquals(FileNamingPrefUtils.FileNamingStyle.CUSTOM, FileNamingPrefUtils.getInstance().getFileNamingStyle());
        ((EditText) StartApp.find(app, "text/default")).setText("route7");
        StartApp.idle();
        // the sample name: test number as sub-folder, then the custom name, date, time, ...
        assertTrue(FileNamingPrefUtils.getInstance().getFullNameCustomStyleSample().startsWith("1/route7_"));
        // the test number takes the digits typed, not letters
        EditText testNumber = (EditText) ((ViewGroup) StartApp.find(app, "text/Test number").getParent()).getChildAt(1);
        // The field starts as 1 (the sample began with "1/"); appending "7a" gives 17 in the
        // sample, so the letter is not taken.
        testNumber.getText().append("7a");
        StartApp.idle();
        assertTrue(FileNamingPrefUtils.getInstance().getFullNameCustomStyleSample().startsWith("17/route7_"));
        // digits past an int's range are not a test number: the last one stays
        testNumber.getText().append("999999999999");
        StartApp.idle();
        // Twelve more nines push the digits far past Integer.MAX_VALUE (2147483647), so the
        // previous number 17 stays.
        assertTrue(FileNamingPrefUtils.getInstance().getFullNameCustomStyleSample().startsWith("17/route7_"));
        // Tapping VEEX switches the style away from CUSTOM again.
        StartApp.run(app, "tap:text/VEEX");
        assertEquals(FileNamingPrefUtils.FileNamingStyle.VEEX, FileNamingPrefUtils.getInstance().getFileNamingStyle());
    }

    @Test
    public void userGuide() throws Exception {
        // Row 5 shows the help panel with its web view.
        Activity app = settings(5);
        HelpUserWebView guide = app.findViewById(R.id.wv_help_panel);
        // The shadow web view records the last URL passed to it; here it is an asset URL under
        // UserGuide.
        assertEquals("file:///android_asset/UserGuide/FB-mob-Andr.html", shadowOf(guide).getLastLoadedUrl());
        // AssetManager.open throws IOException when the asset is absent, so this proves the page
        // the URL names is packaged.
        app.getAssets().open("UserGuide/FB-mob-Andr.html").close();
    }

    @Test
    public void diagnosticLogIsMailedAsZip() throws Exception {
        // the mark that an earlier run's "logcat -c" left, past the end of this run's log
        Files.write(Paths.get(System.getenv("LOGCAT_FILE") + ".cleared"), "1 999999999\n".getBytes("UTF-8"));
        // Row 6 holds the diagnostic reports action.
        Activity app = settings(6);
        StartApp.find(app, "text/Send diagnostic reports").performClick();
        // The click starts a chooser whose EXTRA_INTENT carries the actual send intent with the
        // subject.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Fiberizer log", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The zip is written to the external cache as logcat.zip and must hold a logcat.txt entry.
        try (ZipFile zip = new ZipFile(new File(app.getExternalCacheDir(), "logcat.zip"))) {
            String log = new String(zip.getInputStream(zip.getEntry("logcat.txt")).readAllBytes(), "UTF-8");
            // The log text is the failure message, so a failing run prints what was captured.
            assertTrue(log, log.contains("MainActivity"));
        }
    }

    @Test
    public void aboutWithTheLicences() throws Exception {
        // Row 7 is the About category, which shows the app's version name.
        Activity app = settings(7);
        StartApp.find(app, "text/Fiberizer_" + Application.current().getVersionName());
        StartApp.run(app, "tap:text/Open source licenses");
        ListView licences = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The licences dialog lists 11 entries, and entry 1 is checked word for word, line breaks
        // included.
        assertEquals(11, licences.getAdapter().getCount());
        assertEquals("AndroidBinding\nCopyright (c) 2010-2013 AndroidBinding committers\nMIT License",
                licences.getAdapter().getItem(1));
    }

    @Test
    public void dataAndWorkingFoldersAreShown() throws Exception {
        Activity app = start();
        // Stores the last saved file as a filesystem id and folder pair plus a file name, after
        // launch but before the category is shown.
        PreferenceUtils.savePathLastSavedFile(app, new Pair<>("com-selnovio-filesystem-local", "/Route B"), "route.sor");
        // The steps of settings(1) are spelled out here so the path is saved before row 1 is
        // opened.
        StartApp.run(app, "drawer:5");
        StartApp.run(app, "row:id/lv_settings_categories=1");
        StartApp.find(app, "text/" + Application.current().getDataFolderPath().getPath());
        // The last saved file shows as the source's display name, an ellipsis, then the file name.
        StartApp.find(app, "text/Local files:...route.sor");
    }

    @Test
    public void settingsCategoryIsRemembered() throws Exception {
        // Opening row 3 alone is enough to store it as the start setting screen.
        settings(3);
        StartScreenStorage storage = Application.current().getStorageProvider().provideStartScreenStorage();
        assertEquals(3, storage.getStartSettingScreen());
        Activity app = start();
        // The next launch opens straight into the scope settings panel on the right.
        assertEquals(R.layout.scope_settings_panel, (int) ((MainActivity) app).mainActivityViewModel.RightPanelLayoutId.get());
    }

    /** Starts the app and opens the settings category of that row. */
    private Activity settings(int category) throws Exception {
        // Each call launches a new activity, so a test that calls settings() more than once gets
        // several live activities.
        Activity app = start();
        // Drawer item 5 is the settings section; category is the row's position in
        // lv_settings_categories.
        StartApp.run(app, "drawer:5");
        StartApp.run(app, "row:id/lv_settings_categories=" + category);
        return app;
    }

    private Activity start() throws Exception {
        // An empty argument launches the app the same way in every test; the activity is recorded
        // for closeApp.
        Activity app = StartApp.launch("");
        started.add(app);
        return app;
    }

    private static void answer(String text) {
        // Requires the latest dialog to hold R.id.et_decimal_edit; StartJobsTest's answer()
        // instead searches its dialog for any EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_decimal_edit)).setText(text);
        // Pressing OK triggers the dialog's own validation, so a disabled button would make this
        // click do nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
    }
}
