/*
 * Turns touch events into pan and zoom values: one finger pans, and two fingers at least 100 px
 * apart zoom each axis separately around the point the pinch keeps still. A Mode field carries the
 * gesture between calls to onMotionEvent, which returns true only when a value changed. Screen
 * position x maps to pan + zoom * x / size, and both gestures keep that value fixed for the
 * touched point. Changes smaller than a hundredth of the zoom limit are held back until they add
 * up.
 */
package com.selnovio.gui;

import android.graphics.Point;
import android.view.MotionEvent;

public class PanAndZoom {
	private int width = 1;
	private int height = 1;

	private float zoomX = 1;
	private float zoomY = 1;

	/**
	 * Lower bounds for zoomX and zoomY in calculateNewZoom; the upper bound there is 1000.
	 */
	private float maxZoomX = 0.1f;
	private float maxZoomY = 0.1f;

    /**
     * Thresholds below which a pan or zoom change is not applied. The constructor and
     * replaceMaxZoom set them to a hundredth of the zoom limit.
     */
    private float sensitivityDeltaX = 0.001f;
    private float sensitivityDeltaY = 0.001f;

	private float panX = 0;
	private float panY = 0;

	private enum Mode {
		NONE,
		DRAGGING,
		ZOOMING,
	}
	private Mode mode = Mode.NONE;

	private Point prevDragPoint = new Point();

	private Point prevFirstZoomPoint = new Point();
	private Point prevSecondZoomPoint = new Point();
	/**
	 * Id of the pointer stored in prevFirstZoomPoint, used to match fingers when their indices
	 * change between events.
	 */
	private int firstPointerId;

	/**
	 * Minimum distance in pixels between the two fingers for a pinch to start.
	 */
	private final int MinPinchSpacing = 100;

	public PanAndZoom(int screenWidth, int screenHeight, float newMaxZoomX, float newMaxZoomY) {
		setSize(screenWidth, screenHeight);
		maxZoomX = newMaxZoomX;
		maxZoomY = newMaxZoomY;

		sensitivityDeltaX = maxZoomX / 100;
		sensitivityDeltaY = maxZoomY / 100;
	}

	public float getZoomX() {
		return zoomX;
	}

	public float getZoomY() {
		return zoomY;
	}

	public float getPanX() {
		return panX;
	}

	public float getPanY() {
		return panY;
	}

	/**
	 * Only the limits and thresholds change. The current zoom is not clamped until the next pinch
	 * step.
	 */
	public void replaceMaxZoom(float newMaxZoomX, float newMaxZoomY) {
		maxZoomX = newMaxZoomX;
		maxZoomY = newMaxZoomY;

		sensitivityDeltaX = maxZoomX / 100;
		sensitivityDeltaY = maxZoomY / 100;
	}

	/**
	 * Overwrites the state directly, with no clamping and without touching the gesture mode.
	 */
	public void set(float newZoomX, float newZoomY, float newPanX, float newPanY) {
		zoomX = newZoomX;
		zoomY = newZoomY;
		panX = newPanX;
		panY = newPanY;
	}

