package unnamed;

/**
 * One chain of pieces. It rolls from a start path of the map on through the branches its switches choose,
 * and the hole at the end swallows what reaches it. Shots land in it; runs of three or more pieces of a type
 * pop; a gap closes as the pieces behind push on, or at once when the pieces at its ends are of one type.
 * Positions are distances along the route in fixed point; piece 0 is the head, pieces not yet in lie below 0.
 */
public final class Painter {

    // the piece types: the animation of each colour (a type t is drawn from animation 131100 + t)
    public static int[] pieceTypes = { 131100, 131101, 131102, 131103 };

    private static final int RADIUS = 8;
    /**
     * SIZE is one piece diameter in 1/4096 px: 16 px is 65536. TOUCH adds half a pixel of slack so
     * rounding never splits touching pieces.
     */
    private static final int SIZE = (RADIUS * 2) << 12;
    private static final int TOUCH = SIZE + 2048;
    private static final int NO_HIT = -1248;
    private static final Animation[] images = new Animation[7];
    private static int chainsLeft;
    private static int frozenTime;

    private final int startPath;
    private final GameScreen game;
    private final int total;
    private final int rush;
    private final int baseSpeed;
    private int speed;
    int[] types = new int[256];
    int[] powers = new int[256];
    int[] dist = new int[256];
    int count;
    private int fed;
    private final int[] route = new int[16];
    private int routeCount;
    int routeLength;
    private boolean rushing;
    boolean stopped;
    private int reverseTime;
    private int combo;
    private int pieceType;
    private int posX;
    private int posY;
    private int hitX;
    private int hitY;
    private int lastX;
    private int lastY;
    private int runStart;
    private int runEnd;

    /**
     * @param pathIndex the start path
     * @param speed 1/4096 px a millisecond
     * @param pieces pieces to clear, -1 for an endless chain
     * @param rush how many times faster the chain rolls in; -1 for a chain that lies still
     */
    public Painter(int pathIndex, int speed, GameScreen game, int pieces, int rush) {
        startPath = pathIndex;
        this.game = game;
        total = pieces;
        this.rush = rush;
        baseSpeed = speed;
        reset();
    }

    public static int getRadius(int type) {
        // Every type has the same radius: 8 px, or 32768.
        return RADIUS << 12;
    }

    public static int getPadding() {
        return RADIUS;
    }

    public static void drawPiece(int type, int x, int y) {
        if (images[type] == null) {
            images[type] = new Animation(131100 + type);
        }
        images[type].draw(x, y);
    }

    public static void drawImage(int type, int x, int y) {
        drawPiece(type, x, y);
    }

    public final void reset() {
        // chainsLeft and frozenTime are shared by all chains. The chain on path 0 clears them, so
        // it must be reset before the other chains of the level.
        if (startPath == 0) {
            chainsLeft = 0;
            frozenTime = 0;
        }
        chainsLeft++;
        speed = baseSpeed;
        count = 0;
        fed = 0;
        combo = 0;
        reverseTime = 0;
        stopped = false;
        rushing = rush > 0;
        refresh();
        // pieces the hole may swallow before the round is lost; the still chain leaves the HUD to the shots
        game.setSwallowLimit(total != -1 ? 3 : rush > 0 ? 0 : -1);
        // Only a still chain starts already laid out. Pieces run from 3/5 of the route back to 0,
        // one diameter apart; a 100 px route gives pieces at 60, 44, 28 and 12 px.
        for (int d = rush < 0 ? routeLength * 3 / 5 : -1; d >= 0; d -= SIZE) {
            append(d);
        }
        feed();
        pieceType = types[0];
    }

