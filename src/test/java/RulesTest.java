/*
 * Checks game rules through the static state of the game classes: record tables, grid and
 * standings, wrapping of new-game values, text wrapping, pack refusal and track shape. Each test
 * calls Phone.menu() first, then sets static fields or stored records, calls one game method and
 * asserts the fields it changes. Results pass only through shared statics and storage, so the
 * order of setup steps inside a test matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RulesTest {
    // GameScreen.syncRecords: lap times rising, points falling, at most 8, the new result placed after equal
    // ones and highlighted, a result worse than all eight not placed; the table saved as shown.
    @Test
    public void recordTablesPlaceTheNewResult() throws Exception {
        Phone.menu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Eight lap-time records, R0 at 60000 up to R7 at 67000, each written as a UTF name
        // followed by an int.
        for (int i = 0; i < 8; i++) {
            out.writeUTF("R" + i);
            out.writeInt(60000 + 1000 * i);
        }
        Phone.write("106", bytes.toByteArray());
        // State 4 here goes with the lap-time table; state 5 further down goes with the points
        // table.
        GameScreen.suspended = false;
        GameScreen.raceType = 0;
        GameScreen.trackIndex = 6;
        GameScreen.names[0] = "Me";
        GameScreen.state = 4;
        RaceCanvas.playerCar.bestTime = 62000;
        GameScreen.syncRecords(false);
        // 62000 ties R2, so Me goes after it at index 3, and R7, pushed to ninth, drops out of the
        // table.
        assertEquals(3, GameScreen.selectedIndex);
        assertEquals("[R0, R1, R2, Me, R3, R4, R5, R6]", GameScreen.recordNames.toString());
        Phone.assertStored("106");
        RaceCanvas.playerCar.bestTime = 99000;
        GameScreen.syncRecords(false);
        // 99000 is worse than all eight times, so the index is 8, one past the table, and the
        // names are unchanged.
        assertEquals(8, GameScreen.selectedIndex);
        assertEquals("[R0, R1, R2, Me, R3, R4, R5, R6]", GameScreen.recordNames.toString());

        // reset empties the buffer while the same DataOutputStream goes on writing into it.
        bytes.reset();
        for (int points : new int[] {50, 30, 10}) {
            out.writeUTF("P" + points);
            out.writeInt(points);
        }
        Phone.write("1", bytes.toByteArray());
        GameScreen.state = 5;
        RaceCanvas.playerCar.points = 30;
        GameScreen.syncRecords(false);
        // 30 ties P30 and goes after it; with only three entries the table grows to four and
        // nothing drops out.
        assertEquals(2, GameScreen.selectedIndex);
        assertEquals("[50, 30, 30, 10]", GameScreen.recordScores.toString());
    }

    // GameScreen.computeResult: the grid by qualifying time, cars without a time last; then points by the
    // race's places, and the standings by the points so far.
    @Test
    public void gridByQualifyingTimeAndStandingsByPoints() {
        Phone.menu();
        // Car 0 has no time, so it goes last; the others sort from 1000 (car 5) up to 9000 (car
        // 4), which gives the grid below with car 0 in slot 8.
        int[] times = {0, 5000, 3000, 4000, 9000, 1000, 2000, 8000};
        for (int i = 0; i < 8; i++) {
            RaceCanvas.cars[i].displayTime = times[i];
        }
        GameScreen.mode = 1;
        GameScreen.computeResult();
        assertEquals(1, GameScreen.state);
        int[] grid = {8, 5, 3, 4, 7, 1, 2, 6};
        int[] before = {0, 10, 3, 3, 0, 20, 1, 2};
        for (int i = 0; i < 8; i++) {
            assertEquals(grid[i], RaceCanvas.cars[i].gridSlot);
            RaceCanvas.cars[i].points = before[i];
        }
        GameScreen.mode = 2;
        GameScreen.computeResult();
        assertEquals(2, GameScreen.state);
        // The gains are 10, 8, 6, 5, 4, 3, 2, 1 for grid slots 1 to 8, so car 5 goes from 20 to
        // 30. Cars 2 and 6 tie on 9, and car 2 ranks ahead of car 6.
        int[] points = {1, 14, 9, 8, 2, 30, 9, 5};
        int[] standings = {8, 2, 3, 5, 7, 1, 4, 6};
        for (int i = 0; i < 8; i++) {
            assertEquals(points[i], RaceCanvas.cars[i].points);
            assertEquals(standings[i], RaceCanvas.cars[i].standing);
        }
    }

    // MenuScreen.keyPressed: race type, class, laps (1-9) and track (0-7) wrap around both ways.
    @Test
    public void newGameValuesWrapAround() {
        Phone.menu();
        Phone.key(Phone.SELECT);
        int[] last = {2, 2, 9};
        for (int item = 0; item < 3; item++) {
            // Laps start at 1 and the other two values start at 0. Stepping right to the first
            // value and then left checks the wrap to the last value.
            int first = item == 2 ? 1 : 0;
            while (value(item) != first) {
                Phone.key(Phone.RIGHT);
            }
            Phone.key(Phone.LEFT);
            assertEquals(last[item], value(item));
            Phone.key(Phone.RIGHT);
            assertEquals(first, value(item));
            Phone.key(Phone.DOWN);
        }
        // The left soft key moves on to track choice, mode 5, where the track index wraps over 0
        // to 7.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(5, MenuScreen.mode);
        while (MenuScreen.trackIndex != 0) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.LEFT);
        assertEquals(7, MenuScreen.trackIndex);
        Phone.key(Phone.RIGHT);
        assertEquals(0, MenuScreen.trackIndex);
    }

    /**
     * Maps a row of the new-game menu to the field that row edits.
     */
    private static int value(int item) {
        return item == 0 ? MenuScreen.raceType : item == 1 ? MenuScreen.carClass : MenuScreen.laps;
    }

    // TextScreen: line breaks kept, blank lines too, words wrapped whole within 168 pixels.
    @Test
    public void textWrapsWholeWordsAndKeepsLineBreaks() {
        Phone.menu();
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        // The double line break must give an empty line between Top and the wrapped words.
        new TextScreen("t", "Top\n\n" + words, "");
        assertEquals("Top", TextScreen.lines.elementAt(0));
        assertEquals("", TextScreen.lines.elementAt(1));
        StringBuilder joined = new StringBuilder();
        for (int i = 2; i < TextScreen.lines.size(); i++) {
            String line = (String) TextScreen.lines.elementAt(i);
            assertTrue(line, TextScreen.textFont.stringWidth(line) <= 168);
            // Rejoining with single spaces must give back the input, so no word was split, dropped
            // or merged across lines.
            joined.append(i > 2 ? " " : "").append(line);
        }
        // More than three lines proves that the words really wrapped.
        assertTrue(TextScreen.lines.size() > 3);
        assertEquals(words, joined.toString());
    }

    // ResourceLoader.load: a pack whose check value no longer fits its data is refused.
    @Test
    public void aPackWithOneByteChangedIsRefused() throws Exception {
        Phone.menu();
        // This is the directory that holds Win.r on the class path, so a changed copy written
        // beside it can be loaded by name.
        File classes = new File(ResourceLoader.class.getResource("/Win.r").toURI()).getParentFile();
        byte[] pack = Files.readAllBytes(new File(classes, "Win.r").toPath());
        assertTrue(ResourceLoader.load("/Win.r"));
        // Flips the lowest bit of a single byte near the end of the pack.
        pack[pack.length - 10] ^= 1;
        Files.write(new File(classes, "Changed.r").toPath(), pack);
        assertFalse(ResourceLoader.load("/Changed.r"));
        // A refused pack leaves no data loaded.
        assertNull(ResourceLoader.data);
    }

    // The packs' tracks, as RaceCanvas.loadTrack reads them: curves adding up to a full turn, and a minimap
    // that is one closed line inside its 60 x 44 picture.
    @Test
    public void everyTrackIsAClosedLoopInsideItsMinimap() {
        Phone.menu();
        for (int track = 0; track < 8; track++) {
            RaceCanvas.loadTrack(track);
            int turn = 0;
            for (int i = 0; i < RaceCanvas.segmentCount; i++) {
                turn += RaceCanvas.roadCurves[i];
            }
            // Curves may turn either way, so only the size of the total must equal one full turn.
            assertEquals(360, Math.abs(turn));
            int points = RaceCanvas.minimapX.length;
            for (int i = 0; i < points; i++) {
                int x = RaceCanvas.minimapX[i];
                int y = RaceCanvas.minimapY[i];
                assertTrue(x >= 1 && x <= 58 && y >= 1 && y <= 42);
                // The modulo pairs the last point with the first, so every pair of neighbours,
                // including that closing pair, is at most one pixel apart on each axis.
                assertTrue(Math.abs(x - RaceCanvas.minimapX[(i + 1) % points]) <= 1);
                assertTrue(Math.abs(y - RaceCanvas.minimapY[(i + 1) % points]) <= 1);
            }
        }
    }
}
