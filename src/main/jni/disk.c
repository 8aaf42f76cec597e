/*
 * disk.c: the Disk II controller in slot 6 with its two drives and boot ROM, the diskette images
 * and the state files, with the JNI entry points of CAView, State and CandyAppleMain for them.
 * A track is kept as the nibbles its head sees. The diskette turns as the Apple uses it: each read
 * of the data latch in read mode takes the next nibble, each latch load in write mode stores one.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include "core.h"

#define TRACKS 35
#define SECTOR_IMAGE (TRACKS * 16 * 256)        /* 143360: a .dsk, .do or .po image */
#define NIB_TRACK 6656                          /* nibbles in a track of a .nib image */
#define IMAGE_MAX (TRACKS * NIB_TRACK)          /* 232960 */
#define VOLUME 254
#define MOTOR_DELAY 1000000                     /* cycles the motor runs on after it is turned off */
#define STATE_BYTES 161968                      /* the core's part of a state file */
#define STATE_VERSION 3

enum { NONE, DOS, PRODOS, NIBBLE };             /* image formats: the two sector orders, raw nibbles */

struct drive {
	int format, protect, size;
	int tracklen;                           /* nibbles a track; 0 while no image is in */
	int half;                               /* head position in half tracks, 0..69 */
	int pos;                                /* the next nibble under the head */
	uint8_t dirty[TRACKS];                  /* tracks written since they were last decoded */
	uint8_t image[IMAGE_MAX];               /* the image as loaded; a nibble image is its tracks */
	uint8_t nibbles[IMAGE_MAX];             /* the tracks of a sector image */
};

static struct drive drives[2];

static struct {
	int sel, motor, q6, q7, phases, latch;
	uint64_t motor_off;                     /* cycle a turned-off motor stops at, 0 if none */
} ctl;

/* The slot 6 boot ROM, the project's own: builds a nibble decode table at $036C-$03D5, turns
 * drive 1 on, moves the head to track 0, reads physical sector 0 into $0800 and jumps to $0801.
 * Boot code calls $C65C to read physical sector ($3D) of the track into page ($27); each sector
 * read increments $27 and $3D, and the next is read while $3D is below ($0800). $2B holds $60,
 * $0300-$0355 take the low bits of a sector. $C6FF is 0: a 16-sector Disk II. */
