/*
 * Boots the game and checks the first screens: the splash with its prompt string, then, after a
 * key press, the main menu with seven items ending in Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // Job 1: the splash with its strings, then the main menu on a key press.
    @Test
    public void splashThenMainMenuOnAKey() {
        Phone.boot();
        assertTrue(MainCanvas.currentScreen instanceof SplashScreen);
        assertEquals("Press a key", ResourceLoader.getString(54));
        Phone.key(Phone.SELECT);
        // The switch to the menu is polled for up to 3000 ms rather than asserted at once.
        Phone.await(() -> MainCanvas.currentScreen == MenuScreen.instance, 3000);
        assertEquals(0, MenuScreen.mode);
        MenuScreen.instance.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
        assertEquals(7, MenuScreen.items.size());
        assertEquals("Exit", MenuScreen.items.elementAt(6));
    }
}
