import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test class (each runs in a JVM of its own), the way the
 * emulator does, then stops its frame loop so that tests step frames themselves.
 */
final class Game {
    static Main midlet;

    /**
     * Later calls return at once, so every test in a class shares one MIDlet and one start-up;
     * synchronized keeps two callers from starting it twice.
     */
    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        midlet.destroyApp(true);
        sleep(200);
        // Level 0 opens with a message: close it, so that made-up scripts run.
        frames(1);
        // Loops until the message is gone; this never ends if -6 leaves TextPager.text set.
        while (TextPager.text != null) {
            press(-6);
        }
    }

    /** Runs the MIDlet's own frame loop for a while, then stops it again. */
    static void runLoop(int millis) throws InterruptedException {
        // join makes sure no frame runs on the loop thread once this returns, so tests can step
        // frames alone again.
        Main.running = true;
        Thread loop = new Thread(midlet);
        loop.start();
        Thread.sleep(millis);
        Main.running = false;
        loop.join();
    }

    /** Starts a made-up level script on a fresh round, as switchLevel starts a level's. */
    static void runScript(int... bytes) {
        start();
        Main.resetRound();
        ScriptVm.reset();
        // Writes from index 0 of levelData and keeps only the low byte, so 300 becomes 44.
        for (int i = 0; i < bytes.length; i++) {
            Main.levelData[i] = (byte) bytes[i];
        }
        ScriptVm.loadScript(0, bytes.length);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            ScriptVm.runFrame();
        }
    }

    static void press(int keyCode) {
        // Press and release together, so no key stays held into the next step.
        Main.onKeyPressed(keyCode);
        Main.onKeyReleased(keyCode);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