static const uint8_t boot_rom[256] = {
	0xA0, 0x20,        /* C600        LDY #$20    the operands of these four are the slot */
	0xA0, 0x00,        /* C602        LDY #$00    scan's signature: $20 $00 $03 $3C at */
	0xA0, 0x03,        /* C604        LDY #$03    $C601/3/5/7 */
	0xA0, 0x3C,        /* C606        LDY #$3C */
	/* decode table at $02D6+nibble: the 6-and-2 nibbles (see to_nib) get 0..63 */
	0xA0, 0x80,        /* C608        LDY #$80    Y: candidate nibble */
	0xA2, 0x00,        /* C60A        LDX #$00    X: next 6-bit value */
	0x98,              /* C60C  TL:   TYA */
	0x4A,              /* C60D        LSR A */
	0x85, 0x3C,        /* C60E        STA $3C     n>>1 */
	0x98,              /* C610        TYA */
	0x25, 0x3C,        /* C611        AND $3C */
	0x29, 0x3F,        /* C613        AND #$3F */
	0xF0, 0x13,        /* C615        BEQ TN      no adjacent 1 bits */
	0x98,              /* C617        TYA */
	0x05, 0x3C,        /* C618        ORA $3C */
	0x49, 0xFF,        /* C61A        EOR #$FF    a 1 for each pair of adjacent 0 bits */
	0x85, 0x3C,        /* C61C        STA $3C */
	0x38,              /* C61E        SEC */
	0xE9, 0x01,        /* C61F        SBC #$01 */
	0x25, 0x3C,        /* C621        AND $3C */
	0xD0, 0x05,        /* C623        BNE TN      more than one such pair */
	0x8A,              /* C625        TXA */
	0x99, 0xD6, 0x02,  /* C626        STA $02D6,Y */
	0xE8,              /* C629        INX */
	0xC8,              /* C62A  TN:   INY */
	0xD0, 0xDF,        /* C62B        BNE TL */
	0xA9, 0x60,        /* C62D        LDA #$60 */
	0x85, 0x2B,        /* C62F        STA $2B     slot 6 times 16 */
	0x84, 0x26,        /* C631        STY $26     buffer $0800, physical sector 0 */
	0x84, 0x3D,        /* C633        STY $3D */
	0xA9, 0x08,        /* C635        LDA #$08 */
	0x85, 0x27,        /* C637        STA $27 */
	0xAD, 0xE9, 0xC0,  /* C639        LDA $C0E9   motor on */
	0xAD, 0xEA, 0xC0,  /* C63C        LDA $C0EA   drive 1 */
	0xAD, 0xEE, 0xC0,  /* C63F        LDA $C0EE   Q7 off */
	0xAD, 0xEC, 0xC0,  /* C642        LDA $C0EC   Q6 off: read */
	/* head to track 0: 81 steps outwards through phases 0,3,2,1,0,... */
	0xA0, 0x50,        /* C645        LDY #$50 */
	0x98,              /* C647  ST:   TYA */
	0x29, 0x03,        /* C648        AND #$03 */
	0x0A,              /* C64A        ASL A */
	0xAA,              /* C64B        TAX */
	0xBD, 0xE1, 0xC0,  /* C64C        LDA $C0E1,X phase on */
	0xBD, 0xE0, 0xC0,  /* C64F        LDA $C0E0,X phase off */
	0x88,              /* C652        DEY */
	0x10, 0xF2,        /* C653        BPL ST */
	0xEA, 0xEA, 0xEA, 0xEA, 0xEA, 0xEA, 0xEA,
	                   /* C655  NOP x7 */
	/* read physical sector ($3D) of this track into ($26) */
	0x20, 0xD6, 0xC6,  /* C65C  READ: JSR PRO */
	0xC9, 0x96,        /* C65F        CMP #$96 */
	0xD0, 0xF9,        /* C661        BNE READ    not an address field */
	0x20, 0xC9, 0xC6,  /* C663        JSR RD4     volume */
	0x20, 0xC9, 0xC6,  /* C666        JSR RD4     track */
	0x85, 0x40,        /* C669        STA $40 */
	0x20, 0xC9, 0xC6,  /* C66B        JSR RD4     sector */
	0xC5, 0x3D,        /* C66E        CMP $3D */
	0xD0, 0xEA,        /* C670        BNE READ */
	0x20, 0xD6, 0xC6,  /* C672        JSR PRO */
	0xC9, 0xAD,        /* C675        CMP #$AD */
	0xD0, 0xE3,        /* C677        BNE READ    no data field next */
	0xA0, 0x55,        /* C679        LDY #$55 */
	0xA9, 0x00,        /* C67B        LDA #$00 */
	0xAE, 0xEC, 0xC0,  /* C67D  AUX:  LDX $C0EC   86 nibbles of low bits, */
	0x10, 0xFB,        /* C680        BPL AUX     to $0355 down to $0300 */
	0x5D, 0xD6, 0x02,  /* C682        EOR $02D6,X */
	0x99, 0x00, 0x03,  /* C685        STA $0300,Y */
	0x88,              /* C688        DEY */
	0x10, 0xF2,        /* C689        BPL AUX */
	0xC8,              /* C68B        INY */
	0xAE, 0xEC, 0xC0,  /* C68C  MAIN: LDX $C0EC   256 nibbles of high 6 bits */
	0x10, 0xFB,        /* C68F        BPL MAIN */
	0x5D, 0xD6, 0x02,  /* C691        EOR $02D6,X */
	0x91, 0x26,        /* C694        STA ($26),Y */
	0xC8,              /* C696        INY */
	0xD0, 0xF3,        /* C697        BNE MAIN */
	0xAE, 0xEC, 0xC0,  /* C699  CK:   LDX $C0EC   checksum nibble */
	0x10, 0xFB,        /* C69C        BPL CK */
	0x5D, 0xD6, 0x02,  /* C69E        EOR $02D6,X */
	0xD0, 0xB9,        /* C6A1        BNE READ    bad checksum: read again */
	0xA2, 0x56,        /* C6A3        LDX #$56 */
	0xCA,              /* C6A5  POST: DEX         byte Y takes its two low bits */
	0x10, 0x02,        /* C6A6        BPL PK      (swapped) from $0300+85-(Y mod 86) */
	0xA2, 0x55,        /* C6A8        LDX #$55 */
	0xB1, 0x26,        /* C6AA  PK:   LDA ($26),Y */
	0x5E, 0x00, 0x03,  /* C6AC        LSR $0300,X */
	0x2A,              /* C6AF        ROL A */
	0x5E, 0x00, 0x03,  /* C6B0        LSR $0300,X */
	0x2A,              /* C6B3        ROL A */
	0x91, 0x26,        /* C6B4        STA ($26),Y */
	0xC8,              /* C6B6        INY */
	0xD0, 0xEC,        /* C6B7        BNE POST */
	0xE6, 0x27,        /* C6B9        INC $27 */
	0xE6, 0x3D,        /* C6BB        INC $3D */
	0xA5, 0x3D,        /* C6BD        LDA $3D */
	0xCD, 0x00, 0x08,  /* C6BF        CMP $0800 */
	0x90, 0x98,        /* C6C2        BCC READ    more sectors for the boot code */
	0xA6, 0x2B,        /* C6C4        LDX $2B */
	0x4C, 0x01, 0x08,  /* C6C6        JMP $0801 */
	/* RD4: one 4-and-4 byte */
	0x20, 0xE4, 0xC6,  /* C6C9  RD4:  JSR RD */
	0x38,              /* C6CC        SEC */
	0x2A,              /* C6CD        ROL A */
	0x85, 0x3C,        /* C6CE        STA $3C */
	0x20, 0xE4, 0xC6,  /* C6D0        JSR RD */
	0x25, 0x3C,        /* C6D3        AND $3C */
	0x60,              /* C6D5        RTS */
	/* PRO: waits for D5 AA, returns the next nibble */
	0x20, 0xE4, 0xC6,  /* C6D6  PRO:  JSR RD */
	0xC9, 0xD5,        /* C6D9        CMP #$D5 */
	0xD0, 0xF9,        /* C6DB        BNE PRO */
	0x20, 0xE4, 0xC6,  /* C6DD        JSR RD */
	0xC9, 0xAA,        /* C6E0        CMP #$AA */
	0xD0, 0xF2,        /* C6E2        BNE PRO */
	/* RD: next nibble */
	0xAD, 0xEC, 0xC0,  /* C6E4  RD:   LDA $C0EC */
	0x10, 0xFB,        /* C6E7        BPL RD */
	0x60,              /* C6E9        RTS */
};

