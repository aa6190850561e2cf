import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes Game Boy cartridges byte by byte: the sample games of the Resource menu (main) and the
 * small programs of the tests. Code starts at 0x150; the header and its checksums are filled in.
 */
public final class Cartridge
{
	final byte[] rom;
	int pc = 0x150;

	/** colour is header byte 0x143, type 0x147, romSize 0x148, ramSize 0x149. */
	Cartridge(final int colour, final int type, final int romSize, final int ramSize)
	{
		rom = new byte[0x8000 << romSize];
		at(0x100).op(0x00, 0xC3, 0x50, 0x01).at(0x134);
		for(final char ch : "SAMPLE".toCharArray()) op(ch);
		at(0x143).op(colour).at(0x147).op(type, romSize, ramSize).at(0x150);
	}

	Cartridge at(final int address)
	{
		pc = address;
		return this;
	}

	Cartridge op(final int... bytes)
	{
		for(final int b : bytes) rom[pc++] = (byte)b;
		return this;
	}

	/** Writes bytes at an address, leaving the code's position as it is. */
	Cartridge put(final int address, final int... bytes)
	{
		final int keep = pc;
		at(address).op(bytes).pc = keep;
		return this;
	}

	/** A relative jump (JR, JR NZ, ...) back to a label. */
	Cartridge jr(final int opcode, final int label)
	{
		return op(opcode, label - pc - 2);
	}

	/** Four shades as a colour palette: RGB555, little-endian, 5-bit channels. */
	Cartridge colours(final int... rgb)
	{
		for(int i = 0; i < rgb.length; i += 3) {
			final int c = rgb[i] | rgb[i + 1] << 5 | rgb[i + 2] << 10;
			op(c & 0xFF, c >> 8);
		}
		return this;
	}

	byte[] bytes()
	{
		int x = 0;
		for(int i = 0x134; i < 0x14D; i++) x = x - rom[i] - 1;
		rom[0x14D] = (byte)x;
		int sum = 0;
		for(int i = 0; i < rom.length; i++) if(i != 0x14E && i != 0x14F) sum += rom[i] & 0xFF;
		rom[0x14E] = (byte)(sum >> 8);
		rom[0x14F] = (byte)sum;
		return rom;
	}

