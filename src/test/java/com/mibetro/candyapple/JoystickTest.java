package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.mibetro.candyapple.MultiTouchControllerTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {

    private Host host;
    private JoystickView joystick;
    private int left, top, side, buttonX, buttonY;

    @After
    public void close() {
        host.close();
    }

    // Flips to the joystick page (the one before the first) and draws it.
    private void showJoystick() {
        host.main().viewFlipper.showPrevious();
        // Lets the flip's queued work run before the view is looked up and measured.
        shadowOf(getMainLooper()).idle();
        joystick = host.activity.findViewById(R.id.joystickview);
        draw();
    }

    // Drawing places the joystick square at the bottom right and the buttons at the bottom left.
    private void draw() {
        // These must match where JoystickView draws, or the touches miss. For 1080x720: min 720,
        // side 360, left 660, top 300, buttonX 120, buttonY 600.
        int width = joystick.getWidth(), height = joystick.getHeight(), min = Math.min(width, height);
        // Drawn first because drawing places the controls that the touches below aim at.
        joystick.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        side = min / 2;
        left = width - side - min / 12;
        top = height - side - min / 12;
        buttonX = min / 6;
        buttonY = height - min / 6;
    }

    // Points of the joystick square, sixths of its side in from its left or top.
    private float x(int sixths) {
        // With side 360, x(1) is left+60 (first cell of a 3x3) and x(5) is left+300 (last cell).
        return left + side * sixths / 6f;
    }

    private float y(int sixths) {
        return top + side * sixths / 6f;
    }

    private String paddles() {
        CAView view = host.view();
        return view.joy0Pos + "," + view.joy1Pos + " " + view.joy0Button + "," + view.joy1Button;
    }

    @Test
    public void oneAndTwoFingersMoveThePaddlesAndPressTheButton() {
        host = new Host();
        showJoystick();
        assertTrue(CandyAppleMain.touchscreenJoystick);
        // 3x3, the default: the far corner cell, then a second finger on the button.
        joystick.dispatchTouchEvent(touch(ACTION_DOWN, 0, x(5), y(5)));
        // The format is joy0Pos,joy1Pos, then joy0Button,joy1Button.
        assertEquals("255,255 0,0", paddles());
        joystick.dispatchTouchEvent(touch(ACTION_POINTER_DOWN, 1, x(5), y(5), buttonX, buttonY));
        assertEquals("255,255 128,0", paddles());
        joystick.dispatchTouchEvent(touch(ACTION_MOVE, 0, x(1), y(1), buttonX, buttonY));
        assertEquals("0,0 128,0", paddles());
        joystick.dispatchTouchEvent(touch(ACTION_POINTER_UP, 0, x(1), y(1), buttonX, buttonY));
        // The stick finger lifts while the button finger stays: the paddles return to centre and
        // the button stays pressed.
        assertEquals("127,127 128,0", paddles());
        joystick.dispatchTouchEvent(touch(ACTION_UP, 0, buttonX, buttonY));
        assertEquals("127,127 0,0", paddles());
        // Laid out again at a new size, the controls move with it.
        joystick.layout(0, 0, joystick.getWidth(), joystick.getHeight() * 3 / 4);
        draw();
        joystick.dispatchTouchEvent(touch(ACTION_DOWN, 0, x(5), y(5)));
        assertEquals("255,255 0,0", paddles());
    }

    @Test
    public void settingsChangeTheJoystickTypeSecondButtonAndVisibility() throws Exception {
        host = new Host();
        PrefsFragment settings = SettingsTest.open(host);
        SettingsTest.choose(settings, "tsjoysticktypenew_", "1");
        SettingsTest.tap(settings, "tssecondbutton_");
        SettingsTest.tap(settings, "tsshowjoystick_");
        host.activity.getFragmentManager().popBackStackImmediate();
        showJoystick();
        // Read by name through reflection: renaming the field fails here at run time, not at
        // compile time.
        Field shown = JoystickView.class.getDeclaredField("showJoystick");
        shown.setAccessible(true);
        assertFalse(shown.getBoolean(joystick));
        // Regular: a sixth of the way in is a sixth of the range; the corner is the second button.
        joystick.dispatchTouchEvent(touch(ACTION_DOWN, 0, x(1), y(1)));
        joystick.dispatchTouchEvent(touch(ACTION_POINTER_DOWN, 1, x(1), y(1), buttonX, buttonY));
        // A sixth of the 0-255 range is about 42, so any two-digit value is accepted. The press
        // registers as the second button.
        assertTrue(paddles(), paddles().matches("[1-9]\\d,[1-9]\\d 0,128"));
        joystick.dispatchTouchEvent(touch(ACTION_UP, 0, x(1), y(1)));
        // Type "0" turns the touchscreen joystick off; touches then leave the paddles centred and
        // the buttons up.
        SettingsTest.choose(SettingsTest.open(host), "tsjoysticktypenew_", "0");
        assertFalse(CandyAppleMain.touchscreenJoystick);
        joystick.dispatchTouchEvent(touch(ACTION_DOWN, 0, x(5), y(5)));
        assertEquals("127,127 0,0", paddles());
    }
}
