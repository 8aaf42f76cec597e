package com.mibetro.candyapple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules the Apple's jobs rest on: programs of the tests' own run on the core after the app's
// start, through the app's CAView and EmAppleII, and what they leave on the screen is read back.
@RunWith(RobolectricTestRunner.class)
public class AppleRulesTest {

    // Each result goes to zero page, which SHOW prints in hex; the expected byte is in brackets.
    static final String CPU = "20 00 FE" //     JSR CLS
            + " A9 04 48 28 A9 00 08 68 85 00" // LDA #4; PHA; PLP; LDA #0; PHP; PLA; STA $00 [36: Z I B U]
            + " 18 A9 50 69 50 85 01" //    CLC; LDA #$50; ADC #$50; STA $01 [A0]
            + " 08 68 85 02" //             PHP; PLA; STA $02 [F4: N V]
            + " 38 A9 D0 E9 70 85 03" //    SEC; LDA #$D0; SBC #$70; STA $03 [60]
            + " 08 68 85 04" //             PHP; PLA; STA $04 [75: V C]
            + " B8 A9 40 C9 41 08 68 85 05" // CLV; LDA #$40; CMP #$41; PHP; PLA; STA $05 [B4: N]
            + " F8 18 A9 19 69 28 85 06" // SED; CLC; LDA #$19; ADC #$28; STA $06 [47]
            + " 38 A9 99 69 00 85 07" //    SEC; LDA #$99; ADC #0; STA $07 [00]
            + " 08 68 85 08" //             PHP; PLA; STA $08 [3F: D Z C, valid in decimal on the 65C02]
            + " 38 A9 42 E9 13 85 09" //    SEC; LDA #$42; SBC #$13; STA $09 [29]
            + " 38 A9 10 E9 20 85 0A" //    SEC; LDA #$10; SBC #$20; STA $0A [90]
            + " 08 68 85 0B D8" //          PHP; PLA; STA $0B [BC: N D, borrow]; CLD
            + " A9 5A 8D 10 11" //          LDA #$5A; STA $1110
            + " A2 20 BD F0 10 85 0C" //    LDX #$20; LDA $10F0,X; STA $0C [5A]
            + " A9 A5 85 30 A2 40" //       LDA #$A5; STA $30; LDX #$40
            + " B5 F0 85 0D" //             LDA $F0,X (wraps to $30); STA $0D [A5]
            + " A9 F0 85 E0 A9 10 85 E1" // LDA #$F0; STA $E0; LDA #$10; STA $E1
            + " A0 20 B1 E0 85 0E" //       LDY #$20; LDA ($E0),Y; STA $0E [5A]
            + " A2 00 20 E0 F0 84 0F" //    LDX #0; JSR WATCH; STY $0F [D8: 13 cycles a round]
            + " A2 20 20 E0 F0 84 10" //    LDX #$20; JSR WATCH; STY $10 [C9: 14, page crossed]
            + " A2 00 20 F8 F1 84 11" //    LDX #0; JSR WATCH2; STY $11 [C9: 14, branch to another page]
            + " A9 FF 85 12 64 12" //       LDA #$FF; STA $12; STZ $12 [00]
            + " A2 3C DA 7A 84 13" //       LDX #$3C; PHX; PLY; STY $13 [3C]
            + " A9 7F 1A 85 14" //          LDA #$7F; INC A; STA $14 [80]
            + " A9 F0 85 15 A9 0F 04 15" // LDA #$F0; STA $15; LDA #$0F; TSB $15
            + " A9 81 14 15" //             LDA #$81; TRB $15 [7E]
            + " A9 C3 8D F0 10 B2 E0 85 16" // LDA #$C3; STA $10F0; LDA ($E0); STA $16 [C3]
            + " A9 C0 48 28 A9 0F" //       LDA #$C0; PHA; PLP; LDA #$0F
            + " 89 F0 08 68 85 17" //       BIT #$F0; PHP; PLA; STA $17 [72: only Z from BIT #]
            + " A2 02 7C FE F3" //          LDX #2; JMP ($F3FE,X) -> F0C4
            + " A2 EE 86 18" //             LDX #$EE; F0C4: STX $18 [02]
            + " A2 19 6C FF F4" //          LDX #$19; JMP ($F4FF) -> F0CD, high byte from $F500
            + " A2 DD 86 19" //             LDX #$DD; F0CD: STX $19 [19]
            + " A2 00 02 E8 03 5C E8 E8" // LDX #0; undefined opcodes: 02 (2 bytes), 03 (1), 5C (3)
            + " 44 E8 86 1A" //             44 (2); STX $1A [00]
            + " 20 1F FE 80 FE" //          JSR SHOW; BRA *
            + " AD 70 C0 A0 00" //          F0E0 WATCH: LDA $C070; LDY #0 (paddle 0 at 255: 2805 cycles)
            + " BD F0 10 C8 2C 64 C0 30 F7 60" // F0E5: LDA $10F0,X; INY; BIT $C064; BMI F0E5; RTS
            + " @F1F8 AD 70 C0 A0 00" //    WATCH2: LDA $C070; LDY #0
            + " BD F0 10 C8 2C 64 C0 30 F7 60" // F1FD: LDA $10F0,X; INY; BIT $C064; BMI F1FD; RTS
            + " @F400 C4 F0 @F4FF CD F0";

