import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Engine through the program as it is joined: cartridges on a game screen of the Headless phone. */
public class EngineTest
{
	/** MBC1 + RAM, cartridge RAM enabled first. */
	static Cartridge cartridge(final int colour, final int romSize)
	{
		return new Cartridge(colour, 0x03, romSize, 3).op(0x3E, 0x0A, 0xEA, 0x00, 0x00);
	}

	/** Ends the program: 99h at A0FFh, then JR to itself; gives RAM bank 0 once the mark is there. */
	static byte[] run(final String name, final Cartridge c) throws Exception
	{
		c.op(0x3E, 0x99, 0xEA, 0xFF, 0xA0, 0x18, 0xFE);
		final byte[] ram = Phone.play(name, c).engine.rsm_RAM_BANKS[0];
		Phone.until(() -> ram[0xFF] == (byte)0x99);
		return ram;
	}

	/** Stores A at A000h + i and F at A000h + i + 1. */
	static Cartridge af(final Cartridge c, final int i)
	{
		return c.op(0xEA, i, 0xA0, 0xF5, 0xC1, 0x79, 0xEA, i + 1, 0xA0);
	}

	/** Waits for the game's screen buffer to show that colour at that index. */
	static void shows(final int index, final int rgb) throws Exception
	{
		final int[] screen = (int[])Phone.field(Phone.game, "nativeSCR");
		Phone.until(() -> screen[index] == rgb);
	}

	static int colour(final int table, final int shade)
	{
		return Engine.palette[table][shade] & 0xFEFEFE;
	}

	@After
	public void stop()
	{
		Phone.stop();
		GBEmulator.rsm_screenOrientation = 0;
	}

	@Test
	public void runsWhatTheCartridgeComputes() throws Exception
	{
		final Cartridge c = cartridge(0, 0).op(0x06, 10, 0xAF);     // B = 10, A = 0
		final int loop = c.pc;
		c.op(0xCD, 0x00, 0x02, 0x05).jr(0x20, loop).op(0xEA, 0x00, 0xA0); // CALL 0200h; DEC B; JR NZ
		final byte[] ram = run("sum.gb", c.put(0x200, 0x80, 0xC9));              // ADD A,B; RET
		assertEquals(55, ram[0]);
	}

	@Test
	public void arithmeticAndRotateFlags() throws Exception
	{
		final Cartridge c = cartridge(0, 0);
		af(c.op(0x3E, 0x3A, 0xC6, 0xC6), 0);                       // 3Ah + C6h
		af(c.op(0x3E, 0x10, 0xD6, 0x01), 2);                       // 10h - 1
		af(c.op(0x3E, 0x45, 0xC6, 0x38, 0x27), 4);                 // 45h + 38h, DAA
		af(c.op(0x3E, 0x83, 0xD6, 0x38, 0x27), 6);                 // 83h - 38h, DAA
		af(c.op(0xA7, 0x3E, 0x80, 0x17), 8);                       // RLA of 80h
		af(c.op(0xA7, 0x3E, 0x80, 0xCB, 0x17), 10);                // RL A of 80h
		final byte[] ram = run("alu.gb", c);
		assertArrayEquals(new byte[] {0x00, (byte)0xB0, 0x0F, 0x60, (byte)0x83, 0x00, 0x45, 0x40, 0x00, 0x10, 0x00, (byte)0x90},
				java.util.Arrays.copyOf(ram, 12));
	}

	@Test
	public void interruptsHaltAndEi() throws Exception
	{
		final Cartridge c = cartridge(0, 0);
		c.op(0x06, 0x00, 0x3E, 0x01, 0xE0, 0xFF, 0xE0, 0x0F);      // B = 0; IE = IF = VBlank
		c.op(0xFB, 0x04, 0x04);                                    // EI; INC B; INC B
		c.op(0xF3, 0xAF, 0xE0, 0x0F, 0x76, 0x3E, 0x77, 0xEA, 0x03, 0xA0); // DI; HALT wakes; 77h at A003h
		c.op(0xAF, 0xE0, 0x0F, 0xFB, 0x76, 0xF3);                  // EI; HALT: the handler runs again
		c.put(0x40, 0x21, 0x10, 0xA0, 0x34, 0x6E, 0x70, 0xD9);    // count at A010h, B at A000h + count
		final byte[] ram = run("irq.gb", c);
		assertEquals(2, ram[0x10]);
		assertEquals(1, ram[1]);                                   // one INC B ran after EI
		assertEquals(2, ram[2]);
		assertEquals(0x77, ram[3]);
	}

