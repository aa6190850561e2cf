/*
 * Canvas that asks the user to press the key for one button, named from keys_names. A recognised
 * game action stores its key-state bit in GBEmulator.key_map and hands control back through
 * gb4me.ShowKeysSetup. Any other key repaints the prompt with an "Unknown key!" note.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeySetup extends Canvas
{
	public final static String[] keys_names = {"Up","Down","Left","Right","A","B","Start","Select"};
	private boolean try_again;
	private int key_index;
	private GB4ME gb4me;
   
	public KeySetup(final int _key_index,final GB4ME _gb4me) {
		key_index=_key_index;
		gb4me=_gb4me;
	}

	public void paint(final Graphics g) {
		
		final int scrW = getWidth();
		final int scrH = getHeight();
		final int scrW2 = scrW / 2;
	
		// fill screen with white
		g.setColor(0xffffff);
				g.fillRect(0, 0, scrW, scrH);
		g.setColor(0x000000);
		if(try_again) g.drawString( "Unknown key!", 1, 0, Graphics.TOP|Graphics.LEFT );

		g.drawString( "Press key for "+keys_names[key_index], scrW2, scrH/2, Graphics.BASELINE|Graphics.HCENTER );
		
	}
	
	public void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		switch(gameAction) {
			case LEFT:
			case RIGHT:
			case UP:
			case DOWN:
			case FIRE:
			case GAME_A:
			case GAME_B:
			case GAME_C:
			case GAME_D:
				try_again=false;
				// GameCanvas key-state bits are 1 shifted by the game action, which matches what
				// getKeyStates reports.
				GBEmulator.key_map[key_index] = 1 << gameAction;
				gb4me.ShowKeysSetup(key_index);
				break;
			default:
				try_again=true;
				repaint();
				break;
		}
	}
}
