package com.selnovio.fiberizer.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.viewmodels.TracePanelViewModel;
import com.selnovio.gui.TraceView;
import com.selnovio.report.Constants;
import com.selnovio.report.LinkMapJsonSerializer;
import com.selnovio.report.TraceReportGenerator;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Documents opened as a user opens them: sent by another app (a VIEW intent), picked in the files
 * list, a VeEX test folder, a link map built from picked traces; and the unsaved-changes question.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDocumentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            Ui.stop(activity);
        }
    }

    private String view(String name, byte[] data) throws Exception {
        if (activity != null) {
            Ui.stop(activity);
        }
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        activity = Ui.start(file.getPath());
        return Ui.screen(activity);
    }

    private TraceView trace() {
        return Ui.find(activity, TraceView.class);
    }

    private double shownWavelength() {
        return SorInfo.getNominalWavelength(trace().getSorHandle());
    }

    /** Each supported type sent by another app lands on its own viewer. */
    @Test
    public void eachTypeFromAnotherAppOpensInItsViewer() throws Exception {
        byte[] s1310 = Ui.raw(R.raw.sample1310_lowdr), s1550 = Ui.raw(R.raw.sample1550_lowdr);
        TraceReportGenerator.Input input = new TraceReportGenerator.Input();
        input.addEntry("Link7", s1310);
        byte[] pdf = new TraceReportGenerator().generateFullPdfReport(input).pdf;
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        String lmap = new LinkMapJsonSerializer().serialize(Arrays.asList(SorUtils.deserialize(s1310),
                SorUtils.deserialize(s1550)), 0.5);
        String oxlts = "{\"deviceSerialNumber\":\"UPM-7\",\"tables\":[{\"dateTime\":\"2019-05-04T10:20:30.000Z\","
                + "\"rows\":{\"1310\":{\"ab\":{\"insertionLossdB\":\"1.234\"}}}}]}";

        assertTrue(view("trace1.sor", s1550).contains("trace1\n"));
        assertEquals(1550, shownWavelength(), 0);
        // the report's name, and the PDF view says why it shows no pages (its licence is not activated)
        String notLicensed = "The PDF viewer library is not licensed: the document can't be shown.";
        assertTrue(view("Link7.sor.pdf", pdf).contains("Link7\n" + notLicensed));
        assertTrue(view("plain.pdf", pdf).contains("plain\n" + notLicensed));
        // the link map: a row per wavelength (length, loss, ORL) and each event's distance
        String map = view("map.lmap", lmap.getBytes(StandardCharsets.UTF_8));
        assertTrue(map.contains("map\nPASS"));
        assertTrue(map.contains("1310\n7.3000 km\n3.133\n") && map.contains("1550\n7.3000 km\n2.861\n"));
        assertTrue(map.contains("5.6000 km\nL: 0.899 dB"));
        assertTrue(view("run.oxlts", oxlts.getBytes(StandardCharsets.UTF_8)).contains("run\n2019-05-04 10:20:30\nA→B\n1310\n1.23"));
        assertTrue(view("tip.jpg", jpg.toByteArray()).contains("tip\nThe picture holds no analysis result"));

        // another type is refused with a message, and the app opens without it
        assertFalse(view("notes.txt", "x".getBytes(StandardCharsets.UTF_8)).contains("notes"));
        assertEquals("This file type is not supported", ShadowToast.getTextOfLatestToast());
    }

    /** A file picked in the list opens on the trace screen and its row is marked as the open one. */
    @Test
    public void fileOpenedFromTheListIsShownAndMarked() throws Exception {
        activity = Ui.start("");
        Ui.openRows(activity, "Local files", "sample1310_lowDR");
        assertTrue(Ui.screen(activity).contains("sample1310_lowDR\n2 markers"));
        assertTrue(Ui.texts(Ui.row(activity, "sample1310_lowDR")).contains("●"));
        assertEquals(1310, shownWavelength(), 0);

        Ui.openRows(activity, "sample1550_lowDR");
        assertFalse(Ui.texts(Ui.row(activity, "sample1310_lowDR")).contains("●"));
        assertTrue(Ui.texts(Ui.row(activity, "sample1550_lowDR")).contains("●"));
        assertEquals(1550, shownWavelength(), 0);
    }

    /** A file of a VeEX test folder opens the whole folder as one set; another file of it switches. */
    @Test
    public void veexTestFolderOpensAsOneSetAndSwitchesTraces() throws Exception {
        activity = Ui.start("");
        Ui.veexTest("t_1310.sor", "t_1550.sor");
        Ui.openRows(activity, "VeEX jobs", "J1", "C1", "F1", "T1", "t_1550");
        MeasResultsDocument set = trace().getMeasDocument();
        assertEquals(2, set.getSizeSorDocumentList());
        assertEquals(1550, shownWavelength(), 0);
        Spinner traces = Ui.find(activity, Spinner.class);
        assertEquals(View.VISIBLE, traces.getVisibility());
        assertEquals(2, traces.getCount());

        Ui.openRows(activity, "t_1310");
        assertEquals(set, trace().getMeasDocument()); // the same set, not read again
        assertEquals(1310, shownWavelength(), 0);
        assertEquals("t_1310", ((TracePanelViewModel.SpinnerViewModel) traces.getSelectedItem()).Value.get());
    }

    /** Two traces picked in the list make a V-Scout link map, saved and opened with them. */
    @Test
    public void linkMapBuiltFromPickedTracesIsSavedAndOpened() throws Exception {
        activity = Ui.start("");
        Ui.openRows(activity, "Local files");
        Ui.step(activity, "tap:text/More");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.go_to_editing, 0);
        Ui.openRows(activity, "sample1310_lowDR", "sample1550_lowDR");
        Ui.step(activity, "tap:text/More");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu.getMenu().findItem(R.id.generate_vscout));
        menu.getMenu().performIdentifierAction(R.id.generate_vscout, 0);
        Ui.step(activity, "wait:0.3");
        assertTrue(Ui.texts(Ui.dialogView()).contains("Default.lmap"));
        Ui.find(Ui.dialogView(), EditText.class).setText("Route5");
        Ui.tapInDialog("Save");
        Ui.waitFor(() -> trace().getMeasDocument() != null);

        String json = new String(Files.readAllBytes(new File(Ui.dataFolder(), "Route5.lmap").toPath()), StandardCharsets.UTF_8);
        assertEquals(new LinkMapJsonSerializer().serialize(Arrays.asList(SorUtils.deserialize(Ui.raw(R.raw.sample1310_lowdr)),
                SorUtils.deserialize(Ui.raw(R.raw.sample1550_lowdr))), Constants.DEFAULT_MACROBEND_THRESHOLD), json);
        MeasResultsDocument set = trace().getMeasDocument();
        assertEquals("Route5", set.getLinkMapDocument().getNameWithoutExtension());
        assertEquals(2, set.getSizeSorDocumentList());
        View map = activity.findViewById(R.id.ll_linkmap_trace_panel_container);
        assertTrue(map.isShown() && Ui.texts(map).contains("1310\n7.3000 km\n3.133\n"));
    }

    /** Opening another file while the open one has unsaved edits asks first; Cancel and No keep the file. */
    @Test
    public void openingAnotherFileWhileEditedAsksFirst() throws Exception {
        activity = Ui.start("");
        File first = new File(Ui.dataFolder(), "sample1310_lowDR.sor");
        byte[] before = Files.readAllBytes(first.toPath());
        Ui.openRows(activity, "Local files", "sample1310_lowDR");
        Ui.step(activity, "tap:text/Info");
        Ui.editHeader(activity, "Operator", "Ann");
        Ui.step(activity, "tap:text/Back");

        Ui.openRows(activity, "sample1550_lowDR");
        assertTrue(Ui.texts(Ui.dialogView()).contains("unsaved changes"));
        Ui.tapRow(Ui.dialogView(), "Cancel");
        assertEquals(1310, shownWavelength(), 0);
        assertTrue(trace().getMeasDocument().isDirty());

        Ui.openRows(activity, "sample1550_lowDR");
        Ui.tapRow(Ui.dialogView(), "No");
        assertEquals(1550, shownWavelength(), 0);
        assertArrayEquals(before, Files.readAllBytes(first.toPath()));
        assertFalse(Ui.screen(activity).contains("*\n"));
    }
}
