/*
 * core.h: what the two halves of the native core (libcandyapple-main) share.
 * apple2e.c is the machine: 65C02, memory, soft switches, video, speaker, paddles.
 * disk.c holds the two Disk II drives in slot 6 and the state files.
 * Every JNI entry point takes core_lock first; the functions below expect it held.
 */
#ifndef CORE_H
#define CORE_H

#include <stdint.h>
#include <pthread.h>

extern pthread_mutex_t core_lock;

/* apple2e.c */
void machine_poweron(void);               /* memory cleared, power-on switches, reset via $FFFC */
uint64_t machine_cycles(void);            /* 65C02 cycles run since the library loaded */
int machine_state_size(void);             /* bytes machine_state_save writes */
void machine_state_save(uint8_t *out);    /* CPU, switches, language card, keyboard, paddles, speaker, video mode, main and aux RAM */
void machine_state_load(const uint8_t *in); /* back from that; forces a full redraw */

/* disk.c */
uint8_t disk_io(int reg, int write, uint8_t val); /* $C0E0+reg, reg 0..15; val is what a write stores */
uint8_t disk_rom(int offset);             /* the slot 6 boot ROM at $C600+offset */
int disk_motor_on(void);                  /* more than 0 while a drive's motor runs */
void disk_poweron(void);                  /* motor off, drive 1 selected, latches cleared; images kept */

#endif