    static final String MEMORY = "20 00 FE" //  JSR CLS
            + " A9 11 8D 00 20 8D 05 C0" // LDA #$11; STA $2000; STA RAMWRT on
            + " A9 22 8D 00 20 AD 14 C0 85 02" // LDA #$22; STA $2000 (aux); LDA RDRAMWRT; STA $02 [80]
            + " 8D 04 C0 AD 00 20 85 00" // STA RAMWRT off; LDA $2000; STA $00 [11]
            + " 8D 03 C0 AD 00 20" //       STA RAMRD on; LDA $2000
            + " AE 13 C0 8D 02 C0" //       LDX RDRAMRD; STA RAMRD off
            + " 85 01 86 03" //             STA $01 [22]; STX $03 [80]
            + " A9 44 85 04" //             LDA #$44; STA $04 [44]
            + " 8D 09 C0 A9 55 A6 04 85 04" // STA ALTZP on; LDA #$55; LDX $04; STA $04
            + " AC 16 C0 8D 08 C0" //       LDY RDALTZP; STA ALTZP off
            + " 86 05 84 06" //             STX $05 [00]; STY $06 [80]
            + " 8D 09 C0 A5 04 8D 08 C0 85 07" // STA ALTZP on; LDA $04; STA ALTZP off; STA $07 [55]
            + " 8D 01 C0 8D 55 C0" //       STA 80STORE on; STA PAGE2
            + " A9 66 8D 00 06 8D 54 C0" // LDA #$66; STA $600 (aux); STA PAGE1
            + " 8D 05 C0 A9 77 8D 00 06" // STA RAMWRT on; LDA #$77; STA $600 (main all the same)
            + " 8D 04 C0 8D 55 C0" //       STA RAMWRT off; STA PAGE2
            + " AD 00 06 85 08" //          LDA $600; STA $08 [66]
            + " 8D 54 C0 AD 00 06 85 09" // STA PAGE1; LDA $600; STA $09 [77]
            + " 8D 57 C0 8D 55 C0" //       STA HIRES; STA PAGE2
            + " AD 00 20 85 0A" //          LDA $2000; STA $0A [22: aux]
            + " 8D 54 C0 8D 56 C0" //       STA PAGE1; STA LORES
            + " 8D 00 C0 8D 07 C0" //       STA 80STORE off; STA INTCXROM on
            + " 4C 00 C8" //                JMP $C800, the internal ROM, out of the language card's way
            + " 8D 06 C0 20 1F FE 80 FE" // F091: STA INTCXROM off; JSR SHOW; BRA *
            + " @C800 AD 15 C0 85 14" //    LDA RDCXROM; STA $14 [80]
            + " AD 8B C0 AD 8B C0" //       LDA $C08B twice: bank 1 RAM, writable
            + " A9 D1 8D 00 D0 8D 00 E0" // LDA #$D1; STA $D000; STA $E000
            + " AD 83 C0 AD 83 C0" //       LDA $C083 twice: bank 2 RAM, writable
            + " A9 D2 8D 00 D0 AD 80 C0" // LDA #$D2; STA $D000; LDA $C080: bank 2 RAM, read only
            + " A9 99 8D 00 D0 AD 00 D0" // LDA #$99; STA $D000; LDA $D000
            + " 85 0B" //                   STA $0B [D2]
            + " AD 88 C0 AD 00 D0 85 0C" // LDA $C088: bank 1; LDA $D000; STA $0C [D1]
            + " AD 80 C0 AD 00 E0 85 0D" // LDA $C080: bank 2; LDA $E000; STA $0D [D1]
            + " AD 11 C0 85 0E" //          LDA RDLCBNK2; STA $0E [80]
            + " AD 12 C0 85 0F" //          LDA RDLCRAM; STA $0F [80]
            + " AD 82 C0 AD 00 D0 85 10" // LDA $C082: ROM; LDA $D000; STA $10 [AB]
            + " AD 12 C0 85 11" //          LDA RDLCRAM; STA $11 [00]
            + " 8D 09 C0 AD 8B C0 AD 8B C0" // STA ALTZP on; LDA $C08B twice
            + " A9 A1 8D 00 D0" //          LDA #$A1; STA $D000 (aux bank 1)
            + " 8D 08 C0 AD 00 D0 85 12" // STA ALTZP off; LDA $D000; STA $12 [D1]
            + " 8D 09 C0 AE 00 D0" //       STA ALTZP on; LDX $D000
            + " 8D 08 C0 86 13" //          STA ALTZP off; STX $13 [A1]
            + " AD 82 C0 4C 91 F0" //       LDA $C082; JMP F091
            + " @D000 AB";

