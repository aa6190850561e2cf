/**
 * The Game Boy / Game Boy Color machine: CPU, memory and cartridge banks, timer, joypad, LCD.
 * Memory is kept in 4 KB pages, the unit of GBEmulator's ROM and RAM calls.
 */
public final class Engine implements Runnable
{
	// 4 tables of 4 RGB shades, lightest first: background, window, sprites OBP0, sprites OBP1
	public static int[][] palette = new int[4][];
	/**
	 * Cartridge RAM as 4 KB pages; each 8 KB bank is two pages in a row, so bank k is pages 2k and
	 * 2k+1, mapped at A000 and B000.
	 */
	public byte[][] rsm_RAM_BANKS;

	private final GBEmulator gbEmulator;
	/**
	 * ROM as 4 KB pages; a 16 KB bank n covers pages 4n to 4n+3.
	 */
	private byte[][] rom;
	// the page read at each 4 KB of 0000-DFFF; null where a read needs more than a page
	private final byte[][] map = new byte[14][];
	private byte[][] vram, wram;
	// FE00-FFFF: OAM, I/O, HRAM and IE, at address - 0xFE00
	private int[] io;
	/**
	 * Colour palette RAM: bytes 0-63 for the background palettes, then 64-127 for the sprite
	 * palettes, each colour two bytes little-endian.
	 */
	private final int[] cpal = new int[128];
	/**
	 * The MBC3 clock registers selected by RAM bank values 08h-0Ch: seconds, minutes, hours, low 8
	 * bits of the day, day bit 8.
	 */
	private final int[] rtc = new int[5];
	private final GBSprite[] sprites = new GBSprite[40];
	/**
	 * Palette indices of the line being drawn: 0-31 for the background and window, 32-63 for
	 * sprites.
	 */
	private final byte[] line = new byte[160];
	/**
	 * For each pixel, the background colour number in bits 0-1 and the tile's priority attribute
	 * in bit 7, read back when sprites are drawn.
	 */
	private final byte[] bgPrio = new byte[160];
	private final boolean[] taken = new boolean[160];
	private final int[] onLine = new int[10];

	private boolean cgb, ramOn, halt, ime, dbl;
	private volatile boolean running;
	/**
	 * mbc is 0, 1, 2, 3 or 5; romBanks counts 16 KB banks and ramBanks counts 8 KB banks.
	 */
	private int mbc, romBanks, ramBanks, romb, ramb, mode, latch;
	/**
	 * t counts the clocks of the current CPU step; clk is the LCD clock budget still to run; ei
	 * counts down to enabling interrupts.
	 */
	private int a, f, b, c, d, e, h, l, sp, pc, ei, t, div, clk;
	/**
	 * keys holds directions in bits 0-3 and buttons in bits 4-7, with a set bit meaning held; hdma
	 * is the number of HBlank DMA blocks still to copy.
	 */
	private int hdma, key1, vbk, svbk, keys, winLine, frameSkip, skipped;

	public Engine(final GBEmulator _gbEmulator)
	{
		gbEmulator = _gbEmulator;
	}

	public void setFrameSkip(final int n)
	{
		frameSkip = n;
	}

	public void rsm_ExtractRomHeader()
	{
		final byte[] page0 = gbEmulator.rsm_loadRom4Kbank(0);
		cgb = (page0[0x143] & 0x80) != 0;
		final int type = page0[0x147] & 0xFF;
		// Header type to controller, e.g. 03h gives 1, 13h gives 3, and 08h, 09h and 00h give
		// none.
		mbc = type == 0 || type == 8 || type == 9 ? 0 : type < 4 ? 1 : type < 7 ? 2 : type < 0x19 ? 3 : 5;
		// 8 pages of 4 KB per step of the size byte: size 0 is 32 KB, size 6 is 512 pages, or 2
		// MB.
		rom = new byte[8 << page0[0x148]][];
		rom[0] = page0;
		// The RAM size byte indexes this table of 8 KB banks, e.g. 3 gives 4 banks; MBC2 always
		// gets one bank for its built-in 512 half-bytes.
		ramBanks = mbc == 2 ? 1 : (new int[] {0, 1, 1, 4, 16, 8})[page0[0x149]];
	}

	public void rsm_resetGBsystem()
	{
		int n = 1;
		while(n < rom.length && (rom[n] = gbEmulator.rsm_loadRom4Kbank(n)) != null) n++;
		// Rounds the pages loaded up to whole 16 KB banks, e.g. 6 pages give 2 banks.
		romBanks = n + 3 >> 2;
		// Blank pages fill the rest of the last bank, so mapBanks never maps a null ROM page.
		for(int i = 0; i < romBanks * 4 && i < rom.length; i++) if(rom[i] == null) rom[i] = new byte[4096];
		rsm_RAM_BANKS = gbEmulator.LoadGameState(ramBanks);
		rsm_resetEngine();
	}

