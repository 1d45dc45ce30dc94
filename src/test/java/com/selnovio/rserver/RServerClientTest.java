package com.selnovio.rserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.report.impl.HtmlReporter;
import com.selnovio.rserver.model.XmlForUploadFile;
import com.selnovio.sor.SorUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.rserver.RServerStandIn;

/**
 * Upload rules of RServerClient against the R-Server stand-in on 127.0.0.1, read from the app's R-Server settings
 * (the jobs themselves run from the start in fiberizer.servers.RServerJobsTest). The app's own connect at start-up
 * finds no server yet; each test uses its own client, as the app uses its one.
 */
@RunWith(RobolectricTestRunner.class)
public class RServerClientTest {
    /** The data part of one full upload chunk (30720-byte message less its 72-byte header). */
    private static final int CHUNK_DATA = 30648;
    /**
     * The serial number the client connects with; the failure test also writes it into its upload
     * XML.
     */
    private static final String SN = "SN-0042";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RServerStandIn server;
    /**
     * Each test gets its own client instance, separate from the one the app connects at start-up.
     */
    private final RServerClient client = new RServerClient();

    @After
    public void tearDown() throws Exception {
        client.disconnect();
        if (server != null)
            server.close();
    }

    private int connect(int approvalState) throws Exception {
        server = new RServerStandIn(RServerStandIn.DEFAULT_PORT, approvalState, tmp.getRoot());
        RServerStorage storage = Application.current().getStorageProvider().provideRServerStorage();
        storage.saveIp("127.0.0.1");
        storage.saveSerialNumber(SN);
        // Reads the settings back instead of passing the literals, so the connection uses the
        // stored values the app uses; the type is whatever the storage already holds.
        return client.connect(storage.getIp(), storage.getSerialNumber(), storage.getType());
    }

    private static byte[] bytes(int size, int seed) {
        // Fills a deterministic pattern: byte i is i*31+seed cut to 8 bits, so seed 1 gives 1, 32,
        // 63, and different seeds give different arrays.
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    private static byte[] raw(int id) throws Exception {
        try (InputStream in = Application.current().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    private static HtmlReporter.HtmlResult html(byte[] page, byte[] png) {
        // Builds a result shaped like HtmlReporter's, with a single image under result_files/.
        HtmlReporter.HtmlResult result = new HtmlReporter.HtmlResult();
        result.page = page;
        result.images = new ArrayList<>();
        HtmlReporter.HtmlImage image = new HtmlReporter.HtmlImage();
        image.path = "result_files/trace0.png";
        image.pngImage = png;
        result.images.add(image);
        return result;
    }

    @Test
    public void filesOfExactChunkMultiplesLandWhole() throws Exception {
        assertEquals(RServerClient.REGISTER_AUTHORIZE, connect(RServerClient.REGISTER_AUTHORIZE));
        // The link map fills exactly two chunks, the page exactly one.
        String json = "[" + String.join("", Collections.nCopies(2 * CHUNK_DATA - 2, "0")) + "]";
        // The JSON is two brackets around 2*CHUNK_DATA-2 zeros, which makes 61296 bytes, exactly
        // two chunks of 30648.
        List<Document> documents = Arrays.asList(
                new SorDocument(SorUtils.deserialize(raw(R.raw.sample1550_lowdr)), Locator.makeFromPath("com-selnovio-filesystem-local", "/t/a.sor")),
                new LinkMapDocument(json, Locator.makeFromPath("com-selnovio-filesystem-local", "/t/a.oxscout")));
        // The page is exactly one chunk's data, 30648 bytes.
        byte[] page = bytes(CHUNK_DATA, 1);

        assertTrue(client.UploadResults("result", html(page, bytes(5, 2)), new MeasResultsDocument(documents, 0),
                bytes(10, 3), ResultType.getResultType(true).first, "J1", "L1", "C1"));

        assertTrue(server.awaitUploads(1, 10000));
        // The directory and the page take the result name, while the link map is saved as
        // link-map.oxscout.
        File dir = new File(tmp.getRoot(), "result");
        assertArrayEquals(page, Files.readAllBytes(new File(dir, "result.html").toPath()));
        assertArrayEquals(json.getBytes(), Files.readAllBytes(new File(dir, "link-map.oxscout").toPath()));
    }

    @Test
    public void serverClosingMidUploadEndsInError() throws Exception {
        assertEquals(RServerClient.REGISTER_AUTHORIZE, connect(RServerClient.REGISTER_AUTHORIZE));
        CountDownLatch closed = new CountDownLatch(1);
        // Counts down when the client notices the server has closed.
        client.addServerClosedListener(closed::countDown);
        server.closeAfterChunks(1);

        MeasResultsDocument measurement = new MeasResultsDocument(Collections.singletonList(
                new SorDocument(SorUtils.deserialize(raw(R.raw.sample1310_lowdr)),
                        Locator.makeFromPath("com-selnovio-filesystem-local", "/t/b.sor"))), 0);
        // Far more than the socket buffers hold, so the client is still writing when the server goes.
        byte[] page = bytes(16 << 20, 3);
        // With a 16 MiB page the write cannot complete before the server closes, so UploadResults
        // must return false.
        assertFalse(client.UploadResults("broken", html(page, bytes(100, 4)), measurement,
                XmlForUploadFile.createXml(SN, "", "", "", "", "", "", "", false), ResultType.getResultType(false).first, "", "", ""));

        // Waits up to 10 s for the closed listener; once it has fired, the client must report
        // itself disconnected.
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertFalse(client.isConnected());
        // The server leaves no page behind for an upload that was cut short.
        assertFalse(new File(tmp.getRoot(), "broken/broken.html").exists());
    }
}
