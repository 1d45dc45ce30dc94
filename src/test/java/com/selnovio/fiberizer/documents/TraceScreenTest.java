package com.selnovio.fiberizer.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.models.Threshold;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.gui.TraceView;
import com.selnovio.gui.marker.FiveMarkersInfoBox;
import com.selnovio.gui.marker.FiveMarkersLayer;
import com.selnovio.gui.marker.TwoMarkerLayer;
import com.selnovio.gui.marker.TwoMarkersInfoBox;
import com.selnovio.linkmap.ThresholdHelper;
import com.selnovio.linkmap.views.LinkMapItemView;
import com.selnovio.report.LinkMapJsonSerializer;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The trace screen as a user drives it: the plot, its markers, the event table and its editing,
 * the header, and the link map of a measurement bundle. The sample fibre (1550 nm): splice at
 * 2.1 km, reflective connector at 4.05 km, a 0.899 dB splice at 5.6 km, end at 7.3 km.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceScreenTest {
    private Activity activity;
    private File file;

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            Ui.stop(activity);
        }
    }

    /** The 1550 nm sample opened from the files list. */
    private void open() throws Exception {
        activity = Ui.start("");
        file = new File(Ui.dataFolder(), "sample1550_lowDR.sor");
        Ui.openRows(activity, "Local files", "sample1550_lowDR");
    }

    private TraceView trace() {
        return Ui.find(activity, TraceView.class);
    }

    private String screen() {
        return Ui.screen(activity);
    }

    /** The value after the name in the marker read-outs, e.g. "Loss". */
    private String readout(View box, String name) {
        String texts = Ui.texts(box);
        int at = texts.indexOf(name + "\n") + name.length() + 1;
        return texts.substring(at, texts.indexOf('\n', at));
    }

    private static double number(String text) {
        return Double.parseDouble(text.substring(0, text.indexOf(' ')));
    }

    /** The pass/fail colour of the event with this number in the table. */
    private int eventBackground(String index) {
        View row = Ui.row(activity, index);
        return ((ColorDrawable) ((ViewGroup) row).getChildAt(1).getBackground()).getColor();
    }

    private int color(int id) {
        return activity.getColor(id);
    }

    /** The trace is drawn in its colour; drag pans, pinch zooms, Reset zoom restores; the list switches trace. */
    @Test
    public void traceIsDrawnPannedZoomedAndSwitched() throws Exception {
        activity = Ui.start("");
        Ui.veexTest("t_1310.sor", "t_1550.sor");
        Ui.openRows(activity, "VeEX jobs", "J1", "C1", "F1", "T1", "t_1550");
        TraceView view = trace();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int[] drawn = new int[2]; // pixels in the colour of each trace of the set (as the view's 16-bit pixels hold it)
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                for (int t = 0; t < 2; t++) {
                    int pixel = shot.getPixel(x, y), color = TraceView.traceColorArray[t];
                    drawn[t] += Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                            + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24 ? 1 : 0;
                }
            }
        }
        assertTrue(drawn[0] > view.getWidth() && drawn[1] > view.getWidth());

        float panX = view.getPan().x, zoomX = view.getZoom().x;
        Ui.drag(view, 400, 200, 300);
        assertTrue(view.getPan().x > panX); // dragged left: later distances come into view
        Ui.pinch(view, 400, 300, 150, 450);
        assertTrue(view.getZoom().x < zoomX / 2); // fingers spread: a shorter stretch fills the view
        Ui.step(activity, "tap:text/Reset zoom");
        assertEquals(panX, view.getPan().x, 1e-6);
        assertEquals(zoomX, view.getZoom().x, 1e-6);

        Spinner traces = Ui.find(activity, Spinner.class);
        traces.setSelection(0);
        Ui.step(activity, "wait:0.2");
        assertEquals(1310, SorInfo.getNominalWavelength(view.getSorHandle()), 0);
        assertEquals(0, view.getMeasDocument().getCurrentPositionSorDocument());
    }

    /** Two markers read distance and loss along the trace; five markers on an event read its splice loss. */
    @Test
    public void markersMeasureDistanceLossAndSpliceLoss() throws Exception {
        open();
        SorHandle trace = trace().getSorHandle();
        Ui.step(activity, "tap:text/2 markers");
        TwoMarkersInfoBox box = Ui.find(activity, TwoMarkersInfoBox.class);
        assertTrue(box.isShown());
        double a = number(readout(box, "A")), b = number(readout(box, "B"));
        assertEquals(b - a, number(readout(box, "B-A")), 1e-4);
        // the loss is the fall of the trace between the markers, and the attenuation that loss per km
        double loss = SorInfo.lengthToLevel(trace, a) - SorInfo.lengthToLevel(trace, b);
        assertTrue(loss > 1);
        assertEquals(loss, number(readout(box, "Loss")), 0.002);
        assertEquals(loss / (b - a), number(readout(box, "Attn")), 0.002);

        TwoMarkerLayer layer = Ui.find(activity, TwoMarkerLayer.class);
        float bPixel = (float) ((b - SorInfo.getMinLength(trace)) / (SorInfo.getMaxLength(trace) - SorInfo.getMinLength(trace))
                - trace().getPan().x) / trace().getZoom().x * layer.getWidth();
        Ui.drag(layer, bPixel, bPixel + 40, layer.getHeight() / 2f);
        double b2 = number(readout(box, "B"));
        assertTrue(b2 > b);
        assertEquals(SorInfo.lengthToLevel(trace, a) - SorInfo.lengthToLevel(trace, b2), number(readout(box, "Loss")), 0.002);

        Ui.step(activity, "tap:text/Events");
        Ui.tapRow(activity, "5.6000 km");
        // the splice loss read between the markers put on the event is the one the event table has
        assertTrue(Ui.texts(Ui.find(activity, FiveMarkersInfoBox.class)).startsWith("Pos\n5.6000 km\nSplice\n0.899 dB\n"));
    }

    /** The event table judges against the thresholds; a tap on an event puts the markers on it. */
    @Test
    public void eventTableJudgesAndJumpsToAnEvent() throws Exception {
        Application.current().getThresholdsContainer().setEnable(true); // splices may lose up to 0.3 dB
        open();
        Ui.step(activity, "tap:text/Events");
        String table = screen();
        assertTrue(table.contains("FAIL\n#\nEvent"));
        assertEquals(color(R.color.list_background_color_fail), eventBackground("3"));
        assertEquals(color(R.color.empty_backround_color), eventBackground("1"));

        Ui.tapRow(activity, "5.6000 km");
        assertEquals(TraceView.MarkersMode.FIVE_MARKERS, trace().getMarkersMode());
        assertTrue(Ui.find(activity, FiveMarkersLayer.class).isShown());
        assertEquals(0.56, Ui.find(activity, FiveMarkersLayer.class).getMarkersPosition().center.x, 0.001);
        assertTrue(screen().contains("Pos\n5.6000 km\n"));
    }

    /** Limits are strict: a loss equal to the splice limit fails, one just under it passes. */
    @Test
    public void spliceLossAtTheLimitFailsAndJustUnderPasses() throws Exception {
        double[] limits = {0, 0.0005};
        boolean[] fails = {true, false};
        for (int i = 0; i < 2; i++) {
            if (activity != null) {
                Ui.stop(activity);
            }
            ThresholdsContainer thresholds = Application.current().getThresholdsContainer();
            thresholds.setEnable(true);
            Threshold at1550 = thresholds.getThreshold(1550);
            at1550.setSpliceLoss(SorInfo.getEventLoss(SorUtils.deserialize(Ui.raw(R.raw.sample1550_lowdr)), 1) + limits[i]);
            open();
            Ui.step(activity, "tap:text/Events");
            int failColor = color(R.color.list_background_color_fail);
            assertEquals(fails[i], eventBackground("1") == failColor);
        }
    }

    /** The trace's ORL passes a minimum set just under it, whatever that minimum is. */
    @Test
    public void traceOrlAboveItsMinimumPasses() throws Exception {
        ThresholdsContainer thresholds = Application.current().getThresholdsContainer();
        thresholds.setEnable(true);
        Threshold at1550 = thresholds.getThreshold(1550);
        at1550.setTotalOrlChecked(true);
        at1550.setTotalOrl(SorInfo.getOrl(SorUtils.deserialize(Ui.raw(R.raw.sample1550_lowdr))) - 0.5);
        open();
        Ui.step(activity, "tap:text/Events");
        assertEquals(color(R.color.list_background_color), ((ColorDrawable) Ui.row(activity, "Trace ORL").getBackground()).getColor());
        at1550.setTotalOrl(20);
        assertTrue(ThresholdHelper.checkTotalOrl(1550, 25.0));
    }

    /** An event added at the moved markers appears in the table and in the saved file. */
    @Test
    public void eventAddedAtTheMarkersIsInTheTableAndTheSavedFile() throws Exception {
        open();
        Ui.step(activity, "tap:text/Events", "tap:text/Edit");
        Ui.tapRow(activity, "5.6000 km");
        moveFiveMarkers(40);
        String pos = readout(Ui.find(activity, FiveMarkersInfoBox.class), "Pos");
        Ui.step(activity, "tap:text/New");
        assertTrue(Ui.texts(Ui.row(activity, pos)).contains("Splice loss"));
        Ui.step(activity, "tap:text/Done", "tap:text/Save");
        Ui.waitFor(() -> !screen().contains("*\n")); // saved

        SorHandle saved = Ui.sor(file);
        assertEquals(6, SorInfo.getEventsCount(saved));
        assertEquals(number(pos), SorInfo.getEventDistance(saved, 4), 0.001);
    }

    private void moveFiveMarkers(int pixels) {
        FiveMarkersLayer layer = Ui.find(activity, FiveMarkersLayer.class);
        float x = (layer.getMarkersPosition().center.x - trace().getPan().x) / trace().getZoom().x * layer.getWidth();
        Ui.drag(layer, x, x + pixels, layer.getHeight() * 0.1f);
    }

    /** Moved markers are undone, applied, or dropped on leaving editing; an event is deleted. */
    @Test
    public void eventEditsAreUndoneAppliedCancelledAndDeleted() throws Exception {
        open();
        SorHandle edited = trace().getSorHandle();
        String values = eventValues(edited);
        Ui.step(activity, "tap:text/Events", "tap:text/Edit");
        Ui.tapRow(activity, "5.6000 km");
        moveFiveMarkers(40);
        assertFalse(screen().contains("Pos\n5.6000 km\n"));
        Ui.step(activity, "tap:text/Undo");
        assertTrue(screen().contains("Pos\n5.6000 km\n"));
        moveFiveMarkers(40);
        Ui.step(activity, "tap:text/Done"); // a move not applied is dropped
        assertEquals(5.6, SorInfo.getEventDistance(edited, 3), 0.001);
        assertEquals(values, eventValues(edited)); // each event back in place keeps its values
        assertTrue(screen().contains("Analyze"));

        Ui.step(activity, "tap:text/Edit");
        Ui.tapRow(activity, "5.6000 km");
        moveFiveMarkers(40);
        String pos = readout(Ui.find(activity, FiveMarkersInfoBox.class), "Pos");
        Ui.step(activity, "tap:text/Apply");
        assertEquals(number(pos), SorInfo.getEventDistance(edited, 3), 0.001);
        assertTrue(Ui.row(activity, pos) != null && Ui.row(activity, "5.6000 km") == null);

        Ui.tapRow(activity, "4.0500 km");
        Ui.step(activity, "tap:text/Delete");
        assertEquals(4, SorInfo.getEventsCount(edited));
        assertTrue(Ui.row(activity, "4.0500 km") == null);
        assertTrue(screen().contains("*\n")); // unsaved

        // an event just added at the markers is the one that Delete takes
        Ui.tapRow(activity, pos);
        moveFiveMarkers(40);
        String added = readout(Ui.find(activity, FiveMarkersInfoBox.class), "Pos");
        Ui.step(activity, "tap:text/New", "tap:text/Delete");
        assertTrue(Ui.row(activity, added) == null && Ui.row(activity, pos) != null);
    }

    /** Each event's loss, reflectance and cumulative loss, as the table shows them and a save writes them. */
    private static String eventValues(SorHandle sor) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < SorInfo.getEventsCount(sor); i++) {
            values.append(SorInfo.getEventLoss(sor, i)).append(' ').append(SorInfo.getEventReflectance(sor, i))
                    .append(' ').append(SorInfo.getEventCumulativeLoss(sor, i)).append('\n');
        }
        return values.toString();
    }

    private static void assertNodesLaidOut(View view, int width) {
        if (view instanceof LinkMapItemView) {
            assertTrue(view.getWidth() > 0 && view.getLeft() < width);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertNodesLaidOut(((ViewGroup) view).getChildAt(i), width);
        }
    }

    /** The header is shown and edited; a value outside its range is refused. */
    @Test
    public void headerIsShownAndEditedAndOutOfRangeValuesAreRefused() throws Exception {
        open();
        Ui.step(activity, "tap:text/Info");
        String info = screen();
        assertTrue(info.contains("Cable\nC-001\nFiber\nF-01\n") && info.contains("Refraction index\n1.46820\n"));

        Ui.editHeader(activity, "Operator", "Ann");
        assertTrue(screen().contains("Operator\nAnn\n"));
        Ui.editHeader(activity, "Refraction index", "0"); // an index of refraction must be positive
        assertTrue(screen().contains("Refraction index\n1.46820\n"));
        Ui.editHeader(activity, "Refraction index", "1.4700");
        assertTrue(screen().contains("Refraction index\n1.47000\n"));
        ((View) Ui.findText(activity.getWindow().getDecorView(), "Fiber type").getParent()).performClick();
        Ui.step(activity, "tap:text/Edit");
        Ui.tapRow(Ui.dialogView(), "G.653 dispersion-shifted SMF");
        assertTrue(screen().contains("Fiber type\nG.653 dispersion-shifted SMF\n"));
        assertTrue(screen().contains("*\n"));
        SorHandle shown = trace().getSorHandle();
        assertEquals("Ann", SorInfo.getOperator(shown));
        assertEquals(1.47, SorInfo.getRefractionIndex(shown), 1e-9);
        assertEquals(653, SorInfo.getFiberType(shown));
    }

    /** The link map of a measurement bundle is shown in the trace panel, first in its list. */
    @Test
    public void bundleLinkMapIsShownInTheTracePanel() throws Exception {
        activity = Ui.start("");
        File test = Ui.veexTest("t_1310.sor", "t_1550.sor");
        // the bundle's map, made as the app makes one from the traces
        Files.write(new File(test, "V-Scout.lmap").toPath(), new LinkMapJsonSerializer().serialize(Arrays.asList(
                Ui.sor(new File(test, "t_1310.sor")), Ui.sor(new File(test, "t_1550.sor"))), 0.5).getBytes(StandardCharsets.UTF_8));
        Ui.openRows(activity, "VeEX jobs", "J1", "C1", "F1", "T1", "V-Scout");
        View map = activity.findViewById(R.id.ll_linkmap_trace_panel_container);
        assertTrue(map.isShown());
        assertTrue(Ui.texts(map).contains("1550\n7.3000 km\n2.861\n"));
        assertNodesLaidOut(map, map.getWidth()); // each node side by side on the first display
        Spinner entries = Ui.find(activity, Spinner.class);
        assertEquals(3, entries.getCount());
        assertEquals(0, entries.getSelectedItemPosition());

        entries.setSelection(2);
        Ui.step(activity, "wait:0.2");
        assertFalse(map.isShown());
        assertEquals(1550, SorInfo.getNominalWavelength(trace().getSorHandle()), 0);
    }
}