	public void rsm_resetEngine()
	{
		// Register values as the boot ROM leaves them; A = 11h tells a colour game it runs on
		// colour hardware.
		a = cgb ? 0x11 : 1; f = 0xB0; b = 0; c = 0x13; d = 0; e = 0xD8; h = 1; l = 0x4D;
		sp = 0xFFFE; pc = 0x100;
		ime = halt = dbl = false;
		ei = div = clk = hdma = key1 = vbk = svbk = 0;
		ramOn = mbc == 0;
		romb = 1; ramb = mode = latch = 0;
		vram = new byte[4][4096];
		wram = new byte[8][4096];
		io = new int[0x200];
		// FF08-FF0E and FF4C-FF7F read as FFh; wr never stores into these slots through its
		// generic path, so they keep that value.
		for(int i = 0x108; i < 0x180; i++) io[i] = i < 0x10F || i > 0x14B ? 0xFF : 0;
		for(int i = 0; i < 40; i++) sprites[i] = new GBSprite();
		// Clears OAM through wr so every GBSprite gets its offset coordinates (Y -16, X -8); the
		// sprites must exist first.
		for(int i = 0xFE00; i < 0xFEA0; i++) wr(i, 0);
		// Pairs of I/O register and power-on value, written through wr so that side effects such
		// as setting the palette colours take place.
		final int[] boot = {0x10, 0x80, 0x11, 0xBF, 0x12, 0xF3, 0x14, 0xBF, 0x16, 0x3F, 0x19, 0xBF, 0x1A, 0x7F, 0x1B, 0xFF, 0x1C, 0x9F,
				0x1E, 0xBF, 0x20, 0xFF, 0x23, 0xBF, 0x24, 0x77, 0x25, 0xF3, 0x26, 0xF1, 0x0F, 0xE1, 0x40, 0x91, 0x47, 0xFC, 0x48, 0xFF, 0x49, 0xFF};
		for(int i = 0; i < boot.length; i += 2) wr(0xFF00 + boot[i], boot[i + 1]);
		// Points both palette indices at 0 with auto-increment, then 64 writes to each data port
		// fill both palette RAMs with white.
		if(cgb) {
			wr(0xFF68, 0x80);
			wr(0xFF6A, 0x80);
			for(int i = 0; i < 64; i++) {
				wr(0xFF69, 0xFF);
				wr(0xFF6B, 0xFF);
			}
		}
		// Needs vram and wram created above, since it maps their pages.
		mapBanks();
	}

	public void rsm_stopThread()
	{
		running = false;
	}

	public void pressButton(final int key)
	{
		keys |= key;
		// Requests the joypad interrupt (IF bit 4).
		io[0x10F] |= 0x10;
	}

	public void releaseButton(final int key)
	{
		keys &= ~key;
	}

	public void run()
	{
		running = true;
		// Deadlines are kept in microseconds.
		long due = System.currentTimeMillis() * 1000;
		int frames = 0;
		while(running) {
			// With frameSkip 2, skipped runs 0, 1, 2, 0, so one frame in three is drawn.
			final boolean draw = skipped == 0;
			winLine = 0;
			// 144 visible lines and 10 VBlank lines of 456 clocks each (80 + 172 + 204), 70224
			// clocks a frame.
			for(int y = 0; y < 154; y++) {
				// While the LCD is off, LY, the modes and STAT interrupts stay still, but the CPU
				// still gets the clocks of each line.
				final boolean on = (io[0x140] & 0x80) != 0;
				if(on) {
					io[0x144] = y;
					compareLY();
				}
				if(y < 144) {
					if(on) setMode(2);
					cpu(80);
					if(on) setMode(3);
					cpu(172);
					if(on) {
						setMode(0);
						if(draw) renderLine(y);
						if(hdma > 0) {
							copyHDMA(1);
							// FF55 reads the blocks left minus one, and FFh once done; e.g. with 2
							// blocks it reads 00h after the first HBlank and FFh after the second.
							io[0x155] = --hdma == 0 ? 0xFF : hdma - 1;
						}
					}
					cpu(204);
				}
				else {
					if(y == 144 && on) {
						setMode(1);
						// VBlank interrupt request, IF bit 0.
						io[0x10F] |= 1;
					}
					cpu(456);
				}
			}
			frames++;
			if(draw) {
				// frames counts the frames run since the last one drawn, e.g. 3 with frameSkip 2.
				gbEmulator.refreshCanvas(frames);
				frames = 0;
			}
			skipped = skipped >= frameSkip ? 0 : skipped + 1;
			// 70224 clocks at 4194304 Hz: 16742 microseconds a frame
			due += 16742;
			final long now = System.currentTimeMillis() * 1000;
			if(due > now) {
				try {
					Thread.sleep((due - now) / 1000);
				}
				catch(InterruptedException ex) {
				}
			}
			else due = now;
		}
	}

	private void compareLY()
	{
		// LY = LYC sets STAT bit 2 and, if STAT bit 6 is set, requests the LCD STAT interrupt.
		if(io[0x144] == io[0x145]) {
			io[0x141] |= 4;
			if((io[0x141] & 0x40) != 0) io[0x10F] |= 2;
		}
		else io[0x141] &= ~4;
	}

