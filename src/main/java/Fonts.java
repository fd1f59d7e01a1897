import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight();
    // from the middle of a rect to the baseline of text centred on it
    public static final int baselineOffset = font.getBaselinePosition() - lineHeight / 2;
    public static final int padding = 4;
}
