import javax.microedition.lcdui.Font;

public final class Fonts {
    public static Font small = Font.getFont(64, 0, 8);
}