	private void setMode(final int m)
	{
		io[0x141] = io[0x141] & ~3 | m;
		// STAT bits 3, 4 and 5 enable the interrupt for modes 0, 1 and 2
		if(m < 3 && (io[0x141] & 8 << m) != 0) io[0x10F] |= 2;
	}

	// runs the CPU for n LCD clocks; in double speed the CPU gets two clocks for each
	private void cpu(final int n)
	{
		// clk may end below zero when an instruction overruns the budget; the debt carries into
		// the next call, e.g. 80 clocks run as seven 12-clock steps leave -4, and the next call
		// then has 168 instead of 172.
		clk += n;
		while(clk > 0) {
			t = 0;
			// EI sets ei to 2, so the instruction after EI runs before IME turns on, and a pending
			// interrupt is served just after it.
			if(ei > 0 && --ei == 0) ime = true;
			final int pending = io[0x1FF] & io[0x10F] & 0x1F;
			// A pending interrupt (IE & IF) ends HALT even when IME is off; the code then simply
			// goes on.
			if(pending != 0) halt = false;
			if(ime && pending != 0) {
				int i = 0;
				while((pending >> i & 1) == 0) i++;
				io[0x10F] &= ~(1 << i);
				ime = false;
				t = 12;
				push(pc);
				pc = 0x40 + i * 8;
			}
			else if(halt) t = 4;
			else execute(fetch());
			if((io[0x107] & 4) != 0) {
				// TAC 0-3: 4096, 262144, 65536, 16384 Hz, a TIMA step every 2^shift clocks
				final int shift = (io[0x107] - 1 & 3) * 2 + 4;
				// Counts the 2^shift boundaries that the divider crosses during this step's t
				// clocks; an overflow reloads TMA and requests IF bit 2.
				for(int k = (div + t >> shift) - (div >> shift); k > 0; k--) {
					if(++io[0x105] > 0xFF) {
						io[0x105] = io[0x106];
						io[0x10F] |= 4;
					}
				}
			}
			// A 16-bit internal counter; FF04 reads its upper byte.
			div = div + t & 0xFFFF;
			// In double speed the CPU's clocks count half against the LCD budget.
			clk -= dbl ? t >> 1 : t;
		}
	}

	// ---------------------------------------------------------------- memory

	private int rd(final int ad)
	{
		// Every memory access costs 4 clocks; instruction timings come from these accesses plus
		// the extra t += 4 for internal cycles.
		t += 4;
		if(ad < 0xE000) {
			final byte[] page = map[ad >> 12];
			if(page != null) return page[ad & 0xFFF] & 0xFF;
			// A null page here is the cartridge RAM window with no RAM mapped: disabled RAM reads
			// FFh, MBC2 RAM gives 4-bit values with the upper bits set, and MBC3 banks 08h-0Ch
			// read the clock.
			if(!ramOn) return 0xFF;
			if(mbc == 2) return rsm_RAM_BANKS[0][ad & 0x1FF] | 0xF0;
			return mbc == 3 && ramb >= 8 && ramb <= 12 ? rtc[ramb - 8] : 0xFF;
		}
		// Echo RAM: E000-FDFF reads as C000-DDFF, e.g. E123 reads map[12] at offset 123h.
		if(ad < 0xFE00) return map[ad - 0x2000 >> 12][ad & 0xFFF] & 0xFF;
		if(ad == 0xFF00) {
			final int p1 = io[0x100];
			// Selected groups show held keys as 0 bits; e.g. with Up held and P1 = 20h it reads
			// EBh, and with Start held and P1 = 10h it reads D7h.
			return 0xC0 | p1 | ~(((p1 & 0x10) == 0 ? keys & 15 : 0) | ((p1 & 0x20) == 0 ? keys >> 4 : 0)) & 15;
		}
		switch(ad) {
		case 0xFF04: return div >> 8;
		case 0xFF0F: return io[0x10F] | 0xE0;
		case 0xFF41: return io[0x141] | 0x80;
		// Bit 7 shows the current speed, bit 0 a requested switch.
		case 0xFF4D: return cgb ? (dbl ? 0xFE : 0x7E) | key1 : 0xFF;
		case 0xFF4F: return cgb ? 0xFE | vbk : 0xFF;
		case 0xFF69: return cpal[io[0x168] & 63];
		case 0xFF6B: return cpal[64 + (io[0x16A] & 63)];
		case 0xFF70: return cgb ? 0xF8 | svbk : 0xFF;
		}
		return io[ad - 0xFE00];
	}

