/*
 * Holds one shared font, small, plain and proportional, created once when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    public static Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
