package unnamed;

import java.io.IOException;

/**
 * One frame of a Timeline: an image part kept in SpriteCache, drawn at an offset from the anchor.
 * Data: image resource id (int), image format (byte), offset x and y (byte or short, as the Timeline's coordinates).
 */
public final class Segment {

    /**
     * slot[0] stays -1 until SpriteCache sets an index. While it is -1, draw does nothing and the
     * size is 0 by 0.
     */
    private final int[] slot = { -1, 0 };
    private int offsetX;
    private int offsetY;

    public Segment(boolean empty, Timeline timeline) {
    }

    public final void load(DataReader in, boolean shortCoords, boolean queued) throws IOException {
        int imageId = in.readInt();
        int format = in.readUnsignedByte();
        // The offsets are read as signed values.
        offsetX = shortCoords ? in.readByte() : in.readShort();
        offsetY = shortCoords ? in.readByte() : in.readShort();
        SpriteCache.enqueue(imageId, format, 0, 1, !queued, slot);
    }

    private PixelImage image() {
        return slot[0] < 0 ? null : SpriteCache.getSlot(slot[0]);
    }

    public final void draw(int x, int y) {
        PixelImage image = image();
        if (image != null) {
            // Anchor 20 is Graphics.TOP | LEFT, so the offset places the image's top-left corner.
            Display2.getGraphics().getGraphics().drawImage(image.image, x + offsetX, y + offsetY, 20);
        }
    }

    public final void fillFrames(PixelImage[] frames) {
        frames[0] = image();
    }

    public final void release() {
        // Only the link to the cached image is forgotten.
        slot[0] = -1;
    }

    final int getWidth() {
        PixelImage image = image();
        return image == null ? 0 : image.getWidth();
    }

    final int getHeight() {
        PixelImage image = image();
        return image == null ? 0 : image.getHeight();
    }
}