	private void wr(final int ad, int v)
	{
		t += 4;
		// Writes to ROM addresses set the controller's registers; ad >> 13 picks 0000-1FFF,
		// 2000-3FFF, 4000-5FFF or 6000-7FFF.
		if(ad < 0x8000) {
			if(mbc == 0) return;
			switch(ad >> 13) {
			// MBC2 uses address bit 8 to choose between the ROM bank and RAM enable; MBC5 takes a
			// 9-bit bank, with the low 8 bits at 2000-2FFF and bit 8 at 3000-3FFF, and may select
			// bank 0; MBC1 (5 bits) and MBC3 (7 bits) turn 0 into 1.
			case 0: case 1:
				if(mbc == 2) {
					if((ad & 0x100) != 0) romb = Math.max(v & 15, 1);
					else ramOn = (v & 15) == 10;
				}
				else if(ad < 0x2000) ramOn = (v & 15) == 10;
				else if(mbc == 5) romb = (ad & 0x1000) == 0 ? romb & 0x100 | v : romb & 0xFF | (v & 1) << 8;
				else romb = Math.max(v & (mbc == 1 ? 31 : 127), 1);
				break;
			case 2:
				// For MBC1 these are the upper ROM bits or the RAM bank; for MBC3 the values
				// 08h-0Ch select a clock register.
				ramb = v & 15;
				break;
			default:
				// Writing 0 then 1 latches the wall clock, e.g. 90061 seconds give 1 s, 1 min, 1
				// h, day 1.
				if(mbc == 3 && latch == 0 && v == 1) {
					final int s = (int)(System.currentTimeMillis() / 1000);
					rtc[0] = s % 60;
					rtc[1] = s / 60 % 60;
					rtc[2] = s / 3600 % 24;
					rtc[3] = s / 86400 & 0xFF;
					rtc[4] = s / 86400 >> 8 & 1;
				}
				latch = v;
				mode = v & 1;
			}
			// Every controller register write remaps the banks.
			mapBanks();
			return;
		}
		v &= 0xFF;
		if(ad < 0xE000) {
			final byte[] page = map[ad >> 12];
			if(page != null) page[ad & 0xFFF] = (byte)v;
			else if(ramOn && mbc == 2) rsm_RAM_BANKS[0][ad & 0x1FF] = (byte)(v & 15);
			else if(ramOn && mbc == 3 && ramb >= 8 && ramb <= 12) rtc[ramb - 8] = v;
			return;
		}
		if(ad < 0xFE00) {
			map[ad - 0x2000 >> 12][ad & 0xFFF] = (byte)v;
			return;
		}
		if(ad < 0xFEA0) {
			// OAM writes update the decoded sprite here and then still reach the io store at the
			// end, so reads return the raw byte.
			final GBSprite s = sprites[ad - 0xFE00 >> 2];
			switch(ad & 3) {
			case 0: s.Ypos = v - 16; break;
			case 1: s.Xpos = v - 8; break;
			case 2: s.Tile = v; break;
			default:
				s.Flags = v;
				s.flipX = (v & 0x20) != 0;
				s.flipY = (v & 0x40) != 0;
			}
		}
		final int r = ad - 0xFE00;
		switch(ad) {
		case 0xFF00: io[r] = v & 0x30; return;
		case 0xFF02:
			// no link cable: a transfer on the internal clock ends at once with 0xFF received
			if((v & 0x81) == 0x81) {
				io[0x101] = 0xFF;
				io[0x10F] |= 8;
				v &= 0x7F;
			}
			break;
		case 0xFF04: div = 0; return;
		case 0xFF0F: v &= 0x1F; break;
		case 0xFF40:
			// Turning the LCD off sets LY to 0 and the STAT mode to 0.
			if((v & 0x80) == 0) {
				io[0x144] = 0;
				io[0x141] &= ~3;
			}
			break;
		// The mode and coincidence bits (0-2) can't be written.
		case 0xFF41: v = io[r] & 7 | v & 0x78; break;
		case 0xFF44: return;
		case 0xFF46: {
			final int keep = t;
			// OAM DMA from v * 100h, e.g. C1h copies C100-C19F; it goes through wr so the sprites
			// are decoded, and t is restored so the copy costs the CPU no time.
			for(int i = 0; i < 160; i++) wr(0xFE00 + i, rd(v << 8 | i));
			t = keep;
			break;
		}
		case 0xFF47: case 0xFF48: case 0xFF49:
			// Each 2-bit field picks a shade of a palette table; BGP sets colours 0-3 (background)
			// and 4-7 (window), and OBP0 and OBP1 set 32-35 and 36-39 from tables 2 and 3, e.g.
			// E4h maps colour 3 to shade 3.
			if(!cgb) for(int i = 0; i < 4; i++) {
				final int shade = v >> i * 2 & 3;
				if(ad == 0xFF47) {
					setColor(i, palette[0][shade]);
					setColor(4 + i, palette[1][shade]);
				}
				else setColor(ad == 0xFF48 ? 32 + i : 36 + i, palette[ad - 0xFF46][shade]);
			}
			break;
		case 0xFF4D: key1 = v & 1; return;
		case 0xFF4F: vbk = v & 1; mapBanks(); return;
		case 0xFF55:
			// Bit 7 clear while an HBlank DMA runs stops it; bit 7 clear otherwise copies (v &
			// 7Fh) + 1 blocks of 16 bytes at once; bit 7 set hands that many blocks to HBlank,
			// e.g. 81h gives 2.
			if(hdma > 0 && (v & 0x80) == 0) {
				io[r] |= 0x80;
				hdma = 0;
			}
			else if((v & 0x80) == 0) {
				copyHDMA((v & 0x7F) + 1);
				io[r] = 0xFF;
			}
			else {
				hdma = (v & 0x7F) + 1;
				io[r] = v & 0x7F;
			}
			return;
		case 0xFF69: case 0xFF6B: {
			// sel is BCPS or OCPS, the register just below the data port.
			final int sel = io[r - 1], o = ad == 0xFF69 ? 0 : 64, i = o + (sel & 63);
			cpal[i] = v;
			// The colour's two bytes, low at the even index; i >> 1 is the colour number, 0-31 for
			// the background and 32-63 for sprites.
			final int col = cpal[i & ~1] | cpal[i | 1] << 8;
			// 5-bit channels scaled to 8 bits, e.g. 1Fh becomes F8h.
			gbEmulator.setPaletteColor(i >> 1, (col & 31) << 3, (col >> 5 & 31) << 3, (col >> 10 & 31) << 3);
			// Auto-increment wraps 63 to 0 and keeps bit 7, e.g. 82h becomes 83h, then 84h.
			if((sel & 0x80) != 0) io[r - 1] = 0x80 | sel + 1 & 63;
			return;
		}
		case 0xFF70: svbk = v & 7; mapBanks(); return;
		}
		// Stores every other register write, leaving FF08-FF0E, FF4C-FF4F and FF6C-FF7F untouched.
		if(ad < 0xFF08 || ad > 0xFF0E && ad < 0xFF4C || ad > 0xFF4F && ad < 0xFF6C || ad > 0xFF7F) io[r] = v;
	}

