import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SaveLoadTest {
    // Job 9: from the standings the right soft key opens the 7 slots; the chosen slot keeps the track, place and
    // points under its description, and brings the same standings back.
    @Test
    public void standingsSavedIntoASlotAndLoadedBack() throws Exception {
        int[] points = {40, 30, 20, 12, 8, 6, 4, 2};
        Phone.loadSlot(2, 3, points);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, MenuScreen.mode);
        assertEquals(7, MenuScreen.items.size());
        // Three DOWNs choose slot 3, whose description is read back from store "13".
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertSame(GameScreen.instance, MainCanvas.currentScreen);
        assertEquals(3, GameScreen.state);
        String description = "Desert Run, place: 1, 40 pts";
        assertEquals(description, Phone.read("13").readUTF());

        // Standings, track and laps are cleared so only the load can bring them back.
        for (Racer car : RaceCanvas.cars) {
            car.standing = 0;
            car.points = 0;
        }
        GameScreen.trackIndex = 0;
        GameScreen.laps = 0;
        Phone.menu();
        // DOWN then SELECT opens the slot list to load from.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(description, MenuScreen.items.elementAt(3));
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(3, GameScreen.state);
        assertEquals(2, GameScreen.trackIndex);
        assertEquals(3, GameScreen.laps);
        assertEquals("Tester", GameScreen.names[0]);
        for (int i = 0; i < 8; i++) {
            assertEquals(i + 1, RaceCanvas.cars[i].standing);
            assertEquals(points[i], RaceCanvas.cars[i].points);
        }
    }

    // Job 10: the slot list shows each description or the empty word; a slot brings the championship back at
    // its standings, ready to go on with the next track.
    @Test
    public void loadListsTheSlotsAndGoesOnFromTheStandings() throws Exception {
        Phone.writeSlot(4, 2, 50, 41, 33, 20, 12, 8, 4, 1);
        Phone.menu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(3, MenuScreen.mode);
        // Slot 0 holds the fixture's description; slot 6 holds nothing, so it shows the empty
        // word.
        assertEquals("fixture", MenuScreen.items.elementAt(0));
        assertEquals("- empty -", MenuScreen.items.elementAt(6));
        Phone.key(Phone.SELECT);
        assertSame(GameScreen.instance, MainCanvas.currentScreen);
        assertEquals(3, GameScreen.state);
        assertEquals(2, GameScreen.raceType);
        assertEquals(4, GameScreen.trackIndex);
        assertEquals(4, RaceCanvas.cars[3].standing);
        assertEquals(20, RaceCanvas.cars[3].points);
        // Going on from the standings starts qualifying (mode 1) on the next track, 4 to 5.
        Phone.key(Phone.SELECT);
        assertEquals(0, GameScreen.state);
        assertEquals(1, GameScreen.mode);
        assertEquals(5, GameScreen.trackIndex);
    }
}
