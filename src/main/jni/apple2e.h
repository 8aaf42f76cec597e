/*
 * apple2e.h: what apple2e.c (memory, soft switches, JNI), cpu6502.c and video.c share.
 */
#ifndef APPLE2E_H
#define APPLE2E_H

#include "core.h"

/* The //e soft switches, one byte each (0 off, 1 on). */
struct softswitches {
	uint8_t store80, ramrd, ramwrt, intcxrom, altzp, slotc3rom, col80, altchar;
	uint8_t text, mixed, page2, hires, dhires;
	uint8_t intc8rom;                        /* $C800-$CFFF internal ROM, set by $C3xx, cleared by $CFFF */
	uint8_t lcram, lcwrite, lcprewrite, lcbank2; /* language card: read RAM, write RAM, first write access, bank 2 */
};

/* The 65C02 registers. */
struct cpu {
	uint16_t pc;
	uint8_t a, x, y, s, p;
};

/* Each 64 KB bank keeps language card bank 1 ($D000-$DFFF) at $C000-$CFFF, which is never RAM otherwise. */
extern uint8_t main_ram[0x10000], aux_ram[0x10000];
extern uint8_t rom[0x4000];                  /* $C000-$FFFF */
extern struct softswitches sw;
extern struct cpu cpu;
extern uint64_t cycles;
extern int monochrome;

/* apple2e.c */
uint8_t mem_read(uint16_t a);
void mem_write(uint16_t a, uint8_t v);

/* cpu6502.c */
void cpu_reset(void);
void cpu_run(int n);                         /* runs whole instructions until n cycles have passed */

/* video.c */
void video_draw(uint32_t *img);              /* 560x192 pixels, 0x00RRGGBB */

#endif
