/*
 * Drives the game's menus through Phone, which runs the MIDlet in a headless emulator and sends it
 * key codes, then checks the static fields of MenuScreen, GameScreen and TextScreen. All tests
 * share one running MIDlet and its record stores. Each test first calls Phone.menu(), or
 * Phone.write, which boots the MIDlet when nothing has started it yet. This puts the game back on
 * the seven-item main menu whatever the previous test left on screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    // Job 2: seven items, up and down wrap, select opens each.
    @Test
    public void mainMenuWrapsAndOpensEachItem() {
        Phone.menu();
        assertEquals(7, MenuScreen.items.size());
        // From item 0, UP wraps to the last item (6), and DOWN from 6 wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(6, MenuScreen.selectedIndex);
        Phone.key(Phone.DOWN);
        assertEquals(0, MenuScreen.selectedIndex);
        // Items 0, 1 and 2 open modes 1, 3 and 4. Right soft then returns to mode 0 with the same
        // item still selected.
        int[] modes = {1, 3, 4};
        // The loop stops before item 6, which ends the MIDlet (see exitEndsTheMidlet).
        for (int item = 0; item < 6; item++) {
            Phone.menu();
            for (int i = 0; i < item; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.SELECT);
            if (item < 3) {
                assertEquals(modes[item], MenuScreen.mode);
                Phone.key(Phone.RIGHT_SOFT);
                assertEquals(0, MenuScreen.mode);
                assertEquals(item, MenuScreen.selectedIndex);
            } else if (item == 3) {
                assertSame(GameScreen.instance, MainCanvas.currentScreen);
                Phone.key(Phone.RIGHT_SOFT);
            } else {
                assertTrue(MainCanvas.currentScreen instanceof TextScreen);
                assertEquals(MenuScreen.items.elementAt(item), MenuScreen.title);
            }
        }
    }

    // Job 3: each setting changed with the keys, the nickname through its text box, kept and read back at the next start.
    @Test
    public void settingsAreKeptAndReadBackAtTheNextStart() {
        Phone.menu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(4, MenuScreen.mode);
        // Sound may start either on or off. One SELECT while it is on turns it off, so row 0 reads
        // "Sound: off" either way.
        if (FeedbackPlayer.soundEnabled) {
            Phone.key(Phone.SELECT);
        }
        assertEquals("Sound: off", MenuScreen.items.elementAt(0));
        // One SELECT steps the detail level down with a wrap, for example 0 becomes 2 and 2
        // becomes 1.
        int detail = (GameScreen.detailLevel + 2) % 3;
        boolean mirrors = !GameScreen.mirrorsOn;
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals(detail, GameScreen.detailLevel);
        assertEquals(mirrors, GameScreen.mirrorsOn);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        // The nickname row shows the text box on the host's display, so the test waits for the
        // switch.
        Phone.await(() -> Display.getDisplay(Main.instance).getCurrent() == MenuScreen.inputBox, 3000);
        MenuScreen.inputBox.setString("Zed");
        // Calls the command handler directly with an OK command, as the host would. The second
        // opening is cancelled, so "Nope" must not replace "Zed".
        MenuScreen.instance.commandAction(new Command("OK", Command.OK, 1), MenuScreen.inputBox);
        Phone.key(Phone.SELECT);
        MenuScreen.inputBox.setString("Nope");
        MenuScreen.instance.commandAction(new Command("Cancel", Command.CANCEL, 1), MenuScreen.inputBox);
        assertEquals("Zed", MenuScreen.playerName);
        // The menu row's text is updated after the command, so the test waits for it.
        Phone.await(() -> "Name: Zed".equals(MenuScreen.items.elementAt(3)), 3000);
        Phone.key(Phone.RIGHT_SOFT);

        // what a new start would hold before it reads the settings
        FeedbackPlayer.soundEnabled = true;
        // Overwrites the settings so that the values read back after boot can be told apart from
        // what is left in memory.
        GameScreen.detailLevel = 2;
        GameScreen.mirrorsOn = !mirrors;
        MenuScreen.playerName = null;
        // Restarts the MIDlet with the record stores kept, so the settings must come back from
        // storage.
        Phone.boot();
        assertFalse(FeedbackPlayer.soundEnabled);
        assertEquals(detail, GameScreen.detailLevel);
        assertEquals(mirrors, GameScreen.mirrorsOn);
        assertEquals("Zed", MenuScreen.playerName);
    }

    // Job 4: Help and About wrap their text to the screen, scroll up and down within it, and go back to the menu.
    @Test
    public void helpAndAboutScrollAndGoBack() {
        for (int item = 4; item <= 5; item++) {
            Phone.menu();
            for (int i = 0; i < item; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.SELECT);
            int lines = TextScreen.lines.size();
            for (Object line : TextScreen.lines) {
                // Each wrapped line must fit in 168 pixels.
                assertTrue((String) line, TextScreen.textFont.stringWidth((String) line) <= 168);
            }
            // UP at the top keeps offset 0; text does not wrap around the way the menu does.
            Phone.key(Phone.UP);
            assertEquals(0, TextScreen.scrollOffset);
            for (int i = 0; i < lines; i++) {
                Phone.key(Phone.DOWN);
            }
            // The scroll offset is capped. For example, with 20 lines, 20 presses of DOWN stop at
            // 12 and one UP gives 11. With 8 lines or fewer, both values stay 0.
            assertEquals(Math.max(0, lines - 8), TextScreen.scrollOffset);
            Phone.key(Phone.UP);
            assertEquals(Math.max(0, lines - 9), TextScreen.scrollOffset);
            Phone.key(Phone.RIGHT_SOFT);
            assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        }
        // TextScreen.lines still holds the text of item 5, the last one opened.
        assertTrue(TextScreen.lines.contains("Road Racer"));
    }

    // Job 11: the records item shows the championship table as stored, inserts nothing, and goes back to the menu.
    @Test
    public void recordsShowTheChampionshipTableReadOnly() throws Exception {
        // Writes store "1" in the table's format: a UTF name, then an int score, for each row.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Anna");
        out.writeInt(80);
        out.writeUTF("Nick");
        out.writeInt(64);
        Phone.write("1", bytes.toByteArray());
        Phone.menu();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertSame(GameScreen.instance, MainCanvas.currentScreen);
        // A selectedIndex of -1 means no row is highlighted, because nothing was inserted.
        assertEquals(5, GameScreen.state);
        assertEquals("[Anna, Nick]", GameScreen.recordNames.toString());
        assertEquals("[80, 64]", GameScreen.recordScores.toString());
        assertEquals(-1, GameScreen.selectedIndex);
        // Left soft keeps the table on screen; only right soft leaves it.
        Phone.key(Phone.LEFT_SOFT);
        assertSame(GameScreen.instance, MainCanvas.currentScreen);
        Phone.key(Phone.RIGHT_SOFT);
        assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        assertFalse(GameScreen.suspended);
        // The stored bytes are unchanged, so viewing the table wrote nothing.
        assertArrayEquals(bytes.toByteArray(), Phone.readAll("1"));
    }

    // Job 11: the records left by the host pausing the game hold nothing back: a championship loaded
    // afterwards goes on from its standings to the save slots.
    @Test
    public void recordsLeftByAHostPauseLeaveTheGamesAsTheyWere() throws Exception {
        Phone.menu();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SELECT);
        assertEquals(5, GameScreen.state);
        // A host pause and resume while the table is shown must land on the menu.
        Main.instance.pauseApp();
        Main.instance.startApp();
        assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        Phone.loadSlot(3, 2, 30, 24, 20, 14, 10, 6, 4, 2);
        // Right soft on the loaded standings must reach menu mode 2, not be held back by the
        // earlier records view.
        Phone.key(Phone.RIGHT_SOFT);
        assertSame(MenuScreen.instance, MainCanvas.currentScreen);
        assertEquals(2, MenuScreen.mode);
    }

    // Job 13: the exit item ends the MIDlet; the host goes back to its launcher.
    @Test
    public void exitEndsTheMidlet() {
        Phone.menu();
        // UP from item 0 selects item 6, the exit item.
        Phone.key(Phone.UP);
        try {
            Phone.key(Phone.SELECT);
            assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
        } finally {
            // Rebooting in finally gives later tests a running MIDlet even if the assertion fails.
            Phone.boot();
        }
    }
}
