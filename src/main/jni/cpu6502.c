/*
 * cpu6502.c: the 65C02 of the enhanced //e (no Rockwell bit opcodes; undefined opcodes are NOPs).
 */
#include "apple2e.h"

struct cpu cpu;
uint64_t cycles;

enum { FC = 0x01, FZ = 0x02, FI = 0x04, FD = 0x08, FB = 0x10, FU = 0x20, FV = 0x40, FN = 0x80 };

/* Addressing mode of each opcode: . none, # immediate/relative, z zp, x zp,X, y zp,Y, a abs,
 * X abs,X, Y abs,Y, I (zp,X), J (zp),Y, K (zp). */
static const char modes[257] =
	".I#.zzz..#..aaa." "#JK.zxx..Y..aXX." "aI#.zzz..#..aaa." "#JK.xxx..Y..XXX."
	".I#.zzz..#..aaa." "#JK.xxx..Y..aXX." ".I#.zzz..#..aaa." "#JK.xxx..Y..aXX."
	"#I#.zzz..#..aaa." "#JK.xxy..Y..aXX." "#I#.zzz..#..aaa." "#JK.xxy..Y..XXY."
	"#I#.zzz..#..aaa." "#JK.xxx..Y..aXX." "#I#.zzz..#..aaa." "#JK.xxx..Y..aXX.";

/* Base cycles; indexed reads (and shifts abs,X) add one on a page crossing, branches add their own. */
static const uint8_t base_cycles[256] = {
	7,6,2,1,5,3,5,1,3,2,2,1,6,4,6,1, 2,5,5,1,5,4,6,1,2,4,2,1,6,4,6,1,
	6,6,2,1,3,3,5,1,4,2,2,1,4,4,6,1, 2,5,5,1,4,4,6,1,2,4,2,1,4,4,6,1,
	6,6,2,1,3,3,5,1,3,2,2,1,3,4,6,1, 2,5,5,1,4,4,6,1,2,4,3,1,8,4,6,1,
	6,6,2,1,3,3,5,1,4,2,2,1,6,4,6,1, 2,5,5,1,4,4,6,1,2,4,4,1,6,4,6,1,
	2,6,2,1,3,3,3,1,2,2,2,1,4,4,4,1, 2,6,5,1,4,4,4,1,2,5,2,1,4,5,5,1,
	2,6,2,1,3,3,3,1,2,2,2,1,4,4,4,1, 2,5,5,1,4,4,4,1,2,4,2,1,4,4,4,1,
	2,6,2,1,3,3,5,1,2,2,2,1,4,4,6,1, 2,5,5,1,4,4,6,1,2,4,3,1,4,4,7,1,
	2,6,2,1,3,3,5,1,2,2,2,1,4,4,6,1, 2,5,5,1,4,4,6,1,2,4,4,1,4,4,7,1,
};

static int extra;                            /* cycles beyond base_cycles for this instruction */

static uint16_t rd16(uint16_t a) { return mem_read(a) | mem_read(a + 1) << 8; }
static uint16_t zp16(uint8_t z) { return mem_read(z) | mem_read((uint8_t)(z + 1)) << 8; }
static void push(uint8_t v) { mem_write(0x100 | cpu.s--, v); }
static uint8_t pull(void) { return mem_read(0x100 | ++cpu.s); }
static void nz(uint8_t v) { cpu.p = (cpu.p & ~(FN | FZ)) | (v & FN) | (v ? 0 : FZ); }
static void flag(int f, int on) { cpu.p = on ? cpu.p | f : cpu.p & ~f; }

static uint16_t indexed(uint16_t base, uint8_t i, int penalty)
{
	uint16_t a = base + i;
	if (penalty && (a ^ base) & 0xFF00)
		extra++;
	return a;
}

/* Effective address of the operand; the operand bytes are consumed. */
static uint16_t address(uint8_t op)
{
	int penalty = op != 0x91 && op != 0x99 && op != 0x9D && op != 0x9E && op != 0xDE && op != 0xFE;
	uint16_t a;
	switch (modes[op]) {
	case '#': return cpu.pc++;
	case 'z': return mem_read(cpu.pc++);
	case 'x': return (uint8_t)(mem_read(cpu.pc++) + cpu.x);
	case 'y': return (uint8_t)(mem_read(cpu.pc++) + cpu.y);
	case 'a': a = rd16(cpu.pc); cpu.pc += 2; return a;
	case 'X': a = rd16(cpu.pc); cpu.pc += 2; return indexed(a, cpu.x, penalty);
	case 'Y': a = rd16(cpu.pc); cpu.pc += 2; return indexed(a, cpu.y, penalty);
	case 'I': return zp16(mem_read(cpu.pc++) + cpu.x);
	case 'J': return indexed(zp16(mem_read(cpu.pc++)), cpu.y, penalty);
	case 'K': return zp16(mem_read(cpu.pc++));
	}
	return 0;
}

