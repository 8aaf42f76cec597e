package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

// The Apple's jobs as a user runs them: the toolbar's Power, Pause and Play, the keyboard, the
// on-screen buttons, the joysticks, the speaker and the video mode setting.
@RunWith(RobolectricTestRunner.class)
public class AppleJobsTest {

    // Shows the last key (zp $00), paddles 0 and 1 ($01, $02), buttons 0 and 1 ($03, $04) and a
    // count of its rounds ($05), and clicks the speaker once a round.
    static final String ECHO = "20 00 FE" //   JSR CLS
            + " AD 00 C0 10 05" //         F003: LDA $C000; BPL F00D
            + " 8D 10 C0 85 00" //         STA $C010; STA $00
            + " A2 00 20 2E F0 84 01" //   F00D: LDX #0; JSR PREAD; STY $01
            + " E8 20 2E F0 84 02" //      INX; JSR PREAD; STY $02
            + " AD 61 C0 85 03" //         LDA $C061; STA $03
            + " AD 62 C0 85 04" //         LDA $C062; STA $04
            + " E6 05 8D 30 C0" //         INC $05; STA $C030
            + " 20 1F FE 80 D5" //         JSR SHOW; BRA F003
            + " AD 70 C0 A0 00" //         F02E PREAD: LDA $C070; LDY #0
            + " BD 64 C0 10 04" //         F033: LDA $C064,X; BPL F03C
            + " C8 D0 F8 88 60"; //        INY; BNE F033; DEY; F03C: RTS

    /**
     * A fresh Host for every test, closed after it.
     */
    Host host;

    @Before
    public void start() {
        host = new Host();
    }

    @After
    public void stop() {
        host.close();
    }

    private void power() throws InterruptedException {
        host.activity.findViewById(R.id.powerButton).performClick();
        // Waits until the screen has any lit dot, then lets the Apple run 100 ms more.
        expect(false, () -> Arrays.stream(host.view().displayImageBuffer).allMatch(dot -> dot == 0));
        host.run(100);
    }

    // Lets the Apple run until read gives expected, for at most 3 s, and checks it.
    private <T> void expect(T expected, Supplier<T> read) throws InterruptedException {
        // 60 rounds of 50 ms make the 3 s; the assert then reports the last read.
        for (int i = 0; i < 60 && !expected.equals(read.get()); i++)
            host.run(50);
        assertEquals(expected, read.get());
    }

    // What ECHO shows of its bytes from the one at on: key, paddles 0 and 1, buttons 0 and 1, count.
    private String echo(int at, int bytes) {
        // Each byte shows as three characters, "XX ": echo(1, 3) takes characters 3 to 11 and
        // drops the trailing space, e.g. "FF FF 00".
        return TestRom.shown(host.view().displayImageBuffer.clone()).substring(at * 3, at * 3 + bytes * 3 - 1);
    }

