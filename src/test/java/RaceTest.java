import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class RaceTest {
    // Job 6: a one-lap time trial on the shortest track, driven with the keys through the game's race thread,
    // then the track's time-trial records with the new lap placed and highlighted.
    @Test
    public void timeTrialLapGoesIntoTheTrackRecords() throws Exception {
        // Type 0, class 0, one lap, track 1.
        Phone.newGame(0, 0, 1, 1);
        Phone.await(() -> MainCanvas.currentScreen == GameScreen.instance && GameScreen.state == 0 && GameScreen.mode == 0, 3000);
        Phone.drive(() -> RaceCanvas.phase == 4, 15000);
        // At speed, Down must lower the velocity within 300 ms.
        Phone.drive(() -> RaceCanvas.playerCar.velocity > 2000, 12000);
        Phone.key(Phone.DOWN);
        int speed = RaceCanvas.playerCar.velocity;
        Phone.sleep(300);
        assertTrue(RaceCanvas.playerCar.velocity < speed);
        Phone.drive(() -> MainCanvas.currentScreen == GameScreen.instance && GameScreen.state == 4, 150000);

        int lap = RaceCanvas.playerCar.bestTime;
        assertTrue("lap " + lap, lap < 100000);
        // The highlighted row must hold this lap under the first name.
        assertEquals(lap, ((Integer) GameScreen.recordScores.elementAt(GameScreen.selectedIndex)).intValue());
        assertEquals(GameScreen.names[0], GameScreen.recordNames.elementAt(GameScreen.selectedIndex));
        // Store "101" must match the table on show.
        Phone.assertStored("101");
        Phone.key(Phone.SELECT);
        assertSame(MenuScreen.instance, MainCanvas.currentScreen);
    }

    // Job 7: qualifying skipped, the grid, a one-lap race against the 7 cars, the result with points,
    // the track's best laps, then the win picture for a winner or else the menu.
    @Test
    public void singleRaceFromGridToResultAndBestLaps() throws Exception {
        Phone.newGame(1, 0, 1, 1);
        Phone.skipQualifying();
        // Skipping qualifying puts the player last on the grid, slot 8.
        assertEquals(8, RaceCanvas.playerCar.gridSlot);
        Phone.key(Phone.SELECT);
        Phone.drive(() -> MainCanvas.currentScreen == GameScreen.instance && GameScreen.state == 2, 180000);

        int places = 0;
        for (Racer car : RaceCanvas.cars) {
            // Each car sets the bit of its place; places 1-8, each once, give 0x1fe.
            places |= 1 << car.gridSlot;
            assertEquals(GameScreen.pointsTable[car.gridSlot - 1], car.racePoints);
            // In a single race the total equals the race's points.
            assertEquals(car.racePoints, car.points);
        }
        assertEquals(0x1fe, places);
        Phone.key(Phone.SELECT);
        assertEquals(4, GameScreen.state);
        // Only an index under 8 means the lap made the table.
        if (GameScreen.selectedIndex < 8) {
            assertEquals(RaceCanvas.playerCar.bestTime, ((Integer) GameScreen.recordScores.elementAt(GameScreen.selectedIndex)).intValue());
        }
        // The table's first name is the first string in store "51".
        assertEquals(GameScreen.recordNames.elementAt(0), Phone.read("51").readUTF());
        Phone.key(Phone.SELECT);
        // A winner gets the win picture (state 6); anyone else goes to the menu.
        if (RaceCanvas.playerCar.gridSlot == 1) {
            assertEquals(6, GameScreen.state);
            assertNotNull(GameScreen.winImage);
        } else {
            assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        }
    }

    // Job 7: SELECT on the grid while the skipped qualifying is still putting it on screen starts the race.
    @Test
    public void gridTakenAtOnceAfterSkippingQualifyingStartsTheRace() {
        Phone.newGame(1, 0, 1, 1);
        Phone.await(() -> GameScreen.state == 0 && GameScreen.mode == 1, 3000);
        // both keys on the host's event thread, so the grid waits for it to be painted when SELECT comes
        Display.getDisplay(Main.instance).callSerially(() -> {
            Phone.key(Phone.RIGHT_SOFT);
            // This waits on the event thread, so the right soft key must set state 1 before
            // returning, and the grid's paint is held back until SELECT has come.
            Phone.await(() -> GameScreen.state == 1, 3000);
            Phone.sleep(100);
            Phone.key(Phone.SELECT);
        });
        Phone.await(() -> MainCanvas.currentScreen == GameScreen.game, 5000);
    }

    // Job 8: from the standings the championship goes on to the next track, qualifying and race, the points
    // added; after the last track the championship table, then the win picture for the champion.
    @Test
    public void championshipGoesOnToTheTableAndTheWinPicture() throws Exception {
        int[] points = {30, 24, 20, 14, 10, 6, 4, 2};
        // After round 0 with one lap, so the next track is 1.
        Phone.loadSlot(0, 1, points);
        Phone.key(Phone.SELECT);
        Phone.await(() -> GameScreen.state == 0 && GameScreen.mode == 1 && GameScreen.trackIndex == 1, 3000);
        Phone.skipQualifying();
        Phone.key(Phone.SELECT);
        Phone.drive(() -> MainCanvas.currentScreen == GameScreen.instance && GameScreen.state == 2, 180000);
        // From the result, two selects: the best laps, then the standings (state 3).
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals(3, GameScreen.state);
        for (int i = 0; i < 8; i++) {
            Racer car = RaceCanvas.cars[i];
            // The slot's points plus the points for this race's place.
            assertEquals(points[i] + GameScreen.pointsTable[car.gridSlot - 1], car.points);
            for (Racer other : RaceCanvas.cars) {
                // A car stands ahead exactly when it has more points; equal points may stand
                // either way.
                assertTrue(other.standing < car.standing == other.points > car.points || other.points == car.points);
            }
        }

        // Round 7 is the last, so the next select shows the championship table with the player's
        // 70 highlighted.
        Phone.loadSlot(7, 1, 70, 60, 50, 40, 30, 20, 10, 5);
        Phone.key(Phone.SELECT);
        assertEquals(5, GameScreen.state);
        assertEquals("Tester", GameScreen.recordNames.elementAt(GameScreen.selectedIndex));
        assertEquals(70, ((Integer) GameScreen.recordScores.elementAt(GameScreen.selectedIndex)).intValue());
        Phone.assertStored("1");
        // The table is kept from highest score down.
        for (int i = 1; i < GameScreen.recordScores.size(); i++) {
            assertTrue((Integer) GameScreen.recordScores.elementAt(i) <= (Integer) GameScreen.recordScores.elementAt(i - 1));
        }
        Phone.key(Phone.SELECT);
        assertEquals(6, GameScreen.state);
        assertNotNull(GameScreen.winImage);
    }

    // Job 12: the soft keys in a race, or the host pausing the game, go to the menu; its right soft key
    // resumes the race where it was.
    @Test
    public void leavingARaceAndResumingIt() {
        Phone.newGame(0, 0, 1, 1);
        Phone.drive(() -> RaceCanvas.phase == 4 && RaceCanvas.playerCar.velocity > 1000, 20000);
        Phone.key(Phone.LEFT_SOFT);
        assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        assertEquals("Back", MenuScreen.rightLabel);
        int driven = RaceCanvas.playerCar.lastPos;
        Phone.sleep(200);
        // In the menu the race stands still.
        assertEquals(driven, RaceCanvas.playerCar.lastPos);
        Phone.key(Phone.RIGHT_SOFT);
        // Resuming must move the car on by more than 500.
        Phone.drive(() -> RaceCanvas.playerCar.lastPos > driven + 500, 5000);

        Main.instance.pauseApp();
        Main.instance.startApp();
        assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        int paused = RaceCanvas.playerCar.lastPos;
        Phone.key(Phone.RIGHT_SOFT);
        Phone.drive(() -> RaceCanvas.playerCar.lastPos > paused + 500, 5000);
    }

    // Job 14: tones on the countdown and on a crash, and vibration on a crash, handed to the host while the
    // settings switch them on, and not otherwise.
    @Test
    public void countdownAndCrashTonesAndVibration() throws Exception {
        // The last tone played, private; -1 marks none since it was cleared.
        Field tone = FeedbackPlayer.class.getDeclaredField("currentTone");
        tone.setAccessible(true);
        List<Object> vibrations = new ArrayList<>();
        Phone.menu();
        Device device = DeviceFactory.getDevice();
        // A proxy wraps the device to note each vibrate duration and passes every call on.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations.add(args[0]);
            }
            return method.invoke(device, args);
        }));
        try {
            FeedbackPlayer.soundEnabled = true;
            FeedbackPlayer.vibrationEnabled = true;
            tone.set(null, -1);
            Phone.newGame(1, 0, 1, 1);
            Phone.skipQualifying();
            Phone.key(Phone.SELECT);
            Phone.await(() -> RaceCanvas.phase == 2, 10000);
            // The countdown (phase 2) plays tone 0 and the start (phase 4) plays tone 1, with no
            // vibration.
            assertEquals(0, tone.get(null));
            Phone.await(() -> RaceCanvas.phase == 4, 5000);
            assertEquals(1, tone.get(null));
            assertEquals(0, vibrations.size());

            Phone.drive(() -> RaceCanvas.playerCar.velocity > 1500, 10000);
            crashIntoCarAhead();
            Phone.await(() -> vibrations.size() > 0, 3000);
            // A crash gives a 250 ms vibration and tone 2.
            assertEquals(250, vibrations.get(0));
            assertEquals(2, tone.get(null));

            FeedbackPlayer.soundEnabled = false;
            FeedbackPlayer.vibrationEnabled = false;
            tone.set(null, -1);
            vibrations.clear();
            Phone.drive(() -> RaceCanvas.playerCar.velocity > 1000, 20000);
            crashIntoCarAhead();
            // Time for any crash feedback to come, while both settings are off.
            Phone.sleep(1000);
            assertEquals(-1, tone.get(null));
            assertEquals(0, vibrations.size());
        } finally {
            // The host's device goes back even when the test fails.
            DeviceFactory.setDevice(device);
            FeedbackPlayer.vibrationEnabled = false;
        }
    }

    // Puts car 7, standing, just ahead in the player's path.
    private static void crashIntoCarAhead() {
        Racer player = RaceCanvas.playerCar;
        Racer car = RaceCanvas.cars[7];
        car.velocity = 0;
        car.lateralPos = player.lateralPos;
        car.leftEdge = player.leftEdge;
        car.rightEdge = player.rightEdge;
        // 300 ahead of the player's look-ahead, wrapped round the track.
        car.position = (player.lookAhead + 300) % RaceCanvas.trackLength;
        // The same relations as the player's own: look-ahead 448 on; segment = position / 2560, so
        // 5200 is segment 2.
        car.lookAhead = (car.position + 448) % RaceCanvas.trackLength;
        car.segment = car.position / 2560;
    }

    // Job 15: on the first race, slow frames lower the detail level and switch the mirrors off, and that is
    // saved for the next start.
    @Test
    public void slowFramesOnTheFirstRaceLowerTheDetail() throws Exception {
        Phone.menu();
        try {
            // Without store "0" the next boot is a first start: detail pending, level 2, mirrors
            // on.
            RecordStore.deleteRecordStore("0");
        } catch (RecordStoreNotFoundException e) {
            // a first start already
        }
        Phone.boot();
        Phone.menu();
        assertTrue(GameScreen.autoDetailPending);
        assertEquals(2, GameScreen.detailLevel);
        assertTrue(GameScreen.mirrorsOn);

        // a slow phone: from the race thread's start, the screen takes 400 ms to paint
        Field raceThread = RaceCanvas.class.getDeclaredField("gameThread");
        raceThread.setAccessible(true);
        Display display = Display.getDisplay(Main.instance);
        Phone.newGame(0, 0, 1, 1);
        // This runnable posts itself again until the race thread exists, then holds the event
        // thread 400 ms once, delaying the paint.
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    if (raceThread.get(null) == null) {
                        display.callSerially(this);
                        Phone.sleep(1);
                    } else {
                        Phone.sleep(400);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.await(() -> !GameScreen.autoDetailPending, 15000);
        assertEquals(0, GameScreen.detailLevel);
        assertFalse(GameScreen.mirrorsOn);

        // Set back before the boot, so the values read afterwards must come from the store.
        GameScreen.detailLevel = 2;
        GameScreen.mirrorsOn = true;
        Phone.boot();
        assertEquals(0, GameScreen.detailLevel);
        assertFalse(GameScreen.mirrorsOn);
        assertFalse(GameScreen.autoDetailPending);
    }

    // The mirrors' road, as the road ahead: the nearest row's stripe is the one of the road block it shows.
    @Test
    public void mirrorStripesFollowTheRoadBehind() {
        Phone.menu();
        RaceCanvas.startRace(0, 1, 1);
        Racer car = RaceCanvas.playerCar;
        for (int position = 5120; position < 5632; position += 16) {
            car.position = position;
            car.lookAhead = position + 448;
            car.segment = position / 2560;
            RaceCanvas.drawRoad(RaceCanvas.mirrorGraphics, 68, 34, 7, 7, 786432, 30, 307, true);
            // 786432 / 1843 is 426, so the row shows position + 22; for example, 5120 shows 5142,
            // block 20, even.
            int shown = car.lookAhead - 786432 / ((6 << 8) + 307);
            // Row 6 is the nearest row.
            assertEquals("at " + position, (shown >> 8) % 2 == 1, RaceCanvas.stripeRows[6]);
        }
    }

    // The race HUD after the finish shows the race's last lap, also for 9 laps.
    @Test
    public void hudLapAfterTheFinishIsTheLastLap() {
        Phone.menu();
        Image[] digits = RaceCanvas.scoreDigits.clone();
        try {
            for (int i = 0; i < 10; i++) {
                int[] pixels = new int[9 * 14];
                // Each fake digit is a solid colour whose low byte is the digit, so one pixel
                // tells which digit was drawn.
                java.util.Arrays.fill(pixels, 0xff000000 | i);
                RaceCanvas.scoreDigits[i] = Image.createRGBImage(pixels, 9, 14, false);
            }
            RaceCanvas.startRace(0, 9, 1);
            // Ten laps counted, with the race over after 9.
            RaceCanvas.playerCar.lapCount = 10;
            RaceCanvas.playerCar.raceOver = true;
            Image screen = Image.createImage(176, 220);
            GameScreen.game.paint(screen.getGraphics());
            int[] lap = new int[1];
            // The lap digit's pixel on the HUD.
            screen.getRGB(lap, 0, 1, 55, 24, 1, 1);
            assertEquals(9, lap[0] & 0xff);
        } finally {
            // Puts the real digits back for later tests.
            System.arraycopy(digits, 0, RaceCanvas.scoreDigits, 0, 10);
        }
    }
}
