import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Tells the canvas when a track has played to its end, so the finished player is released.
 */
final class MusicListener implements PlayerListener
{
    private MusicCanvas canvas;

    MusicListener(MusicCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void playerUpdate(Player player, String event, Object data)
    {
        // A looping track is left alone at its end; only a track that does not loop is handed to
        // restoreTrack.
        if (PlayerListener.END_OF_MEDIA.equals(event) && !canvas.loop)
            canvas.restoreTrack();
    }
}
