/*
 * A full-screen canvas base that plays numbered MIDI resources through one Player at a time, with
 * a listener attached to each started player; every player call swallows its exceptions, so a
 * failure leaves the sound silent.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

abstract class MusicCanvas  
  extends GameCanvas
  implements InputHandler
{		        
  Player player;
  boolean playing;
  MusicListener playerListener;        
  int currentTrack;
  int pendingTrack;
  boolean loop;

	MusicCanvas()
	{		                
		super(false);
		setFullScreenMode(true);
		currentTrack = -1;                
		playerListener = new MusicListener(this);
	}

	final void playTrack(int track, boolean repeat)
	{ 
		stopTrack();
		if(track == -1)
			return;
		try
	  {
			// Loads /<track>.mid from the jar; a loop count of -1 repeats forever.
			player = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer())
			  .append("/").append(Integer.toString(track)).append(".mid").toString()), 
			  "audio/midi");
			player.setLoopCount(repeat ? -1 : 1);
			player.start();                
			currentTrack = track;
			loop = repeat;
			player.addPlayerListener(playerListener);
			// Track 244 stays in pendingTrack; any other track clears it.
			if(track == 244)
     	{
				pendingTrack = track;
				return;
			}
			pendingTrack = -1;                
		}
		catch(Exception exception) { }
	}

	final void stopTrack()
	{
		try
		{
			GameApp.display.vibrate(0);
			player.stop();
			player.removePlayerListener(playerListener);
			player.close();
			player = null;
			currentTrack = -1;
			loop = false;
			Thread.sleep(20L);
		}
		catch(Exception exception) { }
	}

  /**
   * Releases the player. If nothing is pending, it records the current track only when looping and
   * stops fully; otherwise currentTrack is kept.
   */
  final void restoreTrack()
  {
		if(pendingTrack == -1)
		{
			pendingTrack = loop ? currentTrack : -1;
			stopTrack();
			return;
		}
		try
		{
			player.stop();
			player.close();
			player = null;
			loop = false;
		}
		catch(Exception exception) { }
	}

}
