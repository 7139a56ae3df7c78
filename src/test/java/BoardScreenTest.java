/*
 * Tests BoardScreen in two ways: through the whole midlet, and by calling update(key, now)
 * directly on a screen built by playing(). They read the card slots, tile cells, counters and
 * clocks straight off its fields. A pick is a key code, and 49 + k picks card k. A right pick uses
 * the card and scores 100. A wrong pick blocks further picks for 500 ms. A hand with no matching
 * card is dealt again.
 */
import static org.junit.Assert.*;


import org.junit.Test;

public class BoardScreenTest
{
    static BoardScreen screen(GameMidlet game)
    {
        return (BoardScreen) Phone.field(game, "boardScreen");
    }

    /** The unused card showing the current tile's face, or -1. */
    static int match(BoardScreen b)
    {
        // slots[k][1] is 1 for a used card and cells[i][0] is a tile's face; the revealedCount
        // check keeps the cells index below 16 once every tile is revealed.
        for (int k = 0; k < 4; k++)
            if (b.revealedCount < 16 && b.slots[k][1] != 1 && b.slots[k][0] == b.cells[b.revealedCount][0])
                return k;
        return -1;
    }

    @Test
    public void playsFromTheMinigameListToItsResult()
    {
        GameMidlet game = Phone.openMode(0);
        assertEquals(7, game.gameState);
        BoardScreen b = screen(game);
        assertEquals(0, b.state);
        Phone.press(game, Phone.FIRE);
        assertTrue(Phone.until(game, () -> b.state == 4 && b.now >= b.flipTime, 4000));
        // pause and resume keep the game
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(4, game.gameState);
        Phone.press(game, Phone.FIRE);
        assertEquals(7, game.gameState);
        assertSame(b, screen(game));
        // Plays to the end, pressing the matching card only once the cards have settled and no
        // wrong mark shows, otherwise letting a frame pass.
        while (b.state == 4)
        {
            int k = match(b);
            if (k >= 0 && b.now >= b.flipTime && b.now >= b.hideUntil)
                Phone.press(game, 49 + k);
            else
                Phone.frame(game);
        }
        assertEquals(5, b.state);
        // At 100 points a tile, the score is 100 times the tiles revealed, so 16 tiles give 1600.
        assertTrue(b.revealedCount == 16 || b.usedCount == b.totalCount);
        assertEquals(b.revealedCount * 100, b.score);
        assertEquals(b.score, game.settings.scores[0]);
        Phone.press(game, Phone.FIRE);
        assertEquals(4, game.gameState);
    }

    /** A screen in play at time 10000: cards 0..3 in order, the current tile face 2. */
    static BoardScreen playing()
    {
        BoardScreen b = new BoardScreen(Phone.start());
        b.loadImages();
        b.reset();
        b.state = 4;
        b.deadline = 60000;
        for (int k = 0; k < 4; k++)
            b.slots[k][0] = k;
        b.cells[0][0] = 2;
        b.flipTime = 0;
        // A first frame at 10000 with flipTime 0 makes picks at 10040 land 40 ms later.
        b.update(0, 10000);
        return b;
    }

    @Test
    public void rightPickUsesTheCardHighlightsTheTileAndTurnsTheWheel()
    {
        BoardScreen b = playing();
        b.update(51, 10040);
        assertTrue(b.solved);
        assertEquals(2, b.selected);
        assertEquals(1, b.slots[2][1]);
        assertEquals(1, b.cells[0][1]);
        assertEquals(1, b.revealedCount);
        assertEquals(100, b.score);
        assertTrue(b.carouselAngle.moving);
        // Frames of 40 ms run until the wheel stops; its 8.8 angle ends at 16 << 8 = 4096.
        for (int t = 10080; b.carouselAngle.moving; t += 40)
            b.update(0, t);
        assertEquals(16 << 8, b.carouselAngle.x);
    }

    @Test
    public void wrongPickOnlyShowsTheMarkForAWhile()
    {
        BoardScreen b = playing();
        b.update(49, 10040);
        assertFalse(b.solved);
        assertEquals(0, b.selected);
        // 10040 + 500: the mark stays half a second.
        assertEquals(10540, b.hideUntil);
        assertEquals(0, b.slots[0][1]);
        assertEquals(0, b.cells[0][1]);
        assertEquals(0, b.revealedCount);
        assertEquals(0, b.score);
        b.update(51, 10100); // no pick while the mark shows
        assertEquals(0, b.revealedCount);
        b.update(51, 10540);
        assertEquals(1, b.revealedCount);
    }

    @Test
    public void noMatchingCardDealsAgainUntilNoDealIsLeft()
    {
        BoardScreen b = playing();
        // With card 2 already used, no card matches, so the pick deals again: usedCount becomes 1,
        // every card is unused again, and flipTime is 10040 + 1000.
        b.slots[2][1] = 1;
        b.update(51, 10040);
        assertEquals(1, b.usedCount);
        assertEquals(11040, b.flipTime);
        assertTrue(match(b) >= 0);
        for (int k = 0; k < 4; k++)
            assertEquals(0, b.slots[k][1]);
        // At 10500 the cards still roll until 11040, so even the matching key reveals nothing.
        b.update(49 + match(b), 10500); // cards still roll
        assertEquals(0, b.revealedCount);
        // With no deals left and the match used, the frame at 11100 ends the game.
        b.usedCount = b.totalCount;
        b.slots[match(b)][1] = 1;
        b.update(0, 11100);
        assertEquals(5, b.state);
    }

    @Test
    public void theGameEndsAtTheDeadlineOrWithTheWheelDone()
    {
        BoardScreen b = playing();
        b.score = 700;
        b.update(0, 60000);
        assertEquals(5, b.state);
        assertEquals(700, b.game.settings.scores[0]);
        b = playing();
        b.revealedCount = 16;
        b.update(0, 10040);
        assertEquals(5, b.state);
    }
}
