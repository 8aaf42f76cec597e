/*
 * Draws strokes on the gesture overlay in landscape and checks what each one does. S drawn twice
 * shows and then hides the soft keyboard. C makes the input method service receive one picker
 * call, which is seen by swapping the service cached in a static field for a recording proxy.
 * After power on, N turns on the full screen preference, adds the joystick view, hides the button
 * flipper and shows play.
 */
package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

    /**
     * Each array holds x, y pairs in overlay pixels, which draw sends as one stroke.
     */
    private static final float[] N = {0, 300, 0, 0, 200, 300, 200, 0};
    private static final float[] S = {200, 40, 120, 0, 40, 40, 40, 120, 200, 200, 200, 280, 120, 320, 40, 280};
    private static final float[] C = {250, 40, 130, 0, 20, 80, 20, 220, 130, 300, 250, 260};

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void lettersOnTheAppleScreenToggleButtonsAndSoftKeyboardAndChooseAKeyboard() throws Exception {
        // Set before the Host is built so that the activity is created in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        host = new Host();
        InputMethodManager keyboard = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        draw(S);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        draw(S);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The keyboard chooser is the input method service's to show: a stand-in hears the call.
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        Class<?> service = Class.forName("com.android.internal.view.IInputMethodManager");
        // Kept so the finally block puts the real service back even if drawing fails.
        Object real = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
        List<String> calls = new ArrayList<>();
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[] {service}, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
        try {
            draw(C);
        } finally {
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", real);
        }
        assertEquals(List.of("showInputMethodPickerFromClient"), calls);

        host.activity.findViewById(R.id.powerButton).performClick();
        assertNull(host.activity.findViewById(R.id.joystickview));
        draw(N);
        assertTrue(Prefs.loadPrefDesireFullScreen(host.activity));
        assertNotNull(host.activity.findViewById(R.id.joystickview));
        assertEquals(View.GONE, host.activity.findViewById(R.id.ViewFlipper01).getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.playButton).getVisibility());
    }

    // A stroke through the points, drawn on the overlay over the Apple screen.
    private void draw(float[] points) throws InterruptedException {
        GestureOverlayView overlay = host.activity.findViewById(R.id.gestures);
        long start = SystemClock.uptimeMillis();
        // Runs points.length / 2 + 1 times, and the extra last pass sends UP at the final point
        // because at stops at points.length - 2. N's eight values give DOWN at (0,300), three
        // MOVEs, then UP at (200,0).
        for (int i = 0; i <= points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int at = Math.min(i, points.length - 2);
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, action, points[at], points[at + 1], 0));
        }
        // Gives the app 600 ms to act on the finished stroke before the caller checks.
        host.run(600);
    }
}
