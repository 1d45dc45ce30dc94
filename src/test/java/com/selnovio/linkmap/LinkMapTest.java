/*
 * Turns the two sample traces into link map JSON with LinkMapJsonSerializer, reads it back with
 * Gson, shows it with LinkMapViewGenerator in a new activity and draws it with LinkMapRenderer,
 * checking each against values read straight from the traces. The trace handles are reloaded
 * before every test, since one test changes their span indexes. find walks the view tree
 * depth-first, parent before children, so list indexes follow the order of the views in the
 * layout.
 */
package com.selnovio.linkmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.linkmap.models.api.LinkMap;
import com.selnovio.linkmap.models.api.Node;
import com.selnovio.linkmap.views.LinkMapItemView;
import com.selnovio.report.Constants;
import com.selnovio.report.LinkMapJsonSerializer;
import com.selnovio.report.LinkMapRenderer;
import com.selnovio.report.ReportException;
import com.selnovio.report.impl.TreportC;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Link maps of the sample fibre (one link at 1310 and 1550 nm: launch, splice at 2.1 km, connector
 * at 4.05 km, a point at 5.6 km that loses far more at 1550 nm, end at 7.3 km), made, shown and
 * drawn as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkMapTest {

    /**
     * Reloaded before every test, so span indexes set in one test don't reach the next.
     */
    private SorHandle h1310, h1550;

    private static SorHandle trace(int id) throws Exception {
        // The raw resource is read whole and parsed as a SOR trace; try-with-resources closes the
        // stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return SorUtils.deserialize(in.readAllBytes());
        }
    }

    @Before
    public void readTraces() throws Exception {
        h1310 = trace(R.raw.sample1310_lowdr);
        h1550 = trace(R.raw.sample1550_lowdr);
    }

    private String json(double macrobendThreshold) throws Exception {
        // Both traces always go in the order 1310 then 1550, which the tests rely on when they
        // read wavelength labels and total losses by index.
        return new LinkMapJsonSerializer().serialize(Arrays.asList(h1310, h1550), macrobendThreshold);
    }

    private static View show(String json) {
        // Each call builds a new activity, so views from an earlier call never share its layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new LinkMapViewGenerator().generateLinkMapView(activity, json, true);
    }

    private static <T extends View> List<T> find(View view, Class<T> type, int id, List<T> into) {
        // An id of 0 matches any view of the class; a match is added before its children are
        // searched.
        if (type.isInstance(view) && (id == 0 || view.getId() == id))
            into.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, id, into);
        // Returns the list it was given, so calls can be chained into assertions.
        return into;
    }

    private static String text(View view, int id) {
        // Takes the first TextView with this id in the subtree and throws if there is none.
        return find(view, TextView.class, id, new ArrayList<>()).get(0).getText().toString();
    }

    private static String dbText(int label, double value) {
        // Rebuilds the text a view shows for a level: label, value formatted by the app's unit
        // formatter, then the dB unit, joined by single spaces.
        Application app = Application.current();
        return app.getString(label) + " " + app.getUnitFormatter().formatLevelDb(value) + " " + app.getString(R.string.db);
    }

    @Test
    public void tracesAtTwoWavelengthsMakeOneMapOfTheFibresNodes() throws Exception {
        String json = json(Constants.DEFAULT_MACROBEND_THRESHOLD);

        LinkMap map = new Gson().fromJson(json, LinkMap.class);
        // Node i is event i of both traces, as the test checks: the same five events, in the same
        // order, at each wavelength.
        Node.Type[] types = {Node.Type.linkStart, Node.Type.splice, Node.Type.connector, Node.Type.macrobend, Node.Type.linkEnd};
        assertEquals(types.length, map.getNodes().size());
        for (int i = 0; i < types.length; i++) {
            Node node = map.getNodes().get(i);
            assertEquals(types[i].name(), node.getType());
            // Every node merges one event from each trace, so it holds two.
            assertEquals(2, node.getEvents().size());
            assertEquals(SorInfo.getEventDistance(h1310, i), node.getEventsOfWavelength(1310).getPosition(), 1e-9);
            assertEquals(SorInfo.getEventDistance(h1550, i), node.getEventsOfWavelength(1550).getPosition(), 1e-9);
        }
        assertEquals(2, map.getSourceTraces().size());

        View view = show(json);
        // 5 nodes with the 4 fibres between them
        List<LinkMapItemView> items = find(view, LinkMapItemView.class, 0, new ArrayList<>());
        // Nodes and fibres alternate, node k at item 2k and the fibre after it at 2k + 1: the 5.6
        // km node is item 6, and item 5 is the fibre from 4.05 km to it, 1.55 km.
        assertEquals(9, items.size());
        UnitFormatter units = Application.current().getUnitFormatter();
        assertEquals(units.formatLengthWithUnit(5.6), text(items.get(6), R.id.tv_link_map_event_distance));
        assertEquals(units.formatLength(5.6 - 4.05), text(items.get(5), R.id.tv_link_map_fiber_distance));
        List<TextView> wavelengths = find(view, TextView.class, R.id.tv_linkmap_main_info_wavelength, new ArrayList<>());
        assertEquals("1310", wavelengths.get(0).getText().toString());
        assertEquals("1550", wavelengths.get(1).getText().toString());

        // Selecting an item fills the detail panel shared by the whole view with that node's type.
        items.get(6).findViewById(R.id.v_link_map_selected).performClick();
        assertEquals(Application.current().getString(R.string.macrobend), text(view, R.id.tv_link_map_detail_title));
    }

    @Test
    public void nodeLossAndReflectanceComeFromItsMergedEvents() throws Exception {
        View view = show(json(Constants.DEFAULT_MACROBEND_THRESHOLD));
        List<LinkMapItemView> items = find(view, LinkMapItemView.class, 0, new ArrayList<>());

        // at 5.6 km the 1550 nm loss, the higher one
        assertTrue(SorInfo.getEventLoss(h1550, 3) > SorInfo.getEventLoss(h1310, 3));
        // The node shows the 1550 nm loss, the larger of its two events' losses, with the label
        // and unit dbText adds.
        assertEquals(dbText(R.string.l_loss, SorInfo.getEventLoss(h1550, 3)), text(items.get(6), R.id.tv_link_map_event_loss));
        // the connector at 4.05 km reflects most at 1310 nm
        assertTrue(SorInfo.getEventReflectance(h1310, 2) > SorInfo.getEventReflectance(h1550, 2));
        // Item 4 is node 2, the connector; its reflectance is the 1310 nm value, the higher one.
        assertEquals(dbText(R.string.r_refl, SorInfo.getEventReflectance(h1310, 2)), text(items.get(4), R.id.tv_link_map_event_ref));
        // the splice at 2.1 km reflects too little to tell at either wavelength
        assertTrue(text(items.get(2), R.id.tv_link_map_event_ref).contains("---"));

        // the connector within its loss limit but over its reflectance limit fails for its reflectance
        ThresholdsContainer thresholds = Application.current().getThresholdsContainer();
        // Thresholds are app-wide and must be enabled before any pass or fail is shown; both
        // wavelengths get the same limits.
        thresholds.setEnable(true);
        for (int wavelength : new int[]{1310, 1550}) {
            // A 10 dB connector loss limit lets the connector pass on loss.
            thresholds.getThreshold(wavelength).setConnLoss(10);
            // A reflectance limit 1 dB below the connector's 1310 nm reflectance makes it fail on
            // reflectance alone.
            thresholds.getThreshold(wavelength).setReflectance(SorInfo.getEventReflectance(h1310, 2) - 1);
        }
        // The message is read only after the thresholds change, as selecting the item fills the
        // detail panel then.
        items.get(4).findViewById(R.id.v_link_map_selected).performClick();
        assertEquals(Application.current().getString(R.string.reflectance_pass_fail_thresholds_bounds),
                text(view, R.id.tv_link_map_detail_message));
    }

    @Test
    public void spanBeginAndEndStayOutOfTheSections() throws Exception {
        // span from the splice (event 1) to the event one before the end (5.6 km), their own losses left out
        for (SorHandle h : Arrays.asList(h1310, h1550)) {
            // The begin index counts events from the start, so 1 is the splice; the end index
            // counts back from the last event, so 1 is the 5.6 km point.
            SorInfo.setSpanBeginIndex(h, 1);
            SorInfo.setSpanEndIndex(h, 1);
        }
        String json = json(Constants.DEFAULT_MACROBEND_THRESHOLD);
        LinkMap map = new Gson().fromJson(json, LinkMap.class);

        Pair<Integer, Integer> spans = SpanHelper.getSpans(map);
        // The span runs from node 1 to node 3.
        assertEquals(Pair.create(1, 3), spans);
        boolean[] events = new boolean[5], sections = new boolean[5];
        for (int i = 0; i < 5; i++) {
            events[i] = SpanHelper.isIncludeSpanEvent(spans, map.getSpanParameters(), i);
            sections[i] = SpanHelper.isIncludeSpanSection(spans, i);
        }
        // Only node 2, strictly between the span's ends, counts as a span event, and the ends' own
        // losses stay out.
        assertTrue(Arrays.equals(new boolean[]{false, false, true, false, false}, events));
        // Sections 2 and 3 are the two fibres inside the span; those before the begin and after
        // the end stay out.
        assertTrue(Arrays.equals(new boolean[]{false, false, true, true, false}, sections));

        // the map's total loss is the traces' span loss
        List<TextView> totals = find(show(json), TextView.class, R.id.tv_linkmap_main_info_total_loss, new ArrayList<>());
        UnitFormatter units = Application.current().getUnitFormatter();
        // The totals follow the trace order, 1310 then 1550, and each equals that trace's span
        // loss.
        assertEquals(units.formatLevelDb(SorInfo.getLoss(h1310)), totals.get(0).getText().toString());
        assertEquals(units.formatLevelDb(SorInfo.getLoss(h1550)), totals.get(1).getText().toString());
    }

    /** Colours of the node symbols met along the fibre (the middle row), left to right. */
    private static List<Integer> symbols(Bitmap bitmap) {
        List<Integer> colours = new ArrayList<>();
        int run = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int c = bitmap.getPixel(x, bitmap.getHeight() / 2);
            // A run restarts at 1 wherever the colour changes; as a colour is recorded only when
            // its run reaches exactly 3, every run is counted once: white, white, then five pixels
            // of one symbol colour give that colour once.
            run = x > 0 && c == bitmap.getPixel(x - 1, bitmap.getHeight() / 2) ? run + 1 : 1;
            // a symbol is a run of one colour other than the background's and the fibre's (its edge may be blended)
            if (run == 3 && c != Color.WHITE && c != Color.BLACK && c != 0xFFB0B0B0)
                colours.add(c);
        }
        return colours;
    }

    @Test
    public void rendererDrawsEveryNodeAndAMacrobendOnlyAboveTheThreshold() throws Exception {
        List<SorHandle> traces = Arrays.asList(h1310, h1550);
        // The 1550 nm loss at node 3 exceeds the 1310 nm one by this much, and the macrobend
        // threshold is compared with it.
        double difference = SorInfo.getEventLoss(h1550, 3) - SorInfo.getEventLoss(h1310, 3);
        // With the threshold 0.1 below the difference the node becomes a macrobend; this overload
        // takes the traces themselves.
        Bitmap bent = new LinkMapRenderer().render(traces, 600, difference - 0.1, TreportC.DistanceUnit.KILOMETERS_DISTANCE_UNIT);
        // With the threshold 0.1 above the difference it stays a splice; this overload draws JSON
        // already serialised.
        Bitmap straight = new LinkMapRenderer().render(new LinkMapJsonSerializer().serialize(traces, difference + 0.1),
                600, TreportC.DistanceUnit.KILOMETERS_DISTANCE_UNIT);

        assertEquals(600, bent.getWidth());
        // Given a width of 600, the renderer is expected to make a 600 by 100 image.
        assertEquals(100, bent.getHeight());
        List<Integer> withBend = symbols(bent), withSplice = symbols(straight);
        // The same five symbols appear either way, as only the colour of node 3 changes.
        assertEquals(5, withBend.size());
        assertEquals(5, withSplice.size());
        // the node at 5.6 km is drawn as the splice at 2.1 km is only when it is no macrobend
        assertNotEquals(withBend.get(1), withBend.get(3));
        // Without the macrobend, node 3's colour equals the splice's at node 1; with it, the two
        // differ.
        assertEquals(withSplice.get(1), withSplice.get(3));
    }

    @Test
    public void dataWithoutALinkMapIsRefused() {
        // Truncated JSON is refused by the renderer with a ReportException.
        assertThrows(ReportException.class, () -> new LinkMapRenderer().render("{\"nodes\": [", 600, TreportC.DistanceUnit.METERS_DISTANCE_UNIT));
        // "{}" is valid JSON but holds no link map, and the view generator throws
        // IllegalArgumentException for it.
        assertThrows(IllegalArgumentException.class, () -> show("{}"));
    }
}
