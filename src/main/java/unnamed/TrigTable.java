package unnamed;

/**
 * Sine and cosine of 16-bit angles (65536 = full turn), scaled by 32768.
 */
public final class TrigTable {

    private static final int[] table = new int[1024];

    static {
        for (int i = 0; i < 1024; i++) {
            table[i] = (int) (Math.cos(i * Math.PI / 512) * 32768);
        }
    }

    public static int cos(int angle) {
        // Shifting right by 6 maps a full turn of 65536 onto 1024 entries, and "& 1023" wraps
        // negative and over-turn angles.
        return table[(angle >> 6) & 1023];
    }

    public static int sin(int angle) {
        // 256 entries make a quarter turn, so sin(a) = cos(a - 16384).
        return table[((angle >> 6) - 256) & 1023];
    }
}