	@Test
	public void mbc1Banks() throws Exception
	{
		final Cartridge c = cartridge(0, 6);                       // 2 MB, 128 banks
		for(int bank = 1; bank < 128; bank++) c.rom[bank * 0x4000] = (byte)bank;
		c.op(0xAF, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0xEA, 0x00, 0xA0);       // bank 0 reads as 1
		c.op(0x3E, 5, 0xEA, 0x00, 0x20, 0xFA, 0x00, 0x40, 0xEA, 0x01, 0xA0);    // bank 5
		c.op(0x3E, 1, 0xEA, 0x00, 0x40, 0xFA, 0x00, 0x40, 0xEA, 0x02, 0xA0);    // upper bits 1: bank 25h
		c.op(0x3E, 1, 0xEA, 0x00, 0x60, 0xFA, 0x00, 0x40, 0xEA, 0x00, 0xA0);    // mode 1: ROM 5, RAM bank 1
		c.op(0xAF, 0xEA, 0x00, 0x60);                              // mode 0 again: RAM bank 0
		final byte[] ram = run("mbc1.gb", c);
		assertArrayEquals(new byte[] {1, 5, 0x25}, java.util.Arrays.copyOf(ram, 3));
		assertEquals(5, Phone.game.engine.rsm_RAM_BANKS[2][0]);
	}

	@Test
	public void timer() throws Exception
	{
		final Cartridge c = cartridge(0, 0);
		c.op(0x3E, 0x04, 0xE0, 0xFF, 0xAF, 0xE0, 0x0F);            // IE = timer
		c.op(0x3E, 0xF0, 0xE0, 0x06, 0xE0, 0x05, 0x3E, 0x05, 0xE0, 0x07); // TMA = TIMA = F0h, 262144 Hz
		c.op(0xFB, 0x76, 0xF3, 0xF0, 0x05, 0xEA, 0x00, 0xA0);      // EI; HALT; DI; TIMA at A000h
		c.op(0xE0, 0x04, 0xF0, 0x04, 0xEA, 0x02, 0xA0);            // DIV cleared by a write
		c.put(0x50, 0x21, 0x01, 0xA0, 0x34, 0xD9);
		final byte[] ram = run("timer.gb", c);
		assertEquals(1, ram[1]);
		assertTrue((ram[0] & 0xFF) >= 0xF0 && (ram[0] & 0xFF) < 0xF8);
		assertEquals(0, ram[2]);
	}

	@Test
	public void joypadThroughTheKeys() throws Exception
	{
		final Cartridge c = cartridge(0, 0);
		final int loop = c.pc;
		c.op(0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xEA, 0x00, 0xA0);  // buttons
		c.op(0x3E, 0x20, 0xE0, 0x00, 0xF0, 0x00, 0xEA, 0x01, 0xA0);  // directions
		c.op(0xF0, 0x0F, 0xEA, 0x02, 0xA0).jr(0x18, loop);           // IF
		final GBEmulator game = Phone.play("p1.gb", c);
		Phone.key(game.getKeyCode(Canvas.FIRE));   // Start by default
		Phone.key(game.getKeyCode(Canvas.UP));
		final byte[] ram = game.engine.rsm_RAM_BANKS[0];
		Phone.until(() -> ram[0] == (byte)0xD7 && ram[1] == (byte)0xEB);
		assertTrue((ram[2] & 0x10) != 0);
	}