    // Sets up text, lo-res and hi-res memory, then writes the soft switch $C000 + (key & $7F) for
    // each key.
    static final String DRAW = "20 00 FE" //    JSR CLS
            + " A9 31 8D 00 04 A9 B1 8D 01 04" // LDA #$31 (inverse 1); STA $400; LDA #$B1; STA $401
            + " 8D 05 C0 A2 0F A0 00" //    STA RAMWRT on; LDX #15; LDY #0
            + " BD 80 FF 99 D0 07 C8 CA 10 F6" // F014: LDA REF,X; STA $7D0,Y (aux); INY; DEX; BPL F014
            + " 8D 04 C0 A2 00 8A" //       STA RAMWRT off; LDX #0; TXA
            + " 9D 80 04 18 69 11" //       F024: STA $480,X (row 1); CLC; ADC #$11
            + " E8 E0 10 D0 F5" //          INX; CPX #16; BNE F024
            + " A9 F0 8D A0 04" //          LDA #$F0; STA $4A0
            + " A9 7F 8D 00 20 8D 01 24" // LDA #$7F; STA $2000; STA $2401
            + " A9 55 8D 02 20 A9 2A 8D 04 20" // LDA #$55; STA $2002; LDA #$2A; STA $2004
            + " A9 D5 8D 06 20 A9 AA 8D 08 20" // LDA #$D5; STA $2006; LDA #$AA; STA $2008
            + " AD 00 C0 10 FB 8D 10 C0" // F050: LDA $C000; BPL F050; STA $C010
            + " 29 7F AA 9D 00 C0 80 F0"; // AND #$7F; TAX; STA $C000,X; BRA F050

    Host host;