	/**
	 * @param	motionEvent	View motion-event.
	 * @return	True if was transform.
	 *
	 * See MotionEvent flags:
	 static final int ACTION_MASK	   0x000000ff
	 static final int ACTION_DOWN   	0x00000000
	 static final int ACTION_UP   		0x00000001
	 static final int ACTION_CANCEL   	0x00000003
	 static final int ACTION_POINTER_DOWN  0x00000005
	 static final int ACTION_POINTER_UP	  0x00000006
	 static final int ACTION_MOVE	   0x00000002
	 static final int ACTION_POINTER_INDEX_MASK	0x0000ff00
	 static final int ACTION_POINTER_INDEX_SHIFT	8
	 static final int ACTION_HOVER_MOVE	  0x00000007
	 static final int ACTION_SCROLL	 0x00000008
	 static final int ACTION_HOVER_ENTER   0x00000009
	 static final int ACTION_HOVER_EXIT	   0x0000000a
	 static final int ACTION_BUTTON_PRESS  0x0000000b
	 static final int ACTION_BUTTON_RELEASE   0x0000000c
	 */
    public boolean onMotionEvent(MotionEvent motionEvent) {
		// A zero size would divide by zero in calculateNewPan, so events are ignored until setSize
		// gives both sides.
		if (width == 0 || height == 0) {
			return false;
		}

		int action = (motionEvent.getAction() & MotionEvent.ACTION_MASK);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				return startDragging(motionEvent);

			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger closer than MinPinchSpacing, or a third finger, keeps the
				// current mode, so an ongoing drag goes on with the first finger.
				if (motionEvent.getPointerCount() == 2 && spacing(motionEvent) >= MinPinchSpacing) {
					return startZooming(motionEvent);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == Mode.DRAGGING) {
					return moveDragging(motionEvent);
				}
				else if (mode == Mode.ZOOMING && motionEvent.getPointerCount() == 2) {
					return moveZooming(motionEvent);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers applies a last zoom step and returns to NONE, so the
				// remaining finger does not pan until a new ACTION_DOWN.
				if (mode == Mode.ZOOMING && motionEvent.getPointerCount() == 2) {
					return stopZooming(motionEvent);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (mode == Mode.DRAGGING) {
					return stopDragging(motionEvent);
				}
				else if (mode == Mode.ZOOMING) {
					// Ending a pinch with ACTION_UP applies no final step.
					return cancel();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				return cancel();
		}

		return false;
	}

	public void setSize(int screenWidth, int screenHeight) {
		width = screenWidth;
		height = screenHeight;
	}

	private boolean startDragging(MotionEvent motionEvent) {
		// Only records the anchor; nothing has moved yet, hence false.
		prevDragPoint.set((int)motionEvent.getX(), (int)motionEvent.getY());
		mode = Mode.DRAGGING;
		return false;
	}

	private boolean stopDragging(MotionEvent motionEvent) {
		mode = Mode.NONE;
		return moveDragging(motionEvent);
	}

	private boolean moveDragging(MotionEvent motionEvent) {
		int x = (int)motionEvent.getX();
		int y = (int)motionEvent.getY();

		// For example, at zoom 2 and width 1000, a 100 px move to the right lowers panX by 2 * 100
		// / 1000 = 0.2.
		float newPanX = calculateNewPan(x, prevDragPoint.x, width, zoomX, panX);
		float newPanY = calculateNewPan(y, prevDragPoint.y, height, zoomY, panY);

		// skip small changes
		if (Math.abs(newPanX - panX) > sensitivityDeltaX ||
			Math.abs(newPanY - panY) > sensitivityDeltaY) {
			// The anchor moves only when a change is applied, so small steps of a slow drag add up
			// against the old anchor instead of being lost one by one.
			prevDragPoint.set(x, y);
			panX = newPanX;
			panY = newPanY;
			return true;
		}

		return false;
	}

	private boolean startZooming(MotionEvent motionEvent) {
		mode = Mode.ZOOMING;
		firstPointerId = motionEvent.getPointerId(0);
        prevFirstZoomPoint.set((int)motionEvent.getX(0), (int)motionEvent.getY(0));
        prevSecondZoomPoint.set((int)motionEvent.getX(1), (int)motionEvent.getY(1));
		return false;
	}

	private boolean moveZooming(MotionEvent motionEvent) {
		int firstIndex;
		// Finds which index now carries the first pointer so the pairs compare the same fingers;
		// XOR 1 then gives the other of indices 0 and 1.
		if (motionEvent.getPointerId(0) == firstPointerId) {
			firstIndex = 0;
		}
		else {
			firstIndex = 1;
		}

		int secondIndex = firstIndex ^ 1;

		int x1 = (int)motionEvent.getX(firstIndex);
		int y1 = (int)motionEvent.getY(firstIndex);
		int x2 = (int)motionEvent.getX(secondIndex);
		int y2 = (int)motionEvent.getY(secondIndex);

		// Pivot on each axis, from the old and new finger positions.
		int centerX = calculateZoomCenter(x1, x2, prevFirstZoomPoint.x, prevSecondZoomPoint.x);
		int centerY = calculateZoomCenter(y1, y2, prevFirstZoomPoint.y, prevSecondZoomPoint.y);

		float newZoomX = calculateNewZoom(x1, x2, prevFirstZoomPoint.x, prevSecondZoomPoint.x, zoomX, maxZoomX);
		float newZoomY = calculateNewZoom(y1, y2, prevFirstZoomPoint.y, prevSecondZoomPoint.y, zoomY, maxZoomY);

		// Pan is adjusted with both the old and the new zoom so the pivot stays under the fingers.
		float newPanX = calculateNewPan(centerX, width, zoomX, newZoomX, panX);
		float newPanY = calculateNewPan(centerY, height, zoomY, newZoomY, panY);

		// skip small changes
		if (Math.abs(newZoomX - zoomX) > sensitivityDeltaX ||
			Math.abs(newZoomY - zoomY) > sensitivityDeltaY ||
			Math.abs(newPanX - panX) > sensitivityDeltaX ||
			Math.abs(newPanY - panY) > sensitivityDeltaY) {

			zoomX = newZoomX;
			zoomY = newZoomY;

			panX = newPanX;
			panY = newPanY;

			// Re-anchors by index, with pointer index 0 as the new first, so later steps measure
			// from this event.
			firstPointerId = motionEvent.getPointerId(0);
			prevFirstZoomPoint.set((int) motionEvent.getX(0), (int) motionEvent.getY(0));
			prevSecondZoomPoint.set((int) motionEvent.getX(1), (int) motionEvent.getY(1));
			return true;
		}

		return false;
	}

	private boolean stopZooming(MotionEvent motionEvent) {
		mode = Mode.NONE;
		return moveZooming(motionEvent);
	}

	private boolean cancel() {
		mode = Mode.NONE;
		return false;
	}

	/**
	 * Returns the point that the move from (prevFirst, prevSecond) to (first, second) leaves in
	 * place. For example, 100,300 moving to 50,350 gives div 100 and 300 - 200 * 50 / 100 = 200.
	 * When both fingers shift by the same amount, div is 0 and the old midpoint is used. Integer
	 * division truncates.
	 */
	private int calculateZoomCenter(int first, int second, int prevFirst, int prevSecond) {
		int div = second - prevSecond + prevFirst - first;
		if (div == 0)
			return (prevSecond + prevFirst) / 2;

		return prevSecond - ((prevSecond - prevFirst) * (second - prevSecond)) / div;
	}

	/**
	 * Scales zoom by old spacing over new spacing on one axis: spreading from 200 to 400 px at
	 * zoom 1 gives 0.5. Equal old positions leave zoom unchanged. Equal new positions give an
	 * infinite quotient, clamped to 1000. Results below maxZoomValue are raised to it.
	 */
	private float calculateNewZoom(int currFirst, int currSecond, int prevFirst, int prevSecond, float zoom, float maxZoomValue) {
		if (prevFirst == prevSecond)
			return zoom;

		float result = Math.abs( zoom * (prevFirst - prevSecond) / (currFirst - currSecond));

		if (result > 1000) result = 1000;

		if (result < maxZoomValue) result = maxZoomValue;

		return result;
	}

	/**
	 * Straight-line distance between pointers 0 and 1, truncated to whole pixels.
	 */
	private int spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (int)Math.sqrt(x * x + y * y);
	}

	/**
	 * Keeps pan + zoom * center / screenSize constant. For example, zoom going from 1 to 0.5 at
	 * center 200 of 1000 with pan 0 gives pan 0.1, and both states map the center to 0.2.
	 */
	private float calculateNewPan(int center, int screenSize, float oldZoom, float newZoom, float pan) {
		return pan + (oldZoom - newZoom) * center / screenSize;
	}

	/**
	 * Keeps the point under the finger fixed: pan + zoom * position / size afterwards equals pan +
	 * zoom * prevValue / size before.
	 */
	private float calculateNewPan(int position, int prevValue, int size, float zoom, float pan) {
		return pan - zoom * (position - prevValue) / size;
	}
}
