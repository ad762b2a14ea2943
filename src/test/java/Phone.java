import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the game's MIDlet in MicroEmulator's Headless host, in this JVM, and hands it keys as the host does.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    // Starts the MIDlet (again, with the record stores kept) and waits for its splash.
    static synchronized void boot() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        } else {
            GameScreen.stopThread();
            Main.ready = false;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        await(() -> Main.ready && MainCanvas.currentScreen instanceof SplashScreen, 10000);
    }

    // The main menu, the way the splash leaves it on a key press.
    static void menu() {
        if (!started) {
            boot();
        }
        if (MainCanvas.currentScreen instanceof SplashScreen) {
            key(SELECT);
        } else {
            GameScreen.returnToMenu();
        }
        await(() -> MainCanvas.currentScreen == MenuScreen.instance && MenuScreen.mode == 0, 5000);
    }

    static void key(int code) {
        MainCanvas.currentScreen.keyPressed(code);
    }

    static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