	/**
	 * The sample game, MBC1 + RAM + battery with 8 KB RAM. A checkerboard background, a window strip
	 * along the bottom, a sprite that the D-pad moves; the strip shows the power-on counter kept in
	 * cartridge RAM as 8 bits (dark = 1) and a dark mark for each of A, B, Select, Start while held.
	 */
	static Cartridge sample(final int colour)
	{
		final Cartridge c = new Cartridge(colour, 0x03, 0, 2);
		c.op(0xF3, 0x31, 0xFE, 0xFF);                      // DI; LD SP,FFFE
		c.op(0xFE, 0x11, 0xF5);                            // CP 11h (A = 11h in colour mode); PUSH AF
		int l = c.pc;
		c.op(0xF0, 0x44, 0xFE, 0x90).jr(0x20, l);          // wait for LY 144
		c.op(0xAF, 0xE0, 0x40);                            // LCD off
		c.op(0x21, 0x00, 0x04, 0x11, 0x00, 0x80, 0x0E, 80); // HL = tiles at 0400h, DE = 8000h, C = 80
		l = c.pc;
		c.op(0x2A, 0x12, 0x13, 0x0D).jr(0x20, l);          // copy the 5 tiles
		c.op(0x21, 0x00, 0x98);
		l = c.pc;                                          // 9800-9BFF: tile 1 + (column ^ row) & 1
		c.op(0x7D, 0xCB, 0x37, 0x0F, 0xAD, 0xE6, 0x01, 0x3C, 0x22, 0x7C, 0xFE, 0x9C).jr(0x20, l);
		l = c.pc;                                          // 9C00-9FFF, the window's map: tile 3
		c.op(0x3E, 0x03, 0x22, 0x7C, 0xFE, 0xA0).jr(0x20, l);
		c.op(0x3E, 0x0A, 0xEA, 0x00, 0x00);                // enable cartridge RAM
		c.op(0x21, 0x00, 0xA0, 0x34, 0x4E);                // INC (A000h), the counter; C = counter
		c.op(0x21, 0x00, 0x9C, 0x06, 0x08);                // HL = 9C00h, B = 8
		l = c.pc;                                          // one tile a bit: 1 light, 2 dark
		c.op(0x3E, 0x01, 0xCB, 0x01, 0xCE, 0x00, 0x22, 0x05).jr(0x20, l);
		c.op(0x21, 0x00, 0xFE, 0x36, 88, 0x2C, 0x36, 88, 0x2C, 0x36, 4); // sprite 0 at 80,72, tile 4
		c.op(0x3E, 0xE4, 0xE0, 0x47, 0xE0, 0x48);          // BGP, OBP0
		c.op(0x3E, 128, 0xE0, 0x4A, 0x3E, 7, 0xE0, 0x4B);  // window at 0,128
		c.op(0xF1, 0xCC, 0x00, 0x03);                      // POP AF; CALL Z,0300h in colour mode
		c.op(0x3E, 0xF3, 0xE0, 0x40);                      // LCD, window at 9C00h, tiles 8000h, sprites, BG
		final int main = c.pc;
		c.op(0xF0, 0x44, 0xFE, 0x90).jr(0x20, main);       // wait for LY 144
		c.op(0x3E, 0x20, 0xE0, 0x00, 0xF0, 0x00, 0xF0, 0x00, 0x2F, 0x5F); // E = D-pad, 1 pressed
		c.op(0x21, 0x01, 0xFE);                            // HL = sprite X
		c.op(0xCB, 0x43, 0x28, 0x01, 0x34, 0xCB, 0x4B, 0x28, 0x01, 0x35, 0x2D); // right, left; HL = Y
		c.op(0xCB, 0x53, 0x28, 0x01, 0x35, 0xCB, 0x5B, 0x28, 0x01, 0x34);       // up, down
		c.op(0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xF0, 0x00, 0x2F, 0x5F); // E = A, B, Select, Start
		c.op(0x21, 0x0A, 0x9C, 0x06, 0x04);                // marks at 9C0Ah
		l = c.pc;                                          // tile 2 held, 3 not
		c.op(0x3E, 0x03, 0xCB, 0x0B, 0xDE, 0x00, 0x22, 0x05).jr(0x20, l);
		l = c.pc;
		c.op(0xF0, 0x44, 0xFE, 0x90).jr(0x28, l).jr(0x18, main); // wait for the end of LY 144

		// 0300h, colour mode: background palettes 0 and 1, sprite palette 0; palette 1 on map rows 0-7
		c.at(0x300).op(0x3E, 0x80, 0xE0, 0x68, 0x21, 0x50, 0x04, 0x0E, 16);
		l = c.pc;
		c.op(0x2A, 0xE0, 0x69, 0x0D).jr(0x20, l);
		c.op(0x3E, 0x80, 0xE0, 0x6A, 0x0E, 8);
		l = c.pc;
		c.op(0x2A, 0xE0, 0x6B, 0x0D).jr(0x20, l);
		c.op(0x3E, 0x01, 0xE0, 0x4F, 0x21, 0x00, 0x98);    // VBK 1, HL = 9800h
		l = c.pc;
		c.op(0x22, 0xCB, 0x44).jr(0x28, l);                // attribute 1 up to 9900h
		c.op(0xAF, 0xE0, 0x4F, 0xC9);                      // VBK 0; RET

		// 0400h: tiles 0 blank, 1 shade 1, 2 shade 3, 3 shade 2, 4 a diamond in shade 2
		c.at(0x410);
		for(int i = 0; i < 8; i++) c.op(0xFF, 0x00);
		for(int i = 0; i < 8; i++) c.op(0xFF, 0xFF);
		for(int i = 0; i < 8; i++) c.op(0x00, 0xFF);
		for(int i = 0; i < 8; i++) c.op(0x00, 0xFF >> 3 - Math.min(i, 7 - i) & 0xFF << 3 - Math.min(i, 7 - i) & 0xFF);
		c.colours(31, 31, 31, 20, 31, 20, 0, 20, 0, 0, 8, 0);     // 0450h: greens
		c.colours(31, 31, 31, 31, 20, 20, 24, 0, 0, 10, 0, 0);    // reds
		return c.colours(31, 31, 31, 31, 31, 0, 31, 16, 0, 0, 0, 31); // sprite: yellow, orange, blue
	}

	/** Writes sample.gb and sample.gbc into the folder given. */
	public static void main(final String[] args) throws IOException
	{
		final String[] names = {"sample.gb", "sample.gbc"};
		for(int i = 0; i < 2; i++) {
			final FileOutputStream out = new FileOutputStream(args[0] + "/" + names[i]);
			out.write(sample(i * 0x80).bytes());
			out.close();
		}
	}
}
