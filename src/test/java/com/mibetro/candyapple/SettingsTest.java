/*
 * Checks that flipping each check box and choosing a video mode in Settings changes the static
 * fields and the colour of the screen that the emulator reads. It also provides open, tap and
 * choose, which other tests use to reach Settings through the drawer.
 */
package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    // Settings, from the drawer.
    static PrefsFragment open(Host host) {
        // Drawer item 2 opens Settings, and idle() commits the fragment.
        host.activity.dlDrawer.selectDrawerItem(2);
        shadowOf(getMainLooper()).idle();
        PrefsFragment settings = (PrefsFragment) host.activity.getFragmentManager().findFragmentByTag("settings.tag");
        // The fragment must be resumed before its preferences are found and clicked.
        assertTrue(settings.isResumed());
        return settings;
    }

    // A tap on a check box turns it over.
    static void tap(PrefsFragment settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    // What a choice in a list's dialog does (under Robolectric that dialog does not close on a choice).
    static void choose(PrefsFragment settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
    }

    @Test
    public void eachSettingReachesWhatReadsIt() throws Exception {
        host = new Host();
        host.activity.findViewById(R.id.powerButton).performClick();
        // Half a second of running lets the default ROM draw text, so litColour has a lit dot to
        // find.
        host.run(500);
        int colour = litColour();
        // By default all of these are on except the left controller joystick.
        assertTrue(CAView.wantSound && CAView.diskBoh && !CAView.useLeftControllerJoystick
                && CandyAppleMain.rememberButtons && CAView.powerCycleDiskette);
        PrefsFragment settings = open(host);
        tap(settings, "speaker_");
        tap(settings, "diskboh_");
        tap(settings, "controllerleftjoystick_");
        tap(settings, "rememberbuttons_");
        tap(settings, "powercyclediskette_");
        // Video mode "1" is meant to change the colour of lit dots, which the check below
        // confirms.
        choose(settings, "videomodenew_", "1");
        assertFalse(CAView.wantSound || CAView.diskBoh || !CAView.useLeftControllerJoystick
                || CandyAppleMain.rememberButtons || CAView.powerCycleDiskette);
        // Another half second redraws the screen in the new mode before the colour is compared.
        host.run(500);
        assertNotEquals(colour, litColour());
    }

    // The colour of the first lit dot of the Apple's screen (the default ROM's text).
    private int litColour() {
        for (int dot : host.view().displayImageBuffer)
            if ((dot & 0xFFFFFF) != 0)
                return dot & 0xFFFFFF;
        throw new AssertionError("screen dark");
    }
}
