/*
 * Draws onto an lcdui Graphics, by default the one of its own image, until drawTo points it at
 * another. setArgb keeps the full colour with its alpha, while the Graphics gets only the RGB
 * part; fillRect then fills opaque colours directly and blends translucent ones through drawRGB.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing surface of the game: the current lcdui Graphics of the screen image,
 * with alpha fills for the fades and filled circles.
 */
public final class Graphics2 {

    private final Image image;
    private Graphics graphics;
    /**
     * Starts opaque black, so fillRect takes the direct path until a translucent colour is set.
     */
    private int argb = 0xff000000;
    private int[] tile;

    public Graphics2(Image image) {
        this.image = image;
        graphics = image.getGraphics();
    }

    public final void drawTo(Graphics g) {
        graphics = g;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final Image getImage() {
        return image;
    }

    public final void setColor(int rgb) {
        setArgb(0xff000000 | rgb);
    }

    public final void setArgb(int argb) {
        this.argb = argb;
        graphics.setColor(argb & 0xffffff);
    }

    public final void fillRect(int x, int y, int width, int height) {
        if (argb >>> 24 == 255) {
            graphics.fillRect(x, y, width, height);
            return;
        }
        int size = width * height;
        // The buffer only grows and is reused between calls, so a 240 by 8 fill allocates 1920
        // ints once.
        if (tile == null || tile.length < size) {
            tile = new int[size];
        }
        for (int i = 0; i < size; i++) {
            tile[i] = argb;
        }
        // Scan length equals width, so the buffer is read row by row; the true flag makes drawRGB
        // blend by alpha.
        graphics.drawRGB(tile, 0, width, x, y, width, height, true);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void fillCircle(int x, int y, int width, int height) {
        // Uses only the RGB colour, so any alpha set by setArgb has no effect here.
        graphics.fillArc(x, y, width, height, 0, 360);
    }
}
