import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** The suite started once in this JVM on MicroEmulator's Headless phone, and a test's hands on it. */
final class Phone
{
	static GB4ME gb4me;
	static GBEmulator game;

	static GB4ME start()
	{
		if(gb4me == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "GB4ME"});
			gb4me = (GB4ME)MIDletBridge.getCurrentMIDlet();
			settle();
		}
		return gb4me;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	/** Chooses entry i of the list on the display. */
	static void select(final int i)
	{
		final List list = (List)current();
		list.setSelectedIndex(i, true);
		display().commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	/** Gives the command that screen keeps in the private field named to the screen's listener. */
	static void command(final Object owner, final String name, final Displayable screen) throws Exception
	{
		display().commandAction((Command)field(owner, name), screen);
		settle();
	}

	static void key(final int code)
	{
		display().keyPressed(code);
		settle();
	}

	/** Waits until the phone has handled what was asked of it before now. */
	static void settle()
	{
		final boolean[] done = {false};
		Display.getDisplay(gb4me).callSerially(() -> done[0] = true);
		try {
			until(() -> done[0]);
		}
		catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Object field(final Object owner, final String name) throws Exception
	{
		final Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A file on the memory card's root c/. */
	static void card(final String path, final byte[] data) throws Exception
	{
		final File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + path);
		file.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** Starts a game screen on a cartridge from the memory card, as the File System menu does. */
	static GBEmulator play(final String name, final Cartridge cartridge) throws Exception
	{
		card(name, cartridge.bytes());
		start().getFile("c/" + name);
		stop();
		game = new GBEmulator(name, gb4me);
		Display.getDisplay(gb4me).setCurrent(game);
		settle();
		return game;
	}

	static void stop()
	{
		if(game != null) game.engine.rsm_stopThread();
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void until(final Condition condition) throws Exception
	{
		for(int i = 0; i < 100 && !condition.holds(); i++) Thread.sleep(50);
		assertTrue(condition.holds());
	}
}
