/*
 * Plays GameScreen2 through aiming, casting, a bite, reeling and the result. It runs both from the
 * midlet and by calling update and paint directly on a 128 by 160 image. run() advances a private
 * clock by 40 ms a frame. The helpers aiming, cast and hook, called in that order, bring a fresh
 * screen step by step to the point each test checks. Positions are 8.8 fixed point, so >> 8 gives
 * pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class GameScreen2Test
{
    private final GameMidlet game = Phone.start();
    private final Graphics g = Image.createImage(128, 160).getGraphics();
    private long time;

    /** Frames of 40 ms: the key is pressed on the first, keys are held on all. */
    private void run(GameScreen2 s, int key, int keys, int frames)
    {
        // key is cleared after the first pass, so it counts as one press, while keys stays held on
        // every frame.
        for (int i = 0; i < frames; i++, key = 0)
        {
            s.update(key, keys, time += 40);
            s.paint(g);
        }
    }

    /** A screen aiming at the post, with one creature left on the field. */
    private GameScreen2 aiming(GameScreen2 s)
    {
        s.loadImages();
        s.initLevel();
        // Starting at phase 4 skips the intro; 40 frames bring the screen to aiming, phase 5.
        s.phase = 4;
        run(s, 0, 0, 40);
        assertEquals(5, s.phase);
        // Only one creature is left, so the one the tests place is the one that bites.
        s.sprites.setSize(1);
        return s;
    }

    /** Casts after the gauge ran for the given frames and waits for the landing. */
    private int cast(GameScreen2 s, int gaugeFrames)
    {
        // Key 8 on the first frame starts the power gauge, and the press after gaugeFrames frames
        // casts. The bait flies with z above 0 and has landed when z is back to 0 after 24 frames.
        run(s, 8, 0, gaugeFrames);
        run(s, 8, 0, 1);
        assertEquals(7, s.phase);
        assertTrue(s.player.position.z > 0);
        run(s, 0, 0, 24);
        assertEquals(0, s.player.position.z);
        return s.power;
    }

    /** Lays the creature on the landed bait; down held during its bite hooks it. */
    private Sprite hook(GameScreen2 s)
    {
        Sprite c = (Sprite) s.sprites.elementAt(0);
        c.position = new MovingPoint(s.player.position.x, s.player.position.y);
        c.state = 2;
        // Set on the bait at state 2 with effectUntil cleared, the creature bites on the next
        // frame (state 3). Holding mask 4 then hooks it, giving phase 9.
        s.effectUntil = -1;
        run(s, 0, 0, 1);
        assertEquals(3, c.state);
        run(s, 0, 4, 1);
        assertEquals(9, s.phase);
        assertSame(c, s.focusSprite);
        // Puts commandTime a minute past gameTime, beyond every frame these tests run afterwards.
        s.commandTime = s.gameTime + 60000;
        return c;
    }

    @Test
    public void playsFromTheMinigameListToTheResult() throws Exception
    {
        GameMidlet game = Phone.openMode(5);
        assertEquals(11, game.gameState);
        GameScreen2 s = (GameScreen2) Phone.field(game, "gameScreen2");
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> s.phase == 5, 8000));
        s.sprites.setSize(1);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> s.phase == 7 && s.player.position.z == 0, 3000));
        Sprite c = (Sprite) s.sprites.elementAt(0);
        c.position = new MovingPoint(s.player.position.x, s.player.position.y);
        c.state = 2;
        s.effectUntil = -1;
        assertTrue(Phone.until(game, () -> c.state == 3, 2000));
        // Reel only while no warning blinks.
        assertTrue(Phone.until(game, () -> {
            if (s.warning)
                game.keyReleased(Phone.DOWN);
            else
                game.keyPressed(Phone.DOWN);
            return s.phase == 12;
        }, 30000));
        game.keyReleased(Phone.DOWN);
        assertTrue(s.score > 0);
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> s.phase == 5, 5000));
        // Setting the clock to 299000 lets it reach its 300000 cap within seconds. That ends the
        // session at phase 13 with the score stored.
        s.timeSpent = 299000;
        assertTrue(Phone.until(game, () -> s.phase == 13, 3000));
        assertEquals(300000, s.timeSpent);
        assertEquals(s.score, game.settings.scores[5]);
        Phone.press(game, Phone.FIRE);
        assertEquals(4, game.gameState);
    }

    @Test
    public void introCountdownThenTheViewScrollsToThePostThatMovesAlongTheBank()
    {
        GameScreen2 s = new GameScreen2(game, 0, 0);
        s.loadImages();
        s.initLevel();
        run(s, 0, 0, 10);
        assertEquals(0, s.phase);
        run(s, 8, 0, 1);
        run(s, 0, 0, 64);
        assertEquals(3, s.phase);
        assertEquals(0, s.timeSpent);
        run(s, 0, 0, 1);
        assertEquals(4, s.phase);
        run(s, 0, 0, 30);
        assertEquals(5, s.phase);
        // The ground line sits at the bottom of the 160-pixel screen, and the post stands on top
        // of the ground image.
        assertEquals(160 - s.groundY, s.screenOffset);
        assertEquals(s.groundY - s.groundImage.getHeight(), s.player.position.y >> 8);
        run(s, 0, 16, 10);
        assertEquals(74, s.railPosition.x >> 8);
    }

    @Test
    public void powerSwingsAndCastsLandFartherWithMorePowerAndFireReelsBack()
    {
        GameScreen2 s = aiming(new GameScreen2(game, 0, 0));
        int top = s.groundY - s.groundImage.getHeight();
        int power = cast(s, 5);
        assertEquals(300, power);
        // Landing height falls linearly with power: at 300 the bait lands a fifth of the way from
        // top towards y 16, since 300 / 1500 = 1/5.
        assertEquals(top - 300 * (top - 16) / 1500, s.player.position.y >> 8);
        run(s, 8, 0, 1);
        assertEquals(8, s.phase);
        run(s, 0, 0, 60);
        assertEquals(5, s.phase);
        // 1200 ms into the two-second swing the power is on its way down.
        assertEquals(1200, cast(s, 30));
        assertEquals(top - 1200 * (top - 16) / 1500, s.player.position.y >> 8);
        // The view keeps the bait at y 80 but never scrolls past 0.
        assertEquals(Math.min(0, 80 - (s.player.position.y >> 8)), s.screenOffset);
    }

    @Test
    public void hookedCreatureReeledToThePostIsCaught()
    {
        GameScreen2 s = aiming(new GameScreen2(game, 0, 0));
        cast(s, 10);
        Sprite c = hook(s);
        // Without down held the creature stays hooked; 200 frames of reeling bring it to the post.
        run(s, 0, 0, 20);
        assertEquals(9, s.phase);
        run(s, 0, 4, 200);
        assertEquals(12, s.phase);
        assertFalse(s.sprites.contains(c));
        assertTrue(s.catchSize >= 5 && s.catchSize <= 50);
        assertEquals(s.catchSize, s.score);
        // The catch counts for the creature's type in hitCounts and in the saved bonusStats, as
        // total size and number caught.
        assertEquals(1, s.hitCounts[c.type]);
        assertEquals(s.catchSize, game.settings.bonusStats[c.type][0]);
        assertEquals(1, game.settings.bonusStats[c.type][1]);
        run(s, 8, 0, 1);
        assertEquals(4, s.phase);
    }

    @Test
    public void aBiteVibratesWhenVibrationIsOn()
    {
        Vector felt = new Vector();
        Device phone = DeviceFactory.getDevice();
        // A proxy over the emulator's Device records each vibrate argument and passes every call
        // on; finally restores the real device for other tests.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
            if (method.getName().equals("vibrate"))
                felt.addElement(args[0]);
            return method.invoke(phone, args);
        }));
        try
        {
            GameScreen2 s = aiming(new GameScreen2(game, 0, 0));
            cast(s, 10);
            felt.removeAllElements();
            hook(s);
            assertEquals(200, felt.lastElement());
        } finally
        {
            DeviceFactory.setDevice(phone);
        }
    }

    @Test
    public void pullingThroughTheWarningBreaksTheLine()
    {
        GameScreen2 s = aiming(new GameScreen2(game, 0, 0));
        cast(s, 25);
        Sprite c = hook(s);
        // With a forced warning, holding down for 20 more frames breaks the line (phase 10). The
        // loose creature, now in state 5, moves up until aiming returns after 51 frames.
        s.warning = true;
        run(s, 0, 4, 10);
        run(s, 0, 0, 5);
        assertEquals(200, s.elapsed);
        run(s, 0, 4, 20);
        assertEquals(10, s.phase);
        assertEquals(5, c.state);
        int y = c.position.y;
        run(s, 0, 0, 51);
        assertTrue(c.position.y < y);
        assertEquals(4, s.phase);
    }

    @Test
    public void aCollectRoundCountsALandedSpecialAndEndsAtZero()
    {
        // Built with a fourth argument of 1, the screen plays a collect round. Landing one special
        // leaves remaining at 0, and the next press ends the round at phase 13.
        GameScreen2 s = aiming(new GameScreen2(game, 2, 0, 1));
        cast(s, 10);
        Sprite c = hook(s);
        assertTrue(GameScreen2.isSpecialType(c.type));
        run(s, 0, 4, 200);
        assertEquals(12, s.phase);
        assertEquals(0, s.remaining);
        run(s, 8, 0, 1);
        assertEquals(13, s.phase);
        assertEquals(s.score, game.settings.scores[5]);
    }
}
