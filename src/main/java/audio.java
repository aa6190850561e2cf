import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class audio{


    public static Player player;
    public static VolumeControl volumeControl;

    audio() {
    }

    public static boolean start_player(String file) {
	try {
	    // Absolute path, so the resource resolves from the archive root.
	    player = Manager.createPlayer(("/sounds/"+file+".mid").getClass().getResourceAsStream("/sounds/"+file+".mid"), "audio/midi");
	    player.realize();
	    player.prefetch();
	    volumeControl = (VolumeControl) player.getControl( "VolumeControl" );
	    volumeControl.setLevel( 100 );
	    player.setLoopCount( 1 );
	    player.start();
	    return true;
	}
	catch( Exception e ) {
	    // Any failure, including a missing file or no VolumeControl, returns false.
	    return false;
	}
    }

    public static void close_player() {
      try {
	  if(player != null) {
				player.stop();
				player.close();
	  }
      }
      catch( Exception ed ) {
      }
      // Cleared even if stop or close threw.
      player = null;
      volumeControl = null;
    }

}
