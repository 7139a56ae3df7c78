/*
 * Starts the game once: the first start takes the display, shows the game canvas and runs its loop
 * on a new thread, and destroying the app stops that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its loop.
 */
public final class GameApp extends MIDlet
{
    static Display display;
    private GameMidlet game;

    protected void startApp()
    {
        // Only the first start builds the game, so a resume after a pause keeps the running game.
        if (game == null)
        {
            display = Display.getDisplay(this);
            game = new GameMidlet(this);
            display.setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        game.running = false;
    }
}
