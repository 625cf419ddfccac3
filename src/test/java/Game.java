import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test run, the way the emulator does, then stops its frame loop
 * so that tests step frames themselves.
 */
final class Game {
    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--usesystemclassloader", "Main"});
        ((Main) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        sleep(200);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
