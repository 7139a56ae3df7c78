/*
 * Moves the sim around the world maps, both by key presses and by writing its position directly,
 * then checks the map, the camera, places that open minigames, the level panel and in-game menus.
 * enterWorld starts each test in a new game. moveTo writes a pixel position into the player
 * coordinates, stored shifted left by 8 bits, and runs one frame so the game acts on it. hold
 * keeps a key down for a number of frames, then runs one more frame after release. Cleared markers
 * are checked on a Phone.restart copy that shares the phone's storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest
{
    /** A new game from a fresh start: the play menu's new game, then a new default sim. */
    static GameMidlet enterWorld()
    {
        // Main-menu row 0 and then row 0 start a new game; FIRE accepts a new default sim, and one
        // frame enters the world at gameState 2.
        GameMidlet game = Phone.toMainMenu();
        MenuTest.choose(game, 0);
        MenuTest.choose(game, 0);
        Phone.press(game, Phone.FIRE);
        Phone.frame(game);
        assertEquals(2, game.gameState);
        return game;
    }

    static void hold(GameMidlet game, int key, int frames)
    {
        game.keyPressed(key);
        for (int i = 0; i < frames; i++)
            Phone.frame(game);
        game.keyReleased(key);
        Phone.frame(game);
    }

    static void moveTo(GameMidlet game, int x, int y)
    {
        // x 20 is stored as 20 << 8 = 5120; the following frame lets the game act on the new spot,
        // which the link and marker checks rely on.
        game.player.position.x = x << 8;
        game.player.position.y = y << 8;
        Phone.frame(game);
    }

    @Test
    public void walkingMovesTheSimAndTheCameraUpToTheMapEdge()
    {
        GameMidlet game = enterWorld();
        assertEquals(114, game.currentMap);
        assertEquals(70 << 8, game.player.position.x);
        assertEquals(6, game.cameraX);
        // Two frames with RIGHT down move x from 70 to 74 and set animation 5.
        game.keyPressed(Phone.RIGHT);
        Phone.frame(game);
        Phone.frame(game);
        assertEquals(5, game.player.animation.animation);
        assertEquals(74 << 8, game.player.position.x);
        moveTo(game, 20, 200);
        // 160 frames of RIGHT from x 20 push the camera to maxCameraX, while the sim stops short
        // of x 320.
        hold(game, Phone.RIGHT, 160);
        assertEquals(21, game.player.animation.animation);
        assertEquals(game.maxCameraX, game.cameraX);
        assertTrue(game.player.position.x < 320 << 8);
        moveTo(game, 60, 60);
        // 40 frames of UP from y 60 stop at y 8, with the camera at the top, 0.
        hold(game, Phone.UP, 40);
        assertEquals(8 << 8, game.player.position.y);
        assertEquals(0, game.cameraY);
    }

    @Test
    public void aLevelsPlaceStartsItsMinigameAndTheResultGivesStars()
    {
        GameMidlet game = enterWorld();
        // FIRE at (258, 62) opens gameState 6 and marks levels[3] discovered.
        moveTo(game, 258, 62);
        Phone.press(game, Phone.FIRE);
        assertEquals(6, game.gameState);
        assertTrue(game.levels[3].discovered);
        GameScreen level = (GameScreen) Phone.field(game, "gameScreen");
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> level.phase == 4, 5000));
        // Setting score 3500 and roundTime 60000 skips the play: one frame later phase is 7, and
        // FIRE there returns to the world with 2 stars and scores[2] of 3500.
        level.score = 3500;
        level.roundTime = 60000;
        Phone.frame(game);
        assertEquals(7, level.phase);
        Phone.press(game, Phone.FIRE);
        assertEquals(2, game.gameState);
        assertEquals(2, game.levels[3].stars);
        assertEquals(3500, game.settings.scores[2]);
    }

    @Test
    public void aLineAndPostPlaceOpensItsLevelWithItsCollectRound()
    {
        GameMidlet game = enterWorld();
        // FIRE at (180, 120) opens gameState 11, where gameScreen2 is at level 2, in mode 2, with
        // 3 remaining.
        moveTo(game, 180, 120);
        Phone.press(game, Phone.FIRE);
        assertEquals(11, game.gameState);
        GameScreen2 s = (GameScreen2) Phone.field(game, "gameScreen2");
        assertEquals(2, s.level);
        assertEquals(2, s.gameMode);
        assertEquals(3, s.remaining);
    }

    @Test
    public void linksLeadToTheOtherMapWhereMarkersAreCleared()
    {
        GameMidlet game = enterWorld();
        // (300, 120) is a link to map 318, arriving at x 40. On that map (44, 44) is no link,
        // (118, 42) clears one marker, and (40, 40) leads back to 114.
        moveTo(game, 300, 120);
        assertEquals(318, game.currentMap);
        assertEquals(40 << 8, game.player.position.x);
        moveTo(game, 44, 44);
        assertEquals(318, game.currentMap);
        moveTo(game, 118, 42);
        assertEquals(1, game.clearedMarkers.size());
        moveTo(game, 40, 40);
        assertEquals(114, game.currentMap);
        // A restarted copy reaches the world through play-menu row 0 and three FIREs, and it still
        // has one cleared marker, so the set was saved.
        GameMidlet again = Phone.restart();
        Phone.toMenu(again);
        MenuTest.choose(again, 0);
        Phone.press(again, Phone.FIRE);
        Phone.press(again, Phone.FIRE);
        Phone.press(again, Phone.FIRE);
        Phone.frame(again);
        assertEquals(2, again.gameState);
        assertEquals(1, again.clearedMarkers.size());
    }

    @Test
    public void thePanelTravelsToADiscoveredLevelAndListsTheTabs()
    {
        GameMidlet game = enterWorld();
        // Level 6 is discovered and bonusStats[2][0] set before the panel opens. SOFT_LEFT shows
        // the panel at row 10, and DOWN selects the entry whose GameTables.order value is 7.
        game.levels[6].discovered = true;
        game.settings.bonusStats[2][0] = 5;
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(10, game.menu.row);
        Phone.press(game, Phone.DOWN);
        assertEquals(7, GameTables.order[game.menu.listIdx]);
        // Travelling there puts the sim at (60, 200) in the world.
        Phone.press(game, Phone.FIRE);
        assertEquals(2, game.gameState);
        assertEquals(60 << 8, game.player.position.x);
        assertEquals(200 << 8, game.player.position.y);
        Phone.press(game, Phone.SOFT_LEFT);
        // counts[0] is never read from the panel and stays 0; each RIGHT moves one tab and records
        // its visibleCount.
        int counts[] = new int[5];
        for (int tab = 1; tab < 5; tab++)
        {
            Phone.press(game, Phone.RIGHT);
            counts[tab] = (Integer) Phone.field(game.menu, "visibleCount");
        }
        assertArrayEquals(new int[] { 0, 5, 1, 12, 2 }, counts);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(2, game.gameState);
    }

    @Test
    public void pauseStatisticsAndEditingOpenFromTheWorld()
    {
        GameMidlet game = enterWorld();
        // SOFT_RIGHT pauses into menu state 8, and FIRE resumes.
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(8, game.menu.state);
        Phone.press(game, Phone.FIRE);
        assertEquals(2, game.gameState);
        // Key 9 (code 57) opens the editor in-game at row 6. The change made by RIGHT does not
        // survive SOFT_RIGHT, so skin stays 0.
        Phone.press(game, 57);
        assertTrue(game.editingInGame);
        assertEquals(6, game.menu.row);
        Phone.press(game, Phone.FIRE);
        Phone.press(game, Phone.RIGHT);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(2, game.gameState);
        assertEquals(0, game.player.skin);
        // Key 7 (code 55) opens row 5, where FIRE leaves the world for the main menu (state 0)
        // with gameState 4.
        Phone.press(game, 55);
        assertEquals(5, game.menu.row);
        Phone.press(game, Phone.FIRE);
        assertEquals(0, game.menu.state);
        assertEquals(4, game.gameState);
    }
}
