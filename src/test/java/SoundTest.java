/*
 * Checks the game's tunes: a script starting one, and a tune that is stopped by another player
 * being started again with its listener still getting events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest {
    @Test
    public void aScriptsTuneOpcodeStartsTheTune() {
        Game.runScript(88, 0, 1, 80, 5);
        Game.frames(1);
        // After one frame the first tune in Main.tunes must be in the STARTED state.
        assertEquals(Player.STARTED, ((Player) Main.tunes.elementAt(0)).getState());
    }

    @Test
    public void startingAnotherPlayerRebuildsThePlayedOneWithItsListeners() throws Exception {
        Game.start();
        Player tune = (Player) Main.tunes.elementAt(0);
        final Vector events = new Vector();
        tune.addPlayerListener(
            new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    events.addElement(event);
                }
            });
        tune.start();
        // Starting a second player from /0.mid must leave the first neither started nor closed, so
        // that it can start again.
        Player other = PlayerFactory.createPlayer(Main.class.getResourceAsStream("/0.mid"), "audio/midi");
        other.start();
        assertEquals(Player.STARTED, other.getState());
        assertTrue(tune.getState() != Player.STARTED && tune.getState() != Player.CLOSED);

        tune.start();
        assertEquals(Player.STARTED, tune.getState());
        // Waits up to 40 × 100 ms = 4 s for END_OF_MEDIA, which shows that the listener added
        // before the other player started still hears the replayed tune.
        for (int i = 0; i < 40 && !events.contains(PlayerListener.END_OF_MEDIA); i++) {
            Game.sleep(100);
        }
        assertTrue(events.contains(PlayerListener.END_OF_MEDIA));
    }
}
