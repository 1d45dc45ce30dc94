/*
 * Launches the app on a 1280 by 800 dp landscape configuration and drives its main jobs through
 * its own screens. These cover returning to the last section, copying the samples on the first
 * run, the back key, browsing and editing files, mailing files as a zip, and switching to the
 * handheld layout. start() launches and records each activity for closeApp to destroy. names()
 * reads the lv_filesystem adapter's view models. select(), edit(), menu() and answer() act on list
 * rows, the More popup and the latest dialog. waitFor() gives a condition up to 20000 to come true
 * through StartApp.until, for list changes that do not appear right after the tap.
 */
package com.selnovio.fiberizer.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.viewmodels.FilesystemNodeViewModel;
import com.selnovio.fiberizer.viewmodels.FilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopePanelViewModel;
import com.selnovio.host.StartApp;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The app's jobs from the launcher intent, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Base names of the sample traces placed in the data folder; the list shows them without the
     * .sor extension.
     */
    private static final String[] SAMPLES = {"sample1310_lowDR", "sample1550_lowDR", "sample_1550_long"};
    /**
     * Every activity launched by start() in this test, so closeApp can destroy replaced ones too.
     */
    private final List<Activity> started = new ArrayList<>();

    @After
    public void closeApp() {
        for (Activity activity : started) {
            new Instrumentation().callActivityOnDestroy(activity);
        }
        // The flag is static and survives the destroyed activities, so it is cleared for the next
        // test.
        MainActivity.isExist = false;
    }

    @Before
    public void tablet() {
        // Set before any activity is built, so all launches in the test use this screen size and
        // orientation.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
        // a new process starts with no FileProvider roots; Robolectric keeps them from the last test's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** An ended start leaves none of its screens listening to the engine or to USB. */
    @Test
    public void anEndedStartLeavesNoScreenListening() throws Exception {
        // Listeners already on the engine before the launch are allowed to stay; only ones the
        // launch adds are checked.
        List<Object> before = engineListeners();
        // Receiver count on the application before the launch, compared after the activity is
        // destroyed.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // This launch is destroyed at once and is not recorded in started.
        new Instrumentation().callActivityOnDestroy(StartApp.launch(""));
        for (Object listener : engineListeners()) {
            String name = listener.getClass().getName();
            // A listener added by the launch fails the test only if its class is in a .viewmodels.
            // package; its class name is the failure message.
            assertTrue(name, before.contains(listener) || !name.contains(".viewmodels."));
        }
        // Every receiver the launch registered must be unregistered by the destroy.
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    /**
     * Reads the engine's three static listener lists by reflection and joins them into one list,
     * in the order named.
     */
    private static List<Object> engineListeners() {
        List<Object> listeners = new ArrayList<>();
        // These strings must match the engine's field names; ReflectionHelpers fails on a name
        // that doesn't exist.
        for (String list : new String[]{"preparationListeners", "deviceConnectionListeners", "measurementListeners"}) {
            listeners.addAll(ReflectionHelpers.<List<?>>getStaticField(OtdrMeasEngine.class, list));
        }
        return listeners;
    }

    @Test
    public void launchLandsOnTheLastUsedSection() throws Exception {
        Activity app = start();
        // first run: the device class is stored, and the Files section lists the data sources
        assertEquals(0, app.getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE).getInt("LayoutTypePreference", -1));
        assertEquals(List.of("Fiberizer Cloud", "Local files", "VeEX jobs"), names(app));
        // Drawer item 3 opens the fiberscope panel, which the next launch shows on the left.
        StartApp.run(app, "drawer:3");
        app = start();
        assertTrue(((MainActivity) app).mainActivityViewModel.LeftPanel.get() instanceof FiberscopePanelViewModel);
        // Drawer item 5 is settings; the following launch lands on the settings category list.
        StartApp.run(app, "drawer:5");
        app = start();
        assertNotNull(StartApp.find(app, "id/lv_settings_categories"));
    }

    @Test
    public void firstRunMakesTheDataFoldersWithTheSamplesOnce() throws Exception {
        start();
        File data = Application.current().getDataFolderPath();
        // The jobs folder is created on the first run along with the data folder.
        assertTrue(Application.current().getDataJobsFolderPath().isDirectory());
        for (String sample : SAMPLES) {
            assertTrue(new File(data, sample + ".sor").length() > 0);
        }
        // The copied sample matches its raw resource byte for byte.
        assertArrayEquals(Application.current().readRawResource(R.raw.sample1310_lowdr),
                Files.readAllBytes(new File(data, "sample1310_lowDR.sor").toPath()));
        assertTrue(new File(data, "sample1310_lowDR.sor").delete());
        start();
        // The sample is not copied back on a later launch, so the copy runs only on the first run,
        // not whenever a file is missing.
        assertFalse(new File(data, "sample1310_lowDR.sor").exists());
    }

    @Test
    public void drawerBackAndASecondBackExits() throws Exception {
        Activity app = start();
        // Visiting settings and then returning to item 0 shows back works from the Files section
        // after switching sections.
        StartApp.run(app, "drawer:5");
        StartApp.run(app, "drawer:0");
        openLocalFiles(app);
        // back first climbs the folders, then asks for a second press, which then closes the app
        StartApp.run(app, "back");
        // The first back leaves Local files for the list of data sources.
        assertEquals(List.of("Fiberizer Cloud", "Local files", "VeEX jobs"), names(app));
        StartApp.run(app, "back");
        assertEquals(app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        // Advancing the clock 3 s lets the second-press window lapse, so the next back only asks
        // again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        StartApp.run(app, "back");
        // This back restarts the prompt instead of exiting.
        assertFalse(app.isFinishing());
        StartApp.run(app, "back");
        // A back right after the prompt finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void browseLocalFilesAndVeexJobs() throws Exception {
        Activity app = start();
        File data = Application.current().getDataFolderPath();
        // An empty folder, listed first.
        assertTrue(new File(data, "Route B").mkdir());
        // A .txt file, which the list leaves out.
        Files.write(new File(data, "notes.txt").toPath(), new byte[]{1});
        // Job1 goes in the jobs folder, which is shown under VeEX jobs, not under Local files.
        File job = new File(Application.current().getDataJobsFolderPath(), "Job1");
        assertTrue(job.mkdir());
        Files.copy(new File(data, "sample1310_lowDR.sor").toPath(), new File(job, "t1.sor").toPath());
        // folders first, supported files only, the jobs folder not among the local files
        openLocalFiles(app);
        assertEquals(List.of("Route B", SAMPLES[0], SAMPLES[1], SAMPLES[2]), names(app));
        StartApp.run(app, "back");
        // Row 2 of the source list is VeEX jobs, following the order Fiberizer Cloud, Local files,
        // VeEX jobs.
        StartApp.run(app, "row:id/lv_filesystem=2");
        waitFor(() -> names(app).contains("Job1"));
        // Row 0 of the jobs list is Job1; opening it lists t1 from t1.sor.
        StartApp.run(app, "row:id/lv_filesystem=0");
        waitFor(() -> names(app).contains("t1"));
    }

    @Test
    public void organiseLocalFiles() throws Exception {
        Activity app = start();
        File data = Application.current().getDataFolderPath();
        openLocalFiles(app);
        // new folder from the panel's More menu
        StartApp.run(app, "tap:text/More");
        // The More popup's add_folder item opens the name dialog that answer() fills.
        menu(R.id.add_folder);
        answer("Traces");
        waitFor(() -> names(app).contains("Traces"));
        assertTrue(new File(data, "Traces").isDirectory());
        // copy a file and paste it into the same folder: the copy gets a free name
        select(app, SAMPLES[0]);
        // Copy acts on the checked row; Paste then drops it into the folder being shown.
        edit(app, R.id.copy);
        StartApp.run(app, "tap:text/Paste");
        // The copy of sample1310_lowDR becomes "sample1310_lowDR (1)", so an existing name is
        // never overwritten.
        waitFor(() -> names(app).contains(SAMPLES[0] + " (1)"));
        assertTrue(new File(data, SAMPLES[0] + " (1).sor").isFile());
        // rename; a rename onto an existing name is refused and both files stay
        select(app, SAMPLES[0] + " (1)");
        edit(app, R.id.rename);
        answer("first");
        waitFor(() -> names(app).contains("first"));
        select(app, "first");
        edit(app, R.id.rename);
        // SAMPLES[1] already exists as sample1550_lowDR.sor, so this rename must be refused.
        answer(SAMPLES[1]);
        // The refusal shows as a toast, which may come after the dialog closes, so it is polled.
        waitFor(() -> app.getString(R.string.renaming_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(data, "first.sor").isFile());
        // first.sor keeps the length of the file it was copied from, so the failed rename did not
        // replace it.
        assertEquals(new File(data, "sample1310_lowDR.sor").length(), new File(data, "first.sor").length());
        // delete the still checked file after the user agrees
        edit(app, R.id.delete);
        // Delete only happens after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names(app).contains("first"));
        assertFalse(new File(data, "first.sor").exists());
    }

    @Test
    public void emailSelectedFilesAsZip() throws Exception {
        Activity app = start();
        openLocalFiles(app);
        // The long press enters editing mode with row 0 checked; the tap on row 1 then checks it
        // too.
        select(app, SAMPLES[0]);
        StartApp.run(app, "row:id/lv_filesystem=1");
        edit(app, R.id.send_email);
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared as a content URI from the app's FileProvider under its external_cache
        // root, not as a file path.
        assertEquals("content://com.selnovio.fiberizer.provider/external_cache/files.zip", zip.toString());
        // Entries are read in stored order and keep their .sor names.
        assertEquals(List.of("sample1310_lowDR.sor", "sample1550_lowDR.sor"),
                zipEntries(new File(app.getExternalCacheDir(), "files.zip")));
    }

    @Test
    public void handheldLayoutRestartsTheApp() throws Exception {
        Activity app = start();
        // The tablet layout has no R.id.handle view; the handheld one does.
        assertNull(app.findViewById(R.id.handle));
        StartApp.run(app, "drawer:5");
        // Row 0 of the settings categories holds the layout choice.
        StartApp.run(app, "row:id/lv_settings_categories=0");
        StartApp.find(app, "text/Handheld").performClick();
        assertEquals(1, app.getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE).getInt("LayoutTypePreference", -1));
        // The choice restarts the app: a main intent that clears the task, then the process kills
        // itself.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, restart.getAction());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        app = start();
        // The new launch reads the stored 1 and builds the handheld layout.
        assertNotNull(app.findViewById(R.id.handle));
    }

    private Activity start() throws Exception {
        Activity app = StartApp.launch("");
        started.add(app);
        return app;
    }

    private static void openLocalFiles(Activity app) throws Exception {
        // Row 1 of the source list is Local files; it waits until the first sample is listed.
        StartApp.run(app, "row:id/lv_filesystem=1");
        waitFor(() -> names(app).contains(SAMPLES[0]));
    }

    private static List<String> names(Activity app) {
        AdapterView<?> list = (AdapterView<?>) StartApp.find(app, "id/lv_filesystem");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item must be a FilesystemNodeViewModel; getName() gives the name
            // without the extension.
            names.add(((FilesystemNodeViewModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** A long press on a row enters editing mode with it checked; in editing mode a tap checks a row. */
    private static void select(Activity app, String name) throws Exception {
        AdapterView<?> list = (AdapterView<?>) StartApp.find(app, "id/lv_filesystem");
        // indexOf gives -1 for a name not listed yet, so callers wait for the row first.
        int row = names(app).indexOf(name);
        // The left panel must be the Files panel for this cast; its EditingModeActive decides
        // between a tap and a long press.
        if (((FilesystemViewModel) ((MainActivity) app).mainActivityViewModel.LeftPanel.get()).EditingModeActive.get()) {
            StartApp.run(app, "row:id/lv_filesystem=" + row);
        } else {
            // Calls the long-click listener directly with a freshly built row view, passing the
            // row as both position and id.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
            StartApp.idle();
        }
    }

    private static void edit(Activity app, int item) throws Exception {
        // Every edit action goes through the panel's More popup.
        StartApp.run(app, "tap:text/More");
        menu(item);
    }

    private static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction returns false when the popup has no item with that id, which
        // fails the assert.
        assertTrue(popup.getMenu().performIdentifierAction(item, 0));
        StartApp.idle();
    }

    /** Types into the name dialog on screen and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name dialog's field is found by searching its decor view, since no fixed id is
        // assumed here.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
    }

    private static EditText editText(View view) {
        // Depth-first: returns the first EditText in child order, or null when the tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> zipEntries(File zip) throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream stream = new ZipInputStream(new FileInputStream(zip))) {
            // getNextEntry returns null after the last entry, ending the loop.
            for (ZipEntry entry; (entry = stream.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        return entries;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class uses the same limit of 20000.
        StartApp.until(condition, 20000);
    }
}
