package com.mibetro.candyapple;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

// A ROM of the tests' own, hand-assembled, and a reader of the Apple screen that knows the core's
// glyphs only from what the core drew for REF.
final class TestRom {

    static final String REF = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ /.:";

    // At $FE00, CLS: the text page blank, REF (at $FF80) on row 23. At $FE1F, SHOW: zero page
    // $00-$27 in hex on rows 0 and 8, two digits a byte, by DIGIT at $FE39.
    private static final String LIB = "@FE00"
            + " A9 A0 A2 00" //           LDA #$A0; LDX #0
            + " 9D 00 04 9D 00 05" //     FE04: STA $400,X; STA $500,X
            + " 9D 00 06 9D 00 07" //     STA $600,X; STA $700,X
            + " E8 D0 F1 A2 27" //        INX; BNE FE04; LDX #39
            + " BD 80 FF 9D D0 07" //     FE15: LDA $FF80,X; STA $7D0,X
            + " CA 10 F7 60" //           DEX; BPL FE15; RTS
            + " A2 00 A0 00" //           FE1F SHOW: LDX #0; LDY #0
            + " B5 00 4A 4A 4A 4A" //     FE23: LDA $00,X; LSR x4
            + " 20 39 FE B5 00 29 0F" //  JSR DIGIT; LDA $00,X; AND #$0F
            + " 20 39 FE E8 E0 28" //     JSR DIGIT; INX; CPX #40
            + " D0 EB 60" //              BNE FE23; RTS
            + " DA AA BD 80 FF" //        FE39 DIGIT: PHX; TAX; LDA $FF80,X
            + " 99 00 04 C8 FA 60"; //    STA $400,Y; INY; PLX; RTS

    // The 16 KB image from $C000: LIB, REF, the code (hex bytes from $F000, or from the address
    // after an @), and the reset, NMI and IRQ vectors pointing to $F000.
    static byte[] rom(String code) {
        byte[] rom = new byte[16384];
        int at = 0;
        // An @ token moves the write index to its address minus $C000: @F000 gives $3000 and @FE00
        // gives $3E00.
        for (String b : (LIB + " @F000 " + code).trim().split("\\s+"))
            if (b.startsWith("@"))
                at = Integer.parseInt(b.substring(1), 16) - 0xC000;
            else
                rom[at++] = (byte) Integer.parseInt(b, 16);
        for (int i = 0; i < 40; i++)
            rom[0x3F80 + i] = (byte) (REF.charAt(i) | 0x80);
        // Indexes $3FFB, $3FFD and $3FFF are the high bytes of the NMI, reset and IRQ vectors.
        // Their low bytes stay 0, which gives $F000.
        for (int i = 0x3FFB; i < 0x4000; i += 2)
            rom[i] = (byte) 0xF0;
        return rom;
    }

    // Powers on the core with rom and runs it for one slice, as EmAppleII does.
    static int[] boot(CAView view, byte[] rom) {
        view.jniloadrom(ByteBuffer.allocateDirect(16384).put(rom), 4);
        view.jnistartup();
        return slice(0);
    }

    // One 50 ms slice with key (0 none); returns the screen drawn after it.
    static int[] slice(int key) {
        int[] screen = new int[560 * 192];
        new EmAppleII().jnicpurun(50000, key, screen);
        return screen;
    }

    // The dots lit in a character cell from pixel x of a text row: w 14 for 40 columns, 7 for 80.
    static String cell(int[] screen, int row, int x, int w) {
        StringBuilder dots = new StringBuilder();
        for (int y = row * 8; y < row * 8 + 8; y++)
            for (int d = 0; d < 7; d++)
                dots.append(screen[y * 560 + x + d * w / 7] != 0 ? '#' : '.');
        return dots.toString();
    }

    // A text row read against the glyphs the core drew for REF on row 23 of ref; '?' where none fits.
    static String text(int[] ref, int[] screen, int row, int w) {
        Map<String, Character> glyphs = new HashMap<>();
        for (int c = 0; c < 40; c++)
            glyphs.put(cell(ref, 23, c * 14, 14), REF.charAt(c));
        StringBuilder text = new StringBuilder();
        for (int x = 0; x < 560; x += w)
            text.append(glyphs.getOrDefault(cell(screen, row, x, w), '?'));
        return text.toString();
    }

    // What SHOW printed: the bytes of zero page $00-$27 in hex, "00 1F ...".
    static String shown(int[] screen) {
        // SHOW writes 80 characters from $400, and $428 starts row 8, so rows 0 and 8 hold 20
        // bytes each. The lookahead puts a space after each pair but the last.
        return (text(screen, screen, 0, 14) + text(screen, screen, 8, 14)).replaceAll("(..)(?!$)", "$1 ");
    }
}
