/*
 * Draws text in a single colour through an lcdui Font. When an outline colour is given, the text
 * is first stamped four times in that colour, each copy one pixel to one side, and then once in
 * the main colour on top.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text in one colour over an lcdui font, with an optional one-pixel outline.
 */
public final class BitmapFont {

    Font font;
    boolean outlined;
    private final int color;
    private final int outlineColor;

    public BitmapFont(Font font, int color, int outlineColor) throws IOException {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        // An outline colour of -1 turns the outline off. Any other value adds two pixels to both
        // the height and the width of the text.
        outlined = outlineColor != -1;
    }

    public final int getHeight() {
        return font.getHeight() + (outlined ? 2 : 0);
    }

    public final int getLineHeight() {
        // Adds one pixel of gap between lines.
        return getHeight() + 1;
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text) + (outlined ? 2 : 0);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if (outlined) {
            g.setColor(outlineColor);
            // Drawn at (10,20), the outline copies land at (10,21), (12,21), (11,20) and (11,22),
            // and the fill at (11,21). The whole block is shifted one pixel right and down from
            // the given point.
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x + 2, y + 1, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x + 1, y + 2, anchor);
            x++;
            y++;
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public final void drawText(Image image, String text, int x, int y, int anchor) {
        drawString(image.getGraphics(), text, x, y, anchor);
    }
}
