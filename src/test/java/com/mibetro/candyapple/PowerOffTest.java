/*
 * Follows the options menu and the power buttons through power on, pause, a diskette insert and
 * Power Off, comparing the menu titles as titles flattens them. Power Off must leave the Apple in
 * neither state 2 nor state 3, show only the power button and delete pauseSave.state. After that,
 * the confirmed item 7 takes Eject out of the Diskette submenu again.
 */
package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Toolbar;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PowerOffTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void powerOffStopsTheAppleShowsPowerAndDeletesThePauseState() throws Exception {
        host = new Host();
        // Before power on, the menu has only the Diskette submenu.
        assertEquals("Diskette[Load Label ] ", menu());
        host.activity.findViewById(R.id.powerButton).performClick();
        // Power on adds Power Off and Special Keys.
        assertEquals("Power Off Diskette[Load Label ] Special Keys ", menu());
        host.activity.findViewById(R.id.pauseButton).performClick();
        // Pausing drops Special Keys.
        assertEquals("Power Off Diskette[Load Label ] ", menu());

        File diskette = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/diskettes/game.dsk");
        Files.write(diskette.toPath(), new byte[143360]);
        host.main().disketteInsert(diskette.getPath(), 2, false);
        host.activity.supportInvalidateOptionsMenu(); // as the Insert screen does when it closes
        assertTrue(menu().contains("Diskette[Load Eject Label ]"));

        File pauseState = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/savedstate/pauseSave.state");
        // One byte is enough, because only the file's existence is checked afterwards.
        Files.write(pauseState.toPath(), new byte[1]);
        toolbar().getMenu().performIdentifierAction(5, 0);
        // run(20) lets the main looper carry out what the item posts before the states and views
        // are read.
        host.run(20);
        assertTrue(host.main().getCurrentState() != 2 && host.main().getCurrentState() != 3);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.powerButton).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.pauseButton).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.playButton).getVisibility());
        assertFalse(pauseState.exists());
        assertEquals("Diskette[Load Eject Label ] ", menu());
        toolbar().getMenu().performIdentifierAction(7, 0);
        // The newest dialog's positive button confirms the item, after which Eject is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Diskette[Load Label ] ", menu());
    }

    private Toolbar toolbar() {
        return host.activity.findViewById(R.id.toolbar);
    }

    // The options menu as the app last prepared it: titles, a submenu's in brackets.
    private String menu() throws InterruptedException {
        host.run(20);
        return titles(toolbar().getMenu());
    }

    /**
     * Recurses into submenus: each title is followed by a space and a submenu is shown in
     * brackets, for example "Diskette[Load Label ] ".
     */
    private static String titles(Menu menu) {
        String titles = "";
        for (int i = 0; i < menu.size(); i++)
            titles += menu.getItem(i).getTitle() + (menu.getItem(i).hasSubMenu() ? "[" + titles(menu.getItem(i).getSubMenu()) + "]" : "") + " ";
        return titles;
    }
}