    @Before
    public void start() {
        host = new Host();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void cpuFlagsDecimalPageCrossingAnd65C02() {
        CAView view = host.view();
        // Paddle 0 at 255, the position the WATCH rounds in CPU count against.
        view.joy0Pos = 255;
        view.jnijoystick(255, 128, 0, 0);
        int[] screen = TestRom.boot(view, TestRom.rom(CPU));
        // 27 bytes at three characters each, less the last space: 80. D8 is 2805 cycles over 13 a
        // round, 216 rounds; C9 is 2805 over 14, 201 rounds.
        assertEquals("36 A0 F4 60 75 B4 47 00 3F 29 90 BC 5A A5 5A D8 C9 C9 00 3C 80 7E C3 72 02 19 00",
                TestRom.shown(screen).substring(0, 80));
    }

    @Test
    public void memoryAuxAndLanguageCard() {
        int[] screen = TestRom.boot(host.view(), TestRom.rom(MEMORY));
        // 21 bytes at three characters each, less the last space: 62.
        assertEquals("11 22 80 80 44 00 80 55 66 77 22 D2 D1 D1 80 80 AB 00 D1 A1 80",
                TestRom.shown(screen).substring(0, 62));
    }

    @Test
    public void drawingTextLoresHiresMixed() {
        int[] text = TestRom.boot(host.view(), TestRom.rom(DRAW));
        assertEquals(TestRom.REF, TestRom.text(text, text, 23, 14));
        String normal = TestRom.cell(text, 0, 14, 14);
        // Swapping '#' and '.' through '-' turns the normal '1' at $401 into the inverse one
        // expected at $400.
        assertEquals(normal.replace('#', '-').replace('.', '#').replace('-', '.'), TestRom.cell(text, 0, 0, 14));
        // 80 columns: aux, then main
        assertEquals("F0E1D2C3B4A5968778695A4B3C2D1E0F", TestRom.text(text, TestRom.slice(0x0D), 23, 7).substring(0, 32));
        // The result is not checked; the $C00C write matters for the slices after it.
        TestRom.slice(0x0C);
        int[] lores = TestRom.slice(0x50);
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            int colour = lores[8 * 560 + i * 14];
            for (int y = 8; y < 16; y++)
                for (int x = i * 14; x < i * 14 + 14; x++)
                    assertEquals(colour, lores[y * 560 + x]);
            colours.add(colour);
        }
        assertEquals(16, colours.size());
        // Colour 0 is black and colour 15 white.
        assertEquals(0, lores[8 * 560]);
        assertEquals(0xFFFFFF, lores[8 * 560 + 15 * 14]);
        // Colours 5 and 10 must be greys, their red, green and blue bytes equal.
        for (int grey : new int[] {lores[8 * 560 + 5 * 14], lores[8 * 560 + 10 * 14]})
            assertTrue((grey & 0xFF) == (grey >> 8 & 0xFF) && (grey & 0xFF) == grey >> 16);
        assertEquals(0, lores[11 * 560 + 32 * 14]);
        assertEquals(0xFFFFFF, lores[12 * 560 + 32 * 14]);
        int[] hires = TestRom.slice(0x57);
        assertNotEquals(TestRom.REF, TestRom.text(text, hires, 23, 14));
        assertEquals(0xFFFFFF, hires[6]);
        assertEquals(0, hires[20]);
        assertEquals(0xFFFFFF, hires[560 + 20]);
        colours.clear();
        // x 34, 62, 90 and 118 fall in the bytes at $2002, $2004, $2006 and $2008, one pattern
        // each, which must give four colours besides black and white.
        for (int x = 34; x < 120; x += 28)
            colours.add(hires[x]);
        colours.removeAll(Set.of(0, 0xFFFFFF));
        assertEquals(4, colours.size());
        // Mixed mode keeps row 23 as text while the top stays hi-res, so REF reads back and dot 6
        // is still white.
        int[] mixed = TestRom.slice(0x53);
        assertEquals(TestRom.REF, TestRom.text(text, mixed, 23, 14));
        assertEquals(0xFFFFFF, mixed[6]);
    }
}
