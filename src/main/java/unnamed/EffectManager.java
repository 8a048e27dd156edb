package unnamed;

// Placeholder until issue "Play a level" fills the particles, flashes and piece images.
public final class EffectManager {

    private static EffectManager instance;

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    public final void emit(int x, int y, int kind, int elapsed, int count) {
    }

    public final void emitSmall(int x, int y, int kind) {
    }

    public final void spawn(int x, int y) {
    }

    public final void plot(int x, int y, int color) {
    }

    public final void flash(int y) {
    }

    public final void loadImages(int[] ids) {
    }

    public final void update(int elapsed) {
    }

    public final void paint() {
    }

    public final void clear() {
    }

    public final void release() {
    }
}
