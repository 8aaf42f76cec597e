package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Button mapping end to end: a mapped button sends its key to the Apple, and the mapping is kept
 * in the preferences and under the diskette's path in the database. CLEAR on one diskette leaves
 * another diskette's mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonMappingTest {

    private Host host;

    @After
    public void close() {
        host.close();
    }

    // A ROM that puts "A" in the screen's second character and, over and over, $C000 (the last
    // key) in its first: F800: LDA #$C1; STA $0401; LDA $C000; STA $0400; JMP $F805.
    private static byte[] keyRom() {
        byte[] rom = new byte[16384];
        byte[] program = {(byte) 0xA9, (byte) 0xC1, (byte) 0x8D, 0x01, 0x04, (byte) 0xAD, 0x00, (byte) 0xC0,
                (byte) 0x8D, 0x00, 0x04, 0x4C, 0x05, (byte) 0xF8};
        // The ROM fills $C000-$FFFF, so $F800 is offset $3800 within it.
        System.arraycopy(program, 0, rom, 0x3800, program.length);
        // High byte of the 6502 reset vector at $FFFC-$FFFD. The low byte stays 0, so reset starts
        // at $F800.
        rom[0x3FFD] = (byte) 0xF8;
        return rom;
    }

    // Whether the first two characters on the Apple's screen (14 dots by 8 lines each) look alike.
    private boolean firstTwoCharactersAlike() {
        int[] screen = host.view().displayImageBuffer;
        for (int line = 0; line < 8; line++)
            for (int dot = 0; dot < 14; dot++)
                if (screen[line * 560 + dot] != screen[line * 560 + 14 + dot])
                    return false;
        return true;
    }

    // Button Mapping from the drawer, and a tap on a button there, which opens the Action screen.
    private ButtonMapper2 tapInMapping(int button) {
        host.activity.dlDrawer.selectDrawerItem(3);
        shadowOf(getMainLooper()).idle();
        ((ButtonMapper1) host.activity.getFragmentManager().findFragmentByTag("bm1.tag")).button[button].performClick();
        shadowOf(getMainLooper()).idle();
        return (ButtonMapper2) host.activity.getFragmentManager().findFragmentByTag("bm2.tag");
    }

    @Test
    public void mappedButtonSendsItsKeyIsKeptWithTheDisketteAndClearHidesIt() throws Exception {
        host = new Host();
        Host.installRom(keyRom());
        File diskette = new File(CandyAppleMain.sdcardPathPrefix, "candyapple/diskettes/blank.dsk");
        // 35 tracks of 16 sectors of 256 bytes give 143360.
        Files.write(diskette.toPath(), new byte[143360]);
        CandyAppleMain main = host.main();
        main.disketteInsert(diskette.getPath(), 1, false); // power cycles: the Apple runs the ROM
        host.run(500);
        // No key has been pressed yet, so the first character differs from the "A" in the second.
        assertFalse(firstTwoCharactersAlike());
        assertEquals(View.INVISIBLE, main.button[0].getVisibility());

        tapInMapping(0).getListView().performItemClick(null, 0, 0); // "A"
        host.activity.findViewById(R.id.actionButton).performClick(); // MAP
        host.activity.getFragmentManager().popBackStackImmediate(); // back to the Apple
        assertEquals(View.VISIBLE, main.button[0].getVisibility());
        assertEquals("A", main.button[0].getText().toString());
        // Only a press is sent, with no release, and the key must reach $C000 from that alone.
        main.button[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.run(500);
        assertTrue(firstTwoCharactersAlike());
        assertEquals('A', Prefs.loadPrefButtonAppleValue(host.activity, 0));
        assertEquals("A", Prefs.loadPrefButtonDisplay(host.activity, 0));
        assertEquals('A', DataBase.readProfileValuesFromDB(diskette.getPath())[0]);
        assertEquals("A", DataBase.readProfileStringsFromDB(diskette.getPath())[0]);

        // CLEAR on another diskette; the first one's mapping comes back with it from the database.
        File other = new File(diskette.getParent(), "other.dsk");
        Files.write(other.toPath(), new byte[143360]);
        main.disketteInsert(other.getPath(), 1, false);
        // This only opens the Action screen for button 0. CLEAR then applies to the diskette now
        // in drive 1.
        tapInMapping(0);
        host.activity.findViewById(R.id.saveButton).performClick(); // CLEAR
        assertEquals(View.INVISIBLE, main.button[0].getVisibility());
        host.activity.getFragmentManager().popBackStackImmediate();
        // Reinserting brings the first diskette's mapping back from the database.
        main.disketteInsert(diskette.getPath(), 1, false);
        assertEquals(View.VISIBLE, main.button[0].getVisibility());
        assertEquals("A", main.button[0].getText().toString());
    }
}
