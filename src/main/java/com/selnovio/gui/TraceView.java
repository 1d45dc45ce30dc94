/*
 * Draws OTDR-style traces from a measurement results document, or a single trace pushed through
 * the ShowMeasureStep broadcast, into a cached bitmap with a grid. It also feeds marker layers,
 * info boxes and event labels, which it finds among its inflated children. One PanAndZoom instance
 * is shared with those children, so a touch on this view moves every overlay too. Pan and zoom are
 * fractions of the current trace's length and level ranges: panX is the left edge, zoomX the
 * visible width, and panY is measured down from the maximum level. invalidateBitmaps and
 * setMarkersMode dereference the child layers, so onFinishInflate must have found them first.
 */
package com.selnovio.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;
import com.selnovio.gui.marker.EventLabels;
import com.selnovio.gui.marker.FiveMarkersInfoBox;
import com.selnovio.gui.marker.FiveMarkersLayer;
import com.selnovio.gui.marker.MarkerLayer;
import com.selnovio.gui.marker.MarkersPosition;
import com.selnovio.gui.marker.TwoMarkerLayer;
import com.selnovio.gui.marker.TwoMarkersInfoBox;
import com.selnovio.otdrmeasengine.OtdrMeasEngine;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TraceView extends RelativeLayout implements MarkerLayer.MarkerIntersectionCalculator {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; the superclass state is
     * nested under the first one.
     */
    private static final String SUPER_CLASS_INSTANCE_STATE_PARAM = "SUPER_CLASS_INSTANCE_STATE_PARAM";
    private static final String ZOOM_X_INSTANCE_STATE_PARAM = "ZOOM_X_INSTANCE_STATE_PARAM";
    private static final String ZOOM_Y_INSTANCE_STATE_PARAM = "ZOOM_Y_INSTANCE_STATE_PARAM";
    private static final String PAN_X_INSTANCE_STATE_PARAM = "PAN_X_INSTANCE_STATE_PARAM";
    private static final String PAN_Y_INSTANCE_STATE_PARAM = "PAN_Y_INSTANCE_STATE_PARAM";

    static {
        // Runs once, when the class is initialized, before any TraceView can reach SorHandle or
        // SorInfo.
        SorHandle.load();
    }

    /**
     * Per-trace offset, indexed by document position, rebuilt by setSorBoundaries relative to the
     * current trace. first is (current minLen minus trace minLen) over the current length range;
     * second is the same for the maximum level.
     */
    List<Pair<Float, Float>> panOffSet = new ArrayList<>();
    /**
     * Per-trace scale: the current trace's length range over trace i's, and the same for level.
     * The current trace itself gets (1, 1).
     */
    List<Pair<Float, Float>> ratio = new ArrayList<>();
    private int backgroundColor1 = Color.BLACK;
    private int backgroundColor2 = Color.WHITE;
    private SorHandle sorHandle;
    private MeasResultsDocument measResultsDocument;
    /**
     * The single pan and zoom state. onFinishInflate hands this same instance to the marker layers
     * and event labels.
     */
    private PanAndZoom panAndZoom = new PanAndZoom(1, 1, 0.001f, 0.001f);
    /**
     * Holds the rendered traces; onDraw regenerates it only after invalidateBitmaps has marked it
     * stale.
     */
    private BitmapCache backBuffer = new BitmapCache();
    private GridDrawer gridDrawer = new GridDrawer();
    private TwoMarkersInfoBox twoMarkersInfoBox;
    private TwoMarkerLayer twoMarkerLayer;
    private FiveMarkersInfoBox fiveMarkersInfoBox;
    private FiveMarkersLayer fiveMarkersLayer;
    private EventLabels eventLabels;

    private UnitFormatter unitFormatter = Application.current().getUnitFormatter();

    private MarkersMode markersMode = MarkersMode.NONE;
    private Subscriptions subscriptions = new Subscriptions();

    /**
     * Trace colours indexed by document position, 12 entries to match the 12-trace cap in onDraw.
     * The array is static, so the constructor's write to entry 0 from XML attributes affects every
     * TraceView.
     */
    public static int[] traceColorArray = new int[]{-2521070, -65434, -6723841, -16737793, -16711783, -6684877, -44976, -65281, -13408513, -13382452, -13382605, -256};
    /**
     * True while showing a trace received through ShowMeasureStep; onDraw then draws only
     * sorHandle. setMeasDocument clears it.
     */
    private boolean isStep = false;
    /**
     * Colour index for the step trace, taken from the broadcast's "position".
     */
    private int currentPosition;
    /**
     * Document position of the current trace at the end of the last setMeasDocument;
     * setPanAndZoomForNewTrace treats it as the trace being replaced.
     */
    private int meaDocumentPosition;

    public TraceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each attribute falls back to the current field value when absent; the TypedArray must be
        // recycled after reading.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SorView);
        traceColorArray[0] = ta.getColor(R.styleable.SorView_traceColor, traceColorArray[0]);
        backgroundColor1 = ta.getColor(R.styleable.SorView_backgroundColor1, backgroundColor1);
        backgroundColor2 = ta.getColor(R.styleable.SorView_backgroundColor2, backgroundColor2);
        gridDrawer.setColor(ta.getColor(R.styleable.SorView_gridColor, Color.WHITE));
        ta.recycle();
        // A ViewGroup skips onDraw by default, so without this no trace or grid would be painted.
        setWillNotDraw(false);
        subscriptions();
    }

    private void subscriptions() {
        // The subscription is kept in the subscriptions field for the view's lifetime.
        subscriptions.add(BroadcastCommands.ShowMeasureStep.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String aEventName, Object aEventSender, Bundle aEventArguments) {
                isStep = true;
                // The broadcast carries the serialized trace under "bytes" and its colour position
                // under "position", defaulting to 0.
                byte[] bytes = aEventArguments.getByteArray("bytes");
                int position = aEventArguments.getInt("position",0);
                try {
                    isStep = true;
                    currentPosition = position;
                    // If deserialization throws EOFException, isStep and currentPosition are
                    // already set but sorHandle, the markers and the bitmaps keep their previous
                    // state.
                    sorHandle = SorUtils.deserialize(bytes);
                    setSorHandleForMarkers(sorHandle);
                    // Re-applying each layer's own position makes it recompute against the new
                    // handle. The order set, recalculate, notify, invalidate lets the subscribed
                    // info boxes read fresh intersections.
                    twoMarkerLayer.setMarkersPosition(twoMarkerLayer.getMarkersPosition());
                    twoMarkerLayer.recalculateIntersections();
                    twoMarkerLayer.notifyMarkerPositionChangedListeners();
                    twoMarkerLayer.invalidate();

                    fiveMarkersLayer.setMarkersPosition(fiveMarkersLayer.getMarkersPosition());
                    fiveMarkersLayer.recalculateIntersections();
                    // The five-marker layer also needs its approximation lines rebuilt from the
                    // new trace.
                    fiveMarkersLayer.recalculateApproximationLines();
                    fiveMarkersLayer.notifyMarkerPositionChangedListeners();
                    fiveMarkersLayer.invalidate();
                    invalidateBitmaps();
                } catch (EOFException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Takes the document's current trace when the document has any; otherwise the previous
     * sorHandle, possibly null, stays. Passing the same document again means only the selected
     * trace changed, so the visible window is kept; a different document resets the view.
     * meaDocumentPosition is recorded last so the next call can tell which trace it is replacing.
     */
    public void setMeasDocument(MeasResultsDocument m) {
        if (m!=null && m.getSizeSorDocumentList() != 0) {
            sorHandle = m.getCurrentSorDocument().getSorHandle();
        }
        setSorHandleForMarkers(sorHandle);
        if (m != null && m.equals(measResultsDocument)) {
            // This runs before setSorBoundaries below, so it reads panOffSet as computed against
            // the previously current trace.
            setPanAndZoomForNewTrace();
        } else {
            measResultsDocument = m;
            bringMarkersToView();
            // A different document starts from the default pan and zoom.
            resetPanAndZoom();
        }
        this.isStep=false;
        currentPosition = 0;
        // Offsets and ratios are relative to the current trace, so they must be rebuilt before the
        // redraw.
        setSorBoundaries();
        invalidateBitmaps();
        if (measResultsDocument != null) meaDocumentPosition = measResultsDocument.getCurrentPositionSorDocument();
    }

    /**
     * Keeps the same absolute distance window when switching from the trace at meaDocumentPosition
     * to the new current one. Example: old length 0..10 km, new 0..20 km gives ratioLen 2 and
     * offset 0. Zoom 0.5 and pan 0.2 become 0.25 and 0.1, so 2..7 km stays 2..7 km. Level zoom and
     * pan are divided by ratioLevel with no offset added. Nothing changes when the document holds
     * a single trace.
     */
    private void setPanAndZoomForNewTrace() {
        if (measResultsDocument.getSizeSorDocumentList() > 1) {
            SorHandle sorOld = measResultsDocument.getSorDocummentByIndex(meaDocumentPosition).getSorHandle();
            SorHandle sorNew = measResultsDocument.getCurrentSorDocument().getSorHandle();
            double minLen = SorInfo.getMinLength(sorOld);
            double maxLen = SorInfo.getMaxLength(sorOld);
            double minLevel= SorInfo.getMinLevel(sorOld);
            double maxLevel = SorInfo.getMaxLevel(sorOld);
            double minLen1 = SorInfo.getMinLength(sorNew);
            double maxLen1 = SorInfo.getMaxLength(sorNew);
            double minLevel1= SorInfo.getMinLevel(sorNew);
            double maxLevel1 = SorInfo.getMaxLevel(sorNew);

            double ratioLen = (maxLen1 - minLen1) / (maxLen - minLen);
            double ratioLevel = (maxLevel1 - minLevel1) / (maxLevel - minLevel);

            // This pair was built with the old trace as reference: (old minLen − new minLen) / old
            // range. Dividing it by ratioLen turns it into a fraction of the new range.
            Pair<Float, Float> pair = panOffSet.get(measResultsDocument.getCurrentPositionSorDocument());
            panAndZoom.set((float) (panAndZoom.getZoomX() / ratioLen), (float) (panAndZoom.getZoomY() / ratioLevel), (float) (panAndZoom.getPanX() / ratioLen + pair.first / ratioLen), (float) (panAndZoom.getPanY() / ratioLevel));

            MarkersPosition pos = twoMarkerLayer.getMarkersPosition();
            // Marker x positions are fractions of the length range too, so they are converted the
            // same way as panX.
            pos.leftArm.first.x=(float) (pos.leftArm.first.x/ratioLen+pair.first/ratioLen);
            pos.rightArm.first.x=(float) (pos.rightArm.first.x/ratioLen+pair.first/ratioLen);
            twoMarkerLayer.setMarkersPosition(pos);
            twoMarkerLayer.recalculateIntersections();
            twoMarkerLayer.notifyMarkerPositionChangedListeners();
            twoMarkerLayer.invalidate();

            MarkersPosition pos2 = fiveMarkersLayer.getMarkersPosition();
            pos2.center.x=(float) (pos2.center.x/ratioLen+pair.first/ratioLen);
            fiveMarkersLayer.setMarkersPosition(pos2);
            fiveMarkersLayer.recalculateIntersections();
            fiveMarkersLayer.recalculateApproximationLines();
            fiveMarkersLayer.notifyMarkerPositionChangedListeners();
            fiveMarkersLayer.invalidate();
        }
    }

    public MeasResultsDocument getMeasDocument() {
        return measResultsDocument;
    }

    /**
     * Each child may still be null when this runs before inflation, hence the checks. Event labels
     * are hidden while a live measurement is running or resuming.
     */
    private void setSorHandleForMarkers(SorHandle sorHandle) {
        if (twoMarkersInfoBox != null) twoMarkersInfoBox.setSorHandle(sorHandle);
        if (twoMarkerLayer != null) twoMarkerLayer.setSorHandle(sorHandle);
        if (fiveMarkersInfoBox != null) fiveMarkersInfoBox.setSorHandle(sorHandle);
        if (fiveMarkersLayer != null) fiveMarkersLayer.setSorHandle(sorHandle);

        if (eventLabels != null) {
            if(MeasurementPanelViewModel.resumeLive|| OtdrMeasEngine.isMeasuring())
                eventLabels.setVisibility(View.GONE);
            else
                eventLabels.setVisibility(View.VISIBLE);
            eventLabels.setSorHandle(sorHandle);
        }
    }

    /**
     * Leaves nothing to draw: with sorHandle null, onDraw paints only the erased bitmap, and
     * resetPanAndZoom does nothing. The two-marker layer has its position cleared; the other
     * children get a null handle.
     */
    public void clearTraceView(){
        sorHandle=null;
        measResultsDocument=null;
        if (twoMarkerLayer != null) twoMarkerLayer.setMarkersPosition(null);
        if (twoMarkersInfoBox != null) twoMarkersInfoBox.setSorHandle(null);
        if (fiveMarkersLayer != null) fiveMarkersLayer.setSorHandle(null);
        if (fiveMarkersInfoBox != null) fiveMarkersInfoBox.setSorHandle(null);
        if (eventLabels != null) eventLabels.setSorHandle(null);
        bringMarkersToView();
        invalidateBitmaps();
    }

    public SorHandle getSorHandle() {
        return sorHandle;
    }

    public enum MarkersMode {NONE, TWO_MARKERS, FIVE_MARKERS}

    /**
     * Ignored without a trace or when index is outside 0..eventsCount−1. It zooms only when the
     * visible marker layer's target is not already fully shown. Under setMarkersMode at most one
     * of the two layers is visible.
     */
    public void setEventIndex(int index) {
        if (sorHandle != null && index >= 0 && index < SorInfo.getEventsCount(sorHandle)) {
            if (fiveMarkersLayer.getVisibility() == VISIBLE && !isIncludeMarkerInCurrentBoundaries(index)) {
                zoomToEvent(index);
            }
            if (twoMarkerLayer.getVisibility() == VISIBLE && !isIncludeSectionInCurrentBoundaries(index)) {
                zoomToSection(index);
            }
        }
    }

    /**
     * The section for event index runs from the previous event's distance, or 0 for the first
     * event, to this event's distance. In the RectF from getSorBoundaries, top holds the lowest
     * visible level and bottom the highest. The trace's level range fits when top ≤ min and bottom
     * ≥ max.
     */
    private boolean isIncludeSectionInCurrentBoundaries(int index) {
        double xMinPanning;
        double xMaxPanning;
        if (index != 0) {
            xMinPanning = SorInfo.getEventDistance(sorHandle, index - 1);
        } else {
            xMinPanning = 0;
        }
        xMaxPanning = SorInfo.getEventDistance(sorHandle, index);
        SorInfo.MinMax isplayRange = SorInfo.getMinMaxLevel(sorHandle, xMinPanning, xMaxPanning);
        RectF currentBoundaries = getSorBoundaries(sorHandle);

        if (currentBoundaries.left > xMinPanning) return false;
        if (currentBoundaries.right < xMaxPanning) return false;
        if (currentBoundaries.bottom < isplayRange.getMin() || currentBoundaries.bottom < isplayRange.getMax())
            return false;
        if (currentBoundaries.top > isplayRange.getMin() || currentBoundaries.top > isplayRange.getMax())
            return false;
        return true;
    }

    /**
     * Frames the section with a margin of 1/20 of its span on each side; a zero-length span gets
     * ±0.5 instead. Example: events at 2 and 4 give 1.9..4.1. The level range is the trace's min
     * and max inside that window, widened by 1/20 of its span on each side.
     */
    private void zoomToSection(int index) {

        double minX;
        double maxX;
        if (index != 0) {
            minX = SorInfo.getEventDistance(sorHandle, index - 1);
        } else {
            minX = 0;
        }
        maxX = SorInfo.getEventDistance(sorHandle, index);

        SorInfo.MinMax displayRangeX;
        if (minX == maxX) {
            displayRangeX = new SorInfo.MinMax(minX - 0.5, minX + 0.5);
        } else {
            double deltaX = (maxX - minX) / 20;
            displayRangeX = new SorInfo.MinMax(minX - deltaX, maxX + deltaX);
        }

        SorInfo.MinMax isplayRange = SorInfo.getMinMaxLevel(sorHandle, displayRangeX.getMin(), displayRangeX.getMax());
        double deltaY = (isplayRange.getMax() - isplayRange.getMin()) / 20;
        SorInfo.MinMax displayRangeY = new SorInfo.MinMax(isplayRange.getMin() - deltaY, isplayRange.getMax() + deltaY);

        setView(displayRangeX.getMin(), displayRangeX.getMax(), displayRangeY.getMin(), displayRangeY.getMax());
    }

    /**
     * Checks that the event distance, both outer markers and the trace's level range between those
     * markers all lie inside the visible window.
     */
    private boolean isIncludeMarkerInCurrentBoundaries(int index) {
        double eventDistance = SorInfo.getEventDistance(sorHandle, index);
        SorInfo.EventMarkers markers = SorInfo.getEventMarkers(sorHandle, index);
        SorInfo.MinMax posMarkersX = new SorInfo.MinMax(markers.getLeftOuter(), markers.getRightOuter());
        SorInfo.MinMax isplayRange = SorInfo.getMinMaxLevel(sorHandle, posMarkersX.getMin(), posMarkersX.getMax());
        RectF currentBoundaries = getSorBoundaries(sorHandle);

        if (currentBoundaries.left > posMarkersX.getMin() || currentBoundaries.left > posMarkersX.getMin() || currentBoundaries.left > eventDistance)
            return false;
        if (currentBoundaries.right < posMarkersX.getMin() || currentBoundaries.right < posMarkersX.getMax() || currentBoundaries.right < eventDistance)
            return false;
        if (currentBoundaries.bottom < isplayRange.getMin() || currentBoundaries.bottom < isplayRange.getMax())
            return false;
        if (currentBoundaries.top > isplayRange.getMin() || currentBoundaries.top > isplayRange.getMax())
            return false;
        return true;
    }

    /**
     * The x range is the union of the event distance and its outer markers, padded as in
     * zoomToSection. Example: event at 3.0 with outer markers 2.8 and 3.4 gives span 0.6, delta
     * 0.03 and a window of 2.77..3.43.
     */
    private void zoomToEvent(int index) {
        double eventDistance = SorInfo.getEventDistance(sorHandle, index);
        SorInfo.EventMarkers markers = SorInfo.getEventMarkers(sorHandle, index);
        double minX = eventDistance;
        double maxX = eventDistance;
        if (markers.getLeftOuter() < minX) minX = markers.getLeftOuter();
        if (markers.getRightOuter() > maxX) maxX = markers.getRightOuter();

        SorInfo.MinMax displayRangeX;
        if (minX == maxX) {
            displayRangeX = new SorInfo.MinMax(eventDistance - 0.5, eventDistance + 0.5);
        } else {
            double deltaX = (maxX - minX) / 20;
            displayRangeX = new SorInfo.MinMax(minX - deltaX, maxX + deltaX);
        }

        SorInfo.MinMax isplayRange = SorInfo.getMinMaxLevel(sorHandle, displayRangeX.getMin(), displayRangeX.getMax());
        double deltaY = (isplayRange.getMax() - isplayRange.getMin()) / 20;
        SorInfo.MinMax displayRangeY = new SorInfo.MinMax(isplayRange.getMin() - deltaY, isplayRange.getMax() + deltaY);

        setView(displayRangeX.getMin(), displayRangeX.getMax(), displayRangeY.getMin(), displayRangeY.getMax());
    }

    /**
     * INVISIBLE rather than GONE keeps the children laid out; every mode shows at most one layer
     * and its info box.
     */
    public void setMarkersMode(MarkersMode markersModeParam) {
        markersMode = markersModeParam;
        twoMarkerLayer.setVisibility(markersModeParam == MarkersMode.TWO_MARKERS ? VISIBLE : INVISIBLE);
        twoMarkersInfoBox.setVisibility(markersModeParam == MarkersMode.TWO_MARKERS ? VISIBLE : INVISIBLE);
        fiveMarkersLayer.setVisibility(markersModeParam == MarkersMode.FIVE_MARKERS ? VISIBLE : INVISIBLE);
        fiveMarkersInfoBox.setVisibility(markersModeParam == MarkersMode.FIVE_MARKERS ? VISIBLE : INVISIBLE);
    }

    public MarkersMode getMarkersMode() {
        return markersMode;
    }

    public void bringMarkersToView() {
        if (twoMarkerLayer != null) {
            twoMarkerLayer.bringMarkersToView();
        }
        if (fiveMarkersLayer != null) {
            fiveMarkersLayer.bringMarkersToView();
        }
    }

    /**
     * The zoom limit grows with the resolution and the view width in pixels and shrinks with the
     * trace's length range, so it must run after layout. The default view is 1.01 of the length
     * range starting at −0.02, with the full level range from the top.
     */
    public void resetPanAndZoom() {
        if (sorHandle == null) return;
        float maxZoomX = (float) (SorInfo.getResolution(sorHandle) / 1000.0 / 10.0 * getWidth() / (SorInfo.getMaxLength(sorHandle) - SorInfo.getMinLength(sorHandle)));
        panAndZoom.replaceMaxZoom(maxZoomX, 0.001f);
        panAndZoom.set(1.01f, 1, -0.02f, 0);
        invalidateBitmaps();
    }

    /**
     * Returns a new PointF each time, so callers cannot change the view through it.
     */
    public PointF getPan() {
        return new PointF(panAndZoom.getPanX(), panAndZoom.getPanY());
    }

    public PointF getZoom() {
        return new PointF(panAndZoom.getZoomX(), panAndZoom.getZoomY());
    }

    /**
     * PanAndZoom.set takes zooms first, then pans.
     */
    public void setPanAndZoom(PointF pan, PointF zoom) {
        panAndZoom.set(zoom.x, zoom.y, pan.x, pan.y);
        invalidateBitmaps();
    }

    /**
     * Converts a window in trace units into fractions and requires a non-null sorHandle; inverted
     * ranges are ignored. Example: length 0..50, level −5..35, view 10..20 by 0..10 gives zoom 0.2
     * and 0.25, panX 0.2, and panY (35−10)/40 = 0.625.
     */
    public void setView(double minX, double maxX, double minY, double maxY) {
        if (minX > maxX || minY > maxY) {
            return;
        }
        double minLen = SorInfo.getMinLength(sorHandle);
        double maxLen = SorInfo.getMaxLength(sorHandle);
        double minLevel = SorInfo.getMinLevel(sorHandle);
        double maxLevel = SorInfo.getMaxLevel(sorHandle);
        panAndZoom.set((float) ((maxX - minX) / (maxLen - minLen)), (float) ((maxY - minY) / (maxLevel - minLevel)),
                (float) ((minX - minLen) / (maxLen - minLen)), (float) ((maxLevel - maxY) / (maxLevel - minLevel)));
        invalidateBitmaps();

    }

    /**
     * Always consumes the event; the bitmaps are rebuilt only when the pan and zoom state reports
     * a change.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (panAndZoom.onMotionEvent(motionEvent)) {
            invalidateBitmaps();
        }
        return true;
    }

    @Override
    public float calculateIntersection(MarkerLayer markerLayer, float len) {
        if (sorHandle == null) {
            return -1;
        }
        double minLen = SorInfo.getMinLength(sorHandle);
        double maxLen = SorInfo.getMaxLength(sorHandle);
        double minLevel = SorInfo.getMinLevel(sorHandle);
        double maxLevel = SorInfo.getMaxLevel(sorHandle);
        double measLen = minLen + len * (maxLen - minLen);
        double level = SorInfo.lengthToLevel(sorHandle, measLen);
        return (float) ((maxLevel - level) / (maxLevel - minLevel));
    }

    /**
     * Only documents with more than one trace fill the lists, one entry per document position.
     * Example: current length 0..20, trace i 5..15 gives offset (0−5)/20 = −0.25 and ratio 20/10 =
     * 2. onDraw then uses pan·2 − 0.5, which is exactly (20·pan − 5)/10, so both traces line up in
     * distance.
     */
    public void setSorBoundaries() {
        panOffSet.clear();
        ratio.clear();
        if(measResultsDocument != null && measResultsDocument.getSizeSorDocumentList()>1) {
            SorHandle sorNew = measResultsDocument.getCurrentSorDocument().getSorHandle();
            double minLen = SorInfo.getMinLength(sorNew);
            double maxLen = SorInfo.getMaxLength(sorNew);
            double minLevel = SorInfo.getMinLevel(sorNew);
            double maxLevel = SorInfo.getMaxLevel(sorNew);
            for (int i = 0; i < measResultsDocument.getSizeSorDocumentList(); i++) {
                SorHandle sorHandleX = measResultsDocument.getSorDocummentByIndex(i).getSorHandle();
                double minLen1 = SorInfo.getMinLength(sorHandleX);
                double maxLen1 = SorInfo.getMaxLength(sorHandleX);
                double minLevel1 = SorInfo.getMinLevel(sorHandleX);
                double maxLevel1 = SorInfo.getMaxLevel(sorHandleX);

                panOffSet.add(new Pair<>((float) ((minLen - minLen1) / (maxLen - minLen)), (float) ((maxLevel - maxLevel1) / (maxLevel - minLevel))));
                // Both level differences are negative, so the quotient is the positive ratio of
                // level ranges.
                ratio.add(new Pair<>((float) ((maxLen - minLen) / (maxLen1 - minLen1)), (float) ((minLevel - maxLevel) / (minLevel1 - maxLevel1))));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing can be drawn before the view has a non-zero size.
        if (width * height <= 0) {
            return;
        }
        drawBackgroundSor(canvas, height);
        BitmapCache.MutableBoolean isValid = backBuffer.new MutableBoolean();
        Bitmap backBitmap = backBuffer.getBitmap(width, height, Bitmap.Config.RGB_565, isValid);
        // The trace is regenerated only when getBitmap leaves isValid.value false. Otherwise the
        // cached bitmap is drawn unchanged.
        if (!isValid.value) {
            backBitmap.eraseColor(backgroundColor1);
            if (sorHandle != null) {
                RectF currentBoundaries = getSorBoundaries(sorHandle);
                gridDrawer.draw(backBitmap, currentBoundaries);
                if(!isStep) {
                    // SorDrawer writes into a direct copy of the bitmap's pixels, which is copied
                    // back at the end. The grid is drawn first so the traces land on top of it.
                    ByteBuffer pixels = ByteBuffer.allocateDirect(backBitmap.getRowBytes() * backBitmap.getHeight());
                    backBitmap.copyPixelsToBuffer(pixels);
                    if (measResultsDocument.getSizeSorDocumentList() == 1) {
                        SorDrawer.draw(measResultsDocument.getCurrentSorDocument().getSorHandle(), panAndZoom.getZoomX(), panAndZoom.getZoomY(),
                                panAndZoom.getPanX(), panAndZoom.getPanY(), backBitmap, pixels, traceColorArray[0]);
                    } else {
                        // At most 12 traces are drawn, one per colour. The current trace is drawn
                        // first with its own colour; the others are rescaled with ratio and
                        // panOffSet so they align with it.
                        int sizeTrace = measResultsDocument.getSizeSorDocumentList() > 12 ? 12 : measResultsDocument.getSizeSorDocumentList();
                        if (sizeTrace > 1) {
                            SorDrawer.draw(measResultsDocument.getCurrentSorDocument().getSorHandle(), panAndZoom.getZoomX(), panAndZoom.getZoomY(),
                                    panAndZoom.getPanX(), panAndZoom.getPanY(), backBitmap, pixels, traceColorArray[measResultsDocument.getCurrentPositionSorDocument() % traceColorArray.length]);
                            for (int i = 0; i < sizeTrace; i++) {
                                if (!(i == measResultsDocument.getCurrentPositionSorDocument())) {
                                    Pair<Float, Float> pairPanOffSet = panOffSet.get(i);
                                    Pair<Float, Float> pairRatio = ratio.get(i);
                                    SorDrawer.draw(measResultsDocument.getSorDocummentByIndex(i).getSorHandle(), panAndZoom.getZoomX() * pairRatio.first, panAndZoom.getZoomY() * pairRatio.second,
                                            panAndZoom.getPanX() * pairRatio.first + pairPanOffSet.first * pairRatio.first, panAndZoom.getPanY() * pairRatio.second + pairPanOffSet.second * pairRatio.second,
                                            backBitmap, pixels, traceColorArray[i]);
                                }
                            }
                        }
                    }
                    backBitmap.copyPixelsFromBuffer(pixels);
                }else{
                    // In step mode only the received trace is drawn.
                    drawStepSor(backBitmap);
                }
            }
        }
        canvas.drawBitmap(backBitmap, 0, 0, null);
    }

    private void drawBackgroundSor(Canvas canvas, int height) {
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, height, backgroundColor1, backgroundColor2, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
    }

    /**
     * Uses the same copy-out, draw, copy-back sequence as onDraw, coloured by the broadcast
     * position.
     */
    private void drawStepSor(Bitmap backBitmap) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(backBitmap.getRowBytes() * backBitmap.getHeight());
        backBitmap.copyPixelsToBuffer(pixels);
        SorDrawer.draw(sorHandle, panAndZoom.getZoomX(), panAndZoom.getZoomY(),
                panAndZoom.getPanX(), panAndZoom.getPanY(), backBitmap, pixels, traceColorArray[currentPosition]);
        backBitmap.copyPixelsFromBuffer(pixels);
    }

    /**
     * Binds each child by its type and gives the overlays this view as intersection calculator
     * plus the shared panAndZoom. Each info box is subscribed to its layer's position changes. The
     * view starts in NONE mode only when both layers exist.
     */
    @Override
    protected void onFinishInflate() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child instanceof TwoMarkersInfoBox) {
                twoMarkersInfoBox = (TwoMarkersInfoBox) child;
                twoMarkersInfoBox.setSorHandle(sorHandle);
                twoMarkersInfoBox.setStringFormatter(unitFormatter);
            } else if (child instanceof TwoMarkerLayer) {
                twoMarkerLayer = (TwoMarkerLayer) child;
                twoMarkerLayer.setIntersectionCalculator(this);
                twoMarkerLayer.setPanAndZoom(panAndZoom);
            } else if (child instanceof FiveMarkersInfoBox) {
                fiveMarkersInfoBox = (FiveMarkersInfoBox) child;
                fiveMarkersInfoBox.setSorHandle(sorHandle);
                fiveMarkersInfoBox.setStringFormatter(unitFormatter);
            } else if (child instanceof FiveMarkersLayer) {
                fiveMarkersLayer = (FiveMarkersLayer) child;
                fiveMarkersLayer.setIntersectionCalculator(this);
                fiveMarkersLayer.setPanAndZoom(panAndZoom);
                fiveMarkersLayer.setSorHandle(sorHandle);
            }else if(child instanceof EventLabels){
                eventLabels = (EventLabels) child;
                eventLabels.setIntersectionCalculator(this);
                eventLabels.setPanAndZoom(panAndZoom);
                eventLabels.setSorHandle(sorHandle);
            }
        }
        if (twoMarkerLayer != null) {
            twoMarkerLayer.subscribeOnMarkerPositionChanges(twoMarkersInfoBox);
        }
        if (fiveMarkersLayer != null) {
            fiveMarkersLayer.subscribeOnMarkerPositionChanges(fiveMarkersInfoBox);
        }
        if (twoMarkerLayer != null && fiveMarkersLayer != null) {
            setMarkersMode(MarkersMode.NONE);
        }
        super.onFinishInflate();
    }

    /**
     * The visible window in display units: lengths pass through convertKmToLength, levels stay
     * raw. Example: length 0..10, panX 0.2 and zoomX 0.5 give left 2 and right 7 before
     * conversion.
     */
    private RectF getSorBoundaries(SorHandle sorHandle) {
        double minLen = unitFormatter.convertKmToLength(SorInfo.getMinLength(sorHandle));
        double maxLen = unitFormatter.convertKmToLength(SorInfo.getMaxLength(sorHandle));
        double minLevel = SorInfo.getMinLevel(sorHandle);
        double maxLevel = SorInfo.getMaxLevel(sorHandle);

        float panX = panAndZoom.getPanX();
        float panY = panAndZoom.getPanY();
        float zoomX = panAndZoom.getZoomX();
        float zoomY = panAndZoom.getZoomY();

        return new RectF(
                (float) (minLen + panX * (maxLen - minLen)),
                (float) (maxLevel - (panY + zoomY) * (maxLevel - minLevel)),
                (float) (minLen + (panX + zoomX) * (maxLen - minLen)),
                (float) (maxLevel - panY * (maxLevel - minLevel))
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The shared pan and zoom state needs the new pixel size before any redraw.
        panAndZoom.setSize(w, h);
        invalidateBitmaps();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Marks the cached bitmap stale so the next onDraw regenerates it, then redraws all three
     * overlays; each must already be non-null.
     */
    private void invalidateBitmaps() {
        backBuffer.invalidate();
        invalidate();
        twoMarkerLayer.invalidate();
        fiveMarkersLayer.invalidate();
        eventLabels.invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle instanceState = new Bundle();
        instanceState.putParcelable(SUPER_CLASS_INSTANCE_STATE_PARAM, super.onSaveInstanceState());
        instanceState.putFloat(ZOOM_X_INSTANCE_STATE_PARAM, panAndZoom.getZoomX());
        instanceState.putFloat(ZOOM_Y_INSTANCE_STATE_PARAM, panAndZoom.getZoomY());
        instanceState.putFloat(PAN_X_INSTANCE_STATE_PARAM, panAndZoom.getPanX());
        instanceState.putFloat(PAN_Y_INSTANCE_STATE_PARAM, panAndZoom.getPanY());
        return instanceState;
    }

    /**
     * Missing keys fall back to the current values. A non-Bundle state is passed straight to the
     * superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setPanAndZoom(
                    new PointF(bundle.getFloat(PAN_X_INSTANCE_STATE_PARAM, panAndZoom.getPanX()), bundle.getFloat(PAN_Y_INSTANCE_STATE_PARAM, panAndZoom.getPanY())),
                    new PointF(bundle.getFloat(ZOOM_X_INSTANCE_STATE_PARAM, panAndZoom.getZoomX()), bundle.getFloat(ZOOM_Y_INSTANCE_STATE_PARAM, panAndZoom.getZoomY())));
            super.onRestoreInstanceState(bundle.getParcelable(SUPER_CLASS_INSTANCE_STATE_PARAM));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
