/*
 * Robolectric tests of DocumentsList. Power-meter bytes become the current document and are
 * announced to selection observers; bytes that fail to parse leave the current document in place;
 * and a set of link maps and traces opens with the requested trace shown. OXLTS is a minimal
 * power-meter file with one table and one 1550 row, and LOCATOR places it on the local file
 * system.
 */
package com.selnovio.fiberizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.powermeter.OpmParser;
import com.selnovio.utils.observer.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsListTest {
    private static final byte[] OXLTS = ("{\"deviceSerialNumber\":\"UPM-7\",\"tables\":[{\"dateTime\":"
            + "\"2019-05-04T10:20:30.000Z\",\"rows\":{\"1550\":{\"ab\":{\"insertionLossdB\":\"0.5\"}}}}]}").getBytes();
    private static final Locator LOCATOR = Locator.makeFromPath("com-selnovio-filesystem-local", "/data/run.oxlts");

    @Test
    public void oxltsBytesBecomeTheSelectedPowerMeterDocument() throws Exception {
        DocumentsList documentsList = new DocumentsList();
        List<Document> selected = new ArrayList<>();
        // The observable holds the observer only weakly, so this local Subscription keeps the
        // method-reference observer reachable until the selection is announced; the unsubscribe at
        // the end keeps it referenced until then.
        Subscription subscription = documentsList.weakSubscribeToDocumentSelection(selected::add);

        documentsList.deserializeAndSetCurrentDocument(OXLTS, LOCATOR, MimeTypes.OPM_FILE);

        PowerMeterDocument document = (PowerMeterDocument) documentsList.getCurrentDocument();
        assertEquals(1, selected.size());
        assertSame(document, selected.get(0));
        assertEquals("UPM-7", document.getOpmModel().serialDeviceId);
        // The loss is read back from the serialized model as "0.50" although the input was "0.5",
        // so serializing writes two decimals.
        assertEquals("0.50", OpmParser.bytesToModel(document.serialize()).tables.get(0).wavelengthList.get(0).ab.insertionLossdB);
        subscription.unsubscribe();
    }

    @Test
    public void unreadableBytesKeepTheCurrentDocument() throws Exception {
        DocumentsList documentsList = new DocumentsList();
        documentsList.deserializeAndSetCurrentDocument(OXLTS, LOCATOR, MimeTypes.OPM_FILE);
        Document current = documentsList.getCurrentDocument();
        try {
            // This JSON parses but is not a power-meter file, so DeserializationException is
            // expected; fail() runs only if nothing is thrown.
            documentsList.deserializeAndSetCurrentDocument("{\"jobId\":1}".getBytes(), LOCATOR, MimeTypes.OPM_FILE);
            fail();
        } catch (DeserializationException expected) {
            assertSame(current, documentsList.getCurrentDocument());
        }
    }

    @Test
    public void traceOpenedFromASetWithTwoLinkMapsBeforeItIsTheOneShown() throws Exception {
        DocumentsList documentsList = new DocumentsList();
        List<Document> documents = new ArrayList<>();
        for (String name : new String[]{"a.lmap", "b.lmap"}) {
            documents.add(documentsList.makeDocument("{}".getBytes(), Locator.makeFromPath("com-selnovio-jobs", "/T1/" + name), MimeTypes.LMAP_FILE));
        }
        // The two sample traces come after the link maps, so the list holds a.lmap, b.lmap, then
        // the 1310 and 1550 traces at indexes 2 and 3.
        for (int raw : new int[]{R.raw.sample1310_lowdr, R.raw.sample1550_lowdr}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw)) {
                documents.add(documentsList.makeDocument(in.readAllBytes(), Locator.makeFromPath("com-selnovio-jobs", "/T1/" + raw + ".sor"), MimeTypes.SOR_FILE));
            }
        }

        // Index 3 is the second trace, so the check proves that the requested trace is shown and
        // not simply the first one.
        documentsList.setMeasResultsDocument(documents, 3);

        assertSame(documents.get(3), ((MeasResultsDocument) documentsList.getCurrentDocument()).getCurrentSorDocument());
    }
}
