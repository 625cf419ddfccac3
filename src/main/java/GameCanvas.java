/*
 * Wraps ScreenCanvas with a full-screen flag that it tracks itself, so getHeight can report a
 * fixed 176 in full-screen mode while getWidth always reports 132. pressKey and releaseKey let
 * other code inject key events through the normal keyPressed and keyReleased handlers.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends ScreenCanvas {
    private boolean fullScreenActive;
    public static boolean defaultFullScreen = true;

    public GameCanvas() {
        fullScreenActive = false;

        setFullScreenMode(defaultFullScreen);
    }

    public void paint(final Graphics graphics) {
    }

    public final void pressKey(int keyCode) {
        keyPressed(keyCode);
    }

    public final void releaseKey(int keyCode) {
        keyReleased(keyCode);
    }

    public void setFullScreenMode(final boolean fullscreen) {
        // The flag is recorded before the superclass call, so getHeight matches the requested
        // mode.
        fullScreenActive = fullscreen;
        super.setFullScreenMode(fullscreen);
    }

    public int getHeight() {
        if (fullScreenActive) {
            return 176;
        }
        // The superclass height is used only outside full-screen mode.
        return super.getHeight();
    }

    public int getWidth() {
        return 132;
    }

    public void hideNotify() {
        super.hideNotify();
    }

    public void showNotify() {
        super.showNotify();
    }
}