static void adc(uint8_t m)
{
	int c = cpu.p & FC;
	if (cpu.p & FD) {
		int lo = (cpu.a & 15) + (m & 15) + c, sum, ssum;
		if (lo >= 10)
			lo = ((lo + 6) & 15) + 16;
		sum = (cpu.a & 0xF0) + (m & 0xF0) + lo;
		ssum = (int8_t)(cpu.a & 0xF0) + (int8_t)(m & 0xF0) + lo;
		flag(FV, ssum < -128 || ssum > 127);
		if (sum >= 0xA0)
			sum += 0x60;
		flag(FC, sum >= 0x100);
		cpu.a = sum;
		extra++;
	} else {
		int sum = cpu.a + m + c;
		flag(FV, ~(cpu.a ^ m) & (cpu.a ^ sum) & 0x80);
		flag(FC, sum > 0xFF);
		cpu.a = sum;
	}
	nz(cpu.a);
}

static void sbc(uint8_t m)
{
	int borrow = !(cpu.p & FC), diff = cpu.a - m - borrow;
	flag(FV, (cpu.a ^ m) & (cpu.a ^ diff) & 0x80);
	flag(FC, diff >= 0);
	if (cpu.p & FD) {
		int lo = (cpu.a & 15) - (m & 15) - borrow;
		if (diff < 0)
			diff -= 0x60;
		if (lo < 0)
			diff -= 0x06;
		extra++;
	}
	cpu.a = diff;
	nz(cpu.a);
}

static void compare(uint8_t r, uint8_t m)
{
	flag(FC, r >= m);
	nz(r - m);
}

static void branch(uint16_t ea, int taken)
{
	if (taken) {
		uint16_t to = cpu.pc + (int8_t)mem_read(ea);
		extra += 1 + (((to ^ cpu.pc) & 0xFF00) != 0);
		cpu.pc = to;
	}
}

/* The read-modify-write operations, on a memory byte or (op & 0x1F) == 0x0A on A. */
static uint8_t asl(uint8_t v) { flag(FC, v & 0x80); v <<= 1; nz(v); return v; }
static uint8_t lsr(uint8_t v) { flag(FC, v & 1); v >>= 1; nz(v); return v; }
static uint8_t rol(uint8_t v) { int c = cpu.p & FC; flag(FC, v & 0x80); v = v << 1 | c; nz(v); return v; }
static uint8_t ror(uint8_t v) { int c = cpu.p & FC; flag(FC, v & 1); v = v >> 1 | c << 7; nz(v); return v; }

#define RMW(f) do { uint8_t v = mem_read(ea); mem_write(ea, f(v)); } while (0)