/* 6-and-2 nibbles: the 64 with bit 7 set, at most one pair of adjacent 0 bits and some pair of
 * adjacent 1 bits in bits 0-6, in rising order, stand for 0..63 (the rule the boot ROM uses). */
static uint8_t to_nib[64];
static int8_t from_nib[256];

/* Physical sector p holds sector order[p] of the track in the image. */
static const uint8_t dos_order[16] = { 0, 7, 14, 6, 13, 5, 12, 4, 11, 3, 10, 2, 9, 1, 8, 15 };
static const uint8_t prodos_order[16] = { 0, 8, 1, 9, 2, 10, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15 };

static void make_tables(void)
{
	int n, v = 0;
	memset(from_nib, -1, sizeof from_nib);
	for (n = 0x80; n < 0x100; n++) {
		int zeros = ~(n | n >> 1) & 0x7F;
		if ((n & n >> 1 & 0x3F) && !(zeros & (zeros - 1))) {
			to_nib[v] = n;
			from_nib[n] = v++;
		}
	}
}

static int swap2(int b)
{
	return (b & 1) << 1 | (b >> 1 & 1);
}

static uint8_t *track(struct drive *d, int t)
{
	return (d->format == NIBBLE ? d->image : d->nibbles) + t * d->tracklen;
}

static uint8_t *sector(struct drive *d, int t, int p)
{
	return d->image + (t * 16 + (d->format == PRODOS ? prodos_order : dos_order)[p]) * 256;
}

static int put44(uint8_t *out, int n, int v)
{
	out[n] = v >> 1 | 0xAA;
	out[n + 1] = v | 0xAA;
	return n + 2;
}

/* Track t of a sector image as nibbles: per sector an address field, 6 sync bytes, the data
 * field and 27 sync bytes; the rest of the track is sync. */
