/*
 * Creates a SoundPlayer for a stream and media type and adds each one to the static players
 * Vector, which grows with every call.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerFactory
{
    private static Vector players = new Vector();

    public static Player createPlayer(InputStream is, String mediaType) throws IOException, MediaException
    {
        SoundPlayer player = new SoundPlayer(is, mediaType);
        players.addElement(player);
        return player;
    }
}
