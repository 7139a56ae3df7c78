/*
 * Runs GameScreen3 and GameScreen through the midlet, opened in modes 4 and 2, and sets private
 * fields through Phone to skip ahead. It checks that results are saved in settings.scores under
 * the mode's index. holdFor keeps a key down until a condition holds or 8 seconds pass, then
 * releases it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest
{
    static void holdFor(GameMidlet game, int key, java.util.function.BooleanSupplier done)
    {
        game.keyPressed(key);
        assertTrue(Phone.until(game, done, 8000));
        game.keyReleased(key);
    }

    @Test
    public void gameScreen3RunsFromItsIntroToTheResultAndBackToTheList()
    {
        GameMidlet game = Phone.openMode(4);
        assertEquals(10, game.gameState);
        GameScreen3 level = (GameScreen3) Phone.field(game, "gameScreen3");
        Phone.press(game, Phone.FIRE);
        // The intro runs on the wall clock: going from fire to state 4 takes at least 2400 ms.
        long start = System.currentTimeMillis();
        assertTrue(Phone.until(game, () -> (Integer) Phone.field(level, "state") == 4, 5000));
        assertTrue(System.currentTimeMillis() - start >= 2400);
        // Skips to the finish window, where fire brings the faller down.
        Phone.set(level, "timeLeft", (Integer) Phone.field(level, "maxTime") / 50);
        level.score = 2600;
        holdFor(game, Phone.FIRE, () -> (Integer) Phone.field(level, "state") == 5);
        // After the fall the screen settles on state 9 with the score already stored.
        assertTrue(Phone.until(game, () -> (Integer) Phone.field(level, "state") == 9, 8000));
        assertEquals(2600, game.settings.scores[4]);
        holdFor(game, Phone.FIRE, () -> game.gameState == 4);
        assertEquals(14, game.menu.state);
        // A restarted midlet still reads 2600, so the saved score outlives the midlet.
        assertEquals(2600, Phone.restart().settings.scores[4]);
    }

    @Test
    public void gameScreen3StartsARoundAgainAtTheFirstSpeed()
    {
        GameMidlet game = Phone.openMode(4);
        GameScreen3 level = (GameScreen3) Phone.field(game, "gameScreen3");
        // As after a round of 20 s, which raised the lowest speed by 500.
        Phone.set(level, "difficulty", 500);
        // reset must bring the first speed back to 250 whatever difficulty holds.
        level.reset();
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> (Integer) Phone.field(level, "state") == 4, 5000));
        Phone.frame(game);
        assertEquals(250, Phone.field(level, "speed"));
    }

    @Test
    public void untimedGameScreenEndsWhenTheBallIsLost() throws Exception
    {
        GameMidlet game = Phone.openMode(2);
        GameScreen timed = (GameScreen) Phone.field(game, "gameScreen");
        GameScreen level = new GameScreen(game, 0);
        // A second screen built with gameMode 0 takes every other declared field from the loaded
        // timed screen, so only its mode differs.
        for (java.lang.reflect.Field f : GameScreen.class.getDeclaredFields())
            if (!f.getName().equals("gameMode"))
            {
                f.setAccessible(true);
                f.set(level, f.get(timed));
            }
        Phone.set(game, "gameScreen", level);
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> level.phase == 4, 5000));
        level.phase = 6;
        level.score = 700;
        // In phase 6 a ball at x 0 is lost, and one frame ends the untimed game at phase 7 with
        // 700 saved.
        level.ball.x = 0;
        Phone.frame(game);
        assertEquals(7, level.phase);
        assertEquals(700, game.settings.scores[2]);
    }

    @Test
    public void gameScreenServesAndHitsInTheWindow()
    {
        GameMidlet game = Phone.openMode(2);
        assertEquals(6, game.gameState);
        GameScreen level = (GameScreen) Phone.field(game, "gameScreen");
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> level.phase == 4, 5000));
        Phone.press(game, Phone.FIRE);
        assertEquals(5, level.phase);
        // Waits for the serve to rise to z 600. Then key 53, the MIDP code of 5, hits it: phase 6
        // and dy -800.
        assertTrue(Phone.until(game, () -> level.ball.z >= 600, 2000));
        Phone.press(game, 53);
        assertEquals(6, level.phase);
        assertEquals(-800, level.ball.dy);
        // The ball is put 4144 units (6144 less 2000) above the lead sprite while moving down at
        // 400; fire there sends it back at -800.
        level.ball.y = level.leadSprite.position.y - 6144 + 2000;
        level.ball.dy = 400;
        Phone.press(game, Phone.FIRE);
        assertEquals(-800, level.ball.dy);
    }

    @Test
    public void pauseStopsTheClocksOffersHelpAndQuitsWithoutMusic()
    {
        GameMidlet game = Phone.openMode(2);
        GameScreen level = (GameScreen) Phone.field(game, "gameScreen");
        game.settings.music = 1;
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(9, game.menu.state);
        long elapsed = level.elapsedTime;
        Phone.sleep(1000);
        Phone.press(game, Phone.FIRE);
        assertEquals(6, game.gameState);
        Phone.frame(game);
        // A second of pause adds under 500 ms to elapsedTime.
        assertTrue(level.elapsedTime - elapsed < 500);
        Phone.press(game, Phone.SOFT_RIGHT);
        // Item 2 opens state 10; three soft-right presses come back to the pause menu, state 9.
        MenuTest.choose(game, 2);
        assertEquals(10, game.menu.state);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(9, game.menu.state);
        MenuTest.choose(game, 1);
        assertEquals(25, game.menu.state);
        // Confirming item 1's prompt (state 25) leaves the game for menu 14 with no track playing.
        Phone.press(game, Phone.FIRE);
        assertEquals(14, game.menu.state);
        assertEquals(4, game.gameState);
        assertEquals(-1, game.currentTrack);
        // Item 3 keeps menu 14 with music still off; item 2 brings the game back, state 6, with
        // track 245.
        MenuTest.choose(game, 3);
        Phone.frame(game);
        assertEquals(4, game.gameState);
        assertEquals(14, game.menu.state);
        assertEquals(-1, game.currentTrack);
        MenuTest.choose(game, 2);
        Phone.frame(game);
        assertEquals(6, game.gameState);
        assertEquals(245, game.currentTrack);
    }
}