	@Test
	public void sampleOnScreenInPortraitAndLandscape() throws Exception
	{
		for(int turn = 0; turn < 2; turn++) {
			GBEmulator.rsm_screenOrientation = turn;
			Phone.play("sample.gb", Cartridge.sample(0));
			final int[] at = {0, 0, 8, 0, 70, 130, 83, 75};                 // x, y: background 1 and 3, window, sprite
			final int[] expected = {colour(0, 1), colour(0, 3), colour(1, 2), colour(2, 2)};
			for(int i = 0; i < 4; i++) {
				final int x = at[i * 2], y = at[i * 2 + 1];
				shows(turn == 0 ? y * 160 + x : (159 - x) * 144 + y, expected[i]);
			}
		}
		final Image shown = Image.createImage(Phone.game.getWidth(), Phone.game.getHeight());
		Phone.game.paint(shown.getGraphics());                     // what the phone shows, centred: pixel 0,0 turned
		final int[] pixel = new int[1];
		shown.getRGB(pixel, 0, 1, (Integer)Phone.field(Phone.game, "rsm_DX"), (Integer)Phone.field(Phone.game, "rsm_DY") + 159, 1, 1);
		assertEquals(colour(0, 1), pixel[0] & 0xFFFFFF);
	}

	@Test
	public void spritePriorityLimitWindowLineAndLyc() throws Exception
	{
		final Cartridge c = cartridge(0, 0);
		int l = c.pc;
		c.op(0xF0, 0x44, 0xFE, 0x90).jr(0x20, l).op(0xAF, 0xE0, 0x40); // LCD off at LY 144
		final int[] copies = {0x400, 0x8010, 0x410, 0x8020, 0x420, 0x9000, 0x400, 0x9010, 0x410, 0x8FF0};
		for(int i = 0; i < copies.length; i += 2) {
			c.op(0x21, copies[i] & 0xFF, copies[i] >> 8, 0x11, copies[i + 1] & 0xFF, copies[i + 1] >> 8, 0x0E, 16, 0xCD, 0x00, 0x02);
		}
		c.op(0x21, 0x30, 0x04, 0x11, 0x00, 0xFE, 0x0E, 56, 0xCD, 0x00, 0x02); // OAM from 0430h
		c.op(0x21, 0x00, 0x9C, 0x3E, 0x01, 0x06, 32, 0xCD, 0x10, 0x02, 0x3E, 0xFF, 0x06, 32, 0xCD, 0x10, 0x02);
		c.op(0x3E, 0xE4, 0xE0, 0x47, 0xE0, 0x48, 0xE0, 0x49, 0x3E, 87, 0xE0, 0x4B); // palettes; WX 87, WY 0
		c.op(0x3E, 8, 0xE0, 0x45, 0x3E, 0x40, 0xE0, 0x41, 0x3E, 0x03, 0xE0, 0xFF, 0xAF, 0xE0, 0x0F, 0xFB); // LYC 8
		c.op(0x3E, 0xC3, 0xE0, 0x40);                              // LCD on, window off, tiles at 8800h
		c.put(0x40, 0x21, 0x40, 0xFF, 0xCB, 0xAE, 0xD9);          // VBlank: window off
		c.put(0x48, 0x21, 0x40, 0xFF, 0xCB, 0xEE, 0xD9);          // LY = LYC: window on
		c.put(0x200, 0x2A, 0x12, 0x13, 0x0D, 0x20, 0xFA, 0xC9);   // copy C bytes from HL to DE
		c.put(0x210, 0x22, 0x05, 0x20, 0xFC, 0xC9);               // fill B bytes at HL with A
		for(int i = 0; i < 8; i++) c.put(0x400 + i * 2, 0xFF, 0x00).put(0x410 + i * 2, 0x00, 0xFF).put(0x420 + i * 2, 0xFF, 0xFF);
		for(int i = 0; i < 11; i++) c.put(0x430 + i * 4, 16, 8 + 10 * i, 1, 0);   // 11 sprites on lines 0-7
		c.put(0x45C, 32, 12, 1, 0x00, 32, 8, 1, 0x10, 32, 48, 2, 0x80);   // line 16: x 4 and x 0 (OBP1); x 40 behind
		run("lcd.gb", c);
		shows(0, colour(2, 1));                                    // sprite 0
		shows(100, colour(0, 3));                                  // the 11th sprite is not drawn; tile 0 at 9000h
		shows(16 * 160 + 5, colour(3, 1));                         // the lower X on top
		shows(16 * 160 + 41, colour(0, 3));                        // behind the background
		shows(8 * 160 + 90, colour(1, 1));                         // window row 0 on LY 8
		shows(16 * 160 + 90, colour(1, 2));                        // window row 8
	}