    // the route: the start path and the branches the switches choose, to the path with the hole
    public final void refresh() {
        Path path = game.board.getFrame(startPath);
        route[0] = startPath;
        routeCount = 1;
        // Distance 1 << 12 is one point of a path, so a path of count points is count - 1 units
        // long.
        routeLength = (path.count - 1) << 12;
        // Branches are followed while depth > 0. The route holds at most 16 paths.
        while (path.depth > 0) {
            route[routeCount++] = path.currentId();
            path = game.board.getFrame(path.currentId());
            routeLength += (path.count - 1) << 12;
        }
    }

    private void append(int at) {
        types[count] = MathUtil.randomInt(pieceTypes.length);
        powers[count] = game.chooseSpawnSprite(game.getLevel());
        dist[count++] = at;
        fed++;
    }

    // keeps one piece waiting behind the start while pieces are left
    private void feed() {
        // A new piece is added one diameter behind the last once that piece reaches 0 or beyond.
        // It stops at total pieces, or at 256 for an endless chain.
        while ((total == -1 || fed < total) && (count == 0 || dist[count - 1] >= 0) && count < types.length) {
            append(count == 0 ? 0 : dist[count - 1] - SIZE);
        }
    }

    public final void update(int elapsed) {
        if (stopped) {
            return;
        }
        if (startPath == 0 && frozenTime > 0) {
            frozenTime -= elapsed;
        }
        reverseTime -= elapsed;
        // A still chain, or any chain while the shared freeze runs, does not move. Only the chain
        // on path 0 counts the freeze down.
        int step = rush < 0 || frozenTime > 0 ? 0 : speed * elapsed;
        if (reverseTime > 0) {
            // Reversing takes precedence over rushing and rolls back at twice the speed.
            step *= -2;
        } else if (rushing) {
            step *= rush;
        }
        move(step, elapsed);
        feed();
        // Rushing ends once the head reaches a third of the route.
        if (rushing && (count == 0 || dist[0] >= routeLength / 3)) {
            rushing = false;
        }
        // At most one piece goes into the hole per update.
        if (count > 0 && dist[0] >= routeLength) {
            remove(0, 1);
            game.board.playHole(route[routeCount - 1]);
            game.onPieceSwallowed();
            checkCleared();
        }
        if (count > 0) {
            // The type is chosen among all pieces, including the one waiting below 0.
            pieceType = types[MathUtil.randomInt(count)];
        }
    }

    // the last piece moves by step, touching pieces move with the one behind them, a part of the chain
    // whose gap has pieces of one type at both ends rolls back; a part that comes to touch joins
    private void move(int step, int elapsed) {
        if (count == 0) {
            return;
        }
        int joined = -1;
        // Each gap is measured against the position the piece behind had before this move. A piece
        // that was touching is pushed along even when the push opens more than TOUCH.
        int old = dist[count - 1];
        dist[count - 1] += step;
        for (int i = count - 2; i >= 0; i--) {
            int gap = dist[i] - old;
            old = dist[i];
            if (gap <= TOUCH) {
                dist[i] = dist[i + 1] + SIZE;
            } else {
                // A part whose gap has one type at both ends rolls back at 240 px a second,
                // provided the piece behind is on the board; 20 ms moves it 19660.
                if (types[i] == types[i + 1] && dist[i + 1] >= 0) {
                    dist[i] -= elapsed * 240 * 4096 / 1000;
                }
                // The clamp keeps parts from overlapping. joined ends up as the seam with the
                // lowest index.
                if (dist[i] <= dist[i + 1] + SIZE) {
                    dist[i] = dist[i + 1] + SIZE;
                    joined = i;
                }
            }
        }
        // A join that pops raises combo, so chained joins earn the bonus in pop. A join that pops
        // nothing ends the combo.
        if (joined >= 0 && types[joined] == types[joined + 1] && findRun(joined)) {
            combo++;
            pop(runStart, runEnd);
        } else if (joined >= 0) {
            combo = 0;
        }
    }

