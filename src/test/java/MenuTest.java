/*
 * Drives the game's menus through Phone, one key press and two frames at a time, and checks menu
 * state, row, soft keys and settings after each step. The helper choose walks the current menu's
 * private cursor down to a row and fires it, and most tests build on it after Phone.toMainMenu.
 * Each test begins with start or toMainMenu, which deletes the "prefs" record store. Several tests
 * then call Phone.restart for a second GameMidlet on the same phone, so its settings show what the
 * first one saved.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

public class MenuTest
{
    /** Moves the cursor of the current menu to row and chooses it. */
    static void choose(GameMidlet game, int row)
    {
        // The loop presses only DOWN until the cursor equals row, so a row the cursor never
        // reaches keeps it pressing forever.
        while ((Integer) Phone.field(game.menu, "cursor") != row)
            Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
    }

    @Test
    public void firstStartAsksLanguageThenIntroSoundAndMenu()
    {
        GameMidlet game = Phone.start();
        assertEquals(26, game.menu.state);
        // On the first screen the right soft key leaves the state at 26; only the DOWN and FIRE
        // below move on.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(26, game.menu.state);
        // DOWN then FIRE picks the second row, which sets language "cz" and shows row 8.
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
        assertEquals("cz", game.settings.language);
        assertEquals(8, game.menu.row);
        // The intro runs on its own, for up to 15 seconds of frames, until row 2 shows with the
        // left soft key cleared; SOFT_RIGHT there reaches the main menu with music 0.
        assertTrue(Phone.until(game, () -> game.menu.row == 2 && game.leftSoftKey == 0, 15000));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertTrue(Phone.until(game, () -> game.menu.row == 0 && game.menu.state == 0, 5000));
        assertEquals(0, game.settings.music);
        // The restarted copy reads the saved language: it opens at row 8, and its strings[1] comes
        // from the "cz" set.
        GameMidlet second = Phone.restart();
        assertEquals(8, second.menu.row);
        assertEquals("cz 1", second.strings[1]);
    }

    @Test
    public void optionsAreShownSavedAndReset()
    {
        GameMidlet game = Phone.toMainMenu();
        assertEquals(0, game.settings.music);
        choose(game, 1);
        assertEquals(3, game.menu.state);
        // FIRE on the first row, then rows 1 to 3, change the options while language stays "cz".
        Phone.press(game, Phone.FIRE);
        choose(game, 1);
        choose(game, 2);
        choose(game, 3);
        assertEquals("cz 1", game.strings[1]);
        // The second GameMidlet shares the phone's store, so its values prove each change was
        // saved.
        GameMidlet second = Phone.restart();
        assertEquals(1, second.settings.music);
        assertFalse(second.settings.vibration);
        assertEquals(1, second.settings.backlight);
        assertEquals("cz", second.settings.language);
        // Back on the first instance, row 4 leads to state 12. FIRE there returns to state 3 with
        // vibration and backlight reset, and a later restart shows the reset was saved too.
        choose(game, 4);
        assertEquals(12, game.menu.state);
        Phone.press(game, Phone.FIRE);
        assertEquals(3, game.menu.state);
        assertTrue(game.settings.vibration);
        assertEquals(0, game.settings.backlight);
        assertTrue(Phone.restart().settings.vibration);
    }

    @Test
    public void helpTextsPageForwardAndBack()
    {
        GameMidlet game = Phone.toMainMenu();
        choose(game, 2);
        // The first help text opens at row 1 with leftSoftKey 3. SOFT_LEFT clears it and
        // SOFT_RIGHT brings it back, which checks paging both ways.
        choose(game, 0);
        assertEquals(1, game.menu.row);
        assertEquals(3, game.leftSoftKey);
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(0, game.leftSoftKey);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(3, game.leftSoftKey);
        // A further SOFT_RIGHT leaves the text for state 5.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(5, game.menu.state);
        choose(game, 1);
        assertEquals(7, game.menu.state);
        choose(game, 5);
        assertEquals(10, game.menu.state);
        // Three SOFT_RIGHT presses back out of state 10, after which row 3 leads to state 4.
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_RIGHT);
        choose(game, 3);
        assertEquals(4, game.menu.state);
    }

    @Test
    public void highScoresListUnlockedModesWithScores()
    {
        GameMidlet game = Phone.toMainMenu();
        // Mode 3 is locked and mode 4 is given a score in memory before the table opens; five
        // items are expected.
        game.settings.unlockedModes[3] = false;
        game.settings.scores[4] = 1234;
        choose(game, 4);
        assertEquals(4, game.menu.row);
        assertEquals(5, ((int[]) Phone.field(game.menu, "items")).length);
        Vector shown = new Vector();
        // A Graphics that only records drawChars text lets the test read the table as drawn: the
        // string right after the label strings[35] must be the score.
        game.draw(new Graphics()
        {
            public void drawChars(char text[], int offset, int length, int x, int y, int anchor)
            {
                shown.addElement(new String(text, offset, length));
            }
        });
        assertEquals("1234", shown.elementAt(shown.indexOf(game.strings[35]) + 1));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(0, game.menu.state);
    }

    @Test
    public void moreGamesAskBeforeTheLinkAndShowInfo()
    {
        GameMidlet game = Phone.toMainMenu();
        choose(game, 5);
        assertEquals(3, game.menu.row);
        // RIGHT then FIRE reaches state 22. SOFT_RIGHT backs out, and LEFT then FIRE reaches state
        // 23 with the game still running, where FIRE ends it.
        Phone.press(game, Phone.RIGHT);
        Phone.press(game, Phone.FIRE);
        assertEquals(22, game.menu.state);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.LEFT);
        Phone.press(game, Phone.FIRE);
        assertEquals(23, game.menu.state);
        assertTrue(game.running);
        Phone.press(game, Phone.FIRE);
        assertFalse(game.running);
    }

    @Test
    public void exitAndPlayMenus()
    {
        GameMidlet game = Phone.toMainMenu();
        // Row 0 opens state 1 with three items, and its row 2 opens state 14 with six. Two
        // SOFT_RIGHT presses return to the main menu, where row 6 leads to state 11 and FIRE stops
        // the game.
        choose(game, 0);
        assertEquals(1, game.menu.state);
        assertEquals(3, ((int[]) Phone.field(game.menu, "items")).length);
        choose(game, 2);
        assertEquals(14, game.menu.state);
        assertEquals(6, ((int[]) Phone.field(game.menu, "items")).length);
        Phone.press(game, Phone.SOFT_RIGHT);
        Phone.press(game, Phone.SOFT_RIGHT);
        choose(game, 6);
        assertEquals(11, game.menu.state);
        Phone.press(game, Phone.FIRE);
        assertFalse(game.running);
    }

    @Test
    public void keysGiveGameActionsOrRawCodesAndHeldBits()
    {
        GameMidlet game = Phone.start();
        // For arrow and fire keys, pendingKey holds the Canvas game action (RIGHT is 5, FIRE is
        // 8); for other keys it holds the raw code, while keyCode always holds the raw code.
        // heldKeys gets one bit per key, none for the soft keys or CLEAR, and release clears it.
        int keys[] = { Phone.RIGHT, Phone.FIRE, 53, Phone.SOFT_LEFT, Phone.CLEAR };
        int pending[] = { 5, 8, 53, -6, -8 };
        int held[] = { 16, 32, 4096, 0, 0 };
        for (int i = 0; i < keys.length; i++)
        {
            game.keyPressed(keys[i]);
            assertEquals(pending[i], game.pendingKey);
            assertEquals(keys[i], game.keyCode);
            assertEquals(held[i], game.heldKeys);
            game.keyReleased(keys[i]);
            assertEquals(0, game.heldKeys);
        }
        // One frame resets both pendingKey and keyCode to 0.
        Phone.frame(game);
        assertEquals(0, game.pendingKey);
        assertEquals(0, game.keyCode);
    }
}
