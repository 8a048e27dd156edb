package unnamed;

/**
 * Particles and flashes of the board, drawn as plain shapes, and the preloading of the piece images.
 */
public final class EffectManager {

    private static final int MAX = 96;
    // colour of each particle kind: 0 burst, 2 trail, 3 sparkle, 4 pin, 5 explosion; 6 map dots
    private static final int[] COLORS = { 0xffffff, 0xffffff, 0xffe080, 0x80c0ff, 0xff6060, 0xffa020, 0xc0c0c0 };
    private static EffectManager instance;

    private final int[] xs = new int[MAX];
    private final int[] ys = new int[MAX];
    private final int[] dxs = new int[MAX];
    private final int[] dys = new int[MAX];
    private final int[] lives = new int[MAX];
    private final int[] kinds = new int[MAX];
    private int count;
    private int flashY;
    private int flashTime;

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    // one particle of a kind at a pixel, moving dx, dy pixels a second, living life ms
    private void add(int x, int y, int dx, int dy, int life, int kind) {
        // When all 96 slots are in use, new particles are dropped without notice.
        if (count == MAX) {
            return;
        }
        // Positions are kept in 1/4096 px so slow particles still move between frames; x = 100 is
        // stored as 409600.
        xs[count] = x << 12;
        ys[count] = y << 12;
        dxs[count] = dx;
        dys[count] = dy;
        lives[count] = life;
        kinds[count++] = kind;
    }

    // particles of a kind: a burst where a piece pops (kind 0), one for trails and sparkles
    public final void emit(int x, int y, int spread, int elapsed, int kind) {
        for (int i = kind == 0 ? 6 : 1; i > 0; i--) {
            add(x, y, MathUtil.randomInt(121) - 60, MathUtil.randomInt(121) - 60, 300, kind);
        }
    }

    public final void emitSmall(int x, int y, int kind) {
        // With a life of 0 the particle is drawn once and removed in the same paint.
        add(x, y, 0, 0, 0, kind);
    }

    // an explosion
    public final void explode(int x, int y) {
        for (int i = 0; i < 8; i++) {
            add(x, y, MathUtil.randomInt(241) - 120, MathUtil.randomInt(241) - 120, 600, 5);
        }
    }

    public final void plot(int x, int y, int kind) {
        Graphics2 g = Display2.getGraphics();
        g.setColor(COLORS[kind]);
        g.fillRect(x - 1, y - 1, 3, 3);
    }

    // a bright line across the screen that fades
    public final void flash(int y) {
        flashY = y;
        flashTime = 400;
    }

    // puts the piece images in SpriteCache's queue, decoded while the level loads
    public final void loadImages(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            SpriteCache.loadSprite(ids[i], true);
        }
    }

    public final void update(int elapsed) {
        flashTime -= elapsed;
        for (int i = count - 1; i >= 0; i--) {
            lives[i] -= elapsed;
            // dx is in px a second and elapsed in ms, so this converts to 1/4096 px; dx 60 over 50
            // ms adds 12288, which is 3 px.
            xs[i] += dxs[i] * elapsed * 4096 / 1000;
            ys[i] += dys[i] * elapsed * 4096 / 1000;
        }
    }

    public final void paint() {
        Graphics2 g = Display2.getGraphics();
        // Going downward matters because the piece swapped into slot i comes from a higher index
        // that was already drawn, so nothing is drawn twice. A dead particle is still drawn in the
        // frame it expires.
        for (int i = count - 1; i >= 0; i--) {
            g.setColor(COLORS[kinds[i]]);
            g.fillRect((xs[i] >> 12) - 1, (ys[i] >> 12) - 1, 3, 3);
            if (lives[i] <= 0) {
                count--;
                xs[i] = xs[count];
                ys[i] = ys[count];
                dxs[i] = dxs[count];
                dys[i] = dys[count];
                lives[i] = lives[count];
                kinds[i] = kinds[count];
            }
        }
        if (flashTime > 0) {
            // Alpha falls from 255 to 0 over the 400 ms; with 200 ms left it is 127.
            g.setArgb((flashTime * 255 / 400) << 24 | 0xffffff);
            g.fillRect(0, flashY - 4, 240, 8);
            // Goes back to opaque so later fills by other code take the plain path.
            g.setColor(0xffffff);
        }
    }

    public final void clear() {
        count = 0;
        flashTime = 0;
    }
}
