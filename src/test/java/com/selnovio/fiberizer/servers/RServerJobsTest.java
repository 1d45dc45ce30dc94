/*
 * Drives the app's R-Server features end to end, reusing CloudJobsTest's screen helpers. Most
 * tests launch the app and then start an RServerStandIn on its fixed port, with a given approval
 * state and a temporary folder for uploads, and enter the host and device serial number in
 * Settings. The tests cover refusal of an unapproved device, the automatic connect after a
 * restart, the single notice when the server goes away, a listener that never answers, and the
 * files and XML of an upload. tearDown disconnects the process-wide RServerClient and closes the
 * server, so no connection reaches the next test.
 */
package com.selnovio.fiberizer.servers;

import static com.selnovio.fiberizer.servers.CloudJobsTest.answer;
import static com.selnovio.fiberizer.servers.CloudJobsTest.dialog;
import static com.selnovio.fiberizer.servers.CloudJobsTest.restart;
import static com.selnovio.fiberizer.servers.CloudJobsTest.row;
import static com.selnovio.fiberizer.servers.CloudJobsTest.screen;
import static com.selnovio.fiberizer.servers.CloudJobsTest.tap;
import static com.selnovio.fiberizer.servers.CloudJobsTest.text;
import static com.selnovio.fiberizer.servers.CloudJobsTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.host.StartApp;
import com.selnovio.rserver.RServerClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.rserver.RServerStandIn;

