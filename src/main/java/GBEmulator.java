/*
 * Shows a Game Boy style 160 by 144 picture on a MIDP GameCanvas and connects it to an Engine that
 * runs on its own thread. writeLine and setPaletteColor fill the native int frame buffer and its
 * palette. refreshCanvas can scale that buffer through row and column tables built in the
 * constructor; it then draws and flushes the frame, updates the fps text and turns key state
 * changes into engine button presses and releases. ROM data is read as sequential 4 KB pages from
 * a stream, and RAM banks are saved to and loaded from a record store named after the game, while
 * menu commands stop and restart the engine thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GBEmulator extends GameCanvas implements CommandListener
{
	//things we need in engine
	public final Engine engine  = new Engine(this);
 /**
  * Native frame as packed RGB ints, filled line by line by writeLine through the palette.
  */
 private int[] nativeSCR;
	/**
	 * Colour table indexed by the byte values in each line buffer; entries are set by
	 * setPaletteColor.
	 */
	public final int[] palette = new int[64];
	public long rsm_last_time;
	public int ms_passed;
	public int rsm_fps;
	public String rsm_message = "";
	/**
	 * Static, so the choice made with Switch Scale carries over to the next GBEmulator that is
	 * created.
	 */
	public static boolean rsm_scaledScreen;

	public InputStream romStream;
	public int romBank;

	private Graphics graphics;
	private String rsm_game_name;
	private GB4ME gb4me;
	
	// Up, Down, Left, Right, A, B, Start, Select
	public static int[] key_map = {UP_PRESSED,DOWN_PRESSED,LEFT_PRESSED,RIGHT_PRESSED,GAME_B_PRESSED,GAME_D_PRESSED,FIRE_PRESSED,GAME_C_PRESSED};
	public static int frame_skip = 3;
	public static boolean rsm_fullscr;
	
	private Command cmdMainMenu, cmdSwitchScale, cmdSaveState,cmdReset,cmdPause,cmdResume;

	public static boolean show_fps;
	public static int rsm_screenOrientation;

	private Thread thread;
	/**
	 * Top-left corner of the drawn image, which centres rsm_SW by rsm_SH inside the canvas.
	 */
	private int rsm_DX;
	private int rsm_DY;
	/**
	 * Last state forwarded for each button, so refreshCanvas sends exactly one press and one
	 * release per change.
	 */
	private boolean upHeld,downHeld,leftHeld,rightHeld,startHeld,aHeld,bHeld,selectHeld;
	private int rsm_canvasW;
	private int rsm_canvasH;
	private int rsm_scaledSW;
	private int rsm_scaledSH;
	/**
	 * Size actually drawn: the native size, or the scaled size while rsm_scaledScreen is set.
	 */
	private int rsm_SW;
	private int rsm_SH;
	/**
	 * Row stride of nativeSCR (its native width); the column mapping leaves it set, and
	 * refreshCanvas relies on it.
	 */
	private int native_sw;
	/**
	 * For each scaled row or column, the native row or column it samples.
	 */
	private int[] native_rows;
	private int[] native_cols;
	private int[] scaledSCR;

	private boolean rsm_emulationPaused;
	private boolean saving_state;

	public GBEmulator(final String name,final GB4ME _gb4me)
	{
		super(true); //supress key events
		rsm_game_name=name;
		gb4me=_gb4me;
		graphics = getGraphics();
		setFullScreenMode(rsm_fullscr);
		rsm_canvasW = getWidth();
		rsm_canvasH = getHeight();
		// black around the image in the off-screen buffer, which paint shows
		graphics.fillRect(0, 0, rsm_canvasW, rsm_canvasH);
		
		// 160 times 144 pixels, in whichever orientation is used.
		nativeSCR = new int[23040];
		if(rsm_screenOrientation==0) {
			rsm_SW = 160;
			rsm_SH = 144;
			// Keeps the 10:9 aspect. On a 240 by 320 canvas the height limit is 240*9/10 = 216,
			// which is below 320, so the image is 240 wide and 216 high.
			if( rsm_canvasH > rsm_canvasW*9/10) {
				rsm_scaledSH = rsm_canvasW*9/10;
				rsm_scaledSW = rsm_canvasW;
			}
			else {
				rsm_scaledSW = rsm_canvasH*10/9;
				rsm_scaledSH = rsm_canvasH;
			}
		}
		else { //rotated
			rsm_SW = 144;
			rsm_SH = 160;
			// A rotated image is 9:10, so the same fit is done with width and height swapped.
			if( rsm_canvasW > rsm_canvasH*9/10) {
				rsm_scaledSW = rsm_canvasH*9/10;
				rsm_scaledSH = rsm_canvasH;
			}
			else {
				rsm_scaledSH = rsm_canvasW*10/9;
				rsm_scaledSW = rsm_canvasW;
			}
		}
		native_rows = new int[rsm_scaledSH];
		native_cols = new int[rsm_scaledSW];

		// map each scaled row to a native row
		{
			int nativeRow = 0;
			int scaledRow = 0;
			int nativeError = 0;
			int scaledError = 0;
			int scaledH = native_rows.length;
			native_sw = rsm_SH;
			int larger = native_sw>scaledH?native_sw:scaledH;
			// Bresenham-style stepping: each counter grows by its own size against the larger
			// size. With 144 native rows and 216 scaled rows, scaled rows 0 to 3 receive native
			// rows 0, 1, 1, 2.
			for(int step = 0; step <= larger; step++) {
				native_rows[scaledRow] = nativeRow;
				nativeError += native_sw;
				scaledError += scaledH;
				if(nativeError > larger)
				{
					nativeError -= larger;
					nativeRow++;
				}
				if(scaledError > larger)
				{
					scaledError -= larger;
					scaledRow++;
				}
			}
		}

		// map each scaled column to a native column
		{
			native_sw = rsm_SW;
			int nativeCol = 0, scaledCol = 0, nativeError = 0, scaledError = 0, scaledW = native_cols.length, larger = native_sw>scaledW ? native_sw : scaledW;
			for(int step = 0; step <= larger; step++)
			{
				native_cols[scaledCol] = nativeCol;
				nativeError += native_sw;
				scaledError += scaledW;
				if(nativeError > larger)
				{
					nativeError -= larger;
					nativeCol++;
				}
				if(scaledError > larger)
				{
					scaledError -= larger;
					scaledCol++;
				}
			}
		}
		if(rsm_scaledScreen) {
			rsm_SW = rsm_scaledSW;
			rsm_SH = rsm_scaledSH;
		}
		// Centre the drawn image; the buffer was already cleared to black around it.
		rsm_DX = (getWidth()-rsm_SW)/2;
		rsm_DY = (getHeight()-rsm_SH)/2;

		scaledSCR = new int[rsm_scaledSW*rsm_scaledSH];
		cmdMainMenu = new Command("Main Menu", Command.BACK, 7);
		cmdSwitchScale = new Command("Switch Scale", Command.BACK, 8);
		cmdSaveState = new Command("Save State", Command.BACK, 8);
		cmdReset = new Command("Reset", Command.BACK, 8);
		cmdPause  = new Command("Pause", Command.SCREEN, 6);
		cmdResume  = new Command("Resume", Command.SCREEN, 6);
		
		addCommand(cmdSwitchScale);
		addCommand(cmdMainMenu);
		addCommand(cmdSaveState);
		addCommand(cmdReset);
		addCommand(cmdSwitchScale);
		addCommand(cmdPause);
		setCommandListener(this);
		engine.setFrameSkip(frame_skip);
		engine.rsm_ExtractRomHeader();
		//init gb
		engine.rsm_resetGBsystem();

		// The engine thread starts only after the buffers, scaling tables and commands are set up.
		thread = new Thread(engine);
		thread.start();
	}

	public void rsm_EmptyProc() {
	}

	/**
	 * Takes elapsed milliseconds, draws the current frame and the fps or save message, then polls
	 * the keys.
	 */
	public void refreshCanvas(final int elapsed)
	{
		ms_passed += elapsed;
		// Once 60 ms of elapsed time has accumulated, rsm_fps becomes 60000 divided by the
		// wall-clock ms since the previous update, so 1000 ms gives 60.
		if(ms_passed >= 60)
		{
			long now = System.currentTimeMillis();
			rsm_fps = 60000 / (int)(now - rsm_last_time);
			rsm_last_time = now;
			ms_passed -= 60;

			rsm_message = ""+rsm_fps+" fps";
		}
		if(rsm_scaledScreen) {
			// dst_offset always holds (prevRow + 1) * native_sw, so rowOff works out to
			// native_rows[y] * native_sw.
			int dst_offset = 0, dst_cursor = 0, row = 0, prevRow = -1;
			for(int y = 0; y < rsm_scaledSH; y++) {
        // A scaled row that samples the same native row as the row above is copied whole from that
        // previous scaled row.
        if (prevRow==native_rows[y])
          System.arraycopy(scaledSCR, dst_cursor-rsm_scaledSW, scaledSCR, dst_cursor, rsm_scaledSW);
        else {
          int x = 0, rowOff = dst_offset + (native_rows[y] - prevRow - 1) * native_sw;
          for (int i = 0; i < rsm_scaledSW; ++i)
            scaledSCR[dst_cursor+x++] = nativeSCR[rowOff + native_cols[i]];
          dst_offset += (native_rows[y] - prevRow) * native_sw;
        }
        prevRow = native_rows[y];
        dst_cursor += rsm_scaledSW;
			}
			graphics.drawRGB(scaledSCR, 0, rsm_SW, rsm_DX, rsm_DY, rsm_SW, rsm_SH, false);
		}
		else graphics.drawRGB(nativeSCR, 0, rsm_SW, rsm_DX, rsm_DY, rsm_SW, rsm_SH, false);
		// Only the image area is flushed, and the black border stays as it is.
		flushGraphics(rsm_DX,rsm_DY,rsm_SW, rsm_SH);

		if(show_fps || saving_state) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 50, 16);
			// A save sets ms_passed to -90, so the message stays until the accumulated time turns
			// positive; that frame only blanks the box and clears the flag.
			if(saving_state && ms_passed > 0) saving_state = false;
			else {
				graphics.setColor(255, 255, 255);
				graphics.drawString(rsm_message, 1, 0, Graphics.TOP|Graphics.LEFT);
			}
			flushGraphics(1,0,49, 16);
		}

		// Each button reports only changes: pressButton on press and releaseButton on release. The
		// bit values are right 1, left 2, up 4, down 8, A 16, B 32, select 64, start 128.
		int keyState = getKeyStates();
		// key_map holds GameCanvas key-state bits in the order Up, Down, Left, Right, A, B, Start,
		// Select, so index 6 is Start and index 4 is A.
		if((keyState & key_map[0]) != 0)
		{
			if(!upHeld) {
				engine.pressButton(4);
				upHeld = true;
			}
		}
		else {
			if(upHeld) {
				engine.releaseButton(4);
				upHeld = false;
			}
		}
		if((keyState & key_map[1]) != 0)
		{
			if(!downHeld) {
				engine.pressButton(8);
				downHeld = true;
			}
		}
		else {
			if(downHeld) {
				engine.releaseButton(8);
				downHeld = false;
			}
		}
		if((keyState & key_map[2]) != 0)
		{
			if(!leftHeld) {
				engine.pressButton(2);
				leftHeld = true;
			}
		}
		else {
			if(leftHeld) {
				engine.releaseButton(2);
				leftHeld = false;
			}
		}
		if((keyState & key_map[3]) != 0)
		{
			if(!rightHeld) {
				engine.pressButton(1);
				rightHeld = true;
			}
		}
		else {
			if(rightHeld) {
				engine.releaseButton(1);
				rightHeld = false;
			}
		}
		if((keyState & key_map[6]) != 0)
		{
			if(!startHeld) {
				engine.pressButton(128);
				startHeld = true;
			}
		}
		else {
			if(startHeld) {
				engine.releaseButton(128);
				startHeld = false;
			}
		}
		if((keyState & key_map[4]) != 0) {
			if(!aHeld) {
				engine.pressButton(16);
				aHeld = true;
			}
		}
		else {
			if(aHeld) {
				engine.releaseButton(16);
				aHeld = false;
			}
		}
		if((keyState & key_map[5]) != 0)
		{
			if(!bHeld) {
				engine.pressButton(32);
				bHeld = true;
			}
		}
		else {
			if(bHeld) {
				engine.releaseButton(32);
				bHeld = false;
			}
		}
		if((keyState & key_map[7]) != 0)
		{
			if(!selectHeld) {
				engine.pressButton(64);
				selectHeld = true;
			}
		}
		else {
			if(selectHeld) {
				engine.releaseButton(64);
				selectHeld = false;
			}
		}
	}


	/**
	 * Copies one 160-pixel line from pBuffer, starting at gblX, into nativeSCR as row gblY through
	 * the palette; rows outside 0 to 143 are ignored.
	 */
	public void writeLine(final byte[] pBuffer, int gblX, int gblY) {
		
		if(gblY < 144  && gblY >= 0) { //gb height
    final int[] screen = nativeSCR;
	    final int[] pal = palette;
		    if(rsm_screenOrientation==1) {
	    	  // Orientation 1: 22896 is 159*144, so pixel i lands in column gblY of row 159 - i, a
	    	  // quarter turn.
	    	  int ry = gblY + 22896;
				for(int i = 0; i < 160; i++, gblX++) screen[ry-(i*144)] = pal[pBuffer[gblX]];
		    }
		    else
		    if(rsm_screenOrientation==2) {
				// Orientation 2: pixel i goes to row i, column 143 - gblY, the opposite quarter
				// turn.
				gblY -= 143;
	    	gblY = -gblY;
		    	
		    for(int i = 0; i < 160; i++) {
			    	screen[gblY + (i*144)] = pal[pBuffer[gblX+i]];
		    	}
		    }
		    else
		    if(rsm_screenOrientation==0) {
		    		// bt is chosen so that bt + i, for i starting at gblX, runs over row gblY from
		    		// column 0 to 159.
		    		final int bt = gblY*160-gblX;
		    		for(int i = gblX;i < gblX+160;i++) {
			    	screen[bt+i] = pal[pBuffer[i]];
		    	}
		    }
		}
	}

	public void setPaletteColor(final int index, final int r, final int g, final int b)
	{
		// Packs 0xRRGGBB with the lowest bit of each channel cleared, so r = 255 is stored as 254.
		palette[index] = ((r & 0xFE) << 16) + ((g & 0xFE) << 8) + (b & 0xFE);
	}

	/**
	 * Returns the next 4096 bytes of the ROM stream. Bank 0 alone reopens the stream from the
	 * start; any other value just keeps reading in order.
	 */
	public byte[] rsm_loadRom4Kbank(final int bank) {
		try
		{
			if(bank == 0) {
				if(romStream != null) romStream.close();
				romStream = null;
				romBank = 0;
			}
			if(romStream == null) {
				romStream = gb4me.getStream();
			}
			final byte[] page = new byte[4096];
			int offset = 0;
			int len = 0;
			// read may return fewer bytes, so the loop runs until the page is full; if the stream
			// ends first, it returns null and the partial page is dropped.
			do {
				len = romStream.read(page, offset, 4096-offset);
				if(len < 0) {
					return null;
				}
				offset += len;
				if(offset >= 4096) break;
	    	} while(true);
			return page;
		}
		catch (IOException e) {
			System.out.println("load rom error:"+e.getMessage());
			return null;
		}
	}