    private void touch(int id, int action, int x, int y) {
        host.activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void powerOnShowsTheDefaultRomMessage() throws Exception {
        byte[] half = new byte[16384]; // a ROM file short of the 32 KB read is not loaded
        half[0x2000] = 0x4C;
        Host.installRomFile(half);
        power();
        // A copy, since the same view is booted again below for the reference glyphs.
        int[] screen = host.view().displayImageBuffer.clone();
        host.close();
        int[] ref = TestRom.boot(host.view(), TestRom.rom(ECHO));
        assertEquals("APPLE //E ROM NEEDED", TestRom.text(ref, screen, 11, 14).trim());
    }

    @Test
    public void keyboardAndOnScreenButtonsType() throws Exception {
        Host.installRom(TestRom.rom(ECHO));
        power();
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // E1 is 'a' (0x61) with bit 7 set, as ECHO stores the key straight from $C000; no shift,
        // so lowercase.
        expect("E1", () -> echo(0, 1));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)); // input profile: Ctrl-A
        // 81 is Ctrl-A (0x01) with bit 7 set.
        expect("81", () -> echo(0, 1));
        touch(R.id.buttonb2, MotionEvent.ACTION_DOWN, 1, 1); // I
        // C9 is 'I' (0x49) with bit 7 set.
        expect("C9", () -> echo(0, 1));
    }

    @Test
    public void joysticksReadBack() throws Exception {
        Host.installRom(TestRom.rom(ECHO));
        power();
        // The touchscreen joystick's page, drawn; 3x3 by default, its button 0 bottom left.
        ((ViewFlipper) host.activity.findViewById(R.id.ViewFlipper01)).setDisplayedChild(3);
        host.run(50);
        View stick = host.activity.findViewById(R.id.joystickview);
        int right = stick.getWidth() - 1, bottom = stick.getHeight() - 1;
        stick.draw(new Canvas(Bitmap.createBitmap(right + 1, bottom + 1, Bitmap.Config.ARGB_8888)));
        touch(R.id.joystickview, MotionEvent.ACTION_DOWN, right, bottom);
        // echo(1, 3) is paddle 0, paddle 1 and button 0: bottom right gives both paddles FF with
        // the button up.
        expect("FF FF 00", () -> echo(1, 3));
        touch(R.id.joystickview, MotionEvent.ACTION_UP, right, bottom);
        touch(R.id.joystickview, MotionEvent.ACTION_DOWN, 1, bottom);
        // On button 0 its bit 7 reads 80, and the paddles read 7F after the release.
        expect("7F 7F 80", () -> echo(1, 3));
        touch(R.id.joystickview, MotionEvent.ACTION_UP, 1, bottom);
        // A game controller's right stick and left trigger.
        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_Z, -1);
        axes.setAxisValue(MotionEvent.AXIS_RZ, 1);
        axes.setAxisValue(MotionEvent.AXIS_LTRIGGER, 1);
        host.activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {axes}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        // AXIS_Z -1 drives paddle 0 to 00, AXIS_RZ 1 paddle 1 to FF, and the left trigger holds
        // button 0 at 80.
        expect("00 FF 80", () -> echo(1, 3));
        // An on-screen button mapped to the joystick action "1 right".
        host.main().buttonAppleValue[1] = 203;
        touch(R.id.buttonb2, MotionEvent.ACTION_DOWN, 1, 1);
        // Paddle 0 goes to FF while paddle 1 and button 0 keep the controller's FF and 80.
        expect("FF FF 80", () -> echo(1, 3));
    }

    @Test
    public void speakerGivesSamples() throws Exception {
        Host.installRom(TestRom.rom(ECHO));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Gathers every sample written to any AudioTrack while the Apple runs.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> played.write(bytes, 0, bytes.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            power();
            // 8-bit samples, silence 0x80
            expect(true, () -> new String(played.toByteArray(), StandardCharsets.ISO_8859_1).chars().anyMatch(b -> b != 0x80));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void pauseStopsAndPlayGoesOn() throws Exception {
        Host.installRom(TestRom.rom(ECHO));
        power();
        expect(true, () -> CAView.soundSynced);
        expect(false, () -> CAView.soundSynced); // the speaker's feeder resyncs, for 800 ms at least
        host.activity.findViewById(R.id.pauseButton).performClick();
        // Reads the private field by name; renaming it in SoundThreader breaks this test.
        Field field = SoundThreader.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread feeder = (Thread) field.get(CAView.soundo);
        // Waits at most 200 ms for the feeder to end.
        feeder.join(200);
        assertFalse(feeder.isAlive()); // and stops with the Apple
        // $05 counts ECHO's rounds, so it must not move over 300 ms while paused.
        String count = echo(5, 1);
        host.run(300);
        assertEquals(count, echo(5, 1));
        host.activity.findViewById(R.id.playButton).performClick();
        // Play resumes the loop, so the count moves again within 3 s.
        expect(false, () -> echo(5, 1).equals(count));
    }

    @Test
    public void videoModeSettingChangesTheColours() throws Exception {
        power();
        // The default video mode draws the message white.
        assertEquals(0xFFFFFF, lit());
        // commit writes before returning, and updateSettings is called by hand since no
        // PrefsFragment is open to pass the change on.
        host.activity.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString("videomodenew_", "1").commit();
        host.activity.updateSettings("videomodenew_");
        expect(true, () -> lit() != 0xFFFFFF && lit() != 0);
    }

    // The colour of the first dot lit on text row 11, where the default ROM's message is.
    private int lit() {
        int[] screen = host.view().displayImageBuffer.clone();
        // 560 dots a line and 8 lines a text row: row 11 spans dots 49280 to 53759.
        return Arrays.stream(screen, 11 * 8 * 560, 12 * 8 * 560).filter(dot -> dot != 0).findFirst().orElse(0);
    }
}