static void step(void)
{
	uint8_t op = mem_read(cpu.pc++), m;
	uint16_t ea;
	extra = 0;
	ea = address(op);
	switch (op) {
	/* loads, stores, transfers */
	case 0xA1: case 0xA5: case 0xA9: case 0xAD: case 0xB1: case 0xB2: case 0xB5: case 0xB9: case 0xBD:
		nz(cpu.a = mem_read(ea)); break;
	case 0xA2: case 0xA6: case 0xAE: case 0xB6: case 0xBE: nz(cpu.x = mem_read(ea)); break;
	case 0xA0: case 0xA4: case 0xAC: case 0xB4: case 0xBC: nz(cpu.y = mem_read(ea)); break;
	case 0x81: case 0x85: case 0x8D: case 0x91: case 0x92: case 0x95: case 0x99: case 0x9D:
		mem_write(ea, cpu.a); break;
	case 0x86: case 0x8E: case 0x96: mem_write(ea, cpu.x); break;
	case 0x84: case 0x8C: case 0x94: mem_write(ea, cpu.y); break;
	case 0x64: case 0x74: case 0x9C: case 0x9E: mem_write(ea, 0); break;
	case 0xAA: nz(cpu.x = cpu.a); break;
	case 0xA8: nz(cpu.y = cpu.a); break;
	case 0x8A: nz(cpu.a = cpu.x); break;
	case 0x98: nz(cpu.a = cpu.y); break;
	case 0xBA: nz(cpu.x = cpu.s); break;
	case 0x9A: cpu.s = cpu.x; break;
	/* stack */
	case 0x48: push(cpu.a); break;
	case 0xDA: push(cpu.x); break;
	case 0x5A: push(cpu.y); break;
	case 0x08: push(cpu.p | FB | FU); break;
	case 0x68: nz(cpu.a = pull()); break;
	case 0xFA: nz(cpu.x = pull()); break;
	case 0x7A: nz(cpu.y = pull()); break;
	case 0x28: cpu.p = (pull() & ~FB) | FU; break;
	/* logic and arithmetic */
	case 0x01: case 0x05: case 0x09: case 0x0D: case 0x11: case 0x12: case 0x15: case 0x19: case 0x1D:
		nz(cpu.a |= mem_read(ea)); break;
	case 0x21: case 0x25: case 0x29: case 0x2D: case 0x31: case 0x32: case 0x35: case 0x39: case 0x3D:
		nz(cpu.a &= mem_read(ea)); break;
	case 0x41: case 0x45: case 0x49: case 0x4D: case 0x51: case 0x52: case 0x55: case 0x59: case 0x5D:
		nz(cpu.a ^= mem_read(ea)); break;
	case 0x61: case 0x65: case 0x69: case 0x6D: case 0x71: case 0x72: case 0x75: case 0x79: case 0x7D:
		adc(mem_read(ea)); break;
	case 0xE1: case 0xE5: case 0xE9: case 0xED: case 0xF1: case 0xF2: case 0xF5: case 0xF9: case 0xFD:
		sbc(mem_read(ea)); break;
	case 0xC1: case 0xC5: case 0xC9: case 0xCD: case 0xD1: case 0xD2: case 0xD5: case 0xD9: case 0xDD:
		compare(cpu.a, mem_read(ea)); break;
	case 0xE0: case 0xE4: case 0xEC: compare(cpu.x, mem_read(ea)); break;
	case 0xC0: case 0xC4: case 0xCC: compare(cpu.y, mem_read(ea)); break;
	case 0x24: case 0x2C: case 0x34: case 0x3C:
		m = mem_read(ea);
		cpu.p = (cpu.p & ~(FN | FV | FZ)) | (m & (FN | FV)) | ((cpu.a & m) ? 0 : FZ);
		break;
	case 0x89: flag(FZ, !(cpu.a & mem_read(ea))); break;
	case 0x04: case 0x0C: m = mem_read(ea); flag(FZ, !(cpu.a & m)); mem_write(ea, m | cpu.a); break;
	case 0x14: case 0x1C: m = mem_read(ea); flag(FZ, !(cpu.a & m)); mem_write(ea, m & ~cpu.a); break;
	/* shifts, increments, decrements */
	case 0x0A: cpu.a = asl(cpu.a); break;
	case 0x4A: cpu.a = lsr(cpu.a); break;
	case 0x2A: cpu.a = rol(cpu.a); break;
	case 0x6A: cpu.a = ror(cpu.a); break;
	case 0x06: case 0x0E: case 0x16: case 0x1E: RMW(asl); break;
	case 0x46: case 0x4E: case 0x56: case 0x5E: RMW(lsr); break;
	case 0x26: case 0x2E: case 0x36: case 0x3E: RMW(rol); break;
	case 0x66: case 0x6E: case 0x76: case 0x7E: RMW(ror); break;
	case 0xE6: case 0xEE: case 0xF6: case 0xFE: m = mem_read(ea) + 1; mem_write(ea, m); nz(m); break;
	case 0xC6: case 0xCE: case 0xD6: case 0xDE: m = mem_read(ea) - 1; mem_write(ea, m); nz(m); break;
	case 0x1A: nz(++cpu.a); break;
	case 0x3A: nz(--cpu.a); break;
	case 0xE8: nz(++cpu.x); break;
	case 0xCA: nz(--cpu.x); break;
	case 0xC8: nz(++cpu.y); break;
	case 0x88: nz(--cpu.y); break;
	/* flags */
	case 0x18: cpu.p &= ~FC; break;
	case 0x38: cpu.p |= FC; break;
	case 0x58: cpu.p &= ~FI; break;
	case 0x78: cpu.p |= FI; break;
	case 0xB8: cpu.p &= ~FV; break;
	case 0xD8: cpu.p &= ~FD; break;
	case 0xF8: cpu.p |= FD; break;
	/* branches and jumps */
	case 0x10: branch(ea, !(cpu.p & FN)); break;
	case 0x30: branch(ea, cpu.p & FN); break;
	case 0x50: branch(ea, !(cpu.p & FV)); break;
	case 0x70: branch(ea, cpu.p & FV); break;
	case 0x90: branch(ea, !(cpu.p & FC)); break;
	case 0xB0: branch(ea, cpu.p & FC); break;
	case 0xD0: branch(ea, !(cpu.p & FZ)); break;
	case 0xF0: branch(ea, cpu.p & FZ); break;
	case 0x80: branch(ea, 1); break;
	case 0x4C: cpu.pc = ea; break;
	case 0x6C: cpu.pc = rd16(ea); break;
	case 0x7C: cpu.pc = rd16(ea + cpu.x); break;
	case 0x20: push((cpu.pc - 1) >> 8); push(cpu.pc - 1); cpu.pc = ea; break;
	case 0x60: cpu.pc = pull(); cpu.pc |= pull() << 8; cpu.pc++; break;
	case 0x40: cpu.p = (pull() & ~FB) | FU; cpu.pc = pull(); cpu.pc |= pull() << 8; break;
	case 0x00:
		cpu.pc++;
		push(cpu.pc >> 8); push(cpu.pc); push(cpu.p | FB | FU);
		cpu.p = (cpu.p | FI) & ~FD;
		cpu.pc = rd16(0xFFFE);
		break;
	default: break;                              /* NOP and the undefined opcodes */
	}
	cycles += base_cycles[op] + extra;
}

void cpu_reset(void)
{
	cpu.s -= 3;
	cpu.p = (cpu.p | FI | FU) & ~FD;
	cpu.pc = rd16(0xFFFC);
}

void cpu_run(int n)
{
	uint64_t end = cycles + n;
	while (cycles < end)
		step();
}
