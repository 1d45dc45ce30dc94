/*
 * Drives the app's cloud features end to end through its own screens, against a CloudServer that
 * each test starts in setUp and stops in tearDown. Small static helpers walk the visible view tree
 * to find texts, list rows, dialog fields and the Files screen's More menu, and most steps end
 * with StartApp.idle so posted work runs before the next check. Each test launches the app, points
 * it at the server's base URL in Settings, logs in, and then browses, edits, copies, sends or
 * saves files. Results are checked both on screen and in the file contents the server holds per
 * project. RServerJobsTest reuses these helpers statically.
 */
package com.selnovio.fiberizer.servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.activities.UniqueNamesGenerator;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.Node;
import com.selnovio.host.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudServer;

/** Cloud jobs from the start, against the cloud stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private CloudServer cloud;
    /**
     * The activity under test; restart replaces it, and the lambdas passed to until read this
     * field, so they always see the current activity.
     */
    private Activity a;

    @Before
    public void setUp() throws Exception {
        // Port 0, with the real address read back later through getBaseUrl; the other arguments
        // set the account's user name and password and the two projects, Main and Field, whose
        // contents the tests read.
        cloud = new CloudServer(0, "alice", "secret", "Main", "Field");
        cloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    // ******************** steps on the screen ********************

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 20 seconds, since cloud steps go over real sockets and background
        // threads.
        StartApp.until(done, 20000);
    }

    /**
     * Depth first, a parent before its children; a hidden view hides its whole subtree, so fields
     * or rows of a closed panel never match.
     */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE)
            return found;
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * The first visible TextView whose whole text equals the string, buttons and edit fields
     * included; null when none, which the tests use with assertNull to show that a text is gone.
     */
    static View text(View root, String text) {
        for (TextView v : views(root, TextView.class, new ArrayList<>()))
            if (text.contentEquals(v.getText()))
                return v;
        return null;
    }

    static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    static View dialog() {
        // Only the latest shown AlertDialog is reachable, so a step must open its dialog before it
        // calls this.
        return ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Picks the list row that shows the text, in a list on the screen or in a dialog. */
    static void row(View root, String text) throws InterruptedException {
        // Waiting first lets a folder that loads in the background fill its list before the rows
        // are searched.
        until(() -> text(root, text) != null);
        for (AdapterView<?> list : views(root, AdapterView.class, new ArrayList<>()))
            for (int i = 0; i < list.getCount(); i++) {
                // Each position gets a fresh view from the adapter rather than a laid-out child,
                // so a row scrolled out of sight still matches.
                View row = list.getAdapter().getView(i, null, list);
                if (text(row, text) != null) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    StartApp.idle();
                    return;
                }
            }
        // Reached when the text is visible but sits in no list row, for example as a title.
        throw new AssertionError("no row " + text);
    }

    static void tap(View root, String text) {
        // No wait, unlike row: a text that is not visible yet gives a NullPointerException.
        text(root, text).performClick();
        StartApp.idle();
    }

    /** Fills the latest dialog's fields in order and presses its first button (OK, Save, Yes). */
    static void answer(String... fields) {
        // Values go to the EditTexts in depth-first order, so answer(x, null, y) leaves the second
        // field as the dialog filled it, and answer() with no values only confirms.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> edits = views(dialog(), EditText.class, new ArrayList<>());
        for (int i = 0; i < fields.length; i++)
            if (fields[i] != null)
                edits.get(i).setText(fields[i]);
        // BUTTON_POSITIVE is the confirming button whatever its label says.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle();
    }

    /** Opens the Files screen's More menu, once the folder has loaded, and picks the item. */
    static void menu(Activity a, int item) throws InterruptedException {
        // More is tapped only once no ProgressBar is visible, that is once the folder has loaded.
        until(() -> views(screen(a), ProgressBar.class, new ArrayList<>()).isEmpty());
        tap(screen(a), "More");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item, found by its id, is handed straight to the listener the app set, as a tap
        // on it would be.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        StartApp.idle();
    }

    /** Ends the activity and starts the app again, as the next start of the process does. */
    static Activity restart(Activity a) throws Exception {
        // Destroying the activity and running Application.onCreate again repeats a new process's
        // start-up work, such as an automatic log-in, before a new activity is launched.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        RuntimeEnvironment.getApplication().onCreate();
        return StartApp.launch("");
    }

    private void logIn(String password, boolean remember) throws Exception {
        // Clearing the toasts lets the login-failure check see only this attempt's toast.
        ShadowToast.reset();
        StartApp.run(a, "tap:id/btn_cloud_connect");
        // The dialog's first CheckBox is taken as the remember option.
        views(dialog(), CheckBox.class, new ArrayList<>()).get(0).setChecked(remember);
        answer("alice", password);
    }

    /** Starts the app, points it at the stand-in and logs in, from Settings -> Data sources. */
    private void startLoggedIn() throws Exception {
        a = StartApp.launch("");
        StartApp.run(a, "drawer:5");
        row(screen(a), "Data sources");
        StartApp.run(a, "tap:id/btn_cloud_change_server");
        // The server-change dialog's one field gets the base URL, so every later log-in goes to
        // this test's server.
        answer(cloud.getBaseUrl());
        logIn("secret", false);
        // The user name shows once the log-in has finished.
        until(() -> text(screen(a), "alice") != null);
    }

    private static Node cloudRoot() throws Exception {
        // The cloudapi scheme's root folder, which is the selected project; files made here reach
        // the server without going through the UI.
        return Application.current().getServicesContainer().getServiceForScheme("cloudapi").getProvider().getRoot();
    }

    /** Puts a trace into a cloud folder through the app's own cloud classes. */
    private static void seed(Node folder, String name) throws Exception {
        // The name has no extension: the SOR MIME type gives it the .sor suffix that the server's
        // contents are keyed by, as the span1.sor checks show.
        folder.createNewFile(new Name(name, MimeTypes.SOR_FILE), new UniqueNamesGenerator(),
                new ByteArrayInputStream(Application.current().readRawResource(R.raw.sample1550_lowdr)));
    }

    // ******************** jobs ********************

    @Test
    public void logInRememberedPickProjectLogOutAutoLogInNextStartAndRegisterPage() throws Exception {
        a = StartApp.launch("");
        StartApp.run(a, "drawer:5");
        row(screen(a), "Data sources");
        // Before any server is set, the register button must start a view Intent whose address
        // contains registration.
        StartApp.find(a, "id/btn_cloud_register").performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().contains("registration"));
        StartApp.run(a, "tap:id/btn_cloud_change_server");
        answer(cloud.getBaseUrl());

        // A wrong password must raise the failure toast and leave no user shown.
        logIn("wrong", true);
        until(() -> a.getString(R.string.login_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(text(screen(a), "alice"));
        logIn("secret", true);
        until(() -> text(screen(a), "alice") != null);
        assertNotNull(text(screen(a), cloud.getBaseUrl()));
        Spinner projects = (Spinner) StartApp.find(a, "id/sp_cloud_projects");
        // Two projects, as given to CloudServer; selecting index 1 makes the seeded file land in
        // Field.
        assertEquals(2, projects.getCount());
        projects.setSelection(1);
        StartApp.idle();
        seed(cloudRoot(), "span1");
        assertTrue(cloud.contents("Field").containsKey("span1.sor"));

        StartApp.run(a, "tap:id/btn_cloud_disconnect");
        assertNull(text(screen(a), "alice"));
        // Although the user logged out, the remembered log-in brings the user back at the next
        // start with no dialog.
        a = restart(a);
        until(() -> text(screen(a), "alice") != null);
    }

    @Test
    public void browseCloudFoldersAndOpenAFile() throws Exception {
        startLoggedIn();
        // createFolder returns the new folder's node, so the trace is put straight into Route-A.
        seed(cloudRoot().createFolder("Route-A"), "span1");
        StartApp.run(a, "drawer:0");
        row(screen(a), "Fiberizer Cloud");
        row(screen(a), "Route-A");
        row(screen(a), "span1");
        // The document opens in the background; its scheme shows it was read from the cloud.
        until(() -> Application.current().getDocumentsList().getCurrentDocument() != null);
        assertEquals("cloudapi", Application.current().getDocumentsList().getCurrentDocument().getScheme());
    }

    @Test
    public void organiseCloudFoldersAndPasteALocalFile() throws Exception {
        startLoggedIn();
        StartApp.run(a, "drawer:0");
        row(screen(a), "Fiberizer Cloud");
        menu(a, R.id.add_folder);
        answer("Route-A");
        // In editing mode a row pick selects rather than opens, so rename acts on Route-A.
        menu(a, R.id.go_to_editing);
        row(screen(a), "Route-A");
        menu(a, R.id.rename);
        answer("Route-B");
        until(() -> text(screen(a), "Route-B") != null);
        StartApp.run(a, "tap:text/Done");
        StartApp.run(a, "tap:text/Back");
        row(screen(a), "Local files");
        menu(a, R.id.go_to_editing);
        row(screen(a), "sample1310_lowDR");
        menu(a, R.id.copy);
        StartApp.run(a, "tap:text/Done");
        StartApp.run(a, "tap:text/Back");
        row(screen(a), "Fiberizer Cloud");
        row(screen(a), "Route-B");
        menu(a, R.id.paste);
        until(() -> text(screen(a), "sample1310_lowDR") != null);
        // Server keys are paths inside the project, folder first and then the name with .sor.
        assertArrayEquals(Application.current().readRawResource(R.raw.sample1310_lowdr),
                cloud.contents("Main").get("Route-B/sample1310_lowDR.sor"));

        StartApp.run(a, "tap:text/Back");
        menu(a, R.id.go_to_editing);
        row(screen(a), "Route-B");
        menu(a, R.id.delete);
        // No values: only confirms the delete.
        answer();
        // The folder and the file inside it are both gone from Main.
        until(() -> cloud.contents("Main").isEmpty());
    }

    @Test
    public void selectedLocalFilesAreSentToTheCloud() throws Exception {
        startLoggedIn();
        StartApp.run(a, "drawer:0");
        row(screen(a), "Local files");
        menu(a, R.id.go_to_editing);
        row(screen(a), "sample1310_lowDR");
        // Both rows are picked in editing mode, so both files are selected and sent.
        row(screen(a), "sample_1550_long");
        menu(a, R.id.send_to_cloud);
        // Waiting for the target list shows the new dialog is the latest before it is confirmed.
        until(() -> text(dialog(), "Fiberizer Cloud") != null);
        answer();
        until(() -> cloud.contents("Main").size() == 2);
        assertArrayEquals(Application.current().readRawResource(R.raw.sample1310_lowdr),
                cloud.contents("Main").get("sample1310_lowDR.sor"));
        assertArrayEquals(Application.current().readRawResource(R.raw.sample_1550_long),
                cloud.contents("Main").get("sample_1550_long.sor"));
    }

    @Test
    public void editedCloudFileIsSavedBackAndSavedAs() throws Exception {
        startLoggedIn();
        seed(cloudRoot(), "span1");
        StartApp.run(a, "drawer:0");
        row(screen(a), "Fiberizer Cloud");
        row(screen(a), "span1");
        // Info stays disabled until the trace has loaded.
        until(() -> text(screen(a), "Info") != null && text(screen(a), "Info").isEnabled());
        StartApp.run(a, "tap:text/Info");
        ((View) text(screen(a), "Operator").getParent()).performClick();
        StartApp.run(a, "tap:text/Edit");
        answer("Bob");
        StartApp.run(a, "tap:text/Save");
        // ISO-8859-1 maps each byte to one char, so the new operator text can be searched for in
        // the binary trace.
        until(() -> new String(cloud.contents("Main").get("span1.sor"), StandardCharsets.ISO_8859_1).contains("Bob"));

        StartApp.run(a, "tap:text/Save as");
        // The Save as dialog proposes the current name; seeing it means the dialog is up.
        until(() -> text(dialog(), "span1.sor") != null);
        answer("span2");
        until(() -> cloud.contents("Main").containsKey("span2.sor"));
        // the app's save ends after the upload: else its callback runs in the next test's app
        until(() -> !((MainActivity) a).mainActivityViewModel.isBlockInteraction());
        // Save as stores the same bytes under the new name, and the document no longer counts as
        // changed.
        assertArrayEquals(cloud.contents("Main").get("span1.sor"), cloud.contents("Main").get("span2.sor"));
        assertFalse(Application.current().getDocumentsList().getCurrentDocument().isDirty());

        // a name beyond ASCII, with a quote, reaches the server whole
        StartApp.run(a, "tap:text/Save as");
        until(() -> text(dialog(), "span2.sor") != null);
        answer("Tr\u00e4ce \"3\"");
        // The key must hold the non-ASCII letter and the quotes unchanged, plus .sor.
        until(() -> cloud.contents("Main").containsKey("Tr\u00e4ce \"3\".sor"));
        until(() -> !((MainActivity) a).mainActivityViewModel.isBlockInteraction());
    }
}