    // the run of one type through piece i, on the board; true when it is three or more
    private boolean findRun(int i) {
        runStart = i;
        runEnd = i;
        // The run goes only through touching pieces of the type. At the rear it stops at pieces
        // below 0, so a waiting piece never counts.
        while (runStart > 0 && types[runStart - 1] == types[i] && dist[runStart - 1] - dist[runStart] <= TOUCH) {
            runStart--;
        }
        while (runEnd < count - 1 && types[runEnd + 1] == types[i] && dist[runEnd] - dist[runEnd + 1] <= TOUCH
                && dist[runEnd + 1] >= 0) {
            runEnd++;
        }
        return dist[i] >= 0 && runEnd - runStart >= 2;
    }

    // pops pieces a to b: score (more in a combo), the power-ups they carry, the colours that leave the board
    private void pop(int a, int b) {
        int n = b - a + 1;
        // The bonus is 10 a piece for each combo step past the first. With combo 3 and 4 pieces it
        // is 80, and the total score is 120.
        int bonus = combo > 1 ? 10 * n * (combo - 1) : 0;
        game.bonusScore += bonus;
        GameScreen.addScore(10 * n + bonus);
        // Types and powers are copied before remove shifts the arrays. The first n entries hold
        // types and the next n hold powers.
        int[] popped = new int[n * 2];
        for (int k = 0; k < n; k++) {
            pos(dist[a + k]);
            EffectManager.getInstance().emit(posX >> 12, posY >> 12, 0, 0, 0);
            popped[k] = types[a + k];
            popped[n + k] = powers[a + k];
        }
        remove(a, n);
        for (int k = 0; k < n; k++) {
            if (popped[n + k] >= 0) {
                game.onCommand(popped[n + k], null);
                // Power 3 also starts the shared 5 s freeze.
                if (popped[n + k] == 3) {
                    frozenTime = 5000;
                }
            }
            // This is checked after the removal, so it sees only the pieces that are left.
            if (!hasType(popped[k])) {
                game.adjustSlotsAhead();
            }
        }
        if (combo > 1) {
            game.onSuccess(combo);
        }
        checkCleared();
    }

    // the chain is cleared when its last piece leaves the board, popped or in the hole
    private void checkCleared() {
        if (count == 0 && total != -1 && fed >= total && !stopped) {
            stopped = true;
            // The round is won only when the last chain with a piece count clears.
            if (--chainsLeft == 0) {
                game.onRoundEnd(true);
            }
        }
    }

    private void remove(int at, int n) {
        count -= n;
        // count is already lowered here, so count - at is the number of pieces behind the removed
        // block.
        System.arraycopy(types, at + n, types, at, count - at);
        System.arraycopy(powers, at + n, powers, at, count - at);
        System.arraycopy(dist, at + n, dist, at, count - at);
    }

    // the screen position (fixed point) of a distance along the route
    private void pos(int d) {
        // The route is walked path by path, taking count - 1 units from each. Distances below 0
        // clamp to the first point, and those beyond the last path clamp to its end.
        int p = d >> 12;
        for (int r = 0; r < routeCount; r++) {
            Path path = game.board.getFrame(route[r]);
            if (p < path.count - 1 || r == routeCount - 1) {
                p = Math.max(0, Math.min(p, path.count - 1));
                posX = path.startXs[p];
                posY = path.startYs[p];
                return;
            }
            p -= path.count - 1;
        }
    }

    private boolean onBoard(int k) {
        return dist[k] >= 0 && dist[k] < routeLength;
    }

