/*
 * Checks level flow and the game clock: how the last level ends and the first then runs, how
 * hiding, pausing and a script pause hold the clock, how a timed wait ends, and how entries are
 * read into levelData. Tests either step ScriptVm frames by hand or run the MIDlet's own loop for
 * set times with Game.runLoop, then compare Main.getTime, unit positions and channel positions
 * before and after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class LevelFlowTest {
    @Test
    public void theLastLevelEndsAndAfterThreeSecondsTheFirstRuns() {
        Game.start();
        // A fixed seed makes the level's random choices repeat from run to run. The loop presses
        // -5 each frame, for up to 2000 frames, until the level is over.
        Stopwatch.random = new Random(7);
        Main.switchLevel(1);
        for (int i = 0; i < 2000 && !Main.levelOver; i++) {
            Game.frames(1);
            Game.press(-5);
        }
        assertTrue(Main.levelOver);
        assertEquals(0, Main.aliveUnits);
        int endedAt = Main.getTime();
        // Once the level is over, five more frames must leave every channel position unchanged.
        int[] channels = (int[]) ScriptVm.channelPos.clone();
        Game.frames(5);
        assertArrayEquals(channels, ScriptVm.channelPos);

        // Sleeps until 50 ms past the 3000 ms mark after the end. For example, if 400 ms of game
        // time have passed since endedAt, it sleeps 2650 ms.
        Game.sleep(3000 - (Main.getTime() - endedAt) + 50);
        Game.frames(1);
        assertFalse(Main.levelOver);
        // The offset returned by readEntry bounds the byte-for-byte comparison of levelData with
        // ScriptVm.memory.
        int end = Main.readEntry("levels", 0, false);
        for (int i = 0; i < end; i++) {
            assertEquals(Main.levelData[i], ScriptVm.memory[i]);
        }
    }

    @Test
    public void whileHiddenTheGameClockAndTheWorldStandStill() throws Exception {
        Game.runScript(64, 0, 0, 0, 10, 10, 10, 10, 74, 0, 90, 90, 100, 5);
        Game.runLoop(200);
        int group = ScriptVm.slotUnit[0];
        // While hidden, 300 ms of the running loop must move neither the clock nor the group's
        // base X. After showNotify, both advance again.
        Config.screen.hideNotify();
        Main.tickTimer();
        int time = Main.getTime();
        int x = Main.baseX[group];
        Game.runLoop(300);
        Main.tickTimer();
        assertEquals(time, Main.getTime());
        assertEquals(x, Main.baseX[group]);

        Config.screen.showNotify();
        Game.runLoop(200);
        assertTrue(Main.getTime() > time);
        assertTrue(Main.baseX[group] > x);
    }

    @Test
    public void aSecondPauseKeepsTheFirstPausedSpanOutOfTheClock() {
        Game.start();
        Main.tickTimer();
        int time = Main.getCurrentTime();
        // pauseApp followed by a hide and a show must keep the 300 ms of sleep out of the clock,
        // within 50 ms.
        Game.midlet.pauseApp();
        Game.sleep(300);
        Config.screen.hideNotify();
        Config.screen.showNotify();
        Main.tickTimer();
        assertEquals(time, Main.getCurrentTime(), 50);
    }

    @Test
    public void pauseHoldsTheGameClockUntilAKeyPress() {
        // This script holds the clock: 100 ms later it has not moved, and only after -5 does it
        // advance by at least the 100 ms slept.
        Game.runScript(104, 0, 5);
        Game.frames(1);
        int time = Main.getTime();
        Game.sleep(100);
        Game.frames(1);
        assertEquals(time, Main.getTime());
        Game.press(-5);
        Game.sleep(100);
        Game.frames(1);
        assertTrue(Main.getTime() >= time + 100);
    }

    @Test
    public void aTimedWaitEndsAtItsDeadlineAndNotBefore() {
        // The deadline sits in channelValue[0], about 1000 ms ahead (within 60 ms). Waking 100 ms
        // early must not end the level, and waking 10 ms late must.
        Game.runScript(65, 0, 1, 83);
        Game.frames(1);
        int deadline = ScriptVm.channelValue[0];
        assertEquals(Main.getTime() + 1000, deadline, 60);
        Game.sleep(deadline - Main.getTime() - 100);
        Game.frames(1);
        assertFalse(Main.levelOver);
        Game.sleep(deadline - Main.getTime() + 10);
        Game.frames(1);
        assertTrue(Main.levelOver);
    }

    @Test
    public void readEntryReadsTheEntryAskedForAndAppends() {
        Game.start();
        // readEntry must return 3 for entry 1 and 4 for entry 2 read with appending on, leaving 3,
        // 4, 5, 6 as the first four bytes of levelData.
        assertEquals(3, Main.readEntry("entries", 1, false));
        assertEquals(4, Main.readEntry("entries", 2, true));
        assertArrayEquals(new byte[] {3, 4, 5, 6}, new byte[] {Main.levelData[0], Main.levelData[1], Main.levelData[2], Main.levelData[3]});
    }
}
