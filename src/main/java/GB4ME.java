/*
 * Runs a Game Boy emulator front end: a main menu leads to a file browser, a list of bundled
 * games, a settings form, key remapping and an about screen. The constructor reads game names from
 * games.txt and loads a 39-byte settings record from the "GB4ME" record store into GBEmulator's
 * static fields and Engine.palette, and destroyApp writes the same layout back. commandAction
 * dispatches on whichever screen raised the command. Picking a game sets is_rom, which getStream
 * exposes, and then builds a GBEmulator with this MIDlet. Background music moves through numbered
 * resources via next_melody and playerUpdate.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance listens for commands from every screen it builds and for events from each music
 * player it starts.
 */
public final class GB4ME extends MIDlet implements CommandListener,
		PlayerListener {

	private Display display;
	/**
	 * main_menu and games_list are built once and reused; keys_setup is rebuilt on each visit so
	 * its labels show the current key codes.
	 */
	private List main_menu,keys_setup,games_list;
	private Form frmSettings, frmAbout;
	private Command cmdExit, back, cmdSave, cmdCancel, exit;
	/**
	 * Holds up to 10 game names; unused slots stay null, which ShowResource treats as the end of
	 * the list.
	 */
	private String[] games;
	private InputStream is_rom;// the ROM, loaded from a resource or a file
	/**
	 * 0 selects the grey palette and any other value the color palettes; it is stored as byte 38
	 * of the settings record.
	 */
	private int gb_model;
	private List browser;
	private String currDirName;
	private FileConnection fc;
	private Enumeration enumeration;

	public GB4ME() {
		// Music starts during construction, beginning with the melody named "0".
		nm = 0;
		currDirName = "/";// root directory
		next_melody();
		back = new Command("Back", Command.SCREEN, 2);
		cmdSave = new Command("Save", Command.SCREEN, 4);
		cmdCancel = new Command("Cancel", Command.SCREEN, 3);
		games = new String[10];
		gb_model=1; // color unless the saved settings say otherwise
		display = Display.getDisplay(this);
		// read the names of the games from games.txt, one per CRLF-terminated line
		int next_char = 0;
		// Counts the names stored so far.
		int i = 0;
		StringBuffer str = new StringBuffer();
		try {
			InputStream is = this.getClass().getResourceAsStream("games.txt");
			while ((next_char = is.read()) != -1) {// -1 is the end of stream
				if (next_char != 0xD) { // 0xD is CR
					str.append((char) next_char);
				} else {
					// A CR ends a name: "Tetris\r\nZelda" stores "Tetris" here and "Zelda" after
					// the loop.
					games[i] = str.toString();
					i++;
					// The array holds 10 names, so the eleventh and later lines are ignored.
					if (i > 9) {
						break;
					}
					is.read(); // skip the LF that follows the CR
					str = new StringBuffer();
				}
			}
			// Stores the text after the last CR; a file ending in CRLF stores an empty string
			// here, and ShowResource stops at it.
			if (i < games.length) {
				games[i] = str.toString();
			}
			is.close();
		} catch (Exception e) {
			System.out.println("read games.txt error:" + e.getMessage());
		}

		// load the saved settings
		byte [] data =null;
		
		try{
			// Passing true creates the store if it is absent, so on a first launch there are no
			// records and data stays null.
			RecordStore rs = RecordStore.openRecordStore("GB4ME", true);		
			if(rs.getNumRecords()>0 ) 
			data = rs.enumerateRecords( null,  null,false ).nextRecord();	
			rs.closeRecordStore();				   
		}catch(RecordStoreException e){
				System.out.println("setting_load error: " + e);
		}	
		// A record of any other length leaves the defaults in place; byte 32 is not read.
		if(data != null && data.length==39 ){
			// the first 32 bytes hold the 8 key codes
			for(int u=0;u < 8*4;u+=4){
				// Rebuilds each key code from four big-endian bytes, e.g. FF FF FF C0 gives -64.
				GBEmulator.key_map[u/4] = ((data[u] & 0xff) << 24) + ((data[u + 1] & 0xff) << 16) +((data[u + 2] & 0xff) << 8) + (data[u + 3] & 0xff);
			}
			GBEmulator.rsm_scaledScreen = (data[36] == 1);
			gb_model = data[38];
			GBEmulator.frame_skip = data[33];
			// Any nonzero byte counts as on.
			GBEmulator.rsm_fullscr =(data[34] == 0)?false:true;
			GBEmulator.show_fps = (data[37] == 0)?false:true;
			GBEmulator.rsm_screenOrientation = data[35];
		}
		
		// B/W puts one shared array in all four palette slots, while color fills them with three
		// distinct arrays.
		if (gb_model == 0) {
			Engine.palette[3]=Engine.palette[2]=Engine.palette[1]=Engine.palette[0] = new 	   int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
                } else {
                Engine.palette[0] = new int[]{0xffffff,0xaea5da,0x5140a2,0x000000};
                Engine.palette[1] = new int[]{0xffffff,0xaea5da,0x5140a2,0x000000};
                Engine.palette[2] = new int[]{0xffffff,0x95d5a4,0x579629,0x000000};
                Engine.palette[3] = new int[]{0xffffff,0x92c0e7,0x2f7ed0,0x000000};
               
		}
	}

	/**
	 * Handle the startApp event. Shows the main menu each time the
	 * application is brought to the foreground.
	 */

	public void startApp() {
		MainMenu();
	}

	/**
	 * Handle the pauseApp event.
	 */
	public void pauseApp() {
	}

	/**
	 * Handle the destroyApp event. Closes the audio player, saves the
	 * settings and exits the application.
	 */
	public void destroyApp(boolean unconditional) {

		// Music is closed before the settings are saved.
		audio.close_player();
		// Same layout the constructor reads: key codes as four big-endian bytes each in 0-31, then
		// frame skip at 33, full screen at 34, orientation at 35, scaling at 36, FPS display at 37
		// and model at 38; byte 32 stays zero.
		byte [] data =new byte[39];
		for(int u=0;u < 8;u++){
			data[u*4] = (byte)((0xff)&(GBEmulator.key_map[u]>>24));
			data[u*4+1] = (byte)((0xff)&(GBEmulator.key_map[u]>>16));
			data[u*4+2] = (byte)((0xff)&(GBEmulator.key_map[u]>>8));
			data[u*4+3] = (byte) ((0xff)& GBEmulator.key_map[u] );
			}
		data[36] = (byte)(GBEmulator.rsm_scaledScreen? 1:0);
		data[38] = (byte)gb_model;
		data[33] = (byte)GBEmulator.frame_skip;//0-5
		data[34] = (byte)(GBEmulator.rsm_fullscr? 1:0);//1 or 0
		data[37] = (byte)(GBEmulator.show_fps? 1:0);
		data[35] = (byte)GBEmulator.rsm_screenOrientation;
		
		// overwrite the existing record, or add one if there is none
		try {
			RecordStore rs = RecordStore.openRecordStore("GB4ME", true);
			// Overwriting the first record keeps the store at one record, so the constructor's
			// first-record read finds this data.
			if (rs.getNumRecords()>0){
			   RecordEnumeration re = rs.enumerateRecords(null, null, false);
			   rs.setRecord(re.nextRecordId(), data, 0, 39 );
			}else{
			rs.addRecord(data, 0,39 );
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println("save setting error: "+ex);
		}

		notifyDestroyed();

	}

	/** Shows the main menu, creating it on first use. */
	public void MainMenu() {
		// Built only on the first call; later calls just show it again.
		if (main_menu == null) {
			main_menu = new List("GBforME", List.IMPLICIT);
			main_menu.append("File System", null);
			main_menu.append("Resource", null);
			main_menu.append("Setting", null);
			main_menu.append("Key Setup", null);
			main_menu.append("About", null);
			main_menu.append("Exit", null);
			main_menu.setCommandListener(this);
		}
		display.setCurrent(main_menu);
	}

	public void ShowResource() {
		if (games_list == null) {
			games_list = new List("Games", List.IMPLICIT);
			for (int i = 0; i < games.length; i++) {

				// The list stops at the first gap, so with "A\r\n\r\nB" only A is shown.
				if (games[i] == null || games[i].length() <= 0) {
					break;
				}
				games_list.append(games[i], null);
			}
			games_list.addCommand(back);
			games_list.setCommandListener(this);
		}
		display.setCurrent(games_list);
	}

	/**
	 * The form is built once; its Back command returns to the main menu through commandAction.
	 */
	public void ShowAbout() {
		if (frmAbout == null) {
			frmAbout = new Form("About");
			frmAbout.append("GBforME beta5");
			frmAbout.append("Game Boy / Game Boy Color emulator for mobile phones with J2ME.\n\n");
			frmAbout.append("http://www.homepage.example" + "\n\n");
			frmAbout.append("Modified by Modder" + "\n");
			frmAbout.append("http://www.modder.example");

			frmAbout.addCommand(back);
			frmAbout.setCommandListener(this);
		}
		display.setCurrent(frmAbout);
	}

	/**
	 * The form is rebuilt on each call so its controls show the current values; commandAction
	 * reads items by position 0-5, so this append order must stay in step with it.
	 */
	public void ShowSetting() {
		frmSettings = new Form("Setting");

		// A maximum size of 1 limits the entry to a single digit.
		TextField skip_f = new TextField("Frame skip (0-5):", Integer
				.toString(GBEmulator.frame_skip), 1, TextField.NUMERIC);
		ChoiceGroup fullscr_cg = new ChoiceGroup("Full screen:",
				ChoiceGroup.EXCLUSIVE, new String[] { "Off", "On" }, null);
		if (GBEmulator.rsm_fullscr) {
			fullscr_cg.setSelectedIndex(1, true);
		}
		else {
			fullscr_cg.setSelectedIndex(0, true);
		}
		ChoiceGroup rotatescr_cg = new ChoiceGroup("Screen Orientation:",
				ChoiceGroup.EXCLUSIVE, new String[] { "Portrait",
						"Landscape A", "Landscape B" }, null);
		// An orientation outside 0-2 leaves the group's default selection.
		if (GBEmulator.rsm_screenOrientation==0) {
			rotatescr_cg.setSelectedIndex(0, true);
		}
		if (GBEmulator.rsm_screenOrientation==1) {
			rotatescr_cg.setSelectedIndex(1, true);
		}
		if (GBEmulator.rsm_screenOrientation==2) {
			rotatescr_cg.setSelectedIndex(2, true);
		}

		// Index 0 ("On") maps to rsm_scaledScreen true, which is the reverse of the full screen
		// group, where index 1 is On.
		ChoiceGroup scaledScr_cg = new ChoiceGroup("Disproportions:",
				ChoiceGroup.EXCLUSIVE, new String[] { "On", "Off" }, null);
		if (GBEmulator.rsm_scaledScreen) {
			scaledScr_cg.setSelectedIndex(0, true);
		} else {
			scaledScr_cg.setSelectedIndex(1, true);
		}
		ChoiceGroup fps_cg = new ChoiceGroup("Show FPS:",
				ChoiceGroup.EXCLUSIVE, new String[] { "On", "Off" }, null);
		if (GBEmulator.show_fps) {
			fps_cg.setSelectedIndex(0, true);
		} else {
			fps_cg.setSelectedIndex(1, true);
		}
		ChoiceGroup model_cg = new ChoiceGroup("Colors:",
				ChoiceGroup.EXCLUSIVE, new String[] { "B/W", "Color" }, null);
		if (gb_model == 0) {
			model_cg.setSelectedIndex(0, true);
		} else {
			model_cg.setSelectedIndex(1, true);
		}

		frmSettings.append(skip_f);
		frmSettings.append(fullscr_cg);
		frmSettings.append(rotatescr_cg);
		frmSettings.append(scaledScr_cg);
		frmSettings.append(fps_cg);
		frmSettings.append(model_cg);

		frmSettings.addCommand(cmdSave);
		frmSettings.addCommand(cmdCancel);
		frmSettings.setCommandListener(this);
		display.setCurrent(frmSettings);
	}

	/**
	 * The caller passes the row to highlight, and the main menu passes 0; each label reads "name :
	 * code" and is built from the key_map entry with the same index.
	 */
	public void ShowKeysSetup(int element_selected) {

		String items[] = new String[KeySetup.keys_names.length];

		for (int j = 0; j < items.length; j++) {
			items[j] = KeySetup.keys_names[j] + " : "
					+ GBEmulator.key_map[j];
		}
		keys_setup = new List("Keys Setup", List.IMPLICIT, items,null);
		keys_setup.setSelectedIndex(element_selected, true);

		keys_setup.addCommand(back);
		keys_setup.setCommandListener(this);
		display.setCurrent(keys_setup);
	}

	// ----------------------audio player-------------------------------

	public static int nm, ne, ne2;

	/**
	 * Plays the next melody when the current one has ended.
	 */
	public void playerUpdate(Player p, String e, Object evtData) {

		// The event string is compared by reference to the PlayerListener constant.
		if (e == PlayerListener.END_OF_MEDIA) {
			audio.close_player();
			next_melody();

		}
	}

	/**
	 * Starts the next melody that can be played. After 10 failures in a row
	 * it starts again from the first melody, and gives up after 10 such
	 * rounds.
	 */
	public void next_melody() {

		// Trace: if "0" and "1" played and "2" through "11" fail, ne reaches 10, so nm returns to
		// 0 and ne2 becomes 1, and then "0" plays again.
		while (true) {
			if (ne == 10) {
				nm = 0;
				ne = 0;
				ne2 += 1;

				if (ne2 == 10) {
					break;
				}
			}

			// The resource name is just the decimal number, e.g. "3".
			if (audio.start_player("" + nm)) {
				nm += 1;
				ne = 0;
				ne2 = 0;
				// Each new player gets this listener, so its END_OF_MEDIA reaches playerUpdate and
				// starts the next melody.
				audio.player.addPlayerListener(this);
				break;
			} else {
				nm += 1;
				ne += 1;
			}

		}
	}

	/**
	 * Returns the stream set by the most recent getResourse or getFile, or null if that load
	 * failed.
	 */
	public InputStream getStream() {
		return is_rom;
	}

	/** * this method loads game from resource **/
	public void getResourse(String resource) {
		// The resource name is the list entry text as it stands; a missing resource leaves is_rom
		// null.
		is_rom = this.getClass().getResourceAsStream(resource);
	}

	/** * this method loads game from MemoryCard **/
	public void getFile(String fileURL) {
		FileConnection fc;
		try {
			fc = (FileConnection) Connector
					.open("file:///" + fileURL, Connector.READ);

			is_rom = fc.openInputStream();
			fc.close();
		} catch (Exception ex) {
			// A null stream stops commandAction from starting the emulator.
			is_rom = null;
			System.out.println("load_fs error:" + ex);
		}
	}

	// -------------------------------------------------------------
	private void showCurrDir() {
		try {
			// The list is cleared and refilled on every move between directories.
			browser.deleteAll();
			// Roots come from FileSystemRegistry and get no ".." entry, since they have no parent.
			if ("/".equals(currDirName)) {
				enumeration = FileSystemRegistry.listRoots();
			} else {
				browser.append("..", null);  
				fc = (FileConnection) Connector.open("file:///" + currDirName);
				enumeration = fc.list();
			}
			browser.setTitle(currDirName);

			// only directories and ROM files are listed
			while (enumeration.hasMoreElements()) {
				String fileName = (String) enumeration.nextElement();
				// Entries from FileConnection.list that end in "/" are directories.
				if (fileName.endsWith("/")||isROM(fileName)) {
					browser.append(fileName, null);
				}
			}
			if(!(fc == null)) {
				fc.close();
			}
		} catch (IOException ioe) {
			System.out.println("showCurrDir error:" + ioe);
			try {
				if(!(fc == null)) {
					fc.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * From "root1/games/", ".." finds the slash after root1 and gives "root1/"; from "root1/" it
	 * finds none and gives "/"; at "/" a chosen root name such as "root1/" becomes the whole path.
	 */
	private void traverseDirectory(String fileName) {
		if (currDirName.equals("/")) {
			currDirName = fileName;
		} else {
			if (fileName.equals("..")) {
				int secondToLastIndex = currDirName.lastIndexOf('/',
						currDirName.length() - 2);
				if (secondToLastIndex != -1) {
					currDirName = currDirName.substring(0,
							secondToLastIndex + 1);
				} else {
					currDirName = "/";
				}
			} else {
				currDirName = currDirName + fileName;
			}
		}
	}

	/**
	 * Checks the last three characters without regard to case; a name needs at least four
	 * characters, so "a.gb" and "x.GBC" pass while ".gb" alone fails.
	 */
	private boolean isROM(String str) {
		String ending;

		int index = str.length() - 3;
		if (index < 1)
			return false;

		ending = str.substring(index);
		if (ending.equalsIgnoreCase("gbc"))
			return true;

		if (ending.equalsIgnoreCase(".gb"))
			return true;

		return false;
	}

	/**
	 * Each block tests the screen that raised the command; Back on any list or the about form
	 * returns to the main menu.
	 */
	public void commandAction(Command c, Displayable s) {

		if (s == main_menu) {
			// The main menu is IMPLICIT, so a selection arrives here, and its indexes follow the
			// append order in MainMenu.
			switch (main_menu.getSelectedIndex()) {
			case 0:
				
				// The browser list is new each time, but currDirName is kept, so reopening returns
				// to the last directory.
				browser = new List("File System", List.IMPLICIT);
				browser.addCommand(back);
				browser.setCommandListener(this);
				showCurrDir();
				display = Display.getDisplay(this);
				display.setCurrent(browser);
				break;
			case 1:
				ShowResource();
				break;
			case 2:
				ShowSetting();
				break;
			case 3:
				ShowKeysSetup(0);
				break;
			case 4:
				ShowAbout();
				break;
			case 5:
				destroyApp(true);

				break;
			}

}
		
		if (s == browser) {
			if (c == List.SELECT_COMMAND) {
				String item = browser.getString(browser.getSelectedIndex());
				// Directories and ".." are navigated; any other entry is opened as a ROM file.
				if (item.endsWith("/") || item.equals("..")) {
					traverseDirectory(item);
					showCurrDir();
				} else {
					getFile(currDirName + item);
					// The emulator starts only if the file stream opened.
					if (is_rom != null) {
						display.setCurrent(new GBEmulator(item,this));
					}
				}
			} else {
				MainMenu();
			}
		}

		if (s == games_list) {
			if (c == List.SELECT_COMMAND) {
				String item = games_list.getString(games_list.getSelectedIndex());
				getResourse(item);
				display.setCurrent(new GBEmulator(item,this));
			} else {
				MainMenu();
			}
		}
		if (s == keys_setup) {
			if (c == List.SELECT_COMMAND) {
				// The key editor gets the chosen row index and this MIDlet.
				display.setCurrent(new KeySetup(keys_setup.getSelectedIndex(),
						this));
			} else {
				MainMenu();
			}
		}

		if (s == frmSettings) {
			// Cancel skips reading the form and only returns to the menu.
			if (c == cmdSave) {
				try {
					// Empty or non-numeric text keeps the previous frame skip.
					GBEmulator.frame_skip = Integer
							.parseInt(((TextField) frmSettings.get(0)).getString());
				} catch (NumberFormatException e) {
				}
				GBEmulator.rsm_fullscr = ((ChoiceGroup) frmSettings.get(1))
						.getSelectedIndex() == 1;
				GBEmulator.rsm_screenOrientation = ((ChoiceGroup) frmSettings.get(2))
				.getSelectedIndex();
				GBEmulator.rsm_scaledScreen = ((ChoiceGroup) frmSettings.get(3))
						.getSelectedIndex() == 0;
				GBEmulator.show_fps = ((ChoiceGroup) frmSettings.get(4))
						.getSelectedIndex() == 0;

				// Rebuilds the same palettes the constructor chooses for each model.
				if (((ChoiceGroup) frmSettings.get(5)).getSelectedIndex() == 1) {
				
					gb_model = 1;
					 Engine.palette[0] = new int[]{0xffffff,0xaea5da,0x5140a2,0x000000};
	                 Engine.palette[1] = new int[]{0xffffff,0xaea5da,0x5140a2,0x000000};
	                 Engine.palette[2] = new int[]{0xffffff,0x95d5a4,0x579629,0x000000};
	                 Engine.palette[3] = new int[]{0xffffff,0x92c0e7,0x2f7ed0,0x000000};
				} else {
					gb_model = 0;
					Engine.palette[0] = new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333}; 
			                Engine.palette[1] = new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
					Engine.palette[2] = new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
					Engine.palette[3] = new int[]{0xc8e9f0,0x99b5c0,0x667b87,0x223333};
				}
			
			}
			MainMenu();
		}
		// The about form's only command is Back.
		if (s == frmAbout) {
			MainMenu();
		}
	
}
}
