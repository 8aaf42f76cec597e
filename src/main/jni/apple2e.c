/*
 * apple2e.c: the 128K Apple //e around the 65C02: memory and its banking, the soft switches,
 * keyboard, speaker, paddles, the built-in default ROM, the machine state and the JNI entry points
 * of EmAppleII, CAView and CandyAppleMain (disk.c holds slot 6 and the state files).
 */
#include <jni.h>
#include <string.h>
#include "apple2e.h"

pthread_mutex_t core_lock = PTHREAD_MUTEX_INITIALIZER;

uint8_t main_ram[0x10000], aux_ram[0x10000];
uint8_t rom[0x4000];
struct softswitches sw;
int monochrome;

static uint8_t kbd;                          /* last key, bit 7 the strobe */
static uint8_t paddle[2], button[2];
static uint64_t paddle_trigger;              /* cycle of the last $C070 access */

#define CPU_HZ 1020484
#define SOUND_HZ 8000
static uint8_t speaker;                      /* level, flipped by $C030 */
static uint8_t sound_buf[16384];
static int sound_len;
static uint64_t sound_time;                  /* the cycle the samples are built up to */
static uint32_t sound_phase, sound_high, sound_count;
static int sound_level, sound_out;           /* in 1/256: the last level, the output after the DC filter */

/* Builds 8000 Hz samples from the speaker level over the cycles up to now; a high-pass filter
 * lets a speaker left at either level settle to silence (0x80). */
static void sound_to(uint64_t now)
{
	uint32_t n = now - sound_time;
	sound_time = now;
	while (n) {
		uint32_t left = (CPU_HZ - sound_phase + SOUND_HZ - 1) / SOUND_HZ;
		uint32_t step = n < left ? n : left;
		sound_phase += step * SOUND_HZ;
		sound_count += step;
		if (speaker)
			sound_high += step;
		n -= step;
		if (sound_phase >= CPU_HZ) {
			sound_phase -= CPU_HZ;
			int level = 0x3000 * ((int)sound_high * 2 - (int)sound_count) / (int)sound_count, v;
			sound_out += level - sound_level - sound_out / 128;
			sound_level = level;
			v = 0x80 + sound_out / 256;
			if (sound_len < (int)sizeof sound_buf)
				sound_buf[sound_len++] = v < 0 ? 0 : v > 255 ? 255 : v;
			sound_high = sound_count = 0;
		}
	}
}