	private void setColor(final int index, final int rgb)
	{
		gbEmulator.setPaletteColor(index, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
	}

	private void copyHDMA(final int blocks)
	{
		final int keep = t, n = blocks * 16;
		// Source aligned to 16 bytes; destination held inside the 8 KB VRAM window.
		final int src = (io[0x151] << 8 | io[0x152]) & 0xFFF0, dst = (io[0x153] << 8 | io[0x154]) & 0x1FF0;
		for(int i = 0; i < n; i++) wr(0x8000 | dst + i & 0x1FFF, rd(src + i & 0xFFFF));
		// The advanced addresses are written back so that the next HBlank block goes on from here.
		io[0x151] = src + n >> 8 & 0xFF;
		io[0x152] = src + n & 0xFF;
		io[0x153] = dst + n >> 8 & 0x1F;
		io[0x154] = dst + n & 0xFF;
		t = keep;
	}

	private void mapBanks()
	{
		int rb = romb, ra = ramb;
		if(mbc == 1) {
			// In mode 0, RAM bank bits 0-1 become ROM bank bits 5-6 and RAM bank 0 is used, e.g.
			// romb 5 with ramb 1 gives bank 25h; in mode 1 they select the RAM bank.
			rb = mode == 0 ? (ramb & 3) << 5 | romb : romb;
			ra = mode == 0 ? 0 : ramb & 3;
		}
		// Wraps to the banks present, e.g. bank 5 of 4 maps bank 1.
		rb %= romBanks;
		for(int i = 0; i < 4; i++) {
			map[i] = rom[i];
			map[4 + i] = rom[rb * 4 + i];
		}
		map[8] = vram[vbk * 2];
		map[9] = vram[vbk * 2 + 1];
		// RAM bank values 08h and up are left to the clock path in rd and wr; MBC2 RAM uses its
		// own path there too.
		final boolean ram = ramOn && ramBanks > 0 && mbc != 2 && ra < 8;
		map[10] = ram ? rsm_RAM_BANKS[ra % ramBanks * 2] : null;
		map[11] = ram ? rsm_RAM_BANKS[ra % ramBanks * 2 + 1] : null;
		map[12] = wram[0];
		// Bank 0 selects bank 1 at D000, as it does on a machine without colour, where svbk stays
		// 0.
		map[13] = wram[svbk == 0 ? 1 : svbk];
	}

	// ---------------------------------------------------------------- CPU

	private int fetch()
	{
		final int v = rd(pc);
		pc = pc + 1 & 0xFFFF;
		return v;
	}

	private int fetch16()
	{
		final int lo = fetch();
		return fetch() << 8 | lo;
	}

	private void push(final int v)
	{
		sp = sp - 1 & 0xFFFF;
		wr(sp, v >> 8);
		sp = sp - 1 & 0xFFFF;
		wr(sp, v & 0xFF);
	}

	private int pop()
	{
		final int lo = rd(sp);
		sp = sp + 2 & 0xFFFF;
		// Low byte at SP, high byte at SP + 1, the reverse of push's order of writes.
		return rd(sp - 1 & 0xFFFF) << 8 | lo;
	}

	// B C D E H L (HL) A
	private int getR(final int r)
	{
		switch(r) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return h;
		case 5: return l;
		case 6: return rd(h << 8 | l);
		}
		return a;
	}

	private void setR(final int r, final int v)
	{
		switch(r) {
		case 0: b = v; break;
		case 1: c = v; break;
		case 2: d = v; break;
		case 3: e = v; break;
		case 4: h = v; break;
		case 5: l = v; break;
		case 6: wr(h << 8 | l, v); break;
		default: a = v;
		}
	}

