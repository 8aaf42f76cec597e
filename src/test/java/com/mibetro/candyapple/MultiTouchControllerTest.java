/*
 * Drives MultiTouchController with hand-built touch events and records each select and position
 * callback, with its touch points, in calls. The whole sequence is then compared with the expected
 * list. The field under sets what the canvas reports at any point, and switching it to null shows
 * that a touch starting on nothing is neither selected nor moved. JoystickTest also uses touch to
 * build its events.
 */
package com.mibetro.candyapple;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchControllerTest {

    /**
     * Callbacks are recorded in the order they arrive.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Returned for every point, so each gesture grabs "stick" until this is set to null.
     */
    private Object under = "stick";

    private final MultiTouchController<Object> controller = new MultiTouchController<>(new MultiTouchController.MultiTouchObjectCanvas<Object>() {
        public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touch) {
            return under;
        }

        public void selectObject(Object selected, MultiTouchController.PointInfo touch) {
            calls.add("select " + selected + points(touch));
        }

        public boolean setPosition(Object dragged, MultiTouchController.Position position, MultiTouchController.PointInfo touch) {
            calls.add("position " + dragged + points(touch));
            return true;
        }
    });

    /**
     * Each point becomes " x,y" with its coordinates truncated, so (1.0, 2.0) gives " 1,2".
     */
    private static String points(MultiTouchController.PointInfo touch) {
        String points = "";
        for (int i = 0; i < touch.getNumTouchPoints(); i++)
            points += " " + (int) touch.getXs()[i] + "," + (int) touch.getYs()[i];
        // This also asserts that the touch counts as down exactly when it has points, so a release
        // is logged as "select null" with no points.
        assertEquals(touch.isDown(), !points.isEmpty());
        return points;
    }

    // A touch event with pointers 0, 1, ... at x, y pairs; index names the pointer going down or up.
    static MotionEvent touch(int action, int index, float... xy) {
        // Coordinates come in pairs, and an odd last value is dropped by the integer division: 5
        // values give 2 pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Ids follow the order of the pairs, so a pointer's id equals its index.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The index shifted into the high bits of the action names the pointer going down or up,
        // and index 0 leaves the action as it is. Meta and button state, device id, edge flags and
        // flags are 0, x and y precision are 1, and the source is the touchscreen.
        return MotionEvent.obtain(0, 0, action | index << ACTION_POINTER_INDEX_SHIFT, count, pointers, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void everyPointerIsFollowedUntilTheLastGoesUp() {
        // The first finger lands on "stick", so the event is taken and a select is logged.
        assertTrue(controller.onTouchEvent(touch(ACTION_DOWN, 0, 1, 2)));
        controller.onTouchEvent(touch(ACTION_POINTER_DOWN, 1, 1, 2, 3, 4));
        controller.onTouchEvent(touch(ACTION_MOVE, 0, 5, 6, 3, 4));
        // Pointer 0 lifts, so the position call that follows carries only 3,4.
        controller.onTouchEvent(touch(ACTION_POINTER_UP, 0, 5, 6, 3, 4));
        // With the last finger up the controller returns false and logs a deselect.
        assertFalse(controller.onTouchEvent(touch(ACTION_UP, 0, 3, 4)));
        controller.onTouchEvent(touch(ACTION_DOWN, 0, 7, 8));
        controller.onTouchEvent(touch(ACTION_POINTER_DOWN, 1, 7, 8, 9, 9));
        // A cancel ends the second gesture the way an up does, which is where the second "select
        // null" comes from.
        controller.onTouchEvent(touch(ACTION_CANCEL, 0, 7, 8, 9, 9));
        under = null;
        // With nothing under the touch, down returns false, and these last three events add
        // nothing to calls.
        assertFalse(controller.onTouchEvent(touch(ACTION_DOWN, 0, 1, 1)));
        controller.onTouchEvent(touch(ACTION_MOVE, 0, 2, 2));
        controller.onTouchEvent(touch(ACTION_UP, 0, 2, 2));
        assertEquals(Arrays.asList("select stick 1,2", "position stick 1,2 3,4", "position stick 5,6 3,4",
                "position stick 3,4", "select null", "select stick 7,8", "position stick 7,8 9,9", "select null"), calls);
    }
}
