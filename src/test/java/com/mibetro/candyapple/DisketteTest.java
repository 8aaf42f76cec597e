package com.mibetro.candyapple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Diskettes in the two drives: Diskette > Load in each image form, the Apple booting and writing
// them, write-back on Pause, Eject, a bad file; then the rules under them, through the library.
@RunWith(RobolectricTestRunner.class)
public class DisketteTest {

    // The tests' ROM of part 1, its reset code a jump to the slot 6 boot ROM.
    static final byte[] ROM = TestRom.rom("4C 00 C6"); // JMP $C600

    // The boot program, physical sectors 0 and 1 of track 0. It copies sector 3's data field over
    // sector 2's, then track 0's nibbles to tracks 1, 34 and 32, stepping the head, and fills the
    // lo-res screen white if the drive takes writes, grey if it is write protected; then each key
    // fills it with the key's code. Slot 6: $C0EC data, $C0ED/$C0EF Q6/Q7 on, $C0EE Q7 off.
    static final byte[] PROGRAM = hex(
        "02" +                   // 0800        .byte 2                               the boot ROM reads physical 0, 1
        "8D50C0" +               // 0801        STA $C050                             lo-res graphics
        "A9AB850A850B206308" +   // 0804        LDA #$AB; STA $0A; STA $0B; JSR FIND  sector 3: AB AB
        "209A08" +               // 080D        JSR DATA                              its data field to $1000
        "A9AA850B206308" +       // 0810        LDA #$AA; STA $0B; JSR FIND           sector 2: AB AA
        "20B808" +               // 0817        JSR WR                                written over sector 2's
        "20FC08" +               // 081A        JSR RAW                               track 0 to $1200-$2BFF
        "A202203D09201009" +     // 081D        LDX #2; JSR IN; JSR WRAW              track 1
        "A247203D09201009" +     // 0825        LDX #71; JSR IN; JSR WRAW             stops at track 34
        "A205204609201009" +     // 082D        LDX #5; JSR OUT; JSR WRAW             track 32
        "ADE8C0" +               // 0835        LDA $C0E8                             motor off
        "ADEDC0ADEEC03004" +     // 0838        LDA $C0ED; LDA $C0EE; BMI PROT        write protect sense
        "A9FFD002" +             // 0840        LDA #$FF; BNE FILL                    writable: white
        "A955" +                 // 0844 PROT:  LDA #$55                              protected: grey
        "A0008406A204" +         // 0846 FILL:  LDY #0; STY $06; LDX #4               A to $0400-$07FF
        "8607" +                 // 084C F1:    STX $07
        "9106C8D0FBE8E008" +     // 084E F2:    STA ($06),Y; INY; BNE F2; INX; CPX #8
        "D0F4" +                 // 0856        BNE F1
        "AD00C010FB8D10C0" +     // 0858 KEY:   LDA $C000; BPL KEY; STA $C010         a key: its code
        "4C4608" +               // 0860        JMP FILL
        // FIND: up to the last nibble of the address field of the sector in $0A $0B
        "208608C996D0F9" +       // 0863 FIND:  JSR PRO; CMP #$96; BNE FIND
        "A204207F08209408C50A" + // 086A        LDX #4; JSR SKIP; JSR RD; CMP $0A     volume, track
        "D0ED209408C50BD0E6" +   // 0874        BNE FIND; JSR RD; CMP $0B; BNE FIND
        "A204" +                 // 087D        LDX #4                                checksum, DE AA
        "209408CAD0FA60" +       // 087F SKIP:  JSR RD; DEX; BNE SKIP; RTS
        // PRO: the nibble after D5 AA; RD: the next nibble
        "209408" +               // 0886 PRO:   JSR RD
        "C9D5D0F9209408C9AA" +   // 0889 PRO1:  CMP #$D5; BNE PRO; JSR RD; CMP #$AA
        "D0F5" +                 // 0892        BNE PRO1
        "ADECC010FB60" +         // 0894 RD:    LDA $C0EC; BPL RD; RTS
        // DATA: the next data field's 343 nibbles to $1000
        "208608C9ADD0F9A000" +   // 089A DATA:  JSR PRO; CMP #$AD; BNE DATA; LDY #0
        "209408990010C8D0F7" +   // 08A3 D1:    JSR RD; STA $1000,Y; INY; BNE D1
        "209408990011C8C057" +   // 08AC D2:    JSR RD; STA $1100,Y; INY; CPY #$57
        "D0F560" +               // 08B5        BNE D2; RTS
        // WR: sync nibbles over the address field's last and the gap, a data field from $1000
        "202D09A000A9FFA207" +   // 08B8 WR:    JSR WON; LDY #0; LDA #$FF; LDX #7
        "8DEDC0CAD0FAA9D5" +     // 08C1 W1:    STA $C0ED; DEX; BNE W1; LDA #$D5
        "8DEDC0A9AA8DEDC0" +     // 08C9        STA $C0ED; LDA #$AA; STA $C0ED
        "A9AD8DEDC0" +           // 08D1        LDA #$AD; STA $C0ED
        "B900108DEDC0C8D0F7" +   // 08D6 W2:    LDA $1000,Y; STA $C0ED; INY; BNE W2
        "B900118DEDC0C8C057" +   // 08DF W3:    LDA $1100,Y; STA $C0ED; INY; CPY #$57
        "D0F5A9DE8DEDC0A9AA" +   // 08E8        BNE W3; LDA #$DE; STA $C0ED; LDA #$AA
        "8DEDC0A9EB8DEDC0" +     // 08F1        STA $C0ED; LDA #$EB; STA $C0ED
        "4C2609" +               // 08F9        JMP ROFF
        // RAW: a track's 6656 nibbles to $1200-$2BFF; WRAW writes them back
        "203409" +               // 08FC RAW:   JSR PAGE
        "2094089108C8D0F8" +     // 08FF R1:    JSR RD; STA ($08),Y; INY; BNE R1
        "E609A509C92CD0F0" +     // 0907        INC $09; LDA $09; CMP #$2C; BNE R1
        "60" +                   // 090F        RTS
        "202D09203409" +         // 0910 WRAW:  JSR WON; JSR PAGE
        "B1088DEDC0C8D0F8" +     // 0916 W4:    LDA ($08),Y; STA $C0ED; INY; BNE W4
        "E609A509C92CD0F0" +     // 091E        INC $09; LDA $09; CMP #$2C; BNE W4
        "ADEEC0ADECC060" +       // 0926 ROFF:  LDA $C0EE; LDA $C0EC; RTS             read
        "ADEDC0ADEFC060" +       // 092D WON:   LDA $C0ED; LDA $C0EF; RTS             write
        "A0008408A9128509" +     // 0934 PAGE:  LDY #0; STY $08; LDA #$12; STA $09
        "60" +                   // 093C        RTS
        // IN, OUT: X half tracks in, out; $0C: the phase last on
        "E60C204F09CAD0F860" +   // 093D IN:    INC $0C; JSR PHASE; DEX; BNE IN; RTS
        "C60C204F09CAD0F860" +   // 0946 OUT:   DEC $0C; JSR PHASE; DEX; BNE OUT; RTS
        "A50C29030AA8" +         // 094F PHASE: LDA $0C; AND #3; ASL A; TAY           phase on, off
        "B9E1C0B9E0C060");       // 0955        LDA $C0E1,Y; LDA $C0E0,Y; RTS