static void encode_track(struct drive *d, int t)
{
	uint8_t *out = track(d, t), v[342];
	int p, i, prev, n = 48;
	memset(out, 0xFF, NIB_TRACK);
	for (p = 0; p < 16; p++) {
		const uint8_t *b = sector(d, t, p);
		out[n++] = 0xD5; out[n++] = 0xAA; out[n++] = 0x96;
		n = put44(out, n, VOLUME);
		n = put44(out, n, t);
		n = put44(out, n, p);
		n = put44(out, n, VOLUME ^ t ^ p);
		out[n++] = 0xDE; out[n++] = 0xAA; out[n++] = 0xEB;
		n += 6;
		out[n++] = 0xD5; out[n++] = 0xAA; out[n++] = 0xAD;
		for (i = 0; i < 86; i++)
			v[i] = swap2(b[i]) | swap2(b[i + 86]) << 2 | (i < 84 ? swap2(b[i + 172]) << 4 : 0);
		for (i = 0; i < 256; i++)
			v[86 + i] = b[i] >> 2;
		for (i = 0, prev = 0; i < 342; prev = v[i++])
			out[n++] = to_nib[v[i] ^ prev];
		out[n++] = to_nib[prev];
		out[n++] = 0xDE; out[n++] = 0xAA; out[n++] = 0xEB;
		n += 27;
	}
}

/* Puts each sector found whole on track t (address and data checksums right) into the image;
 * sectors not found keep what they held. */
static void decode_track(struct drive *d, int t)
{
	const uint8_t *in = track(d, t);
	int len = d->tracklen, i, j, k;
#define AT(n) in[(n) % len]
#define GET44(n) ((AT(n) << 1 | 1) & AT((n) + 1))
	for (i = 0; i < len; i++) {
		uint8_t v[343], *b;
		int p = GET44(i + 7), prev = 0;
		if (AT(i) != 0xD5 || AT(i + 1) != 0xAA || AT(i + 2) != 0x96 || p > 15 ||
		    (GET44(i + 3) ^ GET44(i + 5) ^ p ^ GET44(i + 9)))
			continue;
		for (j = i + 11; j < i + 80 && !(AT(j) == 0xD5 && AT(j + 1) == 0xAA); j++)
			;
		if (j == i + 80 || AT(j + 2) != 0xAD)
			continue;
		for (k = 0; k < 343 && from_nib[AT(j + 3 + k)] >= 0; k++)
			v[k] = prev ^= from_nib[AT(j + 3 + k)];
		if (k < 343 || prev)
			continue;
		b = sector(d, t, p);
		for (k = 0; k < 256; k++)
			b[k] = v[86 + k] << 2 | swap2(v[k % 86] >> k / 86 * 2 & 3);
	}
#undef AT
#undef GET44
}

static void eject(struct drive *d)
{
	d->format = NONE;
	d->protect = 0;
	d->size = 0;
	d->tracklen = 0;
}

/* Puts an image in the drive; a sector image shorter than 143360 bytes leaves it empty. */
static void load_image(struct drive *d, int format, int protect, const uint8_t *img, int size)
{
	int t;
	eject(d);
	if (format != NIBBLE && size < SECTOR_IMAGE)
		return;
	if (format != NIBBLE)
		size = SECTOR_IMAGE;
	if (size > IMAGE_MAX)
		size = IMAGE_MAX;
	if (!to_nib[63])
		make_tables();
	memcpy(d->image, img, size);
	memset(d->dirty, 0, sizeof d->dirty);
	d->format = format;
	d->protect = protect;
	d->size = size;
	d->tracklen = format == NIBBLE ? size / TRACKS : NIB_TRACK;
	if (format != NIBBLE)
		for (t = 0; t < TRACKS; t++)
			encode_track(d, t);
	if (d->pos < 0 || d->pos >= d->tracklen)
		d->pos = 0;
}

/* The image with all that was written to it, in its own format, size bytes (zeros past it). */
static void save_image(struct drive *d, uint8_t *out, int size)
{
	int t, n = size < d->size ? size : d->size;
	if (d->format != NIBBLE && d->tracklen)
		for (t = 0; t < TRACKS; t++)
			if (d->dirty[t]) {
				decode_track(d, t);
				d->dirty[t] = 0;
			}
	memcpy(out, d->image, n);
	memset(out + n, 0, size - n);
}

/* The magnet of the phase turned on pulls the head a half track towards it. */
static void step(struct drive *d, int phase)
{
	int at = d->half & 3;
	if (phase == ((at + 1) & 3) && d->half < 2 * TRACKS - 1)
		d->half++;
	else if (phase == ((at + 3) & 3) && d->half > 0)
		d->half--;
}

