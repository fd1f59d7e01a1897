/*
 * Provides text and image helpers: strings with an optional one-pixel shadow, numbers centred in a
 * rect, framed text boxes, and a two-line paragraph that scrolls upward. Wrapping is left to
 * MenuScreen. Images load from the resource root as name plus ".png", with null returned on
 * failure.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDraw {
    public static int scrollOffset;

    public static void drawColorString(Graphics g, String s, int x, int y, int anchor, int colour, int outline) {
        // An outline of 0 means no shadow, so black cannot be used as a shadow colour. The shadow
        // is drawn first, one pixel down and right, so the main text covers it.
        if (outline != 0) {
            g.setColor(outline);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    public static void drawNumber(Graphics g, Font font, String s, int[] rect) {
        g.setFont(font);
        g.setColor(16777215);
        // rect holds x, y, w, h at indices 1..4. Anchor 65 is HCENTER|BASELINE, and the baseline
        // is moved from the rect's middle so the text sits vertically centred.
        g.drawString(s, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 + font.getBaselinePosition() - font.getHeight() / 2, 65);
        g.setFont(Fonts.font);
    }

    public static int drawScrollText(Graphics g, String s, int offset, int[] rect, int anchor) {
        return MenuScreen.drawWrappedTextIn(g, s, offset, rect, anchor);
    }

    public static void drawTextBox(Graphics g, String s, int offset, int x, int y, int w, int h, int anchor) {
        MenuScreen.drawPanel(g, new int[]{-1, x, y, w, h}, 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 0);
        g.setColor(16777215);
        MenuScreen.drawWrappedText(g, s, offset, x + Fonts.padding, y + Fonts.padding, w - Fonts.padding * 2, h - Fonts.padding * 2, anchor);
    }

    // two lines of text, scrolled up while it is longer
    public static void drawParagraph(Graphics g, String s, int x, int y, int w, int lineHeight) {
        // Anchor 20 is TOP|LEFT; the returned height is that of the whole wrapped text.
        int height = MenuScreen.drawWrappedText(g, s, scrollOffset, x, y, w, lineHeight * 2, 20);
        // Only text taller than two lines scrolls, one pixel per call, and it restarts two lines
        // down once it has passed the top. Example: lineHeight 12 and height 36 let the offset
        // fall to -37, then reset to 24.
        if (height > lineHeight * 2 && --scrollOffset < -height) {
            scrollOffset = lineHeight * 2;
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append('/').append(name).append(".png").toString());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("loadImage() ").append(name).toString());
            return null;
        }
    }
}
