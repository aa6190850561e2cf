/*
 * Checks that choosing Exit from the main menu writes the current settings into the "GB4ME" record
 * store, and that a new GB4ME reads them back at start. Settings are zeroed between saving and
 * restarting, so each value asserted afterwards can only have come from the record. When that
 * record is overwritten with 38 zero bytes, a new GB4ME leaves the zeroed frame skip and
 * full-screen flag as they were.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Exit ends the suite, so it has a phone of its own. */
public class ExitTest
{
	/**
	 * Puts known values into the static settings that GBEmulator keeps, so later assertions can
	 * tell restored values from reset ones.
	 */
	static void settings(final int key, final int skip, final boolean on, final int orientation) throws Exception
	{
		GBEmulator.key_map[7] = key;
		GBEmulator.frame_skip = skip;
		GBEmulator.rsm_fullscr = GBEmulator.rsm_scaledScreen = GBEmulator.show_fps = on;
		GBEmulator.rsm_screenOrientation = orientation;
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception
	{
		final GB4ME gb4me = Phone.start();
		final java.lang.reflect.Field model = GB4ME.class.getDeclaredField("gb_model");
		model.setAccessible(true);
		// The private model field is set directly because no menu step shown here changes it.
		model.setInt(gb4me, 0);
		settings(-6, 4, true, 2);
		final javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List)Phone.current();
		// Index 5 is the "Exit" entry of the main menu.
		menu.setSelectedIndex(5, true);
		Phone.display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
		RecordStore rs = RecordStore.openRecordStore("GB4ME", false);
		final int id = rs.enumerateRecords(null, null, false).nextRecordId();
		// Forty-five bytes would not match; the saved record is exactly 39 bytes long.
		assertEquals(39, rs.getRecordSize(id));
		rs.closeRecordStore();

		settings(0, 0, false, 0);
		final GB4ME next = new GB4ME();
		assertEquals(-6, GBEmulator.key_map[7]);
		assertEquals(4, GBEmulator.frame_skip);
		assertTrue(GBEmulator.rsm_fullscr && GBEmulator.rsm_scaledScreen && GBEmulator.show_fps);
		assertEquals(2, GBEmulator.rsm_screenOrientation);
		assertEquals(0, model.getInt(next));
		assertArrayEquals(new int[] {0xc8e9f0, 0x99b5c0, 0x667b87, 0x223333}, Engine.palette[0]);

		rs = RecordStore.openRecordStore("GB4ME", false);
		// The record is replaced by 38 zero bytes, one short of the saved length.
		rs.setRecord(id, new byte[38], 0, 38);
		rs.closeRecordStore();
		settings(0, 0, false, 0);
		new GB4ME();
		assertEquals(0, GBEmulator.frame_skip);
		assertFalse(GBEmulator.rsm_fullscr);
	}
}