int disk_motor_on(void)
{
	if (ctl.motor_off && machine_cycles() >= ctl.motor_off) {
		ctl.motor = 0;
		ctl.motor_off = 0;
	}
	return ctl.motor;
}

void disk_poweron(void)
{
	memset(&ctl, 0, sizeof ctl);
}

uint8_t disk_rom(int offset)
{
	return boot_rom[offset & 0xFF];
}

uint8_t disk_io(int reg, int write, uint8_t val)
{
	struct drive *d;
	int spinning = disk_motor_on();
	if (reg < 8) {
		if (reg & 1) {
			ctl.phases |= 1 << (reg >> 1);
			step(&drives[ctl.sel], reg >> 1);
		} else
			ctl.phases &= ~(1 << (reg >> 1));
	} else if (reg == 8) {
		if (spinning && !ctl.motor_off)
			ctl.motor_off = machine_cycles() + MOTOR_DELAY;
	} else if (reg == 9) {
		spinning = ctl.motor = 1;
		ctl.motor_off = 0;
	} else if (reg < 12)
		ctl.sel = reg & 1;
	else if (reg < 14)
		ctl.q6 = reg & 1;
	else
		ctl.q7 = reg & 1;
	d = &drives[ctl.sel];
	spinning = spinning && d->tracklen;
	if (ctl.q7) {
		/* write mode: a write with Q6 on loads the latch, which goes onto the diskette */
		if (write && ctl.q6) {
			ctl.latch = val;
			if (spinning && !d->protect) {
				track(d, d->half >> 1)[d->pos] = val;
				d->dirty[d->half >> 1] = 1;
				d->pos = (d->pos + 1) % d->tracklen;
			}
		}
		return 0;
	}
	if (write || (reg & 1))
		return 0;
	if (ctl.q6)                             /* sense write protect: bit 7 */
		return d->protect ? 0xFF : 0x00;
	if (spinning) {
		ctl.latch = track(d, d->half >> 1)[d->pos];
		d->pos = (d->pos + 1) % d->tracklen;
	}
	return ctl.latch;
}

