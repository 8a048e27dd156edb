/*
 * Decodes sprite images from raw resource blobs and caches them in several ways. loadPalettes must
 * run before any palette-format decode, because decodeSprite indexes palettes by its format byte.
 * enqueue finds or reserves a slot across the parallel id, type, scale and count arrays and the
 * cachedSprites vector, decoding at once or appending a five-int job to preloadQueue, which is
 * kept sorted by resource id. processQueue then decodes one job per call until the queue empties.
 * getFrame and loadSprite keep separate hashtables, and decodeSprite turns blob bytes into ARGB
 * pixels with optional nearest-neighbour scaling and flipping.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteCache {

    /**
     * One ARGB table per entry of the palette list resource; entry 0 of each table is made fully
     * transparent.
     */
    private static int[][]                        palettes;
    /**
     * Slot i holds the image for spriteIds[i], spriteTypes[i] and spriteScales[i]; the arrays
     * start at 330 and double together when full.
     */
    private static Vector                          cachedSprites = new Vector(330, 330);
    private static int[]                           spriteIds = new int[330];
    private static byte[]                          spriteTypes = new byte[330];
    /**
     * Reset to 0 when a slot is reserved.
     */
    private static short[] slotRefCounts = new short[330];
    private static short[] spriteScales = new short[330];
    /**
     * Five ints per job: slot, resource id, type, flip and scale multiplier.
     */
    private static int[] 							preloadQueue;
    private static int                             preloadCount;
    /**
     * Index of the next job processQueue handles.
     */
    private static int                             preloadIndex;
    private static Hashtable                   frameMap, timelineMap;

    public static void loadPalettes() {
        // Every four bytes of the list are one palette's resource id, so 40 bytes give 10
        // palettes.
        DataReader reader = Display2.openReader(2686995);
        int paletteCount = reader.getLength() >> 2;
        palettes = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            try {
                int dataId = reader.readInt();
                DataReader paletteReader = Display2.openReader(dataId);
                int colorCount = paletteReader.getLength() / 3;
                palettes[p] = new int[colorCount];
                for (int c = 0; c < colorCount; c++) {
                    int r = paletteReader.readUnsignedByte();
                    int g = paletteReader.readUnsignedByte();
                    int b = paletteReader.readUnsignedByte();
                    // Three bytes per colour packed as opaque ARGB; 12, 34, 56 becomes 0xFF0C2238.
                    palettes[p][c] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
                palettes[p][0] = 0x00000000;
            } catch (IOException e){
            }
        }
    }

    public static void resetQueue() {
        SpriteCache.preloadIndex = 0;
    }

    public static Timeline loadSprite(int spriteId, boolean queue) {
        if (!queue) {
            // A direct load sets the preload index back to zero.
            SpriteCache.preloadIndex = 0;
        }
        if (timelineMap == null) {
            timelineMap = new Hashtable();
        } else {
            Timeline cached;
            // Cache hit by sprite id; the queue flag only affects the first load.
            if ((cached = (Timeline)timelineMap.get(new Integer(spriteId))) != null) return cached;
        }
        Timeline result = null;
        try {
            result = new Timeline(spriteId, queue);
        } catch (IOException e){
        }
        // A failed load returns null and is not stored, so a later call tries again.
        if (result != null) {
            timelineMap.put(new Integer(spriteId), result);
        }
        return result;
    }

    public static Timeline loadSprite(int spriteId) {
        return loadSprite(spriteId, false);
    }

    public static Timeline[] loadSprites(int[] spriteIds) {
        Timeline[] sprites = new Timeline[spriteIds.length];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = loadSprite(spriteIds[i], false);
        }
        return sprites;
    }

    public static Image getImage(int resourceId) {
        return getFrame(resourceId).image;
    }

    public static PixelImage getFrame(int resourceId) {
        PixelImage result = null;
        if (resourceId != -1) {
            // 先检查缓存
            if ((result = getCached(resourceId, 0, 1024)) != null) return result;
            DataReader reader = Display2.openReader(resourceId);
            // A six-byte resource is a reference: one byte whose high nibble n gives scale (n+1) *
            // 1024, then a four-byte blob id and a one-byte colour format. A first byte of 0x10
            // gives 2048, double size.
            if (reader.getLength() == 6) {
                try {
                    int scale = ((reader.readUnsignedByte() >> 4) + 1) << 10;
                    result = decodeSprite(reader.readInt(), reader.readUnsignedByte(), 0, scale);
                } catch (IOException e){
                }
            } else {
                // Anything else is loaded as a timeline; the first frame of its first segment is
                // kept and the segments are released.
                Timeline sprite = SpriteCache.loadSprite(resourceId, true);
                PixelImage[] frames = new PixelImage[1];
                sprite.getSegment(0).fillFrames(frames);
                result = frames[0];
                sprite.releaseSegments();
            }
            putCached(resourceId, 0, 1024, result);
        }
        return result;
    }

    public static void enqueue(int spriteId, int spriteType, int index, int scale, boolean immediate, int[] result) {
        result[1] = 0;
        int ref = -1;
        // result[0] gets the slot and result[1] the given index. scaleKey keeps scale - 1 in the
        // high byte, so scale 2 gives 256.
        int scaleKey = ((scale - 1) << 8);
        int count = cachedSprites.size();
        // Searches from the newest slot down; id -1 matches any slot holding -1, whatever its type
        // and scale.
        while(--count >= 0){
            if (spriteIds[count] == spriteId){
                if (spriteId == -1 || (spriteTypes[count] & 0xFF) == spriteType && spriteScales[count] == scaleKey){
                    ref = count;
                    break;
                }
            }
        }

        if (ref == -1) {
            // 需要加载
            ref = cachedSprites.size();

            // All four arrays double together so one slot index stays valid in each.
            if (ref == spriteIds.length) {
                // 扩容
                int[] newIds = new int[ref << 1];
                byte[] newTypes = new byte[ref << 1];
                short[] newRefs = new short[ref << 1];
                short[] newScales = new short[ref << 1];
                System.arraycopy(spriteIds, 0, newIds, 0, ref);
                System.arraycopy(spriteTypes, 0, newTypes, 0, ref);
                System.arraycopy(slotRefCounts, 0, newRefs, 0, ref);
                System.arraycopy(spriteScales, 0, newScales, 0, ref);
                spriteIds = newIds;
                spriteTypes = newTypes;
                slotRefCounts = newRefs;
                spriteScales = newScales;
            }

            // 设置槽位信息
            slotRefCounts[ref] = 0;
            spriteIds[ref] = spriteId;
            spriteTypes[ref] = (byte)spriteType;
            spriteScales[ref] = (short)scaleKey;

            // 扩容列表
            if (ref == cachedSprites.size()) {
                cachedSprites.addElement(null);
            }

            // 立即加载或加入队列
            if (immediate) {
                // Decoded now without flipping; the multiplier becomes 1/1024 units, so 2 turns
                // into 2048.
                PixelImage image = decodeSprite(spriteId, spriteType, 0, scale << 10);
                cachedSprites.setElementAt(image, ref);
            } else {
                // 入队
                int slot = ref;
                int id = spriteId;
                int type = spriteType;
                int scaleFactor = scale;

                if (preloadQueue == null) preloadQueue = new int[330 * 5];

                int ptr = preloadCount * 5;
                // ptr counts ints, so the queue doubles once it holds 330 jobs, 1650 ints.
                if (ptr == preloadQueue.length) {
                    int[] newQueue = new int[preloadQueue.length << 1];
                    System.arraycopy(preloadQueue, 0, newQueue, 0, ptr);
                    preloadQueue = newQueue;
                }

                preloadQueue[ptr] = slot;
                preloadQueue[ptr + 1] = id;
                preloadQueue[ptr + 2] = type;
                preloadQueue[ptr + 3] = 0;
                preloadQueue[ptr + 4] = scaleFactor;

                preloadCount++;

                // 按 resourceId 排序
                while (ptr > 0 && preloadQueue[ptr + 1] < preloadQueue[ptr + 1 - 5]) {
                    int[] tmp = preloadQueue;
                    int count2 = 5; int src = ptr - 5; int dst = ptr;
                    while (--count2 >= 0) {
                        int temp = tmp[dst];
                        tmp[dst++] = tmp[src];
                        tmp[src++] = temp;
                    }
                    ptr -= 5;
                }
            }
            // Both branches give the same result: the slot, which may stay empty until
            // processQueue fills it.
            result[0] = ref;
            result[1] = index;
        } else {
            result[0] = ref;
            result[1] = index;
        }
    }

    public static int getQueueSize() {
        return preloadCount;
    }

    public static void processQueue() {
        // 每次处理一项
        int ptr = preloadIndex * 5;
        int slotIndex = preloadQueue[ptr++];
        // 检查槽位是否仍然为空（可能已在 enqueue 中立即分配）
        if (getSlot(slotIndex) == null) {
            // 加载精灵
            PixelImage image = decodeSprite(
                preloadQueue[ptr++],
                preloadQueue[ptr++],
                preloadQueue[ptr++],
                preloadQueue[ptr] << 10);

            // 设置槽位
            cachedSprites.setElementAt(image, slotIndex);
        }

        // After the last job the queue is dropped and both counters reset; with 3 jobs the third
        // call clears it.
        if (++preloadIndex == preloadCount) {
            preloadQueue = null;
            preloadIndex = 0;
            preloadCount = 0;
        }
    }

    public static PixelImage getSlot(int slotIndex) {
        return (PixelImage)cachedSprites.elementAt(slotIndex);
    }

    private static PixelImage decodeSprite(int resourceId, int colorFormat, int flip, int scaleFactor) {
        // Format 0xFD loads a plain image through PixelImage. 0xFE is RGB and 0xFF is RGBA, three
        // or four bytes per pixel after a two-byte width; any other value indexes palettes, one
        // byte per pixel after a ten-byte header.
        if (colorFormat == 0xFD) return new PixelImage(resourceId);
        byte[] data = Display2.readBlob(resourceId);
        // Width is stored big-endian in the first two bytes.
        int width = (data[0] << 8) | (data[1] & 0xFF);
        int height = 0;
        int[] colorTable = null;
        int dataOffset = 0;
        int directFormat = -1;
        if (colorFormat == 0xFE || colorFormat == 0xFF) {
            // 直接颜色格式
            directFormat = colorFormat;
            dataOffset = 2;
            // Height follows from the data size: width 4 and RGB with 62 bytes gives (60 / 4) / 3
            // = 5 rows.
            int totalPixels = (data.length - dataOffset) / width;
            if (colorFormat == 0xFE) totalPixels /= 3;
            // RGBA uses four bytes per pixel, hence the shift by 2.
            if (directFormat == 0xFF) totalPixels >>= 2;
            height = totalPixels;
        } else {
            // 调色板格式
            dataOffset = 10;
            int totalPixels = (data.length - dataOffset) / width;
            height = totalPixels;
            colorTable = palettes[colorFormat];
        }
        int[] pixels = new int[width * height];
        // 解码像素
        int di = 0;
        int srcY = height;
        // Rows and columns are counted down, but di and dataOffset rise, so pixels keep the data's
        // order.
        while(--srcY >= 0) {
            if (directFormat == -1) {
                int srcX = width;
                while(--srcX >= 0) {
                    int colorIndex = data[dataOffset++] & 0xFF;
                    int color = colorTable[colorIndex];
                    pixels[di++] = color;
                }
            } else {
                int srcX = width;
                while(--srcX >= 0) {
                    int red = (data[dataOffset++] & 0xFF) << 16;
                    int green = (data[dataOffset++] & 0xFF) << 8;
                    int blue = data[dataOffset++] & 0xFF;
                    int alpha = 0xff000000;
                    if (directFormat == 0xFF) {
                        alpha = (data[dataOffset++] & 0xFF) << 24;
                    }
                    int color = alpha | red | green | blue;
                    pixels[di++] = color;
                }
            }
        }
        // 原始尺寸
        int srcWidth = width;
        int srcHeight = height;
        // 应用缩放
        if (scaleFactor != 1024) {
            int targetWidth = scaleDimension(width, scaleFactor);
            int targetHeight = scaleDimension(height, scaleFactor);
            int[] scaledPixels = new int[targetWidth * targetHeight];
            di = 0;
            for (int y = 0; y < targetHeight; y++) {
                int srcRow = (y * height) / targetHeight * width;
                for (int x = 0; x < targetWidth; x++) {
                    int srcX = (x * width) / targetWidth;
                    scaledPixels[di++] = pixels[srcRow + srcX];
                }
            }
            height = targetHeight;
            width = targetWidth;
            pixels = scaledPixels;
        }
        // 应用翻转
        if (flip != 0) {
            // Flip bits: both low bits reverse the whole array, a 180 degree turn; bit 1 alone
            // mirrors each row; any other non-zero value mirrors rows top to bottom.
            if ((flip & 3) == 3) {
                // 旋转180度
                int half = (width * height) >> 1;
                int i = 0;
                int j = width * height - 1;
                while (j >= half) {
                    int temp = pixels[j];
                    pixels[j--] = pixels[i];
                    pixels[i++] = temp;
                }
            } else if ((flip & 1) != 0) {
                // 水平翻转
                int half = width >> 1;
                int top = 0;
                int y = height;
                while (--y >= 0) {
                    int i = top;
                    int j = top + width - 1;
                    int mid = top + half;
                    while (i < mid) {
                        int temp = pixels[i];
                        pixels[i++] = pixels[j];
                        pixels[j--] = temp;
                    }
                    top += width;
                }
            } else {
                // 垂直翻转
                int bottom = width * (height - 1);
                int mid = width * (height >> 1);
                int x = width;
                while (--x >= 0) {
                    int i = x;
                    int j = bottom + x;
                    int end = i + mid;
                    while (i < end) {
                        int temp = pixels[i];
                        pixels[i] = pixels[j];
                        pixels[j] = temp;
                        i += width;
                        j -= width;
                    }
                }
            }
        }
        // 转换为 Image
        int imgWidth = scaleDimension(srcWidth, scaleFactor);
        int imgHeight = scaleDimension(srcHeight, scaleFactor);
        // Alpha is used for every format except 0xFE, whose pixels are all opaque.
        return new PixelImage(Image.createRGBImage(pixels, imgWidth, imgHeight, directFormat != 0xFE));
    }

    /**
     * Multiplies by scale / 1024, rounding down but never below 1: 3 at 512 gives 1, and 1 at 512
     * gives 1 instead of 0.
     */
    private static int scaleDimension(int dim, int scale) {
        dim = (dim * scale) >> 10;
        return dim > 0 ? dim : 1;
    }

    private static PixelImage getCached(int resourceId, int type, int scale) {
        if (frameMap == null) {
            return null;
        }
        // Key joins type, scale twice and resource id with dots, such as "0.1024.1024.57";
        // putCached must build it the same way.
        return (PixelImage)frameMap.get("" + type + "." + scale + "." + scale + "." + resourceId);
    }

    private static void putCached(int resourceId, int type, int scale, PixelImage image) {
        if (frameMap == null) {
            frameMap = new Hashtable();
        }
        frameMap.put("" + type + "." + scale + "." + scale + "." + resourceId, image);
    }

}
