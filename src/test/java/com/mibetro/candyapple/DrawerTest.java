/*
 * Opens the drawer with the toolbar's home item and checks the Apple's state and the header row's
 * two drive lines. With the Apple powered on, the first opening leaves state 2, with play shown
 * and pause gone, and both lines red with no diskette. After diskettes go into both drives, a
 * later opening shows names taken from the files: black for drive 1, and red for drive 2, the one
 * inserted with the last argument true.
 */
package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void openingPausesTheAppleAndShowsTheDiskettesInTheirColours() throws Exception {
        host = new Host();
        host.activity.findViewById(R.id.powerButton).performClick();
        host.run(100);
        shadowOf(host.activity).clickMenuItem(android.R.id.home);
        host.run(20);
        assertEquals(2, host.main().getCurrentState());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.playButton).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.pauseButton).getVisibility());
        check(R.id.disketteOne, "D1 no diskette", R.color.caRed);
        check(R.id.disketteTwo, "D2 no diskette", R.color.caRed);

        shadowOf(host.activity).clickMenuItem(android.R.id.home);
        for (int drive = 1; drive <= 2; drive++) {
            File diskette = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/diskettes/space_game_" + drive + ".dsk");
            Files.write(diskette.toPath(), new byte[143360]);
            // The name shown comes from the file's name, so space_game_1.dsk appears as Space Game
            // 1.
            host.main().disketteInsert(diskette.getPath(), drive, drive == 2);
        }
        shadowOf(host.activity).clickMenuItem(android.R.id.home);
        host.run(20);
        check(R.id.disketteOne, "D1 Space Game 1", R.color.caBlack);
        check(R.id.disketteTwo, "D2 Space Game 2", R.color.caRed);
    }

    // The drive's line in the drawer's header row.
    private void check(int drive, String text, int colour) {
        // Child 0 of the drawer's list is the header row that holds both drive lines.
        TextView line = ((ListView) host.activity.findViewById(R.id.lvDrawer)).getChildAt(0).findViewById(drive);
        assertEquals(text, line.getText().toString());
        // getColor resolves the resource id to the same colour int that the TextView reports.
        assertEquals(host.activity.getColor(colour), line.getCurrentTextColor());
    }
}
