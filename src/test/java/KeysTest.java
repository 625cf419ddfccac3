/*
 * Drives key input through the game view and Main's key handlers, and checks how codes become
 * directions, fired-event bits, group targets placed by the cursor, and repeats. Each test starts
 * the shared MIDlet through Game, loads a short made-up script with runScript and steps frames by
 * hand. State such as the cursor, the selected group and the event mask therefore carries over
 * from call to call within a test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

import org.junit.Test;

public class KeysTest {
    @Test
    public void theHandsetsCodesReachMainAsGameActionsAndMoveTheCursor() {
        // The one frame after loading lets the script run, so slotUnit[0] holds the group that
        // later assertions expect the cursor orders to move.
        Game.runScript(64, 0, 0, 0, 10, 10, 50, 50, 103, 5);
        Game.frames(1);
        int group = ScriptVm.slotUnit[0];
        GameView view = (GameView) Config.screen;
        // Code -11 must fire no event. Code -59 gives direction 1 and sets only the UP bit (1 <<
        // Canvas.UP), and releasing it brings the direction back to 0.
        view.keyPressed(-11);
        assertFalse(Main.eventFired);
        view.keyPressed(-59);
        assertEquals(1, Main.getPressedDirection());
        assertEquals(1 << Canvas.UP, Main.firedEventMask);
        view.keyReleased(-59);
        assertEquals(0, Main.getPressedDirection());

        // With the cursor at 5280,5280, code -62 gives direction 2, and one frame runs while it is
        // held before -26 sets the FIRE bit.
        Main.setCursorX(5280);
        Main.setCursorY(5280);
        view.keyPressed(-62);
        assertEquals(2, Main.getPressedDirection());
        Game.frames(1);
        view.keyReleased(-62);
        view.keyPressed(-26);
        assertTrue((Main.firedEventMask & 1 << Canvas.FIRE) != 0);
        // After -1 and -4 the group's target X equals the cursor X. The next -26 moves it to 5280
        // + 256 = 5536 while Y stays at 5280, so the 256 offset lands on X only.
        view.keyPressed(-1);
        view.keyPressed(-4);
        assertEquals(5280, Main.groupTargetX[group]);
        view.keyPressed(-26);
        assertEquals(5280 + 256, Main.groupTargetX[group]);
        assertEquals(5280, Main.groupTargetY[group]);
    }

    @Test
    public void aScriptedStateChangeOfAPlayerGroupEndsAnotherChannelsWaitForAnOrder() {
        // After one frame the player group's unitState is 1 and channel 1 has already reached 768,
        // the position these tests treat as a finished wait.
        Game.runScript(64, 0, 0, 0, 10, 10, 50, 50, 2, 7, 1, 73, 0, 1, 5, 103, 5);
        Game.frames(1);
        assertEquals(1, Main.unitState[ScriptVm.slotUnit[0]]);
        assertEquals(768, ScriptVm.channelPos[1]);
    }

    @Test
    public void anOrderMovesTheSelectedGroupThereAndEndsTheWaitForIt() {
        Game.runScript(64, 0, 0, 0, 10, 10, 50, 50, 103, 5);
        Game.frames(1);
        int group = ScriptVm.slotUnit[0];
        Main.setCursorX(2000);
        Main.setCursorY(3000);
        // One press and one frame leave channel 0 still below 768. A second press and 100 frames
        // end the wait and put the group's base exactly on the cursor.
        Game.press(-5);
        Game.frames(1);
        assertTrue(ScriptVm.channelPos[0] < 768);
        Game.press(-5);
        Game.frames(100);
        assertEquals(768, ScriptVm.channelPos[0]);
        assertEquals(2000, Main.baseX[group]);
        assertEquals(3000, Main.baseY[group]);
        int body = Main.findFirstOfGroup(group);
        // The squared distance goes through isqrt. For example, dx 1000 and dy 1000 give
        // isqrt(2000000), about 1414, under the 1800 limit, so the first body only has to come
        // near the ordered point.
        assertTrue(Main.isqrt((Main.posX[body] - 2000) * (Main.posX[body] - 2000) + (Main.posY[body] - 3000) * (Main.posY[body] - 3000)) < 1800);
    }

    @Test
    public void theOkCommandPressesAndReleasesTheOkSoftKey() throws Exception {
        // The listener is fetched through StartTest.call because getCommandListener is not
        // reachable from here.
        Game.runScript(5);
        Game.frames(1);
        CommandListener listener = (CommandListener) StartTest.call(Config.screen, "getCommandListener");
        // The OK command must fire at once with mask 1, and after a further 200 ms
        // MenuScreen.pendingCommand must be 2.
        listener.commandAction(Config.okCommand, Config.screen);
        Game.sleep(100);
        assertTrue(Main.eventFired);
        assertEquals(1, Main.firedEventMask);
        Game.sleep(200);
        assertEquals(2, MenuScreen.pendingCommand);
    }

    @Test
    public void theKeyTableBeatsThePlatformAndAnUnknownCodeGives999() {
        Game.start();
        // For code 49 the screen's own getGameAction gives 9 but KeyMapper gives 0, so the game's
        // table wins over the platform.
        assertEquals(9, Config.screen.getGameAction(49));
        assertEquals(0, KeyMapper.getGameAction(Config.screen, 49));
        // A canvas whose getGameAction always throws shows that KeyMapper still maps -5 to FIRE
        // from its table and returns 999 for an unmapped code, with no exception reaching the
        // test.
        Canvas strict =
            new ScreenCanvas() {
                public int getGameAction(int keyCode) {
                    throw new IllegalArgumentException();
                }
            };
        assertEquals(Canvas.FIRE, KeyMapper.getGameAction(strict, -5));
        assertEquals(999, KeyMapper.getGameAction(strict, 12345));
    }

    @Test
    public void aHeldDirectionRepeatsOnlyAfterTheDelay() {
        Game.runScript(5);
        Game.frames(1);
        // Taking before as one tick behind the current time makes a freshly pressed key count as
        // repeated at once, with 800 as the delay.
        int before = Main.getCurrentTime() - 1;
        Main.onKeyPressed(-2);
        assertTrue(Main.getRepeatedKey(before, 800) >= 0);
        Game.sleep(5);
        // Asked from the current time right after a tick, there is no repeat (-1). After 820 ms,
        // past the 800 ms delay, the result is at least last + 800, and releasing the key gives -1
        // again.
        Main.tickTimer();
        int last = Main.getCurrentTime();
        assertEquals(-1, Main.getRepeatedKey(last, 800));
        Game.sleep(820);
        Main.tickTimer();
        assertTrue(Main.getRepeatedKey(last, 800) >= last + 800);
        Main.onKeyReleased(-2);
        assertEquals(-1, Main.getRepeatedKey(last, 800));
    }
}
