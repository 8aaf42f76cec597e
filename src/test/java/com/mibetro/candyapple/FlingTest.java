/*
 * Swipes across the gesture overlay and checks the button page. Right to left shows child 1 of the
 * view flipper and starts EmptyActivity, which must resolve through the package manager and be
 * finishing as soon as it is created. Left to right brings child 0 back.
 */
package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlingTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    // A finger drawn straight across the Apple screen, from one side to the other.
    private void fling(float from, float to) {
        GestureOverlayView overlay = host.activity.findViewById(R.id.gestures);
        float width = overlay.getWidth(), y = overlay.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at step 0, UP at step 10 and MOVE between them, with x
        // moving evenly as a fraction of the width; from 0.9 to 0.1, step 5 is at half the width.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * step, action, width * (from + (to - from) * step / 10), y, 0));
        }
        // Advances the main looper one second so that the handling posted by the swipe runs before
        // the assertions.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void flingLeftOrRightFlipsTheButtonPage() {
        host = new Host();
        fling(0.9f, 0.1f);
        assertEquals(1, host.main().viewFlipper.getDisplayedChild());
        Intent empty = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), empty.getComponent().getClassName());
        assertNotNull(host.activity.getPackageManager().resolveActivity(empty, 0));
        assertTrue(Robolectric.buildActivity(EmptyActivity.class, empty).create().get().isFinishing());
        fling(0.1f, 0.9f);
        assertEquals(0, host.main().viewFlipper.getDisplayedChild());
    }
}
