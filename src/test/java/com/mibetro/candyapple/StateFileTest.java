package com.mibetro.candyapple;

import static com.mibetro.candyapple.DisketteTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// State files: Save State and Load State from the drawer, and the core's part of the file.
@RunWith(RobolectricTestRunner.class)
public class StateFileTest {

    @Before
    public void start() throws Exception {
        // host is DisketteTest's static field, reached through the static import, so the helpers
        // act on this activity.
        host = new Host();
        Host.installRom(ROM);
    }

    @After
    public void close() {
        host.close();
    }

    static void drawerItem(int position) {
        ListView list = host.activity.findViewById(R.id.lvDrawer);
        // No item view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        idle();
    }

    // The boot program waits for keys after its work and fills the screen with each key's code.
    @Test
    public void loadStateGivesBackTheRunningMachineItsDiskettesAndScreen() throws Exception {
        byte[] dsk = image(DOS), po = image(PRODOS);
        File saved = new File(CandyAppleMain.sdcardPathPrefix, "candyapple/savedstate");
        assertTrue(saved.delete()); // with the folder gone, Save State says it failed
        drawerItem(4);
        tap(R.id.saveButton);
        assertEquals("There was a problem saving the Apple state.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        saved.mkdir();
        drawerItem(4); // Save State with no diskette in drive 1: the name shown is the one written
        assertEquals("nodiskette.state", ((TextView) host.activity.findViewById(R.id.ssvfilename)).getText().toString());
        tap(R.id.saveButton);
        assertTrue(new File(saved, "nodiskette.state").exists());
        file("s.dsk", dsk);
        file("t.po", po);
        insert("t.po", 2, false);
        insert("s.dsk", 1, true);
        assertEquals(WHITE, shown(5000, 0));
        CAView.apple.setKeyPress('L');
        int colour = shown(5000, WHITE);
        // Kept to compare with the screen that Load State restores.
        int[] screen = host.view().displayImageBuffer.clone();
        tap(R.id.pauseButton);
        drawerItem(4); // Save State
        tap(R.id.saveButton);
        drawerItem(4); // again, with a date stamp in the name
        host.activity.findViewById(R.id.buttondatestamp).performClick();
        tap(R.id.saveButton);
        // Drive 1 holds s.dsk, so both saves are named after S: S.state and S-<stamp>.state.
        assertEquals(2, saved.list((dir, name) -> name.matches("S(-.+)?\\.state")).length);
        // With drive 2 emptied and the machine off, only Load State can bring back both drives and
        // the screen.
        menu("Eject");
        answer(DialogInterface.BUTTON_NEUTRAL);
        menu("Power Off");
        assertEquals("D2 no diskette", drawer(R.id.disketteTwo));
        drawerItem(5); // Load State
        pick(((StateLoad) host.activity.getFragmentManager().findFragmentByTag("loadState.tag")).getListView(), "S.state");
        // Delete after loading, so S.state must be gone afterwards.
        host.activity.findViewById(R.id.deletecheckbox).performClick();
        tap(R.id.actionButton);
        assertFalse(new File(saved, "S.state").exists());
        assertArrayEquals(screen, host.view().displayImageBuffer);
        assertEquals("D1 S", drawer(R.id.disketteOne));
        assertEquals("D2 T", drawer(R.id.disketteTwo));
        assertArrayEquals(written(dsk, DOS), drive(1));
        assertArrayEquals(po, drive(2));
        tap(R.id.playButton);
        host.run(1000);
        assertEquals(colour, shown(100, 0)); // not white: no new boot
        CAView.apple.setKeyPress(']');
        // A key now changes the screen, so the restored machine runs on.
        assertNotEquals(0, shown(5000, colour));
    }

    // Created or truncated, 161968 bytes, version 3 (big-endian) at offset 4.
    @Test
    public void theCoresPartOfAStateIs161968BytesWithVersion3AtOffset4() throws Exception {
        File f = new File(CandyAppleMain.sdcardPathPrefix, "x.state");
        host.main().jniSaveState(f.getPath());
        byte[] state = Files.readAllBytes(f.toPath());
        // A longer file is in the way, and the next save must truncate it, as the length check
        // shows.
        Files.write(f.toPath(), new byte[200000]);
        host.main().jniSaveState(f.getPath());
        assertEquals(161968, state.length);
        assertEquals(161968, f.length());
        // ByteBuffer reads big-endian by default.
        assertEquals(3, ByteBuffer.wrap(state).getInt(4));
    }
}
