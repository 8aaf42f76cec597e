/*
 * Drives two app starts under Robolectric: a first Host with no ROM installed, then a fresh
 * MainActivity built after a pause state has been written. The first start checks the main screen,
 * the 13 drawer entries, the five storage folders and the ROM-needed dialog. It then installs a
 * ROM the app does not recognise, powers on, and writes the pause file with the core's
 * jniSaveState followed by State.saveState. The second start must call the ROM bad, restore state
 * 2 with Play shown and Power hidden, and drop one input device listener when destroyed.
 */
package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startShowsTheMainScreenMakesTheFoldersChecksTheRomAndRestoresThePauseState() throws Exception {
        host = new Host();
        assertNotNull(host.main());
        assertEquals("cAndy Apple", ((TextView) host.activity.findViewById(R.id.toolbartitle)).getText().toString());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.powerButton).getVisibility());
        assertEquals(13, ((ListView) host.activity.findViewById(R.id.lvDrawer)).getAdapter().getCount());
        for (String folder : new String[] {"diskettes", "db", "screencaps", "savedstate", "roms"})
            assertTrue(folder, new File(Environment.getExternalStorageDirectory(), "candyapple/" + folder).isDirectory());
        // No ROM is installed yet, so the first start must raise the ROM-needed dialog;
        // ShadowAlertDialog hands back the latest dialog shown.
        assertEquals("Apple //e ROM Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A ROM file of the tests' own is not the expected one; a pause state as the app saves it.
        Host.installRom(new byte[16384]);
        host.activity.findViewById(R.id.powerButton).performClick();
        host.run(100);
        String pauseState = CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state";
        host.main().jniSaveState(pauseState);
        State.saveState(pauseState, host.activity, host.main(), host.view(), false);
        host.close();

        // setup() takes the new activity through create, start and resume, then the window focus
        // change is delivered; this start finds the ROM and pause file left in storage by the
        // first.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        MainActivity again = controller.get();
        assertEquals("Apple //e ROM Looks Bad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, ((CandyAppleMain) again.getFragmentManager().findFragmentByTag("camain.tag")).getCurrentState());
        assertEquals(View.VISIBLE, again.findViewById(R.id.playButton).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.powerButton).getVisibility());

        // Destroyed, the activity no longer listens for game controllers.
        Class<?> global = Class.forName("android.hardware.input.InputManagerGlobal");
        Field field = global.getDeclaredField("mInputDeviceListeners");
        field.setAccessible(true);
        // getInstance is static, so invoke takes null as its receiver; the list is the live one,
        // so its size can be read again after destroy.
        List<?> listeners = (List<?>) field.get(global.getMethod("getInstance").invoke(null));
        // Counting before destroy keeps the check independent of any other listeners already
        // registered.
        int listening = listeners.size();
        controller.destroy();
        assertEquals(listening - 1, listeners.size());
    }
}