/* $C000-$C0FF */
static uint8_t io(uint16_t a, int write, uint8_t v)
{
	uint8_t r = 0;
	int n = a & 0x0F;
	switch (a & 0xF0) {
	case 0x00:
		if (!write)
			return kbd;
		switch (n >> 1) {
		case 0: sw.store80 = n & 1; break;
		case 1: sw.ramrd = n & 1; break;
		case 2: sw.ramwrt = n & 1; break;
		case 3: sw.intcxrom = n & 1; break;
		case 4: sw.altzp = n & 1; break;
		case 5: sw.slotc3rom = n & 1; break;
		case 6: sw.col80 = n & 1; break;
		case 7: sw.altchar = n & 1; break;
		}
		return 0;
	case 0x10:
		if (n == 0) {
			r = kbd & 0x7F;
			kbd &= 0x7F;
			return r;
		}
		if (write)
			return 0;
		switch (n) {
		case 0x1: r = sw.lcbank2; break;
		case 0x2: r = sw.lcram; break;
		case 0x3: r = sw.ramrd; break;
		case 0x4: r = sw.ramwrt; break;
		case 0x5: r = sw.intcxrom; break;
		case 0x6: r = sw.altzp; break;
		case 0x7: r = sw.slotc3rom; break;
		case 0x8: r = sw.store80; break;
		case 0x9: r = cycles % 17030 < 12480; break; /* not in vertical blank */
		case 0xA: r = sw.text; break;
		case 0xB: r = sw.mixed; break;
		case 0xC: r = sw.page2; break;
		case 0xD: r = sw.hires; break;
		case 0xE: r = sw.altchar; break;
		case 0xF: r = sw.col80; break;
		}
		return (r ? 0x80 : 0) | (kbd & 0x7F);
	case 0x30:
		sound_to(cycles);
		speaker ^= 1;
		return 0;
	case 0x50:
		switch (n >> 1) {
		case 0: sw.text = n & 1; break;
		case 1: sw.mixed = n & 1; break;
		case 2: sw.page2 = n & 1; break;
		case 3: sw.hires = n & 1; break;
		case 7: sw.dhires = !(n & 1); break; /* AN3 off: double hi-res */
		}
		return 0;
	case 0x60:
		n &= 7;
		if (n == 1 || n == 2)
			return button[n - 1] ? 0x80 : 0;
		if (n == 4 || n == 5)
			return cycles - paddle_trigger < paddle[n - 4] * 11u ? 0x80 : 0;
		return 0;
	case 0x70:
		paddle_trigger = cycles;
		return 0;
	case 0x80:
		/* Language card: bit 3 bank 1, bits 0-1 as 0 read RAM, 1 and 2 read ROM, 3 read RAM;
		 * odd addresses enable writing on the second read in a row. */
		sw.lcbank2 = !(n & 8);
		sw.lcram = (n & 3) == 0 || (n & 3) == 3;
		if (!(n & 1))
			sw.lcwrite = sw.lcprewrite = 0;
		else if (write)
			sw.lcprewrite = 0;
		else {
			if (sw.lcprewrite)
				sw.lcwrite = 1;
			sw.lcprewrite = 1;
		}
		return 0;
	case 0xE0:
		return disk_io(n, write, v);
	}
	return 0;
}

/* The 64 KB bank and the address within it for RAM from $D000 up. */
static uint8_t *lc_ram(uint16_t a)
{
	uint8_t *bank = sw.altzp ? aux_ram : main_ram;
	return bank + (a < 0xE000 && !sw.lcbank2 ? a - 0x1000 : a);
}

/* The bank $0200-$BFFF comes from, given RAMRD or RAMWRT. */
static uint8_t *ram_bank(uint16_t a, int alt)
{
	if (sw.store80 && ((a >= 0x400 && a < 0x800) || (sw.hires && a >= 0x2000 && a < 0x4000)))
		alt = sw.page2;
	return alt ? aux_ram : main_ram;
}

uint8_t mem_read(uint16_t a)
{
	if (a < 0x200)
		return (sw.altzp ? aux_ram : main_ram)[a];
	if (a < 0xC000)
		return ram_bank(a, sw.ramrd)[a];
	if (a < 0xC100)
		return io(a, 0, 0);
	if (a < 0xD000) {
		if (a == 0xCFFF)
			sw.intc8rom = 0;
		if (a < 0xC800 && !sw.intcxrom) {
			if (a >> 8 == 0xC6)
				return disk_rom(a & 0xFF);
			if (a >> 8 != 0xC3 || sw.slotc3rom)
				return 0xFF;                     /* empty slot */
			sw.intc8rom = 1;
		}
		if (a >= 0xC800 && !sw.intcxrom && !sw.intc8rom)
			return 0xFF;
		return rom[a - 0xC000];
	}
	return sw.lcram ? *lc_ram(a) : rom[a - 0xC000];
}

void mem_write(uint16_t a, uint8_t v)
{
	if (a < 0x200)
		(sw.altzp ? aux_ram : main_ram)[a] = v;
	else if (a < 0xC000)
		ram_bank(a, sw.ramwrt)[a] = v;
	else if (a < 0xC100)
		io(a, 1, v);
	else if (a < 0xD000) {
		if (a == 0xCFFF)
			sw.intc8rom = 0;
		else if (a >> 8 == 0xC3 && !sw.intcxrom && !sw.slotc3rom)
			sw.intc8rom = 1;
	} else if (sw.lcwrite)
		*lc_ram(a) = v;
}

