/*
 * Wraps a media Player built from a fully buffered copy of the input stream, forwarding each
 * Player method to it. Starting an instance claims the static current slot: the previous holder is
 * closed and rebuilt from its stored bytes with its recorded listeners re-attached. As a result,
 * only the most recently started sound plays, and the displaced one can be started again later.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public final class SoundPlayer implements Player {
    /**
     * The constructor sets this to null, so recreatePlayer rebuilds from the buffered bytes.
     */
    private String locator;
    private String contentType;
    /**
     * The whole media content is kept in memory so a closed player can be recreated from it.
     */
    private byte[] data;
    /**
     * Mirrors the listeners added to the wrapped player, so they can be re-attached after a
     * rebuild.
     */
    private Vector listeners = new Vector();
    private Player player;
    /**
     * The instance whose start ran last; claimActive closes and rebuilds it when another start
     * begins.
     */
    private static SoundPlayer current;

    public SoundPlayer(final InputStream inputStream, final String contentType) throws IOException, MediaException {
        this.locator = null;
        this.contentType = contentType;
        int b = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1. The stream is not closed here.
        while ((b = inputStream.read()) >= 0) {
            byteArrayOutputStream.write(b);
        }
        this.data = byteArrayOutputStream.toByteArray();
        // A fresh ByteArrayInputStream over data leaves the array reusable for later rebuilds.
        this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.contentType);
    }
    
    public final void realize() throws MediaException {
        this.player.realize();
    }
    
    public final void prefetch() throws MediaException {
        this.player.prefetch();
    }
    
    public final void start() throws MediaException {
        // The claim happens before starting. If this instance is already current, its own player
        // is closed and rebuilt first, so start runs on a new player.
        this.claimActive();
        this.player.start();
    }
    
    private void claimActive() throws MediaException {
        if (SoundPlayer.current != null) {
            SoundPlayer.current.close();
            try {
                SoundPlayer.current.recreatePlayer();
            }
            catch (IOException ex) {
                // Only the message of the IOException is kept. If this throws, current is not
                // moved to this instance.
                throw new MediaException(ex.getMessage());
            }
        }
        SoundPlayer.current = this;
    }
    
    private void recreatePlayer() throws IOException, MediaException {
        this.player.close();
        // With a locator the player is built from it instead of the buffered bytes.
        if (this.locator != null) {
            this.player = Manager.createPlayer(this.locator);
        }
        else {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.contentType);
        }
        // A newly created player has no listeners, so each recorded one is added back in its
        // original order.
        for (int i = 0; i < this.listeners.size(); ++i) {
            this.player.addPlayerListener((PlayerListener) this.listeners.elementAt(i));
        }
    }
    
    public final void stop() throws MediaException {
        this.player.stop();
    }
    
    public final void deallocate() {
        this.player.deallocate();
    }
    
    public final void close() {
        this.player.close();
    }
    
    public final void setTimeBase(final TimeBase timeBase) throws MediaException {
        this.player.setTimeBase(timeBase);
    }
    
    public final TimeBase getTimeBase() {
        return this.player.getTimeBase();
    }
    
    public final long setMediaTime(final long n) throws MediaException {
        return this.player.setMediaTime(n);
    }
    
    public final long getMediaTime() {
        return this.player.getMediaTime();
    }
    
    public final int getState() {
        return this.player.getState();
    }
    
    public final long getDuration() {
        return this.player.getDuration();
    }
    
    public final String getContentType() {
        return this.player.getContentType();
    }
    
    public final void setLoopCount(final int n) {
        this.player.setLoopCount(n);
    }
    
    public final void addPlayerListener(final PlayerListener playerListener) {
        this.player.addPlayerListener(playerListener);
        // The wrapped player and the mirror list are updated together, so rebuilds keep the same
        // set of listeners.
        this.listeners.addElement(playerListener);
    }
    
    public final void removePlayerListener(final PlayerListener playerListener) {
        this.player.removePlayerListener(playerListener);
        this.listeners.removeElement(playerListener);
    }
    
    public final Control[] getControls() {
        return this.player.getControls();
    }
    
    public final Control getControl(final String s) {
        return this.player.getControl(s);
    }
}
