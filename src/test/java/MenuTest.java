/*
 * Drives the running suite through its display, as a user would: it picks list entries, gives
 * commands held in private fields, and presses keys. Each step waits for the phone through
 * Phone.settle. Results are read back from GBEmulator's and Engine's static settings and from
 * record stores named after each game. All tests share one GB4ME and its current screen, so most
 * of them end back on the main menu for the next test.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The menus and the game screen, driven through the display of the running suite. */
public class MenuTest
{
	/**
	 * Phone.start boots the emulator only on its first call and returns the same suite afterwards.
	 */
	static final GB4ME gb4me = Phone.start();

	/**
	 * The current screen must be a List, or the cast fails.
	 */
	static String[] entries()
	{
		final List list = (List)Phone.current();
		final String[] s = new String[list.size()];
		for(int i = 0; i < s.length; i++) s[i] = list.getString(i);
		return s;
	}

	/**
	 * An entry missing from the list gives index -1 from indexOf.
	 */
	static void choose(final String entry)
	{
		Phone.select(java.util.Arrays.asList(entries()).indexOf(entry));
	}

	static Displayable menu() throws Exception
	{
		// The tests compare this private menu screen by identity with the current display.
		return (Displayable)Phone.field(gb4me, "main_menu");
	}

	/**
	 * Returns the first byte of the first enumerated record; opening with false fails if the game
	 * was never saved.
	 */
	static int savedCounter(final String game) throws Exception
	{
		final RecordStore rs = RecordStore.openRecordStore(game, false);
		final int counter = rs.enumerateRecords(null, null, false).nextRecord()[0];
		rs.closeRecordStore();
		return counter;
	}

	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		// until polls up to 100 times at 50 ms intervals, about 5 seconds, before asserting.
		Phone.until(() -> Phone.current() == menu());
		assertArrayEquals(new String[] {"File System", "Resource", "Setting", "Key Setup", "About", "Exit"}, entries());
	}

	@Test
	public void settingSavesOrCancels() throws Exception
	{
		Phone.select(2);
		Form form = (Form)Phone.current();
		((TextField)form.get(0)).setString("5");
		// Groups 1 to 5 get indices 1, 2, 1, 0, 0; element 0 of the array is never read. Saving
		// gives frame skip 5, full screen and FPS on, scaling off, orientation 2.
		for(int i = 1; i < 6; i++) ((ChoiceGroup)form.get(i)).setSelectedIndex(new int[] {0, 1, 2, 1, 0, 0}[i], true);
		Phone.command(gb4me, "cmdSave", form);
		assertSame(menu(), Phone.current());
		assertEquals(5, GBEmulator.frame_skip);
		assertTrue(GBEmulator.rsm_fullscr && GBEmulator.show_fps && !GBEmulator.rsm_scaledScreen);
		assertEquals(2, GBEmulator.rsm_screenOrientation);
		assertArrayEquals(new int[] {0xc8e9f0, 0x99b5c0, 0x667b87, 0x223333}, Engine.palette[3]);

		Phone.select(2);
		((TextField)((Form)Phone.current()).get(0)).setString("");
		Phone.command(gb4me, "cmdSave", Phone.current());
		assertSame(menu(), Phone.current());
		assertEquals(5, GBEmulator.frame_skip);

		Phone.select(2);
		form = (Form)Phone.current();
		((TextField)form.get(0)).setString("1");
		((ChoiceGroup)form.get(5)).setSelectedIndex(1, true);
		// Cancel discards both the "1" and the changed choice in group 5.
		Phone.command(gb4me, "cmdCancel", form);
		assertEquals(5, GBEmulator.frame_skip);
		assertEquals(0x223333, Engine.palette[0][3]);
		// Turns back off the flags this test switched on.
		GBEmulator.rsm_fullscr = GBEmulator.show_fps = false;
		GBEmulator.rsm_screenOrientation = 0;
	}

	@Test
	public void keySetupStoresAGameKey() throws Exception
	{
		Phone.select(3);
		// Entry 4 of the key list opens a Canvas that waits for one key press.
		Phone.select(4);
		final Canvas setup = (Canvas)Phone.current();
		Phone.key(setup.getKeyCode(Canvas.GAME_A));
		// The key is stored as a bit mask, and the key list comes back with entry 4 still
		// selected.
		assertEquals(1 << Canvas.GAME_A, GBEmulator.key_map[4]);
		assertEquals(4, ((List)Phone.current()).getSelectedIndex());

		Phone.select(4);
		final Canvas again = (Canvas)Phone.current();
		// The pound key is refused: the same canvas stays, with try_again set.
		Phone.key(Canvas.KEY_POUND);
		assertSame(again, Phone.current());
		assertTrue((Boolean)Phone.field(again, "try_again"));
		Phone.key(again.getKeyCode(Canvas.GAME_B));
		Phone.command(gb4me, "back", Phone.current());
		assertSame(menu(), Phone.current());
	}

	@Test
	public void fileSystemOpensACartridge() throws Exception
	{
		// The files land under user.home/.microemulator/filesystem/c/.
		Phone.card("games/copy.gb", Cartridge.sample(0).bytes());
		Phone.card("games/notes.txt", new byte[] {1});
		Phone.select(0);
		assertEquals("c/", entries()[0]);                         // the roots, no ".."
		choose("c/");
		choose("games/");
		final java.util.List<String> games = java.util.Arrays.asList(entries());
		assertEquals("..", games.get(0));                          // folders and .gb/.gbc files only
		assertTrue(games.contains("copy.gb") && !games.contains("notes.txt"));
		choose("..");
		assertTrue(java.util.Arrays.asList(entries()).contains("games/"));
		choose("games/");
		choose("copy.gb");
		final GBEmulator game = (GBEmulator)Phone.current();
		// The first byte of RAM bank 0 turning non-zero shows the cartridge has run.
		Phone.until(() -> game.engine.rsm_RAM_BANKS[0][0] != 0);
		Phone.command(game, "cmdMainMenu", game);
	}

	@Test
	public void resourceRunsAGame() throws Exception
	{
		Phone.select(1);
		assertArrayEquals(new String[] {"sample.gb", "sample.gbc"}, entries());
		Phone.select(1);
		final GBEmulator game = (GBEmulator)Phone.current();
		Phone.until(() -> game.engine.rsm_RAM_BANKS[0][0] == 1);
		Phone.command(game, "cmdMainMenu", game);
		// Leaving through cmdMainMenu saved the counter as 1.
		assertEquals(1, savedCounter("sample.gbc"));
	}

	@Test
	public void gameScreenCommands() throws Exception
	{
		Phone.select(1);
		Phone.select(0);
		final GBEmulator game = (GBEmulator)Phone.current();
		final byte[] ram = game.engine.rsm_RAM_BANKS[0];
		// The bank array is taken once, so the later waits only pass if reset keeps writing into
		// this same array.
		Phone.until(() -> ram[0] == 1);

		Phone.command(game, "cmdSaveState", game);
		assertEquals(1, savedCounter("sample.gb"));
		assertEquals("Сохранено", game.rsm_message);

		Phone.command(game, "cmdReset", game);
		Phone.until(() -> ram[0] == 2);

		Phone.command(game, "cmdPause", game);
		final Thread paused = (Thread)Phone.field(game, "thread");
		// Pausing ends the thread; resuming sets up a live one, so the field is read again.
		assertFalse(paused.isAlive());
		Phone.command(game, "cmdResume", game);
		assertTrue(((Thread)Phone.field(game, "thread")).isAlive());

		final boolean scaled = GBEmulator.rsm_scaledScreen;
		Phone.command(game, "cmdSwitchScale", game);
		assertEquals(!scaled, GBEmulator.rsm_scaledScreen);

		Phone.command(game, "cmdMainMenu", game);
		assertSame(menu(), Phone.current());
		// Leaving saved counter 2; a new game screen then resumes from it and counts on to 3.
		assertEquals(2, savedCounter("sample.gb"));
		Phone.select(1);
		Phone.select(0);
		final GBEmulator next = (GBEmulator)Phone.current();
		Phone.until(() -> next.engine.rsm_RAM_BANKS[0][0] == 3);
		Phone.command(next, "cmdMainMenu", next);
	}

	@Test
	public void aboutAndBack() throws Exception
	{
		Phone.select(4);
		assertEquals("About", Phone.current().getTitle());
		Phone.command(gb4me, "back", Phone.current());
		assertSame(menu(), Phone.current());
	}

	@Test
	public void melodiesFollowEachOther()
	{
		// After END_OF_MEDIA, nm moves from 1 to 2 and a player is still set.
		GB4ME.nm = 1;
		gb4me.playerUpdate(audio.player, PlayerListener.END_OF_MEDIA, null);
		assertEquals(2, GB4ME.nm);
		assertNotNull(audio.player);
	}
}