    // the piece a body moving from (x1, y1) to (x2, y2) touches first, or -1
    private int hit(int x1, int y1, int x2, int y2) {
        lastX = x1;
        lastY = y1;
        // The movement is sampled once every 8192 units of its approximate length, plus the end
        // point.
        int steps = (int) (MathUtil.approxHypot(x2 - x1, y2 - y1) >> 13) + 1;
        for (int s = 0; s <= steps; s++) {
            int x = x1 + (int) ((long) (x2 - x1) * s / steps);
            int y = y1 + (int) ((long) (y2 - y1) * s / steps);
            int best = -1;
            // The values are shifted by 6 before squaring so the products stay small. A hit needs
            // the centres less than one diameter apart, checked as 1024 squared.
            long nearest = (long) (SIZE >> 6) * (SIZE >> 6);
            for (int k = 0; k < count; k++) {
                if (onBoard(k)) {
                    pos(dist[k]);
                    long dx = (posX - x) >> 6;
                    long dy = (posY - y) >> 6;
                    if (dx * dx + dy * dy < nearest) {
                        nearest = dx * dx + dy * dy;
                        best = k;
                    }
                }
            }
            if (best >= 0) {
                hitX = x;
                hitY = y;
                return best;
            }
            // lastX, lastY is the last sample point that touched nothing; bounce returns it as the
            // new place.
            lastX = x;
            lastY = y;
        }
        return -1;
    }

    private boolean near(int k, int x, int y, int radius) {
        pos(dist[k]);
        long dx = (posX - x) >> 6;
        long dy = (posY - y) >> 6;
        return onBoard(k) && dx * dx + dy * dy < (long) (radius >> 6) * (radius >> 6);
    }

    // a shot lands: a fireball burns the piece it hits and its neighbours, another piece joins the chain
    public final boolean land(int x1, int y1, int x2, int y2, int type, boolean enlarged) {
        int k = hit(x1, y1, x2, y2);
        if (k < 0) {
            return false;
        }
        // combo 1 means this shot's own pop earns no bonus. A join it causes in move makes combo 2
        // and the bonus starts.
        combo = 1;
        if (enlarged) {
            // The fireball pops the hit piece and one piece on each side, clamped to the ends of
            // the chain.
            pop(Math.max(k - 1, 0), Math.min(k + 1, count - 1));
            return true;
        }
        // The shot goes on whichever side of piece k the hit point is nearer to. Ahead, it takes
        // k's place plus one diameter; behind, it takes k's own distance.
        pos(dist[k] + SIZE / 2);
        long ahead = MathUtil.approxHypot(posX - hitX, posY - hitY);
        pos(dist[k] - SIZE / 2);
        int at = ahead < MathUtil.approxHypot(posX - hitX, posY - hitY) ? k : k + 1;
        int d = at == k ? dist[k] + SIZE : dist[k];
        System.arraycopy(types, at, types, at + 1, count - at);
        System.arraycopy(powers, at, powers, at + 1, count - at);
        System.arraycopy(dist, at, dist, at + 1, count - at);
        count++;
        types[at] = type;
        powers[at] = -1;
        dist[at] = d;
        // Pieces ahead are pushed on only until the first gap, so a detached part further ahead
        // keeps its place.
        for (int j = at - 1; j >= 0 && dist[j] < dist[j + 1] + SIZE; j--) {
            dist[j] = dist[j + 1] + SIZE;
        }
        if (findRun(at)) {
            pop(runStart, runEnd);
        } else {
            combo = 0;
        }
        return true;
    }

    // the type of the piece a shot touches, or NO_HIT
    public final int hitTest(int x1, int y1, int x2, int y2, int radius) {
        int k = hit(x1, y1, x2, y2);
        if (k < 0) {
            return NO_HIT;
        }
        pieceType = types[k];
        return pieceType;
    }

    // a colour bomb: every piece of the type pops
    public final void applyBomb(int type) {
        combo = 1;
        // The loop goes downward so a removal does not shift pieces still to be visited. k < count
        // is rechecked because a pop can remove more than the piece at k.
        for (int k = count - 1; k >= 0; k--) {
            if (k < count && types[k] == type && onBoard(k)) {
                pop(k, k);
            }
        }
    }