	// BC DE HL SP, or AF in place of SP for PUSH and POP
	private int getRR(final int p, final boolean af)
	{
		switch(p) {
		case 0: return b << 8 | c;
		case 1: return d << 8 | e;
		case 2: return h << 8 | l;
		}
		return af ? a << 8 | f : sp;
	}

	private void setRR(final int p, final int v, final boolean af)
	{
		final int hi = v >> 8 & 0xFF, lo = v & 0xFF;
		switch(p) {
		case 0: b = hi; c = lo; break;
		case 1: d = hi; e = lo; break;
		case 2: h = hi; l = lo; break;
		default:
			if(af) {
				a = hi;
				// The low 4 bits of F always read 0.
				f = lo & 0xF0;
			}
			else sp = v & 0xFFFF;
		}
	}

	// NZ Z NC C
	private boolean cond(final int y)
	{
		// y bit 1 picks C (10h) or Z (80h), and bit 0 says whether it must be set, e.g. y = 2 (NC)
		// needs C clear.
		return ((f & ((y & 2) == 0 ? 0x80 : 0x10)) != 0) == ((y & 1) != 0);
	}

	// ADD ADC SUB SBC AND XOR OR CP
	private void alu(final int op, final int v)
	{
		final int cy = op == 1 || op == 3 ? f >> 4 & 1 : 0;
		int r;
		if(op < 2) {
			r = a + v + cy;
			// E.g. 3Ah + C6h gives 00h with Z, H and C set, F = B0h.
			f = ((a & 15) + (v & 15) + cy > 15 ? 0x20 : 0) | (r > 0xFF ? 0x10 : 0);
		}
		else if(op < 4 || op == 7) {
			r = a - v - cy;
			f = 0x40 | ((a & 15) - (v & 15) - cy < 0 ? 0x20 : 0) | (r < 0 ? 0x10 : 0);
		}
		else if(op == 4) {
			r = a & v;
			f = 0x20;
		}
		else {
			r = op == 5 ? a ^ v : a | v;
			f = 0;
		}
		r &= 0xFF;
		if(r == 0) f |= 0x80;
		// CP only sets the flags.
		if(op != 7) a = r;
	}

	// RLC RRC RL RR SLA SRA SWAP SRL
	private int rotate(final int op, final int v)
	{
		final int cy = f >> 4 & 1;
		int r, out;
		switch(op) {
		case 0: out = v >> 7; r = v << 1 | out; break;
		case 1: out = v & 1; r = v >> 1 | out << 7; break;
		case 2: out = v >> 7; r = v << 1 | cy; break;
		case 3: out = v & 1; r = v >> 1 | cy << 7; break;
		case 4: out = v >> 7; r = v << 1; break;
		case 5: out = v & 1; r = v >> 1 | v & 0x80; break;
		case 6: out = 0; r = v >> 4 | v << 4; break;
		default: out = v & 1; r = v >> 1;
		}
		r &= 0xFF;
		// E.g. RL of 80h with C clear gives 00h and F = 90h; RLA clears Z afterwards and gives F =
		// 10h.
		f = (r == 0 ? 0x80 : 0) | out << 4;
		return r;
	}

	private int addSP()
	{
		final int n = (byte)fetch();
		// The offset is signed, but H and C come from the unsigned low nibble and low byte.
		f = ((sp & 15) + (n & 15) > 15 ? 0x20 : 0) | ((sp & 0xFF) + (n & 0xFF) > 0xFF ? 0x10 : 0);
		t += 4;
		return sp + n & 0xFFFF;
	}

