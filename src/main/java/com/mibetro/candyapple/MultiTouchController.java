package com.mibetro.candyapple;

import android.view.MotionEvent;

/**
 * Follows every pointer on a view and reports them to its canvas, so that touches on the joystick
 * and both buttons at once are seen together. The first finger down selects the canvas object;
 * each later change (pointer down, move, pointer up) passes all pointers still down, and the last
 * finger up or a cancel passes none.
 */
public class MultiTouchController<T> {

	/**
	 * The view that owns the touches.
	 */
	public interface MultiTouchObjectCanvas<T> {
		/** Returns the object under the first finger, or null when there is nothing to drag. */
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Called with the object on the first finger down, and with null once all are up. */
		void selectObject(T selectedObject, PointInfo touchPoint);

		/** Called on every change while the object is selected. */
		boolean setPosition(T draggedObject, Position newPosition, PointInfo touchPoint);
	}

	/**
	 * The pointers down after an event: their count and coordinates, in view pixels.
	 */
	public static class PointInfo {
		private int numPoints;
		private float[] xs = new float[0];
		private float[] ys = new float[0];

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			// Copies the arrays, so the two PointInfos never share storage.
			xs = other.xs.clone();
			ys = other.ys.clone();
		}

		/**
		 * Keeps every pointer of the event except the one going up: the pointer named by a pointer
		 * up, the last one on up, and all of them on cancel.
		 */
		private void set(MotionEvent event) {
			int action = event.getActionMasked();
			int count = event.getPointerCount();
			// Sized for every pointer, though a pointer up keeps one fewer; entries past numPoints
			// stay 0.
			xs = new float[count];
			ys = new float[count];
			numPoints = 0;
			// Up and cancel leave numPoints at 0, so isDown() is false and the canvas sees no
			// pointers.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				return;
			for (int i = 0; i < count; i++) {
				// The leaving pointer is skipped and the rest close up: with three down and index
				// 1 going up, pointers 0 and 2 land in slots 0 and 1.
				if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex())
					continue;
				xs[numPoints] = event.getX(i);
				ys[numPoints] = event.getY(i);
				numPoints++;
			}
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public boolean isDown() {
			return numPoints > 0;
		}

		/** Only the first getNumTouchPoints() entries are pointers. */
		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}
	}

	/**
	 * Where the dragged object goes. The canvas places its object from the pointers themselves, so
	 * this carries nothing.
	 */
	public static class Position {
	}

	private final MultiTouchObjectCanvas<T> objectCanvas;
	private final PointInfo currPt = new PointInfo();
	private final Position currPos = new Position();
	private T selectedObject = null;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		this.objectCanvas = objectCanvas;
	}

	/**
	 * Returns true while an object is selected.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Filled before the switch so every callback sees the pointers as they are after this
		// event.
		currPt.set(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only the first finger picks the object; a later pointer down never reselects, so a
			// second finger elsewhere still drives the same object.
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
			if (selectedObject != null)
				objectCanvas.selectObject(selectedObject, currPt);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (selectedObject != null) {
				selectedObject = null;
				// Sent only if something was selected, so a stray up or cancel never reaches the
				// canvas.
				objectCanvas.selectObject(null, currPt);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_UP:
			if (selectedObject != null)
				objectCanvas.setPosition(selectedObject, currPos, currPt);
			break;
		}
		// A cancel with nothing selected returns false.
		return selectedObject != null;
	}
}