/* Ctrl-Reset: the memory switches and language card go to their reset state, the video
 * switches stay, and the CPU restarts through $FFFC. */
static void machine_reset(void)
{
	struct softswitches video = sw;
	memset(&sw, 0, sizeof sw);
	sw.text = video.text;
	sw.mixed = video.mixed;
	sw.page2 = video.page2;
	sw.hires = video.hires;
	sw.lcbank2 = sw.lcwrite = 1;
	cpu_reset();
}

void machine_poweron(void)
{
	memset(main_ram, 0, sizeof main_ram);
	memset(aux_ram, 0, sizeof aux_ram);
	memset(&sw, 0, sizeof sw);
	sw.text = 1;
	kbd = 0;
	speaker = 0;
	cpu.s = 0;
	machine_reset();
}

uint64_t machine_cycles(void)
{
	return cycles;
}

/* One walk over the state for its size (p NULL), saving (save 1) or loading (save 0).
 * Numbers are stored little-endian, so a state moves between machines; the cycle count goes on. */
static int state_io(uint8_t *p, int save)
{
	int n = 0;
#define NUM(v) do { \
		if (p && save) { for (unsigned i = 0; i < sizeof(v); i++) p[n + i] = (uint64_t)(v) >> 8 * i; } \
		else if (p) { uint64_t t = 0; for (unsigned i = 0; i < sizeof(v); i++) t |= (uint64_t)p[n + i] << 8 * i; (v) = t; } \
		n += sizeof(v); } while (0)
#define BYTES(b) do { if (p) { if (save) memcpy(p + n, b, sizeof(b)); else memcpy(b, p + n, sizeof(b)); } n += sizeof(b); } while (0)
	NUM(cpu.pc); NUM(cpu.a); NUM(cpu.x); NUM(cpu.y); NUM(cpu.s); NUM(cpu.p);
	NUM(sw.store80); NUM(sw.ramrd); NUM(sw.ramwrt); NUM(sw.intcxrom); NUM(sw.altzp); NUM(sw.slotc3rom);
	NUM(sw.col80); NUM(sw.altchar); NUM(sw.text); NUM(sw.mixed); NUM(sw.page2); NUM(sw.hires);
	NUM(sw.dhires); NUM(sw.intc8rom); NUM(sw.lcram); NUM(sw.lcwrite); NUM(sw.lcprewrite); NUM(sw.lcbank2);
	NUM(kbd); NUM(paddle[0]); NUM(paddle[1]); NUM(button[0]); NUM(button[1]);
	NUM(speaker); NUM(monochrome);
	BYTES(main_ram); BYTES(aux_ram);
	return n;
}

int machine_state_size(void)
{
	return state_io(NULL, 0);
}

void machine_state_save(uint8_t *out)
{
	state_io(out, 1);
}

void machine_state_load(const uint8_t *in)
{
	state_io((uint8_t *)in, 0);
}

/* The built-in ROM: clears the text screen, prints its message and waits. */
static const uint8_t default_program[] = {        /* at $F800 */
	0xD8, 0xA2, 0xFF, 0x9A,                          /* CLD; LDX #$FF; TXS */
	0x8D, 0x51, 0xC0, 0x8D, 0x54, 0xC0,              /* STA TXTSET; STA TXTPAGE1 */
	0x8D, 0x0C, 0xC0, 0x8D, 0x0E, 0xC0,              /* STA 80COLOFF; STA ALTCHARSETOFF */
	0xA9, 0xA0, 0xA2, 0x00,                          /* LDA #$A0; LDX #0 */
	0x9D, 0x00, 0x04, 0x9D, 0x00, 0x05,              /* $F814: STA $400,X; STA $500,X */
	0x9D, 0x00, 0x06, 0x9D, 0x00, 0x07,              /* STA $600,X; STA $700,X */
	0xE8, 0xD0, 0xF1,                                /* INX; BNE $F814 */
	0xA2, 0x00,                                      /* LDX #0 */
	0xBD, 0x00, 0xFA, 0x9D, 0xA8, 0x05,              /* $F825: LDA $FA00,X; STA $5A8,X (row 11) */
	0xBD, 0x28, 0xFA, 0x9D, 0xA8, 0x06,              /* LDA $FA28,X; STA $6A8,X (row 13) */
	0xE8, 0xE0, 0x28, 0xD0, 0xEF,                    /* INX; CPX #40; BNE $F825 */
	0x80, 0xFE,                                      /* BRA * */
};
static const char default_text[] =                 /* at $FA00, two lines of 40 */
	"          APPLE //E ROM NEEDED          "
	"Put apple_iie_rom.zip in candyapple/roms";