	private void execute(final int op)
	{
		// The opcode's fields: x is bits 6-7, y bits 3-5, z bits 0-2, and p is y's upper two bits.
		final int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1;
		if(x == 1) {
			if(op == 0x76) halt = true;
			else setR(y, getR(z));
			return;
		}
		if(x == 2) {
			alu(y, getR(z));
			return;
		}
		if(x == 0) {
			switch(z) {
			case 0:
				if(y == 1) {
					// LD (nn),SP, low byte first.
					final int ad = fetch16();
					wr(ad, sp & 0xFF);
					wr(ad + 1 & 0xFFFF, sp >> 8);
				}
				else if(y == 2) {
					// STOP: the speed switch when KEY1 asks for it, else a 2-byte no-op
					fetch();
					if(cgb && key1 != 0) {
						dbl = !dbl;
						key1 = 0;
					}
				}
				else if(y >= 3) {
					final int n = (byte)fetch();
					// JR for y = 3, JR cc for y 4-7; a jump that is taken costs 4 more clocks.
					if(y == 3 || cond(y - 4)) {
						pc = pc + n & 0xFFFF;
						t += 4;
					}
				}
				return;
			case 1:
				if((y & 1) == 0) setRR(p, fetch16(), false);
				else {
					final int hl = getRR(2, false), rr = getRR(p, false);
					// ADD HL,rr keeps Z, clears N, and takes H from bit 11 and C from bit 15.
					f = f & 0x80 | ((hl & 0xFFF) + (rr & 0xFFF) > 0xFFF ? 0x20 : 0) | (hl + rr > 0xFFFF ? 0x10 : 0);
					setRR(2, hl + rr, false);
					t += 4;
				}
				return;
			case 2: {
				// (BC) (DE) (HL+) (HL-)
				final int ad = getRR(p == 3 ? 2 : p, false);
				if(p >= 2) setRR(2, ad + (p == 2 ? 1 : -1), false);
				if((y & 1) == 0) wr(ad, a);
				else a = rd(ad);
				return;
			}
			case 3:
				setRR(p, getRR(p, false) + ((y & 1) == 0 ? 1 : -1), false);
				t += 4;
				return;
			case 4: {
				final int v = getR(y), r = v + 1 & 0xFF;
				// INC keeps C; H is set when the low nibble was Fh.
				f = f & 0x10 | (r == 0 ? 0x80 : 0) | ((v & 15) == 15 ? 0x20 : 0);
				setR(y, r);
				return;
			}
			case 5: {
				final int v = getR(y), r = v - 1 & 0xFF;
				f = f & 0x10 | 0x40 | (r == 0 ? 0x80 : 0) | ((v & 15) == 0 ? 0x20 : 0);
				setR(y, r);
				return;
			}
			case 6:
				setR(y, fetch());
				return;
			}
			switch(y) {
			case 4: {
				// DAA
				int fix = 0, cf = f & 0x10;
				// E.g. 45h + 38h = 7Dh, with low digit Dh > 9, becomes 83h; after 83h - 38h = 4Bh
				// with H set, subtracting 6 gives 45h.
				if((f & 0x20) != 0 || (f & 0x40) == 0 && (a & 15) > 9) fix = 6;
				if(cf != 0 || (f & 0x40) == 0 && a > 0x99) {
					fix |= 0x60;
					cf = 0x10;
				}
				a = ((f & 0x40) != 0 ? a - fix : a + fix) & 0xFF;
				f = f & 0x40 | cf | (a == 0 ? 0x80 : 0);
				return;
			}
			case 5: a ^= 0xFF; f |= 0x60; return;
			case 6: f = f & 0x80 | 0x10; return;
			// CCF toggles C and keeps Z.
			case 7: f = f & 0x80 | f & 0x10 ^ 0x10; return;
			}
			// RLCA, RRCA, RLA and RRA: the rotate with Z always cleared.
			a = rotate(y, a);
			f &= 0x10;
			return;
		}
		switch(z) {
		case 0:
			if(y < 4) {
				// RET cc costs 4 internal clocks, and 4 more when taken.
				t += 4;
				if(cond(y)) {
					pc = pop();
					t += 4;
				}
			}
			else if(y == 4) wr(0xFF00 | fetch(), a);
			else if(y == 6) a = rd(0xFF00 | fetch());
			else if(y == 5) {
				sp = addSP();
				t += 4;
			}
			else setRR(2, addSP(), false);
			return;
		case 1:
			if((y & 1) == 0) setRR(p, pop(), true);
			else if(p == 0 || p == 1) {
				pc = pop();
				t += 4;
				// RETI enables interrupts at once, without EI's delay.
				if(p == 1) ime = true;
			}
			else if(p == 2) pc = getRR(2, false);
			else {
				sp = getRR(2, false);
				t += 4;
			}
			return;
		case 2:
			if(y < 4) {
				// The address is read even when the jump isn't taken.
				final int ad = fetch16();
				if(cond(y)) {
					pc = ad;
					t += 4;
				}
			}
			else if(y == 4) wr(0xFF00 | c, a);
			else if(y == 6) a = rd(0xFF00 | c);
			else if(y == 5) wr(fetch16(), a);
			else a = rd(fetch16());
			return;
		case 3:
			if(y == 0) {
				pc = fetch16();
				t += 4;
			}
			else if(y == 1) {
				final int cb = fetch(), r = cb & 7, n = cb >> 3 & 7, v = getR(r);
				switch(cb >> 6) {
				case 0: setR(r, rotate(n, v)); break;
				// BIT keeps C, sets H and sets Z when the bit is 0.
				case 1: f = f & 0x10 | 0x20 | ((v >> n & 1) == 0 ? 0x80 : 0); break;
				case 2: setR(r, v & ~(1 << n)); break;
				default: setR(r, v | 1 << n);
				}
			}
			else if(y == 6) {
				ime = false;
				// DI also cancels an EI that is still counting down.
				ei = 0;
			}
			else if(y == 7) ei = 2;
			return;
		case 4:
			if(y < 4) {
				final int ad = fetch16();
				if(cond(y)) call(ad);
			}
			return;
		case 5:
			if((y & 1) == 0) {
				t += 4;
				push(getRR(p, true));
			}
			else if(y == 1) call(fetch16());
			return;
		case 6:
			alu(y, fetch());
			return;
		}
		// RST: the z = 7 column calls y * 8.
		call(y * 8);
	}

