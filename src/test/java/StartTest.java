/*
 * Checks the state right after startup: the game view is the screen at 132 by 176, with OK and
 * Cancel commands and a MenuScreen as its listener. It also checks the layout's content height and
 * that level zero's script is running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheGameViewWithItsCommandsAndRunsLevelZero() throws Exception {
        Game.start();
        assertTrue(Config.screen instanceof GameView);
        assertEquals(132, Config.screen.getWidth());
        assertEquals(176, Config.screen.getHeight());
        Vector commands = (Vector) call(Config.screen, "getCommands");
        assertTrue(commands.contains(Config.okCommand));
        assertTrue(commands.contains(Config.cancelCommand));
        assertTrue(call(Config.screen, "getCommandListener") instanceof MenuScreen);
        assertEquals(148, LayoutConstants.contentHeight);
        assertTrue(ScriptVm.channelPos[0] < 768);
    }

    /** Calls one of the host's package-private Displayable members. */
    static Object call(Displayable displayable, String name) throws Exception {
        // getDeclaredMethod together with setAccessible reaches members this package cannot call
        // directly. Only methods without arguments can be called this way.
        Method method = Displayable.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(displayable);
    }
}