static void load_default_rom(void)
{
	int i;
	memset(rom, 0, sizeof rom);
	memcpy(rom + 0x3800, default_program, sizeof default_program);
	for (i = 0; i < 80; i++)
		rom[0x3A00 + i] = default_text[i] | 0x80;
	for (i = 0x3FFA; i < 0x4000; i += 2) {          /* NMI, reset and IRQ vectors: $F800 */
		rom[i] = 0x00;
		rom[i + 1] = 0xF8;
	}
}

/* JNI */

JNIEXPORT jint JNICALL Java_com_mibetro_candyapple_EmAppleII_jnicpurun(JNIEnv *env, jobject obj, jint n, jint key, jintArray img)
{
	static uint32_t frame[560 * 192];
	jint motor;
	pthread_mutex_lock(&core_lock);
	if (key)
		kbd = (key & 0x7F) | 0x80;
	cpu_run(n);
	sound_to(cycles);
	video_draw(frame);
	if (img)
		(*env)->SetIntArrayRegion(env, img, 0, 560 * 192, (const jint *)frame);
	motor = disk_motor_on();
	pthread_mutex_unlock(&core_lock);
	return motor;
}

JNIEXPORT jint JNICALL Java_com_mibetro_candyapple_EmAppleII_jniGrabSoundBuf(JNIEnv *env, jobject obj, jbyteArray buf)
{
	jint n;
	pthread_mutex_lock(&core_lock);
	n = sound_len;
	if (n > (*env)->GetArrayLength(env, buf))
		n = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)sound_buf);
	sound_len = 0;
	pthread_mutex_unlock(&core_lock);
	return n;
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_EmAppleII_jniDumpSoundBuf(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&core_lock);
	sound_len = 0;
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jniloadrom(JNIEnv *env, jobject obj, jobject buf, jint chunks)
{
	uint8_t *src = (*env)->GetDirectBufferAddress(env, buf);
	int len = chunks * 4096;
	pthread_mutex_lock(&core_lock);
	if (src)
		memcpy(rom, src, len < (int)sizeof rom ? len : (int)sizeof rom);
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jniloaddefaultrom(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&core_lock);
	load_default_rom();
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jnistartup(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&core_lock);
	disk_poweron();
	machine_poweron();
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jnireset(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&core_lock);
	machine_reset();
	pthread_mutex_unlock(&core_lock);
}

static void joystick(jint x, jint y, jint b0, jint b1)
{
	pthread_mutex_lock(&core_lock);
	paddle[0] = x;
	paddle[1] = y;
	button[0] = b0 != 0;
	button[1] = b1 != 0;
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jnijoystick(JNIEnv *env, jobject obj, jint x, jint y, jint b0, jint b1)
{
	joystick(x, y, b0, b1);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CandyAppleMain_jnijoystickcam(JNIEnv *env, jobject obj, jint x, jint y, jint b0, jint b1)
{
	joystick(x, y, b0, b1);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CandyAppleMain_jniVideoType(JNIEnv *env, jobject obj, jint mode, jint algorithm)
{
	pthread_mutex_lock(&core_lock);
	monochrome = mode != 0;
	pthread_mutex_unlock(&core_lock);
}

/* Every jnicpurun draws the whole screen, so there is nothing to force. */
JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CandyAppleMain_jniredraw(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&core_lock);
	pthread_mutex_unlock(&core_lock);
}
