/*
 * A touchable overlay that keeps marker positions in relative coordinates, converts them to pixels
 * through a PanAndZoom and draws them in onDraw. A touch down picks the nearest marker within
 * reach. Down, move and up events then drag it horizontally, clamp its x to 0..1 and ask the
 * MarkerIntersectionCalculator for its y on the trace, and the subclass and weakly held listeners
 * are told. When isTouchEvent is false, dragging, bringMarkersToView placement, subscription and
 * notification are skipped, while drawing and intersection updates still run. Subclasses own the
 * marker array and the saving and restoring of positions.
 */
package com.selnovio.gui.marker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.selnovio.fiberizer.R;
import com.selnovio.gui.PanAndZoom;
import com.selnovio.utils.common.ExceptionsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MarkerLayer extends RelativeLayout {
    /**
     * Diameter of touch reach; findTouchedMarker uses half of it, 50 px.
     */
    private static final float TOUCH_WIDTH = 100;
    /**
     * The marker being dragged; null when no drag is in progress, unless isHighlightMarkerAfterUp
     * kept it after ACTION_UP.
     */
    protected Marker draggingMarker;
    protected int markerColor1 = Color.BLUE;
    protected int markerColor2 = Color.GREEN;
    protected int markerColor3 = Color.RED;
    protected boolean isHighlightMarkerAfterUp;
    MarkerIntersectionCalculator intersectionCalculator;
    List<WeakReference<OnMarkerPositionChangedListener>> markerPositionChangesListeners = new ArrayList<WeakReference<OnMarkerPositionChangedListener>>();
    List<WeakReference<OnMarkerDraggingListener>> markerDraggingListeners = new ArrayList<WeakReference<OnMarkerDraggingListener>>();
    /**
     * Default view that setPanAndZoom replaces; every pixel and relative conversion reads it.
     */
    PanAndZoom panAndZoom = new PanAndZoom(1, 1, 0.001f, 0.001f);
    protected boolean isTouchEvent;

    public MarkerLayer(Context context, AttributeSet attrs, boolean isTouchEvent) {
        super(context, attrs);
        this.isTouchEvent = isTouchEvent;
        // Colors come from the MarkerLayer styleable at indexes 0, 1 and 2, falling back to blue,
        // green and red; the TypedArray must be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarkerLayer);
        markerColor1 = a.getColor(0, markerColor1);
        markerColor2 = a.getColor(1, markerColor2);
        markerColor3 = a.getColor(2, markerColor3);
        a.recycle();

        // A ViewGroup skips onDraw by default; without this the markers would not be painted.
        setWillNotDraw(false);
    }

    protected void setHighlightMarkerAfterUp(boolean highlightMarkerAfterUp) {
        isHighlightMarkerAfterUp = highlightMarkerAfterUp;
    }

    protected void recalculateValuesDependentOnMarkersPosition() {
        recalculateIntersections();
    }


    public void setMarkersPosition(MarkersPosition newPos) {
        if (newPos == null)
            return;

        // An unchanged position returns early, so no recalculation, redraw or notification
        // follows.
        if (getMarkersPosition().isApproximatelyEqual(newPos))
            return;

        // The new x values must be in place before intersections recompute y, and listeners are
        // told last so they read the final positions.
        setMarkersPositionImpl(newPos);
        recalculateValuesDependentOnMarkersPosition();
        invalidate();

        notifyMarkerPositionChangedListeners();
    }

    public void setPanAndZoom(PanAndZoom panAndZoom) {
        this.panAndZoom = panAndZoom;
    }

    public void bringMarkersToView() {
        final Marker[] markers = getMarkers();
        if (markers.length == 0) {
            return;
        }

        // Places marker i at screen fraction (i + 1) / (n + 1) of the visible width, mapped
        // through pan and zoom. Example: three markers with panX 0.2 and zoomX 0.5 land at 0.325,
        // 0.45 and 0.575.
        if (isTouchEvent) {
            for (int i = 0; i < markers.length; i++) {
                final float posX = xScreenRelativeToRelative((i + 1) * 1.0f / (markers.length + 1));
                markers[i].setX(posX);
            }

            // The markers meet the trace at their new places before the change is reported, with the
            // current dragging marker, which is null unless a drag is in progress or was kept after
            // release.
            recalculateIntersections();
            // prevX is passed as 0 here, not as any marker's former x.
            onMarkerPositionChanged(0.0f);
        }

        invalidate();
    }

    public abstract Marker[] getMarkers();

    public abstract MarkersPosition getMarkersPosition();

    /**
     * устанавливает маркеры в данную позицию
     */
    protected abstract void setMarkersPositionImpl(MarkersPosition newPos);

    public void setIntersectionCalculator(MarkerIntersectionCalculator intersectionCalculator) {
        this.intersectionCalculator = intersectionCalculator;
        recalculateIntersections();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean doProcessed = false;
        // ACTION_MASK strips the pointer index; the pointer-down and pointer-up actions of extra
        // fingers match no case and return false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Returning false on a down that hits no marker means Android sends this view no
                // move or up for that gesture.
                doProcessed = onDown(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_UP: {
                doProcessed = onUp(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                doProcessed = onMove(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A canceled drag leaves the marker where the last move put it and only drops the
                // highlight.
                if (draggingMarker != null) {
                    draggingMarker.setHighlighted(false);
                    draggingMarker = null;
                    invalidate();
                    doProcessed = true;
                }
                break;
            }
        }

        return doProcessed;
    }

    @Override
    protected void onSizeChanged(int new_w, int new_h, int old_w, int old_h) {
        // Only the first sizing from 0 by 0 recomputes y; later resizes keep the relative y
        // already set.
        if (0 == old_w && 0 == old_h) {
            recalculateIntersections();
        }

        super.onSizeChanged(new_w, new_h, old_w, old_h);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        final Marker[] markers = getMarkers();
        if (null == markers)
            return;
        // Markers are drawn in array order, so later ones paint over earlier ones.
        for (Marker marker : markers) {
            marker.draw(canvas, getWidth(), getHeight());
        }
    }

    float xScreenRelativeToRelative(float xOnScreen) {
        // Takes a screen fraction from 0 to 1, not pixels.
        return panAndZoom.getPanX() + panAndZoom.getZoomX() * xOnScreen;
    }

    float xPixelToRelative(float xPixel) {
        // relative = panX + zoomX * pixel / width. Example: panX 0.2, zoomX 0.5, width 1000 and
        // pixel 400 give 0.4; xRelativeToPixels inverts it, (0.4 - 0.2) / 0.5 * 1000 = 400.
        return panAndZoom.getPanX() + panAndZoom.getZoomX() * xPixel / getWidth();
    }

    float yPixelToRelative(float yPixel) {
        return panAndZoom.getPanY() + panAndZoom.getZoomY() * yPixel / getHeight();
    }

    float xRelativeToPixels(float xRelative) {
        return (xRelative - panAndZoom.getPanX()) / panAndZoom.getZoomX() * getWidth();
    }

    float yRelativeToPixels(float yRelative) {
        // Same inverse for y; with panY 0, relative y 0 maps to the top of the view.
        return (yRelative - panAndZoom.getPanY()) / panAndZoom.getZoomY() * getHeight();
    }

    /**
     * Passes draggingMarker, which is null when bringMarkersToView calls this outside a drag.
     */
    private void onMarkerPositionChanged(float prevX) {
        if (isTouchEvent) {
            onMarkerPositionChanged(draggingMarker, prevX);
            notifyMarkerPositionChangedListeners();
        }
    }

    public void notifyMarkerPositionChangedListeners() {
        if (isTouchEvent) {
            // Listeners are called in subscription order, each with the full marker array.
            for (WeakReference<OnMarkerPositionChangedListener> markerPositionChangesListener : markerPositionChangesListeners) {
                // Listeners are held weakly, so each subscriber must keep its own reference and
                // unsubscribe before it is collected. A cleared reference is skipped.
                OnMarkerPositionChangedListener listener = markerPositionChangesListener.get();
                if (null == listener) {
                    continue;
                }
                listener.onMarkerPositionChanged(this, getMarkers());
            }
        }
    }

    public void notifyMarkerDraggingListeners() {
        if (isTouchEvent) {
            for (WeakReference<OnMarkerDraggingListener> markerDraggingListener : markerDraggingListeners) {
                OnMarkerDraggingListener listener = markerDraggingListener.get();
                if (null == listener) {
                    continue;
                }
                listener.onMarkerWasDragged(this, getMarkers());
            }
        }
    }

    protected void moveDraggingMarker(float newX) {
        // Callable only while draggingMarker is set; each caller checks or sets it first.
        if (isTouchEvent) {
            float prevX = draggingMarker.getX();
            float relX = xPixelToRelative(newX);
            // Example: panX 0.8, zoomX 0.5, width 1000 and pixel 900 give 1.25, which is clamped
            // to 1.0.
            if (relX < 0.0f)
                relX = 0.0f;
            else if (relX > 1.0f)
                relX = 1.0f;

            draggingMarker.setX(relX);
            if (intersectionCalculator != null) {
                // Unlike recalculateIntersections, this sets y even for a marker whose
                // isDependsOnTrace is false.
                draggingMarker.setY(intersectionCalculator.calculateIntersection(this, draggingMarker.getX()));
            }
            // Order: the subclass and position listeners first, then dragging listeners, then a
            // redraw.
            onMarkerPositionChanged(prevX);

            notifyMarkerDraggingListeners();

            invalidate();
        }
    }

    private boolean onDown(float xPixel, float yPixel) {
        Marker foundMarker = findTouchedMarker(xPixel, yPixel);
        if (foundMarker == null) {
            return false;
        }

        // Only one marker is highlighted at a time.
        for (Marker marker : getMarkers()) {
            marker.setHighlighted(false);
        }

        draggingMarker = foundMarker;
        draggingMarker.setHighlighted(true);
        draggingMarker.setTouchY(yPixel);

        // The marker jumps to the touch x at once, not only on the first move.
        moveDraggingMarker(xPixel);

        return true;
    }

    private boolean onMove(float xPixel, float yPixel) {
        if (draggingMarker == null) {
            return false;
        }

        moveDraggingMarker(xPixel);

        return true;
    }

    private boolean onUp(float x, float y) {
        if (draggingMarker == null) {
            return false;
        }

        // The release point is applied as a last move before the drag ends.
        moveDraggingMarker(x);

        // With isHighlightMarkerAfterUp, the marker stays highlighted and stays draggingMarker
        // after release.
        if (!isHighlightMarkerAfterUp) {
            draggingMarker.setHighlighted(false);
            draggingMarker = null;
        }
        return true;
    }

    public void recalculateIntersections() {
        Marker[] markers = getMarkers();
        if (null == markers)
            return;
        for (Marker marker : markers) {
            // With no calculator, every y stays as it was set.
            if (intersectionCalculator != null && marker.isDependsOnTrace()) {
                marker.setY(intersectionCalculator.calculateIntersection(this, marker.getX()));
            }
        }
    }

    protected Marker findTouchedMarker(float xScreen, float yScreen) {
        Marker[] markers = getMarkers();
        // Starting at 50 px, a marker must be strictly closer to win, and on a tie the earlier one
        // in the array is kept. Example: distances 40 and 30 pick the second; a lone distance of
        // 50 picks none.
        float minDistance = TOUCH_WIDTH * 0.5f;
        Marker foundMarker = null;

        for (Marker marker : markers) {
            final float distance = marker.getPixelDistance(xScreen, yScreen);
            if (distance < minDistance) {
                minDistance = distance;
                foundMarker = marker;
            }

        }

        return foundMarker;
    }


    /**
     * Подписка на событие изменения положения маркера
     */
    public void subscribeOnMarkerPositionChanges(OnMarkerPositionChangedListener markerPositionChangedListener) {
        if (isTouchEvent) {
            ExceptionsUtils.throwIfArgumentIsNull(markerPositionChangedListener, "markerPositionChangedListener");
            markerPositionChangesListeners.add(new WeakReference<MarkerLayer.OnMarkerPositionChangedListener>(markerPositionChangedListener));
            // The new listener is called at once with the current markers. When isTouchEvent is
            // false, the call does nothing and the listener is not kept.
            markerPositionChangedListener.onMarkerPositionChanged(this, getMarkers());
        }
    }

    public void unsubscribeFromMarkerPositionChanges(OnMarkerPositionChangedListener positionListener) {
        if (isTouchEvent) {
            WeakReference<OnMarkerPositionChangedListener> weakRef = null;
            // Matches by identity and removes only the first matching entry, so a listener
            // subscribed twice needs two calls.
            for (WeakReference<OnMarkerPositionChangedListener> listener : markerPositionChangesListeners) {
                if (listener.get() == positionListener) {
                    weakRef = listener;
                    break;
                }
            }
            if (null != weakRef) {
                markerPositionChangesListeners.remove(weakRef);
            }
        }
    }

    public void subscribeOnMarkerDragging(OnMarkerDraggingListener draggingListener) {
        if (isTouchEvent) {
            ExceptionsUtils.throwIfArgumentIsNull(draggingListener, "listener");
            markerDraggingListeners.add(new WeakReference<OnMarkerDraggingListener>(draggingListener));
            draggingListener.onMarkerWasDragged(this, getMarkers());
        }
    }

    public void unsubscribeFromMarkerDragging(OnMarkerDraggingListener draggingListener) {
        if (isTouchEvent) {
            WeakReference<OnMarkerDraggingListener> weakRef = null;
            for (WeakReference<OnMarkerDraggingListener> listener : markerDraggingListeners) {
                if (listener.get() == draggingListener) {
                    weakRef = listener;
                    break;
                }
            }
            if (null != weakRef) {
                markerDraggingListeners.remove(weakRef);
            }
        }
    }

    public abstract void onMarkerPositionChanged(Marker marker, float prevX);

    public interface MarkerIntersectionCalculator {
        /**
         * Returns the relative y where the trace crosses the given relative x.
         */
        float calculateIntersection(MarkerLayer markerLayer, float x);
    }

    public interface OnMarkerPositionChangedListener {
        void onMarkerPositionChanged(MarkerLayer markerLayer, Marker[] markers);
    }

    public interface OnMarkerDraggingListener {
        void onMarkerWasDragged(MarkerLayer markerLayer, Marker[] markers);
    }
}