//load game from RMS 
	public byte[][] LoadGameState(final int banks)
	{
		// Pages start zero-filled and stay that way unless the stored record is exactly banks * 2
		// pages of 4096 bytes.
		byte[][] myArray = new byte[banks*2][4096];

		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(rsm_game_name, true);
			if(rs.getNumRecords()>0) {
				// Only the first enumerated record is read; SaveGameState keeps a single record
				// per game.
				RecordEnumeration records = rs.enumerateRecords(null, null, false);
				int id = records.nextRecordId();
				int size = rs.getRecordSize(id);
				if(size == banks*4096*2) {
					byte[] array = rs.getRecord(id);
				
					//split bytes to 4096 bank array
					for(int page = 0; page < banks*2; page++) {
						for(int i = 0; i < 4096; i++) {
							myArray[page][i] = array[page*4096 + i];
						}
					}
					
				}
			}
			rs.closeRecordStore();
		}
  	catch (RecordStoreException e) {
  		System.out.println("ram_load: "+e);
  	}

		return  myArray;
	}
	
	public void SaveGameState(final String name, final byte[][] myArray)
	{
		// Flattens the pages into one record of pages * 4096 bytes; each page must hold at least
		// 4096 bytes.
		byte[] array = new byte[myArray.length*4096];
		
		for(int page = 0; page < myArray.length; page++) {
			for(int i = 0; i < 4096; i++) {
				array[page*4096 + i] = myArray[page][i];
			}
		}
	
		RecordStore rs;
		try
		{
			rs = RecordStore.openRecordStore(rsm_game_name, true);
			// Overwrites the existing record if there is one and adds one otherwise, so the store
			// keeps a single record.
			if(rs.getNumRecords()>0) {
				rs.setRecord(rs
						.enumerateRecords(null, null, false)
						.nextRecordId(), array, 0, array.length);
			}
			else {
				rs.addRecord(array, 0, array.length);
			}
			rs.closeRecordStore();
		}
		catch (RecordStoreException e) {
  		System.out.println("ram_load error:"+e);
		}
	}

    public void paint(final Graphics g)
    {
	    g.setColor(0);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    // the off-screen buffer, which phones whose flushGraphics repaints show through paint
	    super.paint(g);
    }

		public void commandAction(Command c, Displayable d) { 
			// RAM banks are saved before the engine is stopped and the menu is shown.
			if(c == cmdMainMenu) {
				//save
				SaveGameState(rsm_game_name, engine.rsm_RAM_BANKS);
				engine.rsm_stopThread();
		    	gb4me.MainMenu();
			}
			else if(c == cmdSwitchScale) {
				rsm_scaledScreen = !rsm_scaledScreen;
				// Recompute the size and centring for the new mode, then clear the buffer so the
				// old image of a different size leaves nothing behind.
				if(rsm_scaledScreen) {
					rsm_SW = rsm_scaledSW;
					rsm_SH = rsm_scaledSH;
				}
				else {
					if(rsm_screenOrientation==0) {
						rsm_SW = 160;
						rsm_SH = 144;
					}
					else  {
						rsm_SW = 144;
						rsm_SH = 160;
					}
				}
				rsm_DX = (getWidth()-rsm_SW)/2;
				rsm_DY = (getHeight()-rsm_SH)/2;
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				repaint();
			}
			else if(c == cmdSaveState) {
				//save
				SaveGameState(rsm_game_name, engine.rsm_RAM_BANKS);
				rsm_message = "Сохранено";
				ms_passed = -90;
				saving_state = true;
			}
			else if(c == cmdReset) {
				engine.rsm_stopThread();
				// Busy-waits until the engine thread has ended before the engine is reset.
				while(thread.isAlive()) {}
				engine.rsm_resetEngine();
				// A finished Thread cannot be started again, so each restart wraps the engine in a
				// new Thread.
				thread = new Thread(engine);
				thread.start();
				rsm_emulationPaused = false;
				addCommand(cmdPause);
				removeCommand(cmdResume);
			}
			else if(c == cmdPause || c == cmdResume) {
				rsm_emulationPaused = !rsm_emulationPaused;
				if(rsm_emulationPaused) {
					engine.rsm_stopThread();
					addCommand(cmdResume);
					removeCommand(cmdPause);
					// Wait until the engine thread has ended before the handler returns.
					while(thread.isAlive()) {}
				}
				else {
	    		thread = new Thread(engine);
					thread.start();
					addCommand(cmdPause);
					removeCommand(cmdResume);
				}
			}
		}
}
