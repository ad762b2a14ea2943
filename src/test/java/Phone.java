import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the game's MIDlet in MicroEmulator's Headless host, in this JVM, and hands it keys as the host does.
final class Phone {
    /**
     * The host's negative key codes, handed to the screens as they are.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * The emulator starts once a JVM; later boots restart the MIDlet inside it.
     */
    private static boolean started;

    // Starts the MIDlet (again, with the record stores kept) and waits for its splash.
    static synchronized void boot() {
        if (!started) {
            started = true;
            // Record stores kept in memory last as long as this JVM, so they outlive a MIDlet
            // restart but not the run.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
        } else {
            // The race thread is stopped and the ready flag cleared first, so the wait below sees
            // the new start, not the old one's flag.
            GameScreen.stopThread();
            Main.ready = false;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        await(() -> Main.ready && MainCanvas.currentScreen instanceof SplashScreen, 10000);
    }

    // The main menu, the way the splash leaves it on a key press, or the game's own way back to it.
    static void menu() {
        if (!started) {
            boot();
        }
        if (MainCanvas.currentScreen instanceof SplashScreen) {
            key(SELECT);
        } else {
            // as for a player, a race's caption runs its two seconds before anything leaves it
            await(() -> MainCanvas.currentScreen != GameScreen.instance || GameScreen.state != 0, 5000);
            GameScreen.returnToMenu();
            BaseScreen.pop();
        }
        // Seven items tell the main menu from a submenu.
        await(() -> MainCanvas.currentScreen == MenuScreen.instance && MenuScreen.items != null && MenuScreen.items.size() == 7, 5000);
    }

    // Sets up a new game from the main menu with the keys: race type, car class, laps, then the track.
    static void newGame(int type, int carClass, int laps, int track) {
        menu();
        key(SELECT);
        // LEFT steps through the values with no time limit, so each argument must be a value the
        // option can take.
        while (MenuScreen.raceType != type) {
            key(LEFT);
        }
        key(DOWN);
        while (MenuScreen.carClass != carClass) {
            key(LEFT);
        }
        key(DOWN);
        while (MenuScreen.laps != laps) {
            key(LEFT);
        }
        key(LEFT_SOFT);
        // Type 2 skips the track choice.
        while (type != 2 && MenuScreen.trackIndex != track) {
            key(RIGHT);
        }
        if (type != 2) {
            key(SELECT);
        }
    }

    // Writes save slot 0 as the game writes it: after the given round, the cars placed in their order.
    static void writeSlot(int round, int laps, int... points) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two strings, 0, laps, round, then 8 pairs of car number and points; points needs at
        // least 8 values.
        out.writeUTF("fixture");
        out.writeUTF("Tester");
        out.writeInt(0);
        out.writeInt(laps);
        out.writeInt(round);
        for (int i = 0; i < 8; i++) {
            out.writeInt(i + 1);
            out.writeInt(points[i]);
        }
        // Store "10" holds slot 0.
        write("10", bytes.toByteArray());
    }

    // Loads that slot from the main menu and waits for its standings.
    static void loadSlot(int round, int laps, int... points) throws IOException {
        writeSlot(round, laps, points);
        menu();
        // The second item, then select twice: the load menu, then its first slot.
        key(DOWN);
        key(SELECT);
        key(SELECT);
        // State 3 is the standings.
        await(() -> MainCanvas.currentScreen == GameScreen.instance && GameScreen.state == 3, 3000);
    }

    // The right soft key on the qualifying caption, then the starting grid, looked at a moment as a player would.
    static void skipQualifying() {
        await(() -> GameScreen.state == 0 && GameScreen.mode == 1, 3000);
        key(RIGHT_SOFT);
        await(() -> GameScreen.state == 1, 3000);
        sleep(300);
    }

    // Waits for the race to start, then drives it with Up held, steering after the road, until done holds.
    static void drive(BooleanSupplier done, long millis) {
        await(() -> MainCanvas.currentScreen == GameScreen.game, 10000);
        key(UP);
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not get there in " + millis + " ms");
            }
            Racer car = RaceCanvas.playerCar;
            // The target heads back towards the middle, then the wheel follows it at three times
            // the error. For example, lateralPos 400 and steerOffset -200 give -800 and -1800.
            int heading = Math.max(-1500, Math.min(1500, -2 * car.lateralPos));
            int wheel = Math.max(-7680, Math.min(7680, 3 * (heading - car.steerOffset)));
            if (MainCanvas.currentScreen == GameScreen.game) {
                GameScreen.game.keyReleased(LEFT);
                // 300 either side of the target is left alone, so the steering does not flicker
                // between keys.
                if (car.steerAngle < wheel - 300) {
                    GameScreen.game.keyPressed(RIGHT);
                } else if (car.steerAngle > wheel + 300) {
                    GameScreen.game.keyPressed(LEFT);
                }
            }
            sleep(10);
        }
    }

    static void key(int code) {
        // Called on the test thread, not the host's event thread.
        MainCanvas.currentScreen.keyPressed(code);
    }

    // The record table on show (GameScreen.recordNames and recordScores) is the one kept in the store.
    static void assertStored(String store) throws Exception {
        DataInputStream in = read(store);
        for (int i = 0; i < GameScreen.recordScores.size(); i++) {
            assertEquals(GameScreen.recordNames.elementAt(i), in.readUTF());
            assertEquals(GameScreen.recordScores.elementAt(i), in.readInt());
        }
        // No bytes may remain after the rows on show.
        assertEquals(0, in.available());
    }

    static DataInputStream read(String store) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(readAll(store)));
    }

    static byte[] readAll(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        // Only record 1 is read.
        byte[] bytes = records.getRecord(1);
        records.closeRecordStore();
        return bytes;
    }

    static void write(String store, byte[] bytes) {
        // The stores are opened only once the MIDlet is up.
        if (!started) {
            menu();
        }
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            // The first write adds record 1; later writes replace it.
            if (records.getNumRecords() == 0) {
                records.addRecord(bytes, 0, bytes.length);
            } else {
                records.setRecord(1, bytes, 0, bytes.length);
            }
            records.closeRecordStore();
        } catch (Exception e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 10 ms and fails with an AssertionError after millis.
     */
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