	@Test
	public void colourSampleOnScreen() throws Exception
	{
		Phone.play("sample.gbc", Cartridge.sample(0x80));
		shows(0, 0xF8A0A0);                                        // palette 1 by the attribute map
		shows(64 * 160, 0xA0F8A0);                                 // palette 0
		shows(75 * 160 + 83, 0xF88000);                            // sprite palette 0
	}

	@Test
	public void colourPalettesBanksDmaAndSpeed() throws Exception
	{
		final Cartridge c = cartridge(0x80, 0);
		c.op(0x3E, 0x82, 0xE0, 0x68, 0x3E, 0x1F, 0xE0, 0x69, 0xAF, 0xE0, 0x69);  // colour 1 of palette 0: red
		c.op(0xF0, 0x68, 0xEA, 0x00, 0xA0);                                         // BCPS 84h
		c.op(0x3E, 0x01, 0xE0, 0x4F, 0x3E, 0x11, 0xEA, 0x00, 0x80, 0xAF, 0xE0, 0x4F, 0x3E, 0x22, 0xEA, 0x00, 0x80);
		c.op(0x3E, 0x01, 0xE0, 0x4F, 0xFA, 0x00, 0x80, 0xEA, 0x01, 0xA0, 0xAF, 0xE0, 0x4F);  // VRAM banks
		c.op(0x3E, 0x02, 0xE0, 0x70, 0x3E, 0x22, 0xEA, 0x00, 0xD0, 0x3E, 0x03, 0xE0, 0x70, 0xEA, 0x00, 0xD0);
		c.op(0x3E, 0x02, 0xE0, 0x70, 0xFA, 0x00, 0xD0, 0xEA, 0x02, 0xA0);          // WRAM banks
		c.op(0x3E, 0x04, 0xE0, 0x51, 0xAF, 0xE0, 0x52, 0x3E, 0x01, 0xE0, 0x53, 0xAF, 0xE0, 0x54, 0xE0, 0x55); // 0400h to 8100h
		c.op(0xFA, 0x05, 0x81, 0xEA, 0x03, 0xA0, 0xF0, 0x55, 0xEA, 0x04, 0xA0);
		c.op(0x3E, 0x81, 0xE0, 0x55, 0xF0, 0x55, 0xEA, 0x05, 0xA0);                // 2 blocks at HBlank
		int l = c.pc;
		c.op(0xF0, 0x55, 0xFE, 0xFF).jr(0x20, l).op(0xFA, 0x1F, 0x81, 0xEA, 0x06, 0xA0);
		for(int i = 0; i < 2; i++) {                                               // DIV over LY 10-20
			l = c.pc;
			c.op(0xF0, 0x44, 0xFE, 10).jr(0x20, l).op(0xE0, 0x04);
			l = c.pc;
			c.op(0xF0, 0x44, 0xFE, 20).jr(0x20, l).op(0xF0, 0x04, 0xEA, 7 + i, 0xA0);
			c.op(0x3E, 0x01, 0xE0, 0x4D, 0x10, 0x00, 0xF0, 0x4D, 0xEA, 0x09, 0xA0); // KEY1, STOP
		}
		for(int i = 0; i < 32; i++) c.put(0x400 + i, i + 1);
		final byte[] ram = run("cgb.gbc", c);
		assertArrayEquals(new byte[] {(byte)0x84, 0x11, 0x22, 6, (byte)0xFF, 0x01, 32}, java.util.Arrays.copyOf(ram, 7));
		assertEquals(0xF80000, Phone.game.palette[1]);
		assertTrue(Math.abs(ram[8] - 2 * ram[7]) <= 2);
		assertEquals(0x7E, ram[9] & 0xFF);                         // second STOP: back to normal speed
	}
}
