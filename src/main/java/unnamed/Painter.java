package unnamed;

// Placeholder until issue "Play a level" fills the chains of pieces.
public final class Painter {

    public static int[] pieceTypes = new int[9];

    public Painter(int pathIndex, int speed, GameScreen game, int pieces, int speedLevel) {
    }

    public static int getRadius(int type) {
        return 0;
    }

    public static int getPadding() {
        return 0;
    }

    public static void drawPiece(int type, int x, int y) {
    }

    public static void drawImage(int type, int x, int y) {
    }

    public final int hitTest(int x1, int y1, int x2, int y2, int radius) {
        return -1248;
    }

    public final int[] bounce(int dx, int dy, int x1, int y1, int x2, int y2, int radius, boolean pinned) {
        return null;
    }

    public final boolean land(int x1, int y1, int x2, int y2, int type, boolean enlarged) {
        return false;
    }

    public final boolean catchBonus(int dx, int dy, int x1, int y1, int x2, int y2, int radius) {
        return false;
    }

    public final boolean contains(int x, int y) {
        return false;
    }

    public final boolean hasType(int type) {
        return false;
    }

    public final boolean isBusy(Path path) {
        return false;
    }

    public final boolean isReady() {
        return true;
    }

    public final boolean isFrozen() {
        return false;
    }

    public final boolean isSwapped() {
        return false;
    }

    public final int getRemaining() {
        return 0;
    }

    public final int getPieceType() {
        return 0;
    }

    public final int getSpeed() {
        return 0;
    }

    public final void setSpeed(int speed) {
    }

    public final void convert(int x, int y, int type) {
    }

    public final void applyBomb(int index) {
    }

    public final void explodeAt(int x, int y) {
    }

    public final void clearBonus() {
    }

    public final void shuffle() {
    }

    public final void swapPaths() {
    }

    public final void refresh() {
    }

    public final void update(int elapsed) {
    }

    public final void paint() {
    }

    public final void reset() {
    }

    public final void stop() {
    }

    public final void release() {
    }
}