/**
 * R-Server jobs from the start, against the R-Server stand-in on this machine, at the port RServerClient fixes. The app's
 * own connect at start-up finds no server: each test starts the stand-in after the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RServerJobsTest {
    /**
     * Holds the files the server stores from uploads; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null when a test never started it, hence the check in tearDown.
     */
    private RServerStandIn server;
    private Activity a;

    @After
    public void tearDown() throws Exception {
        // RServerClient is a singleton that outlives the test, so it is disconnected before the
        // server goes away.
        RServerClient.getInstance().disconnect();
        if (server != null) {
            server.close();
        }
    }

    /** Starts the app and the stand-in, then sets this machine and the device in Settings -> Data sources. */
    private void start(int approvalState) throws Exception {
        a = StartApp.launch("");
        // The approval state sets how the server answers a connect: not registered, or registered
        // and authorised.
        server = new RServerStandIn(RServerStandIn.DEFAULT_PORT, approvalState, tmp.getRoot());
        StartApp.run(a, "drawer:5");
        row(screen(a), "Data sources");
        StartApp.run(a, "tap:id/btn_rserver_change");
        // Host and serial number fill the first two fields; the screen then shows them as the IP:
        // and S/N: labels checked below.
        answer("127.0.0.1", "SN-0042", "7");
    }

    private void connect() throws Exception {
        ShadowToast.reset();
        StartApp.run(a, "tap:id/btn_rserver_connect");
        // The change button is disabled while a connect runs, so its return means the attempt
        // ended, whatever the outcome.
        until(() -> StartApp.find(a, "id/btn_rserver_change").isEnabled());
    }

    @Test
    public void deviceIsRegisteredThenRefusedUntilAuthorised() throws Exception {
        start(RServerClient.NOT_REGISTER);
        assertNotNull(text(screen(a), "IP:127.0.0.1"));
        assertNotNull(text(screen(a), "S/N:SN-0042"));
        // The first connect registers the serial number and is refused; the second finds it
        // registered but not yet authorised.
        connect();
        assertEquals(a.getString(R.string.target_not_registered), ShadowToast.getTextOfLatestToast());
        assertTrue(server.registeredSerialNumbers().contains("SN-0042"));
        connect();
        assertEquals("The target has been registered but not authorized!", ShadowToast.getTextOfLatestToast());
        // After both refusals Connect is still offered.
        assertTrue(StartApp.find(a, "id/btn_rserver_connect").isShown());
    }

    @Test
    public void appConnectsOnItsOwnAtTheNextStartShowsTheDeviceAndDisconnects() throws Exception {
        start(RServerClient.REGISTER_AUTHORIZE);
        // The restart connects on its own, using the settings saved above.
        a = restart(a);
        until(() -> StartApp.find(a, "id/btn_rserver_disconnect").isShown());
        assertNotNull(text(screen(a), "TS MAC Address : 00-00-00-00-00-00"));
        StartApp.run(a, "drawer:0");
        row(screen(a), "Local files");
        row(screen(a), "sample1550_lowDR");
        until(() -> Application.current().getDocumentsList().getCurrentDocument() != null);
        // With a live connection, the open trace offers Save to R-Server.
        assertNotNull(text(screen(a), "Save to R-Server"));

        StartApp.run(a, "drawer:5");
        StartApp.run(a, "tap:id/btn_rserver_disconnect");
        assertTrue(StartApp.find(a, "id/btn_rserver_connect").isShown());
        assertFalse(RServerClient.getInstance().isConnected());
    }

    /** A server going away after a restart is told once, by the running screen alone. */
    @Test
    public void serverGoingAwayAfterARestartIsToldOnce() throws Exception {
        start(RServerClient.REGISTER_AUTHORIZE);
        a = restart(a);
        until(() -> StartApp.find(a, "id/btn_rserver_disconnect").isShown());
        ShadowToast.reset();
        // The server closes while the app is connected; the toasts are counted once Connect is
        // shown again.
        server.close();
        until(() -> StartApp.find(a, "id/btn_rserver_connect").isShown());
        // Running pending work first lets a late second toast show up in the count.
        StartApp.idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aServerThatAcceptsAndNeverAnswersIsNotShownConnected() throws Exception {
        // A backlog of 1 on loopback: connects succeed at the socket level, but the listener never
        // reads or writes.
        ServerSocket silent = new ServerSocket(RServerStandIn.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress());
        try {
            // a new process, started while that server listens: its own connect waits on in the handshake
            ReflectionHelpers.setStaticField(RServerClient.class, "instance", new RServerClient());
            RuntimeEnvironment.getApplication().onCreate();
            // The client counts itself connected once the socket opens, yet the screen must still
            // offer Connect and show no success toast.
            until(() -> RServerClient.getInstance().isConnected());
            a = StartApp.launch("");
            StartApp.run(a, "drawer:5");
            row(screen(a), "Data sources");
            assertTrue(StartApp.find(a, "id/btn_rserver_connect").isShown());
            assertFalse(ShadowToast.showedToast(a.getString(R.string.connect_rserver_successful)));
        } finally {
            // the handshake goes on for seconds: later starts get a client of their own, and this one lets the
            // server go before it closes (so no "server closed" reaches a later app)
            RServerClient.getInstance().disconnect();
            ReflectionHelpers.setStaticField(RServerClient.class, "instance", null);
            silent.close();
        }
    }

    @Test
    public void measurementIsUploadedWithReportXmlSorPhotoAndJobFields() throws Exception {
        start(RServerClient.REGISTER_AUTHORIZE);
        connect();
        // Advanced saving is turned on before the trace is opened; the save then offers Gallery
        // and the job-field dialog below.
        StartApp.run(a, "tap:id/cb_rserver_advanced_saving");
        StartApp.run(a, "drawer:0");
        row(screen(a), "Local files");
        row(screen(a), "sample1550_lowDR");
        until(() -> Application.current().getDocumentsList().getCurrentDocument() != null);
        StartApp.run(a, "tap:text/Save to R-Server");
        tap(dialog(), "Gallery");
        // The gallery pick is answered by hand, with a PNG file's Uri as its result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File photo = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        StartApp.idle();
        // Fields in order; null leaves the second one as the dialog set it, and route7 names the
        // upload folder and its .html and .xml files.
        answer("route7", null, "J-12", "N-3", "ACC", "Site A", "first splice", "T-9", "Ann");

        assertTrue(server.awaitUploads(1, 20000));
        File dir = new File(tmp.getRoot(), "route7");
        String[] files = dir.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(files);
        assertEquals("[Trace-1550nm-30ns-AB.sor, image1.png, image2.png, image3.png, route7.html, route7.xml]",
                Arrays.toString(files));
        assertArrayEquals(Files.readAllBytes(new File(dir, "Trace-1550nm-30ns-AB.sor").toPath()),
                Application.current().readRawResource(R.raw.sample1550_lowdr));
        String xml = new String(Files.readAllBytes(new File(dir, "route7.xml").toPath()));
        // The job fields must follow the serial number and data type as one unbroken run, in the
        // dialog's order.
        assertTrue(xml, xml.contains("<SerialNumber>SN-0042</SerialNumber><DataType>OTDR Result</DataType><JobNumber>J-12"
                + "</JobNumber><NodeId>N-3</NodeId><Account>ACC</Account><Location>Site A</Location><Comment>first splice"
                + "</Comment><TechId>T-9</TechId><TechName>Ann</TechName>"));
        // The success toast comes after the upload has been checked on the server.
        until(() -> a.getString(R.string.upload_rserver_successful).equals(ShadowToast.getTextOfLatestToast()));
    }
}
