package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks low-level helpers without playing: key mapping, text formatting, animation frames and
 * timing, and the geometry of every level map. The phone is booted once for the class.
 */
public class FrameworkTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void mapsArrowsAndFireToTheDigitsAndKeepsOtherKeys() {
        // Codes -1 to -5 map to the digit codes of '2', '8', '4', '6' and '5'. Any other code,
        // such as 53 or 35 ('#'), comes back unchanged.
        assertEquals(50, Display2.mapKey(-1));
        assertEquals(56, Display2.mapKey(-2));
        assertEquals(52, Display2.mapKey(-3));
        assertEquals(54, Display2.mapKey(-4));
        assertEquals(53, Display2.mapKey(-5));
        assertEquals(53, Display2.mapKey(53));
        assertEquals(35, Display2.mapKey(35));
        assertEquals(0, Display2.softKeySide(0));
        assertEquals(1, Display2.softKeySide(5));
    }

    @Test
    public void formatsTextsFromTheTable() {
        assertEquals("Level 07", Display2.format(Display2.getString(85), new String[] { "07" }));
        // formatText puts argument n in place of %n. It leaves %9, which has no argument, and a
        // lone % as they are.
        assertEquals("a b %9 %", Display2.formatText("%1 %0 %9 %", new String[] { "b", "a" }));
        // A text without a placeholder gets a space and the argument appended. getText returns
        // null for index 500.
        assertEquals("Plays left: 3", Display2.format("Plays left:", new String[] { "3" }));
        assertNull(Display2.getText(500));
    }

    @Test
    public void drawsTheFramesOfATimeline() {
        Image image = Image.createImage(40, 40);
        Animation ring = new Animation(131128);
        ring.setFrame(2);
        ring.draw(image.getGraphics(), 20, 20);
        assertEquals(0xf0d020, pixel(image, 20, 20));
        assertEquals(0xffffff, pixel(image, 27, 20));
        assertEquals(12, ring.getFrameWidth());
        Animation cursor = new Animation(65595);
        // 8 × 120 = 960 ms: one millisecond short, the animation is still running, and the next
        // millisecond finishes it.
        cursor.update(8 * 120 - 1);
        assertFalse(cursor.isFinished());
        cursor.update(1);
        assertTrue(cursor.isFinished());
        assertEquals(160, cursor.getFrameWidth());
        assertNull(SpriteCache.loadSprite(1));
    }

    @Test
    public void everyLevelMapLoadsWithItsStartPathsFirstAndStaysOnTheScreen() {
        // For each of 44 levels the cache is cleared and map 65537 + level is loaded. Each path
        // needs over 100 samples, each sample must lie within 116 units of (120, 160), the middle
        // of the 240 by 320 screen, and each map needs at least one closed path.
        for (int level = 0; level < 44; level++) {
            ResourceManager.getInstance().clear();
            Sprite map = new Sprite(new ObjectManager(null), level);
            map.load(65537 + level);
            int starts = 0;
            for (int i = 0; i < map.getFrameCount(); i++) {
                Path path = map.getFrame(i);
                if (path.closed) {
                    // starts++ must equal i, so a closed path after an open one fails here.
                    assertEquals("level " + level, starts++, i);
                }
                assertTrue(path.count > 100);
                for (int j = 0; j < path.count; j++) {
                    assertTrue(MathUtil.approxHypot(path.xs[j] - (120 << 12), path.ys[j] - (160 << 12)) < 116 << 12);
                }
            }
            assertTrue(starts > 0);
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as plain RGB.
        return rgb[0] & 0xffffff;
    }
}
