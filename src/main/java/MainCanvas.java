/*
 * Hosts one BaseScreen at a time on a GameCanvas and forwards painting and key events to it.
 * setScreen shows the canvas through Main on first use. When switching to the race canvas, it runs
 * a one-second fade by drawing a full-screen overlay whose alpha falls from 255 to 0. The same
 * static fadeAlpha is read by drawCurrent during painting.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    public static BaseScreen currentScreen;
    public static MainCanvas instance;
    public static int fadeAlpha;

    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font boldFont;
    public static Font largeFont;

    static {
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public MainCanvas() {
        super(false);
        instance = this;
        currentScreen = null;
    }

    public final void setScreen(BaseScreen screen) {
        // onShow is called on the screen being left, both here and in hideNotify.
        BaseScreen previous = currentScreen;
        currentScreen = screen;
        fadeAlpha = 0;
        if (isShown()) {
            if (currentScreen != previous) {
                long startTime = System.currentTimeMillis();
                int elapsed = 0;
                // Fade in over one second while switching to the race canvas.
                while (currentScreen == GameScreen.game && elapsed < 1000) {
                    // Alpha sits in the top byte of an overlay with zero colour: at 500 ms it is
                    // 255 - 127 = 128.
                    fadeAlpha = (255 - 255 * elapsed / 1000) << 24;
                    // repaint followed by serviceRepaints paints synchronously, so each fade step
                    // appears before time is measured again.
                    flushFrame();
                    elapsed = (int) (System.currentTimeMillis() - startTime);
                }
                fadeAlpha = 0;
                flushFrame();
                if (previous != null) {
                    previous.onShow();
                }
            }
        } else {
            Main.showScreen(this);
        }
    }

    public final int toGameAction(int keyCode) {
        try {
            // getGameAction can throw for a key with no game action; the raw code is then
            // returned.
            return getGameAction(keyCode);
        } catch (Exception ex) {
            return keyCode;
        }
    }

    public final void drawCurrent(Graphics g) {
        currentScreen.paint(g);
        if (fadeAlpha != 0) {
            g.setClip(0, 0, 176, 220);
            // 38720 is 176 * 220, one overlay pixel per screen pixel, blended with alpha
            // processing on.
            int[] colors = new int[38720];
            for (int i = 38719; i >= 0; i--) {
                colors[i] = fadeAlpha;
            }
            g.drawRGB(colors, 0, 176, 0, 0, 176, 220, true);
        }
    }

    public final void flushFrame() {
        repaint();
        serviceRepaints();
    }

    protected final void hideNotify() {
        currentScreen.onShow();
    }

    public final boolean isCurrent(BaseScreen screen) {
        return isShown() & screen == currentScreen;
    }

    protected final void keyPressed(int keyCode) {
        currentScreen.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        currentScreen.keyReleased(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        currentScreen.keyRepeated(keyCode);
    }

    public final void paint(Graphics g) {
        drawCurrent(g);
    }

    protected final void showNotify() {
    }
}