static void put32(uint8_t *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

static uint32_t get32(const uint8_t *p)
{
	return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* The controller and each drive's format, protection, size, head and place on the track, as
 * big-endian ints; returns the bytes. The images themselves follow in the Java part of the file. */
static int disk_state(uint8_t *p, int save)
{
	uint64_t now = machine_cycles();
	int left = disk_motor_on() && ctl.motor_off > now ? (int)(ctl.motor_off - now) : 0, i;
	int *v[] = { &ctl.sel, &ctl.motor, &left, &ctl.q6, &ctl.q7, &ctl.phases, &ctl.latch,
		&drives[0].format, &drives[0].protect, &drives[0].size, &drives[0].half, &drives[0].pos,
		&drives[1].format, &drives[1].protect, &drives[1].size, &drives[1].half, &drives[1].pos };
	int n = sizeof v / sizeof v[0];
	if (!p)
		return 4 * n;
	for (i = 0; i < n; i++) {
		if (save)
			put32(p + 4 * i, *v[i]);
		else
			*v[i] = get32(p + 4 * i);
	}
	if (!save) {
		ctl.sel &= 1;
		ctl.motor_off = left > 0 ? now + left : 0;
		for (i = 0; i < 2; i++) {
			struct drive *d = &drives[i];
			if (d->format < NONE || d->format > NIBBLE || d->size < 0 || d->size > IMAGE_MAX)
				d->format = NONE;
			if (d->half < 0 || d->half >= 2 * TRACKS)
				d->half = 0;
			d->tracklen = 0;                /* until jniloaddiskettebytes brings the image */
		}
	}
	return 4 * n;
}

static struct drive *drive_at(jint drive)
{
	return drive == 1 || drive == 2 ? &drives[drive - 1] : NULL;
}

/* The bytes of a direct ByteBuffer, with size cut to its capacity. */
static uint8_t *buffer(JNIEnv *env, jobject buf, jint *size)
{
	uint8_t *p = (*env)->GetDirectBufferAddress(env, buf);
	jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
	if (*size > cap)
		*size = cap;
	return p && *size >= 0 ? p : NULL;
}

/* JNI */

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jniloaddiskette(JNIEnv *env, jobject obj, jobject buf, jint drive, jstring name, jint rw, jint size)
{
	uint8_t *img = buffer(env, buf, &size);
	struct drive *d = drive_at(drive);
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	const char *ext = s ? strrchr(s, '.') : NULL;
	int format = DOS;
	if (ext && !strcasecmp(ext, ".po"))
		format = PRODOS;
	else if (ext && (!strcasecmp(ext, ".nib") || (!strcasecmp(ext, ".bin") && size != SECTOR_IMAGE)))
		format = NIBBLE;
	pthread_mutex_lock(&core_lock);
	if (d && img)
		load_image(d, format, rw == 0, img, size);
	pthread_mutex_unlock(&core_lock);
	if (s)
		(*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jniejectdiskette(JNIEnv *env, jobject obj, jint drive)
{
	struct drive *d = drive_at(drive);
	pthread_mutex_lock(&core_lock);
	if (d)
		eject(d);
	pthread_mutex_unlock(&core_lock);
}

static void save_diskette(JNIEnv *env, jobject buf, jint drive, jint size)
{
	uint8_t *img = buffer(env, buf, &size);
	struct drive *d = drive_at(drive);
	pthread_mutex_lock(&core_lock);
	if (d && img)
		save_image(d, img, size);
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jnisavediskette(JNIEnv *env, jobject obj, jobject buf, jint drive, jint size)
{
	save_diskette(env, buf, drive, size);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_State_jnisavediskette(JNIEnv *env, jclass cls, jobject buf, jint drive, jint size)
{
	save_diskette(env, buf, drive, size);
}

/* A drive's image from a state file, in the format and protection jniLoadState gave it. */
JNIEXPORT void JNICALL Java_com_mibetro_candyapple_State_jniloaddiskettebytes(JNIEnv *env, jclass cls, jobject buf, jint drive, jint size)
{
	uint8_t *img = buffer(env, buf, &size);
	struct drive *d = drive_at(drive);
	pthread_mutex_lock(&core_lock);
	if (d && img)
		load_image(d, d->format != NONE ? d->format : size == SECTOR_IMAGE ? DOS : NIBBLE,
			d->protect, img, size);
	pthread_mutex_unlock(&core_lock);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CAView_jniPrepRestore(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&core_lock);
	machine_poweron();
	disk_poweron();
	eject(&drives[0]);
	eject(&drives[1]);
	pthread_mutex_unlock(&core_lock);
}

/* The core's part of a state file: "CAST", the version (big-endian) at offset 4, the machine's
 * size and bytes, the disk state, zeros up to STATE_BYTES. Written only when it all fits. */
JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CandyAppleMain_jniSaveState(JNIEnv *env, jobject obj, jstring file)
{
	static uint8_t buf[STATE_BYTES];
	const char *name = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = name ? fopen(name, "wb") : NULL;
	int m;
	pthread_mutex_lock(&core_lock);
	m = machine_state_size();
	if (f && 12 + m + disk_state(NULL, 0) <= STATE_BYTES) {
		memset(buf, 0, sizeof buf);
		memcpy(buf, "CAST", 4);
		put32(buf + 4, STATE_VERSION);
		put32(buf + 8, m);
		machine_state_save(buf + 12);
		disk_state(buf + 12 + m, 1);
		fwrite(buf, 1, sizeof buf, f);
	}
	pthread_mutex_unlock(&core_lock);
	if (f)
		fclose(f);
	if (name)
		(*env)->ReleaseStringUTFChars(env, file, name);
}

JNIEXPORT void JNICALL Java_com_mibetro_candyapple_CandyAppleMain_jniLoadState(JNIEnv *env, jobject obj, jstring file)
{
	static uint8_t buf[STATE_BYTES];
	const char *name = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = name ? fopen(name, "rb") : NULL;
	pthread_mutex_lock(&core_lock);
	if (f && fread(buf, 1, sizeof buf, f) == sizeof buf && !memcmp(buf, "CAST", 4) &&
	    get32(buf + 4) == STATE_VERSION && get32(buf + 8) == (uint32_t)machine_state_size()) {
		machine_state_load(buf + 12);
		disk_state(buf + 12 + machine_state_size(), 0);
	}
	pthread_mutex_unlock(&core_lock);
	if (f)
		fclose(f);
	if (name)
		(*env)->ReleaseStringUTFChars(env, file, name);
}