    // Physical sector -> sector of the track in the image, for .dsk and .po files.
    static final int[] DOS = {0, 7, 14, 6, 13, 5, 12, 4, 11, 3, 10, 2, 9, 1, 8, 15};
    /**
     * Physical sector 1 is image sector 7 in DOS order and 8 in ProDOS order.
     */
    static final int[] PRODOS = {0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15};
    // The 64 6-and-2 nibbles.
    static final String GCR = "96979A9B9D9E9FA6A7ABACADAEAFB2B3B4B5B6B7B9BABBBCBDBEBFCBCDCECFD3D6D7D9"
            + "DADBDCDDDEDFE5E6E7E9EAEBECEDEEEFF2F3F4F5F6F7F9FAFBFCFDFEFF";
    /**
     * The colours that FILL's $FF and $55 show across the screen.
     */
    static final int WHITE = 0xFFFFFF, GREY = 0x808080;

    /**
     * Static so the static helpers below can reach it. A fresh one is made before each test.
     */
    static Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        Host.installRom(ROM);
    }

    @After
    public void close() {
        host.close();
    }

    static byte[] hex(String s) {
        // Two hex digits make one byte, and an odd last digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // A 143360-byte image in the given order: random sectors and the boot program.
    static byte[] image(int[] order) {
        byte[] img = new byte[143360];
        // Seeded with order[1], so the DOS and ProDOS images differ and each comes out the same on
        // every run.
        new Random(order[1]).nextBytes(img);
        // Physical sector 0 is image sector 0 in both orders.
        System.arraycopy(PROGRAM, 0, img, 0, 256);
        // The rest of the program, under 256 bytes, goes to physical sector 1, which the boot ROM
        // reads second.
        System.arraycopy(PROGRAM, 256, img, order[1] * 256, PROGRAM.length - 256);
        return img;
    }

    // What the boot program makes of a writable image.
    static byte[] written(byte[] img, int[] order) {
        byte[] out = img.clone();
        // The sector copy comes first because the program copies sector 3 over 2 before it reads
        // track 0 raw, so the copied tracks carry the change.
        System.arraycopy(img, order[3] * 256, out, order[2] * 256, 256);
        for (int t : new int[] {1, 34, 32})
            System.arraycopy(out, 0, out, t * 4096, 4096);
        return out;
    }

    // A .dsk as a .nib: 35 tracks of 6656 nibbles, 16 sectors each (address field, volume 254;
    // data field: 86 nibbles of the bytes' low bit pairs, swapped, then their high six bits, each
    // sent XORed with the one before, and a checksum).
    static byte[] nib(byte[] dsk) {
        // 35 tracks × 6656 nibbles = 232960.
        byte[] out = new byte[232960];
        // The 0xFF bytes left between and after the fields are sync. Each sector takes 16 + 14 + 6
        // + 3 + 343 + 3 = 385 nibbles, which is 6160 of a track's 6656.
        Arrays.fill(out, (byte) 0xFF);
        for (int t = 0; t < 35; t++)
            for (int p = 0, n = t * 6656; p < 16; p++) {
                // The address checksum is volume ^ track ^ sector. base is the sector's offset in
                // the .dsk.
                int c = 254 ^ t ^ p, prev = 0, base = (t * 16 + DOS[p]) * 256;
                // Each address byte goes as two nibbles, odd bits then even bits, both ORed with
                // $AA. Volume 254 becomes FF FE.
                n = put(out, n + 16, 0xD5, 0xAA, 0x96, 0xFF, 0xFE, t >> 1 | 0xAA, t | 0xAA, p >> 1 | 0xAA,
                        p | 0xAA, c >> 1 | 0xAA, c | 0xAA, 0xDE, 0xAA, 0xEB);
                n = put(out, n + 6, 0xD5, 0xAA, 0xAD);
                int[] v = new int[342];
                for (int i = 0; i < 256; i++) {
                    int b = dsk[base + i] & 0xFF;
                    // Bits 0 and 1 are swapped and put into pair i / 86 (0, 1 or 2) of v[i % 86].
                    // A byte of 1 at i = 0 puts 2 in v[0].
                    v[i % 86] |= ((b & 1) << 1 | (b >> 1 & 1)) << i / 86 * 2;
                    v[86 + i] = b >> 2;
                }
                for (int x : v) {
                    // Each nibble carries its value XORed with the value before, starting from 0.
                    n = put(out, n, gcr(x ^ prev));
                    prev = x;
                }
                // The checksum is the last value itself, so the running XOR of all 343 nibbles
                // comes to 0.
                n = put(out, n, gcr(prev), 0xDE, 0xAA, 0xEB);
            }
        return out;
    }

    static int gcr(int v) {
        // The nibble for a 6-bit value 0-63. Each entry in GCR is two hex digits.
        return Integer.parseInt(GCR.substring(2 * v, 2 * v + 2), 16);
    }

    static int put(byte[] out, int n, int... b) {
        for (int x : b)
            out[n++] = (byte) x;
        return n;
    }

    // A diskette file: gzipped for .gz, for .zip one entry of the same name but .po.
    static File file(String name, byte[] data) throws Exception {
        File f = new File(CandyAppleMain.sdcardPathPrefix + "/candyapple/diskettes", name);
        OutputStream out = new FileOutputStream(f);
        if (name.endsWith(".gz"))
            out = new GZIPOutputStream(out);
        if (name.endsWith(".zip")) {
            ZipOutputStream zip = new ZipOutputStream(out);
            // The entry is named .po, so the image inside is taken in ProDOS order.
            zip.putNextEntry(new ZipEntry(name.replace(".zip", ".po")));
            out = zip;
        }
        out.write(data);
        out.close();
        return f;
    }

    static byte[] read(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        if (f.getName().endsWith(".gz"))
            in = new GZIPInputStream(in);
        if (f.getName().endsWith(".zip")) {
            in = new ZipInputStream(in);
            // Write-back must keep the entry's .po name.
            assertEquals(f.getName().replace(".zip", ".po"), ((ZipInputStream) in).getNextEntry().getName());
        }
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void tap(int id) {
        host.activity.findViewById(id).performClick();
        idle();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    // The options menu as MainActivity prepares it; Load and Eject are in its Diskette menu.
    static void menu(String title) {
        RoboMenu menu = new RoboMenu(host.activity);
        host.activity.onPrepareOptionsMenu(menu);
        RoboMenu diskette = (RoboMenu) menu.findMenuItem("Diskette").getSubMenu();
        // Use a top-level item with that title if there is one, otherwise the Diskette submenu's.
        host.activity.onOptionsItemSelected(menu.findMenuItem(title) != null ? menu.findMenuItem(title) : diskette.findMenuItem(title));
        idle();
    }

    static void pick(ListView list, String entry) {
        int i = 0;
        // The entry must be in the adapter, because nothing stops the loop at its end.
        while (!entry.equals(list.getAdapter().getItem(i)))
            i++;
        list.performItemClick(null, i, i);
        idle();
    }

    // Diskette > Load: the file in the list, drive and read-only or read/write, INSERT.
    static void insert(String name, int drive, boolean rw) {
        menu("Load");
        InsertDiskette load = (InsertDiskette) host.activity.getFragmentManager().findFragmentByTag("ld.tag");
        pick(load.getListView(), name);
        (drive == 1 ? load.drive1RadioButton : load.drive2RadioButton).performClick();
        (rw ? load.readwriteRadioButton : load.readonlyRadioButton).performClick();
        tap(R.id.actionButton);
    }

    // A line of the drawer's header: R.id.disketteOne or disketteTwo.
    static String drawer(int id) {
        ListView list = host.activity.findViewById(R.id.lvDrawer);
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    // The colour the Apple's screen is all of, other than black and other, within ms; 0 if none.
    static int shown(long ms, int other) throws Exception {
        // Polls by wall time, running the Apple 50 ms at a time, until the whole screen is one
        // colour.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            host.run(50);
            int[] screen = host.view().displayImageBuffer;
            int c = screen[0], i = 0;
            while (i < screen.length && screen[i] == c)
                i++;
            // Black is the screen before the program fills it, and other rules out one more
            // colour.
            if (i == screen.length && c != 0 && c != other)
                return c;
        }
        return 0;
    }

    // The 143360-byte image in a drive, as the library gives it back.
    static byte[] drive(int drive) {
        ByteBuffer buf = ByteBuffer.allocateDirect(143360);
        host.view().jnisavediskette(buf, drive, 143360);
        byte[] img = new byte[143360];
        buf.get(img);
        return img;
    }

    // The image in drive 1 through the library, the Apple powered on; the image once the program
    // has filled the screen with colour.
    static byte[] boot(byte[] img, String name, int rw, int colour) throws Exception {
        // rw is 1 for a writable drive and 0 for a write-protected one, as the tests pass it.
        host.view().jniloaddiskette(ByteBuffer.allocateDirect(img.length).put(img), 1, name, rw, img.length);
        host.main().powerOn();
        assertEquals(colour, shown(5000, 0));
        // Stopping the thread keeps the image still while it is read back.
        host.view().getThread().doStop();
        return drive(1);
    }

    @Test
    public void eachFormBootsFromDisketteLoadAndTheDrawerNamesIt() throws Exception {
        String[] names = {"a.dsk", "b.po", "c.nib", "d.dsk.gz", "e.zip"};
        byte[] dsk = image(DOS);
        file(names[0], dsk);
        file(names[1], image(PRODOS));
        file(names[2], nib(dsk));
        file(names[3], dsk);
        file(names[4], image(PRODOS));
        for (int i = 0; i < names.length; i++) {
            // The odd indexes, b.po and d.dsk.gz, go in read/write and show white. The rest go in
            // read-only and show grey.
            insert(names[i], 1, i % 2 == 1);
            assertEquals(names[i], i % 2 == 1 ? WHITE : GREY, shown(5000, 0));
            // The drawer shows the name upper-cased, without its extensions: d.dsk.gz is "D1 D".
            assertEquals("D1 " + (char) ('A' + i), drawer(R.id.disketteOne));
        }
        insert("a.dsk", 2, true); // the Apple boots drive 1's again
        assertEquals(GREY, shown(5000, 0));
        assertEquals("D2 A", drawer(R.id.disketteTwo));
    }

    @Test
    public void theApplesWritesReachTheFileOnPauseInItsFormatAndCompression() throws Exception {
        for (String name : new String[] {"w.dsk.gz", "w.zip"}) {
            int[] order = name.endsWith(".zip") ? PRODOS : DOS;
            byte[] img = image(order);
            File f = file(name, img);
            insert(name, 1, true);
            assertEquals(WHITE, shown(5000, 0));
            tap(R.id.pauseButton);
            // Pause writes the image back gzipped or zipped, as the file was, and in the file's
            // sector order.
            assertArrayEquals(name, written(img, order), read(f));
        }
    }

    @Test
    public void aReadOnlyDisketteFileStaysAsItWas() throws Exception {
        byte[] img = image(DOS);
        File f = file("r.dsk", img);
        insert("r.dsk", 1, false);
        assertEquals(GREY, shown(5000, 0));
        tap(R.id.pauseButton);
        // A read-only file keeps its bytes even after the Apple's writes.
        assertArrayEquals(img, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void ejectEmptiesTheDrive() throws Exception {
        file("x.dsk", image(DOS));
        insert("x.dsk", 1, false);
        assertEquals(GREY, shown(5000, 0));
        menu("Eject");
        // Confirms the Eject dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("D1 no diskette", drawer(R.id.disketteOne));
        menu("Power Off");
        tap(R.id.powerButton);
        assertEquals(0, shown(1000, 0)); // the boot ROM waits for a diskette
    }

    @Test
    public void aShortDskGivesTheFailedToLoadToast() throws Exception {
        // One byte short of 143360.
        file("s.dsk", new byte[143359]);
        insert("s.dsk", 1, true);
        assertTrue(ShadowToast.showedCustomToast(
                "The diskette failed to load.  It has a bad filesize or reading it generated an error.", R.id.toast_text));
        assertEquals("D1 no diskette", drawer(R.id.disketteOne));
    }

    // Sector 3's data field, encoded by the core, read and written by the Apple as sector 2's, and
    // whole tracks, decoded back, in both orders; the tracks written show where the head went:
    // two half tracks in to track 1, stopped at track 34, five half tracks out to track 32.
    @Test
    public void sectorsRoundTripThroughNibblesInBothOrdersAndTheHeadStepsBetweenTracks() throws Exception {
        for (int[] order : new int[][] {DOS, PRODOS}) {
            byte[] img = image(order), want = written(img, order);
            byte[] back = boot(img, order == DOS ? "x.dsk" : "x.po", 1, WHITE);
            for (int t = 0; t < 35; t++)
                assertArrayEquals("track " + t, Arrays.copyOfRange(want, t << 12, t + 1 << 12),
                        Arrays.copyOfRange(back, t << 12, t + 1 << 12));
        }
    }

    // A write-protected drive says so (bit 7 of the sense) and its image takes none of the writes.
    @Test
    public void aWriteProtectedDriveSaysSoAndTakesNoWrites() throws Exception {
        byte[] img = image(DOS);
        // When write protected, the image comes back exactly as it was loaded.
        assertArrayEquals(img, boot(img, "x.dsk", 0, GREY));
    }
}
