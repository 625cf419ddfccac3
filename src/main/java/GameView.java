/*
 * Routes canvas callbacks to static Main handlers: paint, show and hide go straight through, while
 * key presses and releases are first normalized and then remapped. keyPressed sets
 * Config.keyPassThrough around handleKey, so any normalizeKey or remapKeyCode call reached while
 * Main handles the key returns codes unchanged. keyRepeated only toggles that flag and forwards
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class GameView extends GameCanvas {

    public final void paint(final Graphics graphics) {
        Main.paintFrame(graphics, getWidth(), getHeight());
    }

    public final void showNotify() {
        Main.onShow();
    }

    public final void hideNotify() {
        Main.onHide();
    }

    private final void handleKey(int keyCode) {
        // Presses that end up as -10 are dropped. For example, -11 normalizes to -10 and remap
        // leaves it alone, while -26 normalizes to -5 and is passed on.
        if (keyCode == -10) return;
        Main.onKeyPressed(keyCode);
    }

    private static void forwardKey(int keyCode) {
        Main.onKeyReleased(keyCode);
    }

    public final void requestRepaint() {
        repaint();
    }

    public final void keyPressed(int keyCode) {
        keyCode = remapKeyCode(normalizeKey(keyCode));
        Config.keyPassThrough = true;
        handleKey(keyCode);
        Config.keyPassThrough = false;
    }

    public final void keyReleased(int keyCode) {
        // Releases take the same mapping but skip the -10 filter, so a release of -11 reaches
        // Main.onKeyReleased as -10.
        forwardKey(remapKeyCode(normalizeKey(keyCode)));
    }

    public final void keyRepeated(int keyCode) {
        Config.keyPassThrough = true;
        Config.keyPassThrough = false;
    }

    private static int remapKeyCode(int keyCode) {
        if (Config.keyPassThrough) {
            return keyCode;
        }
        // Each code is remapped once, not chained: -59 becomes -1 and stops there, even though -1
        // itself maps to -6.
        switch (keyCode) {
            case -26:
                keyCode = -10;
                break;

            case -1:
                keyCode = -6;
                break;

            case -11:
                keyCode = -10;
                break;

            case -12:
                keyCode = -666;
                break;

            case -4:
                keyCode = -7;
                break;

            case -62:
                keyCode = -4;
                break;

            case -61:
                keyCode = -3;
                break;

            case -60:
                keyCode = -2;
                break;

            case -59:
                keyCode = -1;
                break;

            default:
                break;
        }

        return keyCode;
    }

    private static int normalizeKey(int keyCode) {
        if (Config.keyPassThrough) {
            return keyCode;
        }
        if (keyCode == -11) {
            keyCode = -10;
        } else if (keyCode == -26) {
            keyCode = -5;
        }
        return keyCode;
    }
}