	private void call(final int ad)
	{
		t += 4;
		push(pc);
		pc = ad;
	}

	// ---------------------------------------------------------------- LCD

	private int vr(final int bank, final int o)
	{
		// o is an offset 0-1FFFh within an 8 KB VRAM bank.
		return vram[bank * 2 + (o >> 12)][o & 0xFFF] & 0xFF;
	}

	// draws the background or the window map from screen column x, map column sx, map row sy
	private void drawMap(final int lcdc, final int mapBase, int x, int sx, final int sy, final int dmgPalette)
	{
		for(; x < 160; x++, sx++) {
			final int o = mapBase + (sy >> 3 & 31) * 32 + (sx >> 3 & 31), tile = vr(0, o), at = cgb ? vr(1, o) : 0;
			final int row = (at & 0x40) != 0 ? 7 - (sy & 7) : sy & 7, bit = (at & 0x20) != 0 ? sx & 7 : 7 - (sx & 7);
			// LCDC bit 4 clear takes signed tile numbers from 9000h, e.g. tile 80h reads at 8800h;
			// attribute bit 3 picks the VRAM bank.
			final int ad = ((lcdc & 0x10) != 0 ? tile * 16 : 0x1000 + (byte)tile * 16) + row * 2, bank = at >> 3 & 1;
			final int col = vr(bank, ad) >> bit & 1 | (vr(bank, ad + 1) >> bit & 1) << 1;
			bgPrio[x] = (byte)(col | at & 0x80);
			line[x] = (byte)((cgb ? (at & 7) * 4 : dmgPalette) + col);
		}
	}

	private void renderLine(final int ly)
	{
		final int lcdc = io[0x140];
		if(cgb || (lcdc & 1) != 0) {
			// SCY and SCX scroll the map; in colour mode the background is always drawn, and LCDC
			// bit 0 only decides its priority.
			drawMap(lcdc, (lcdc & 8) != 0 ? 0x1C00 : 0x1800, 0, io[0x143], ly + io[0x142] & 0xFF, 0);
			final int wx = io[0x14B] - 7;
			if((lcdc & 0x20) != 0 && io[0x14A] <= ly && wx < 160) {
				// winLine counts only the window lines drawn this frame, so a window switched on
				// at LY 8 starts with map row 0.
				drawMap(lcdc, (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800, Math.max(wx, 0), Math.max(-wx, 0), winLine++, 4);
			}
		}
		else for(int x = 0; x < 160; x++) line[x] = bgPrio[x] = 0;
		if((lcdc & 2) != 0) {
			final int height = (lcdc & 4) != 0 ? 16 : 8;
			int n = 0;
			// The first 10 sprites in OAM order that cover the line; later ones are dropped.
			for(int i = 0; i < 40 && n < 10; i++) {
				if(ly - sprites[i].Ypos >= 0 && ly - sprites[i].Ypos < height) onLine[n++] = i;
			}
			// highest priority first: the lower X, then the lower OAM index (OAM index alone in colour mode)
			for(int i = 0; i < n; i++) {
				for(int j = i + 1; j < n; j++) {
					// Xpos * 64 + index sorts by X and then by index, since an index is below 64.
					if(!cgb && sprites[onLine[j]].Xpos * 64 + onLine[j] < sprites[onLine[i]].Xpos * 64 + onLine[i]) {
						final int s = onLine[i];
						onLine[i] = onLine[j];
						onLine[j] = s;
					}
				}
			}
			// A pixel taken by a higher-priority sprite stays taken even if it ends up behind the
			// background, so lower sprites can't show through.
			for(int x = 0; x < 160; x++) taken[x] = false;
			for(int i = 0; i < n; i++) {
				final GBSprite s = sprites[onLine[i]];
				final int row = s.flipY ? height - 1 - (ly - s.Ypos) : ly - s.Ypos;
				// 8x16 sprites ignore the tile number's bit 0.
				final int ad = (height == 16 ? s.Tile & 0xFE : s.Tile) * 16 + row * 2, bank = cgb ? s.Flags >> 3 & 1 : 0;
				final int pal = cgb ? 32 + (s.Flags & 7) * 4 : (s.Flags & 0x10) != 0 ? 36 : 32, lo = vr(bank, ad), hi = vr(bank, ad + 1);
				for(int k = 0; k < 8; k++) {
					final int x = s.Xpos + k, bit = s.flipX ? k : 7 - k;
					final int col = lo >> bit & 1 | (hi >> bit & 1) << 1;
					// Colour 0 is transparent and doesn't take the pixel.
					if(x < 0 || x >= 160 || taken[x] || col == 0) continue;
					taken[x] = true;
					// The sprite is hidden when the background colour isn't 0 and either priority
					// bit 7 is set; in colour mode only while LCDC bit 0 is set.
					if((bgPrio[x] & 3) != 0 && ((s.Flags | bgPrio[x]) & 0x80) != 0 && (!cgb || (lcdc & 1) != 0)) continue;
					line[x] = (byte)(pal + col);
				}
			}
		}
		gbEmulator.writeLine(line, 0, ly);
	}
}
