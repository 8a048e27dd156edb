/*
 * Static fixed-point helpers for a 240 by 320 screen. They cover bounds and overlap tests, a
 * 512-step sine table that rotation code reads through the shared sineTable field, and an integer
 * vector length approximation that reflectVector builds on. Interpolation and scaling use 12-bit
 * fixed point, where 4096 stands for 1.0.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {

    private static final Random random = new Random();
    /**
     * Null until buildSineTable runs; readers index it with an angle masked to 0..511.
     */
    public static short[] sineTable;

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static boolean isInsideRect(int left, int top, int right, int bottom, int px, int py) {
        if (px < left) return false;
        if (px > right) return false;
        if (py < top) return false;
        if (py > bottom) return false;
        return true;
    }

    /**
     * Mirrors v about the line normal to n as v minus 2(v·n)n/|n|², with |n| from approxHypot and
     * two truncating divisions; a zero normal makes len 0 and throws ArithmeticException.
     */
    public static int[] reflectVector(int vx, int vy, long nx, long ny) {
        long len = approxHypot(nx, ny);
        long dot = (vx * nx + vy * ny) / len;
        int[] result = new int[2];
        result[0] = (int)(vx - (2 * nx * dot) / len);
        result[1] = (int)(vy - (2 * ny * dot) / len);
        return result;
    }

    public static boolean isWithinCircle(int x1, int y1, int r1, int x2, int y2, int r2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long distSq = dx * dx + dy * dy;
        // The radii are summed and halved, so they act as diameters: r1 10 and r2 6 give a limit
        // of 8, and a distance of exactly 8 counts as outside.
        long sumR = (r1 + r2) >> 1;
        long rSq = sumR * sumR;
        if (distSq < rSq) {
            return true;
        }
        return false;
    }

    public static boolean isOnScreen(int x, int y, int w, int h) {
        if (x + w < 0) return false;
        if (y + h < 0) return false;
        if (x > 240) return false;
        if (y > 320) return false;
        return true;
    }

    public static boolean isCircleOnScreen(int x, int y, int radius) {
        return isOnScreen(x - radius, y - radius, radius << 1, radius << 1);
    }

    public static short[] buildSineTable(int steps, boolean full) {
        short[] table = new short[512];

        int prev = 1073741824;
        int cur = 1073660973;
        // Entries are Q14 with 16384 as 1.0; index 128 is a quarter of the 512-step turn and holds
        // the peak, and index 0 ends up 0.
        table[128] = 16384;
        table[129] = 16382;

        // fixed-point second-order recurrence producing one quarter wave
        for (int i = 2; i < 128; i++) {
            int next = (cur >> 15) * 65531 + ((cur >> 15) * 2138 + (cur & 0x7fff) * 65531 >> 15) - prev;
            table[(i + 128) & 0x1ff] = (short)(next >> 16);
            prev = cur;
            cur = next;
        }

        for (int i = 127; i >= 0; i--) {
            table[(384 - i) & 0x1ff] = (short)(-table[(i + 128) & 0x1ff]);
        }

        for (int i = 255; i > 0; i--) {
            table[(i + 384) & 0x1ff] = (short)(-table[(i + 128) & 0x1ff]);
        }

        sineTable = table;
        return table;
    }

    /**
     * t runs 0..4096: a 100, b 200 and t 2048 give 50 + 100 = 150.
     */
    public static int lerp(int a, int b, int t) {
        int fp = 1 << 12;
        return ((fp - t) * a >> 12) + (b * t >> 12);
    }

    public static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    public static long approxHypot(long a, long b) {
        if (a < 0) a = -a;
        if (b < 0) b = -b;
        long small = a < b ? a : b;
        long large = a < b ? b : a;
        // Weights the larger and smaller magnitudes out of 1024 and rounds: a 3 and b 4 give 5351,
        // minus 160 because 4 < 48, then (5191 + 512) >> 10 = 5.
        long result = 441 * small + 1007 * large;
        if (large < small << 4) {
            result -= 40 * large;
        }
        return (result + 512) >> 10;
    }

    public static int getScreenScale() {
        // Evaluates to 4096, so the (v * scale) >> 12 pattern used by callers leaves v unchanged.
        return (1 << 12) * Math.min(240, 320) / 240;
    }
}
