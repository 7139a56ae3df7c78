import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game in MicroEmulator's headless phone once per test JVM and drives canvases of it
 * frame by frame with the phone's own key codes.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    private static GameApp app;

    /** A first start: the phone holds no saved settings. */
    static GameMidlet start()
    {
        // The emulator starts once per JVM; later tests reuse the same app and only build new
        // GameMidlets.
        if (app == null)
        {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "game.jad", "GameApp" });
            // Waits up to 100 × 50 ms = 5 s for the first canvas before reading its midlet.
            for (int i = 0; i < 100 && GameApp.display.getCurrent() == null; i++)
                sleep(50);
            app = ((GameMidlet) GameApp.display.getCurrent()).midlet;
        }
        try
        {
            // Removing the saved store makes this a first start; the exception when no store
            // exists yet is ignored.
            RecordStore.deleteRecordStore("prefs");
        } catch (Exception none)
        {
        }
        return new GameMidlet(app);
    }

    /** A private field of the game's own classes, read as a player would see it on screen. */
    static Object field(Object owner, String name)
    {
        return set(owner, name, null);
    }

    /** Reads a private field, and sets it first when value is not null (to skip a long wait). */
    static Object set(Object owner, String name, Object value)
    {
        try
        {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // A null value means read only, so this cannot set a field to null.
            if (value != null)
                f.set(owner, value);
            return f.get(owner);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A start of the game with whatever the phone has saved. */
    static GameMidlet restart()
    {
        return new GameMidlet(app);
    }

    /** Presses and releases a key for one frame. */
    static void press(GameMidlet game, int code)
    {
        // The release comes one frame after the press, so the game sees the key held for exactly
        // one tick.
        game.keyPressed(code);
        frame(game);
        game.keyReleased(code);
        frame(game);
    }

    static void frame(GameMidlet game)
    {
        game.tick(System.currentTimeMillis());
        Image image = Image.createImage(128, 160);
        game.draw(image.getGraphics());
        // The pause lets time-based steps of the game advance between frames.
        sleep(20);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
        }
    }

    /** Runs frames until the condition holds; false when ms pass first. */
    static boolean until(GameMidlet game, java.util.function.BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        // A condition that already holds returns true without running a frame.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            frame(game);
        }
        return true;
    }

    /** From a fresh start to the minigame in row row of the minigame list. */
    static GameMidlet openMode(int row)
    {
        GameMidlet game = toMainMenu();
        MenuTest.choose(game, 0);
        MenuTest.choose(game, 2);
        MenuTest.choose(game, row);
        frame(game);
        return game;
    }

    /** From the first start to the main menu: the first language, the intro, music on. */
    static GameMidlet toMainMenu()
    {
        GameMidlet game = start();
        // FIRE picks the first language row.
        press(game, FIRE);
        return toMenu(game);
    }

    /** From the intro to the main menu, music off (the headless phone has no sound line). */
    static GameMidlet toMenu(GameMidlet game)
    {
        // The results are not checked here; a timeout shows up in the caller's next assertion.
        until(game, () -> game.menu.row == 2 && game.leftSoftKey == 0, 15000);
        press(game, SOFT_RIGHT);
        until(game, () -> game.menu.row == 0 && game.menu.state == 0, 5000);
        return game;
    }
}
