/*
 * Creates, edits, names, continues and deletes sims in the profile slots by key presses, checking
 * the editor's private state and the profiles array in settings. toGrid and createSim are the
 * shared entry paths: createSim leaves a sim named "bd" with skin 1 in slot 0, with the grid shown
 * at row 7. Persistence is checked through Phone.restart, which opens a second GameMidlet on the
 * same phone storage without deleting it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProfileTest
{
    /** From the main menu to the profile grid through the play menu's entry at row. */
    static GameMidlet toGrid(GameMidlet game, int row)
    {
        // Row 0 of the main menu opens the play menu, and the entry at row must then show the grid
        // at row 7.
        MenuTest.choose(game, 0);
        MenuTest.choose(game, row);
        assertEquals(7, game.menu.row);
        return game;
    }

    /** Creates a sim in the first slot: the editor's steps with a skin pick, then the name "bd". */
    static GameMidlet createSim()
    {
        GameMidlet game = toGrid(Phone.toMainMenu(), 1);
        // Two FIREs open the editor, row 6, on the first slot; the next FIRE and RIGHT give skin
        // 1, as newSimIsEditedNamedStoredAndKept checks.
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        assertEquals(6, game.menu.row);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.RIGHT);
        // Ten FIREs step through the rest of the editor to the name entry.
        for (int step = 1; step <= 10; step++)
            Phone.press(game, Phone.FIRE);
        // Multi-tap entry: two presses of key 2 (code 50) give "b". Waiting up to 3 seconds for
        // the trailing "_" lets that letter settle before key 3 is typed.
        Phone.press(game, 50);
        Phone.press(game, 50);
        assertEquals("b", game.menu.nameText);
        assertTrue(Phone.until(game, () -> game.menu.nameText.endsWith("_"), 3000));
        // Key 3 adds "d" and key 4 adds one more letter, which CLEAR removes, leaving "bd"; FIRE
        // stores it and returns to the grid.
        Phone.press(game, 51);
        Phone.press(game, 52);
        Phone.press(game, Phone.CLEAR);
        assertEquals("bd", game.menu.nameText);
        Phone.press(game, Phone.FIRE);
        assertEquals(7, game.menu.row);
        return game;
    }

    @Test
    public void newSimIsEditedNamedStoredAndKept()
    {
        GameMidlet game = createSim();
        BoardCell sim = game.settings.profiles[0];
        assertTrue(sim.used);
        assertEquals("bd", sim.name);
        assertEquals(1, sim.skin);
        // The restarted copy reads slot 0 from storage, so used, name and skin must all survive.
        BoardCell saved = Phone.restart().settings.profiles[0];
        assertTrue(saved.used);
        assertEquals("bd", saved.name);
        assertEquals(1, saved.skin);
    }

    @Test
    public void backOnTheFirstTabDropsANewSim()
    {
        GameMidlet game = toGrid(Phone.toMainMenu(), 1);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        // SOFT_RIGHT on the first tab sets menuState to 0. A second SOFT_RIGHT leaves for the
        // grid, and the slot stays unused.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(0, (int) (Integer) Phone.field(game.menu, "menuState"));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(7, game.menu.row);
        assertFalse(game.settings.profiles[0].used);
    }

    @Test
    public void editorStepsMoveThroughTabsAndStyles()
    {
        GameMidlet game = toGrid(Phone.toMainMenu(), 1);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        BoardCell sim = game.menu.selectedCell;
        // sim is the very cell under edit, so RIGHT setting variant, and the later style change,
        // show on it directly.
        Phone.press(game, Phone.RIGHT);
        assertTrue(sim.variant);
        for (int step = 0; step < 6; step++)
            Phone.press(game, Phone.FIRE);
        // After six FIREs menuState is 6, where LEFT sets outfitStyle to 1. UP then moves gridCol
        // to -1, after which LEFT changes menuState to 4 instead of the style.
        assertEquals(6, (int) (Integer) Phone.field(game.menu, "menuState"));
        Phone.press(game, Phone.LEFT);
        assertEquals(1, sim.outfitStyle);
        Phone.press(game, Phone.UP);
        assertEquals(-1, (int) (Integer) Phone.field(game.menu, "gridCol"));
        Phone.press(game, Phone.LEFT);
        assertEquals(4, (int) (Integer) Phone.field(game.menu, "menuState"));
    }

    @Test
    public void simsAreContinuedAndDeleted()
    {
        GameMidlet game = createSim();
        // After backing out of the grid, play-menu row 0 and two FIREs continue slot 0. That same
        // object becomes game.player, and one frame later its name is in playerName.
        Phone.press(game, Phone.SOFT_RIGHT);
        MenuTest.choose(game, 0);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        assertEquals(2, game.gameState);
        assertSame(game.settings.profiles[0], game.player);
        Phone.frame(game);
        assertEquals("bd", game.settings.playerName);
        // From the world, SOFT_RIGHT and the menu path reach state 2, where FIRE, DOWN, FIRE make
        // slot 1 the player.
        Phone.press(game, Phone.SOFT_RIGHT);
        MenuTest.choose(game, 1);
        Phone.press(game, Phone.FIRE);
        MenuTest.choose(game, 0);
        MenuTest.choose(game, 1);
        assertEquals(2, game.menu.state);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
        assertSame(game.settings.profiles[1], game.player);
        // A restarted game opens the grid through play-menu row 2, and DOWN, FIRE, FIRE there
        // clear slot 0 that createSim filled.
        game = toGrid(Phone.toMenu(Phone.restart()), 2);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.FIRE);
        assertFalse(game.settings.profiles[0].used);
    }
}