    // the pieces around a point take a type, and pop if they make a run
    public final void convert(int x, int y, int type) {
        int changed = -1;
        for (int k = 0; k < count; k++) {
            // The radius is one and a half diameters, which is 24 px. Only the last piece changed
            // is tested for a run.
            if (near(k, x, y, 3 * SIZE / 2)) {
                types[k] = type;
                changed = k;
            }
        }
        combo = 1;
        if (changed >= 0 && findRun(changed)) {
            pop(runStart, runEnd);
        }
    }

    // a shielded shot glances off the piece it touches: its new direction and place, or null
    public final int[] bounce(int dx, int dy, int x1, int y1, int x2, int y2, int radius, boolean pinned) {
        int k = hit(x1, y1, x2, y2);
        if (k < 0) {
            return null;
        }
        pos(dist[k]);
        // The shot is reflected about the line from the piece centre to the point of contact.
        int[] direction = MathUtil.reflectVector(dx, dy, hitX - posX, hitY - posY);
        return new int[] { direction[0], direction[1], lastX, lastY };
    }

    // while time stands still a shot takes the piece it touches
    public final boolean catchBonus(int dx, int dy, int x1, int y1, int x2, int y2, int radius) {
        int k = hit(x1, y1, x2, y2);
        if (k < 0) {
            return false;
        }
        combo = 1;
        pop(k, k);
        return true;
    }

    public final boolean contains(int x, int y) {
        for (int k = 0; k < count; k++) {
            if (near(k, x, y, SIZE)) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasType(int type) {
        for (int k = 0; k < count; k++) {
            if (types[k] == type) {
                return true;
            }
        }
        return false;
    }

    // whether pieces are past the end of the path on the way to its branch
    public final boolean isBusy(Path path) {
        // end accumulates the length up to and including each path. The head counts as past once
        // its front half crosses. The last path, and paths not on the route, give false.
        int end = 0;
        for (int r = 0; r < routeCount - 1; r++) {
            end += (game.board.getFrame(route[r]).count - 1) << 12;
            if (game.board.getFrame(route[r]) == path) {
                return count > 0 && dist[0] + SIZE / 2 > end;
            }
        }
        return false;
    }

    public final boolean isReady() {
        return !rushing;
    }

    public final boolean isFrozen() {
        return frozenTime > 0;
    }

    public final boolean isReversing() {
        return reverseTime > 0;
    }

    public final int getRemaining() {
        // For a chain with a piece count, this is the pieces not yet fed plus those in the chain,
        // waiting ones included.
        return total == -1 ? count : total - fed + count;
    }

    public final int getPieceType() {
        return pieceType;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    // a chaser was hit: the pieces around it burst
    public final void explodeAt(int x, int y) {
        combo = 1;
        for (int k = count - 1; k >= 0; k--) {
            if (k < count && near(k, x, y, 3 * SIZE / 2)) {
                pop(k, k);
            }
        }
    }

    public final void clearBonus() {
        frozenTime = 0;
        reverseTime = 0;
    }

    public final void shuffle() {
        for (int k = 0; k < count; k++) {
            types[k] = MathUtil.randomInt(pieceTypes.length);
        }
    }

    // the chain rolls back for a while
    public final void reverse() {
        reverseTime = 3000;
    }

    public final void paint() {
        for (int k = count - 1; k >= 0; k--) {
            if (onBoard(k)) {
                pos(dist[k]);
                drawPiece(types[k], posX >> 12, posY >> 12);
                if (powers[k] >= 0) {
                    game.placeSprite(powers[k], posX >> 12, posY >> 12, true);
                }
            }
        }
        // the head is near the hole
        if (count > 0 && dist[0] > routeLength / 5 * 4) {
            pos(dist[0]);
            ResourceManager.getInstance().get(game.arrowIcon).draw(posX >> 12, posY >> 12);
        }
    }

    public final void stop() {
        stopped = true;
    }

    public final void release() {
        // The chain is emptied without checkCleared, so chainsLeft is not lowered and no round end
        // is reported.
        count = 0;
        stopped = true;
    }
}
