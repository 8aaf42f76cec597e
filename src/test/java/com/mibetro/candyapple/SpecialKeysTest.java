package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Toolbar;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialKeysTest {

    // The test's own ROM, at $F800 from reset: INC $0401 (counts resets); then each key read from
    // $C000 is cleared from the keyboard and shown at $0400, the first place of the text screen.
    private static final int[] PROGRAM = {0xEE, 0x01, 0x04, 0xAD, 0x00, 0xC0, 0x10, 0xFB, 0x8D, 0x10, 0xC0, 0x8D, 0x00, 0x04, 0x80, 0xF3};

    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void eachButtonSendsItsKeyResetResetsAndCtrlSendsALetterOnly() throws Exception {
        host = new Host();
        // The image maps $C000-$FFFF, so PROGRAM at index $3800 sits at $F800.
        byte[] rom = new byte[16384];
        for (int i = 0; i < PROGRAM.length; i++)
            rom[0x3800 + i] = (byte) PROGRAM[i];
        // $FFFD is the reset vector's high byte. Its low byte stays 0, so reset jumps to $F800.
        rom[0x3FFD] = (byte) 0xF8;
        Host.installRom(rom);
        host.activity.findViewById(R.id.powerButton).performClick();
        host.run(200);
        int[][] keys = {{R.id.skbuttonr1b2, 0x1B}, {R.id.skbuttonr1b3, 0x0B}, {R.id.skbuttonr1b4, 0x09},
                {R.id.skbuttonr2b2, 0x08}, {R.id.skbuttonr2b3, 0x0A}, {R.id.skbuttonr2b4, 0x15}};
        for (int[] key : keys) {
            press(key[0]);
            // A key waiting at $C000 has bit 7 set, and the program stores it as it was read:
            // Escape $1B shows as $9B.
            assertEquals(key[1] | 0x80, ram(0x400));
        }
        assertEquals(1, ram(0x401));
        // This button resets the machine, so the INC at $F800 runs again.
        press(R.id.skbuttonr1b1);
        assertEquals(2, ram(0x401));

        for (String typed : new String[] {"c", "1"}) {
            press(R.id.skbuttonr2b1);
            ((EditText) host.activity.findViewById(R.id.ctrlchar)).setText(typed);
            host.activity.findViewById(R.id.actionButton).performClick();
            host.run(200);
            // Ctrl with c sends $03, shown as $83. With 1 nothing is sent, so $0400 keeps the $83.
            assertEquals(0x83, ram(0x400));
        }
        // Neither Ctrl entry reset the machine.
        assertEquals(2, ram(0x401));
        assertEquals(0, host.activity.getFragmentManager().getBackStackEntryCount());
    }

    // Menu > Special Keys, then the button.
    private void press(int button) throws InterruptedException {
        host.run(20);
        ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        host.run(20);
        host.activity.findViewById(button).performClick();
        host.run(200);
    }

    // A byte of main RAM, from a state file of the core: its machine part (size at offset 8,
    // from offset 12) ends with main RAM and then aux RAM, 64 KB each.
    private int ram(int address) throws Exception {
        File file = new File(host.activity.getCacheDir(), "ram.state");
        host.main().jniSaveState(file.getPath());
        ByteBuffer state = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // Main RAM begins 0x20000 bytes before the end of the machine part. With that part's size
        // S, $0400 lies at 12 + S - 0x20000 + 0x400. ByteBuffer reads S big-endian.
        return state.get(12 + state.getInt(8) - 0x20000 + address) & 0xFF;
    }
}
