/*
 * Shows scrollable word-wrapped text. The constructor splits the text into lines no wider than 168
 * pixels, breaking at spaces and explicit newlines. Keys scroll one line at a time, with scrolling
 * limited so eight lines stay in view. paint draws the visible lines, a proportional scrollbar and
 * up/down arrows. Title and soft labels are set through MenuScreen's static fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends BaseScreen {

    public static Font textFont = MainCanvas.plainFont;
    public static Vector lines;
    public static int scrollOffset;

    public TextScreen(String title, String text, String rightLabel) {
        MenuScreen.title = title;
        MenuScreen.rightLabel = rightLabel;
        MenuScreen.leftLabel = "";
        scrollOffset = 0;
        lines = new Vector();

        // Word-wrap the text to the screen width, honouring explicit line breaks.
        int index = 0;
        // Position of the last space where the current line may break, or -1 if none.
        int lastBreak = -1;
        while (index < text.length()) {
            int spaceIndex = text.indexOf(' ', Math.max(index, lastBreak + 1));
            int newlineIndex;
            int end = newlineIndex = text.indexOf('\n', Math.max(index, lastBreak + 1));
            // The two indices are equal only when both are -1: no space or newline remains, so the
            // line runs to the end of the text.
            if (spaceIndex == newlineIndex) {
                end = text.length();
            }
            if (spaceIndex > 0 && (spaceIndex < newlineIndex || newlineIndex < 0)) {
                end = spaceIndex;
                // A space at the line start or right after the previous break is recorded as the
                // break and skipped, which passes over runs of spaces.
                if (spaceIndex == index || end == lastBreak + 1) {
                    lastBreak = end;
                    continue;
                }
            }

            // When the text up to this candidate is too wide, the line ends at the previous break.
            // A word wider than 168 pixels with no earlier break stays on one line.
            if (textFont.substringWidth(text, index, end - index) > 168 && lastBreak >= 0) {
                lines.addElement(text.substring(index, lastBreak));
                index = lastBreak + 1;
                lastBreak = -1;
                continue;
            }
            // A newline or the end of the text closes the line; otherwise the space is remembered
            // and the line keeps growing.
            if (end == newlineIndex || end == text.length()) {
                lines.addElement(text.substring(index, end));
                index = end + 1;
                lastBreak = -1;
            } else {
                lastBreak = end;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Key -7 returns to the menu. Up and down move scrollOffset within 0 to lines.size() - 8.
        if (keyCode == -7) {
            MenuScreen.instance.push();
            return;
        }

        int action = MainCanvas.instance.toGameAction(keyCode);
        if (action == Canvas.UP && scrollOffset > 0) {
            scrollOffset--;
        }
        if (action == Canvas.DOWN && scrollOffset + 8 < lines.size()) {
            scrollOffset++;
        }
        BaseScreen.pop();
    }

    public final void paint(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 176, 220);
        g.setFont(textFont);
        g.setColor(-991232);

        int lineIndex = scrollOffset;
        for (int y = 26; y <= 199 && lineIndex < lines.size(); y += 20) {
            g.drawString((String) lines.elementAt(lineIndex), 2, y, 20);
            lineIndex++;
        }

        MenuScreen.drawBars(g);

        g.setColor(-10461088);
        g.fillRect(172, 24, 4, 176);
        g.setColor(-4144960);
        // The thumb spans the visible share of 176 pixels: with 16 lines at offset 4, it runs from
        // 44 to 176 * 12 / 16 = 132, a height of 88.
        int thumbTop = 176 * scrollOffset / lines.size();
        g.fillRect(172, 24 + thumbTop, 4, 176 * Math.min(scrollOffset + 8, lines.size()) / lines.size() - thumbTop);

        g.setColor(-991040);
        // Each arrow is a triangle of rows 1 to 13 pixels wide, centred at x 87. The top one
        // widens downward from y 201, and the bottom one narrows toward y 218.
        for (int i = 0; i < 7; i++) {
            if (scrollOffset > 0) {
                g.fillRect(87 - i, 201 + i, i * 2 + 1, 1);
            }
            if (scrollOffset + 8 < lines.size()) {
                g.fillRect(87 - i, 218 - i, i * 2 + 1, 1);
            }
        }
    }
}
