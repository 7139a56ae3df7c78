import static org.junit.Assert.*;

import org.junit.Test;

public class RaceScreenTest
{
    /** The next runner's left edge relative to the gate's middle: at the gate from -width to 0. */
    static int atGate(RaceScreen rs)
    {
        // Positions keep 8 fraction bits: runnerPos.x of 2560 is 10 px.
        return rs.slots[rs.progress][2] + (rs.runnerPos.x >> 8) - rs.gatePos.x + (rs.runnerSprite.width >> 1);
    }

    /** Stops the queue where the next runner is at x relative to the gate's middle. */
    static void place(RaceScreen rs, int x)
    {
        // Shifts the queue by the difference so atGate returns x; the y coordinate is reset to 0.
        rs.runnerPos = new MovingPoint((x - atGate(rs) + (rs.runnerPos.x >> 8)) << 8, 0);
    }

    /** The key that sorts the next runner right: 3, 1, 7, 9 for kinds 0..3. */
    static int rightKey(RaceScreen rs)
    {
        // Returns a char, so the key is the character code, as a phone digit key sends it.
        return "3179".charAt(rs.slots[rs.progress][0]);
    }

    /** A screen loaded as GameMidlet loads it, in the race at level l with the next runner at the gate. */
    static RaceScreen racing(int l)
    {
        RaceScreen rs = new RaceScreen(Phone.start());
        rs.loadImages();
        rs.level = l;
        rs.reset();
        // Stage 5 is the running race.
        rs.stage = 5;
        place(rs, -8);
        return rs;
    }

    @Test
    public void playedFromTheMinigameListToItsResult() throws Exception
    {
        GameMidlet game = Phone.openMode(1);
        assertEquals(9, game.gameState);
        RaceScreen rs = (RaceScreen) Phone.field(game, "raceScreen");
        assertEquals(0, rs.stage);
        Phone.press(game, Phone.FIRE);
        assertEquals(1, rs.stage);
        assertTrue(Phone.until(game, () -> rs.stage == 4, 4000));
        assertTrue(Phone.until(game, () -> rs.stage == 5, 3000));
        // Four pixels a frame: the first runner is sorted right, the others pass by.
        rs.speed = rs.runnerPos.speed = 1024;
        assertTrue(Phone.until(game, () -> atGate(rs) >= -10, 10000));
        Phone.press(game, rightKey(rs));
        assertTrue(Phone.until(game, () -> rs.stage == 6, 10000));
        assertEquals(1, rs.finishedCount);
        assertEquals(100, rs.score);
        assertEquals(100, game.settings.scores[1]);
        Phone.press(game, Phone.FIRE);
        assertEquals(4, game.gameState);
    }

    @Test
    public void theRunnerAtTheGateIsSortedRightWrongOrMissed()
    {
        RaceScreen rs = racing(0);
        // The second argument is the clock; a right sort marks slot 1 and scores 100.
        rs.update(rightKey(rs), 1);
        assertEquals(1, rs.slots[0][1]);
        assertEquals(1, rs.finishedCount);
        assertEquals(100, rs.score);
        assertEquals(1, rs.progress);
        // A key before the runner reaches the gate sorts nothing.
        rs.update(rightKey(rs), 2);
        assertEquals(1, rs.progress);
        place(rs, -8);
        // This choice always differs from the right key, so the runner is sorted wrong and marked
        // 2.
        rs.update(rightKey(rs) == '3' ? '1' : '3', 3);
        assertEquals(2, rs.slots[1][1]);
        assertEquals(2, rs.progress);
        // At 2 the runner is past the gate window (-width to 0); no key counts it as missed, also
        // marked 2.
        place(rs, 2);
        rs.update(0, 4);
        assertEquals(2, rs.slots[2][1]);
        assertEquals(3, rs.progress);
        assertEquals(1, rs.finishedCount);
        assertEquals(100, rs.score);
    }

    @Test
    public void reachingTheTargetWithTheLastRunnerStartsTheNextLevel()
    {
        RaceScreen rs = racing(0);
        // The last runner of the queue, one short of the target.
        rs.progress = rs.slotCount - 1;
        place(rs, -8);
        rs.finishedCount = rs.targetCount - 1;
        rs.update(rightKey(rs), 1);
        assertEquals(1, rs.level);
        assertEquals(4, rs.stage);
        assertEquals(0, rs.progress);
        assertEquals(15, rs.slotCount);
        assertEquals(75, rs.speed);
        // The new level waits in stage 4 until the clock passes 1000; 1002 starts the race.
        rs.update(0, 1000);
        assertEquals(4, rs.stage);
        rs.update(0, 1002);
        assertEquals(5, rs.stage);
        // From level five on, each level's queue is a quarter faster than the one before.
        rs.level = 5;
        rs.reset();
        // 75 × 125 / 100 = 93 in integer division.
        assertEquals(75 * 125 / 100, rs.speed);
    }
}
