/*
 * Loads a level layout from a binary resource, turns each path of cubic curves into points spaced
 * one length unit apart, and rotates and draws them about a center. load must run first, because
 * it fills the frames, the primitive and marker lists and the hole handles that the rotation and
 * drawing methods read. Coordinates are kept in 12-bit fixed point. transformPoints writes rotated
 * copies into the start arrays, while the unrotated xs and ys stay as loaded. Paths whose end
 * meets another path's start are chained, and only paths with no follower get a hole drawn at
 * their end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite {

    private int frameCount;
    private int angle;
    private int angularVelocity;
    private int turnRate;
    private int centerX;
    private int centerY;
    private int offsetX;
    private int offsetY;
    private int baseX;
    private int baseY;
    private int backgroundColor;
    private int pieceCount;
    private int speedValue;
    private int levelIndex;
    private int holeHandle;
    private ObjectManager primitiveList;
    private ObjectManager markerList;
    private Path[] frames;
    /**
     * Scratch table of cumulative arc length per 4-step sample of t (row) and per segment
     * (column); it exists only while one path is being resampled in load.
     */
    private int[][] arcLengths;
    private boolean visible;

    private static final int[] markerTypes = new int[] {
        0x20028, 0x20029, 0x2002a, 0x2002b
    };

    /**
     * Indexed by levelIndex in load to set pieceCount.
     */
    public static final int[] pieceCounts = new int[] {
        30, 80, 90, 70, 90,
        60, 70, 70, 80, 80,
        -1, 90, 100, 100, 110,
        120, 60, 130, 120, 150,
        160, -1, 140, 140, 165,
        170, 170, 60, 175, 175,
        180, 165, -1, 180, 160,
        180, 160, 160, 60, 160,
        160, 160, 160, -1
    };

    public Sprite(ObjectManager primitiveList, int levelIndex) {
        this.levelIndex = levelIndex;
        this.primitiveList = primitiveList;
        this.visible = true;
        this.markerList = new ObjectManager();
    }

    public final void hide() {
        visible = false;
    }

    public final int getPieceCount() {
        return pieceCount;
    }

    public final int getSpeed() {
        return speedValue;
    }

    /**
     * Sets markerList to null, so stepRotation and drawFrames must not be called afterwards.
     */
    public final void releaseResources() {
        markerList.reset();
        markerList = null;
        if (primitiveList != null) {
            primitiveList.reset();
            primitiveList = null;
        }
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    Path f = frames[i];
                    f.controlXs = null;
                    f.controlYs = null;
                    f.curveLengths = null;
                    f.xs = null;
                    f.ys = null;
                    f.startXs = null;
                    f.startYs = null;
                    f.pathIds = null;
                }
            }
            frames = null;
        }
    }

    /**
     * Rewinds every path cursor, zeroes the angle and the pending turn, and calls rotateBy(0) so
     * rotated positions are recomputed at angle 0 without adding any turn.
     */
    public final void reset() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i].setCursor(0);
            }
        }
        turnRate = 0;
        angle = 0;
        rotateBy(0);
    }

    /**
     * Shifts a stored coordinate so the stored offset lands on the center; callers apply the
     * screen scale afterwards.
     */
    private int mapX(int i) {
        return centerX + (i - offsetX);
    }

    private int mapY(int i) {
        return centerY + (i - offsetY);
    }

    public final void load(int resourceId) {
        // The sine table must exist before rotateBy reaches transformPoints.
        MathUtil.buildSineTable(14, true);
        holeHandle = ResourceManager.getInstance().create(131111, 0, 0);
        ResourceManager.getInstance().retain(holeHandle);
        try {
            // Any IOException from here on ends loading silently and leaves whatever was read so
            // far.
            DataInputStream in = Display2.openStream(resourceId);
            int scale = MathUtil.getScreenScale();
            pieceCount = pieceCounts[levelIndex];
            speedValue = 5;
            offsetX = (in.readShort() * scale) >> 12;
            offsetY = (in.readShort() * scale) >> 12;
            // The center is stored as a percentage of the 240 by 320 screen: 50 gives 120 across.
            centerX = 240 * in.readByte() / 100;
            centerY = 320 * in.readByte() / 100;
            backgroundColor = in.readInt();
            baseX = centerX;
            baseY = centerY;
            frameCount = in.readByte();
            frames = new Path[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frames[i] = new Path(i, this);
                // Each segment stores a length short followed by its four control points; the
                // stored length is replaced below by the computed one.
                byte segmentCount = in.readByte();
                int pointCount = segmentCount << 2;
                int k = 0;
                Path f = frames[i];
                f.curveCount = segmentCount;
                f.controlXs = new int[f.curveCount << 2];
                f.controlYs = new int[f.curveCount << 2];
                f.curveLengths = new int[f.curveCount];
                for (int j = 0; j < pointCount; j++) {
                    if (j % 4 == 0) {
                        frames[i].curveLengths[k++] = in.readShort();
                    }
                    frames[i].controlXs[j] = mapX(in.readShort());
                    frames[i].controlYs[j] = mapY(in.readShort());
                    // Scaling is applied after the center mapping, so the center offset is scaled
                    // too.
                    frames[i].controlXs[j] = (frames[i].controlXs[j] * scale) >> 12;
                    frames[i].controlYs[j] = (frames[i].controlYs[j] * scale) >> 12;
                }
                // cumulative arc length per curve segment, sampled every 4 steps of t
                arcLengths = new int[1024][segmentCount];
                int totalLength = 0;
                for (int j = 0; j < frames[i].curveCount; j++) {
                    int seg = j << 2;
                    int x0 = frames[i].controlXs[seg + 0];
                    int y0 = frames[i].controlYs[seg + 0];
                    int x1 = frames[i].controlXs[seg + 1];
                    int y1 = frames[i].controlYs[seg + 1];
                    int x2 = frames[i].controlXs[seg + 2];
                    int y2 = frames[i].controlYs[seg + 2];
                    int x3 = frames[i].controlXs[seg + 3];
                    int y3 = frames[i].controlYs[seg + 3];
                    int prevX = interpolateCurve(x0, x1, x2, x3, 0);
                    int prevY = interpolateCurve(y0, y1, y2, y3, 0);
                    int lenSum = 0;
                    int m = 0;
                    // t steps by 4 from 4 to 4092, giving 1023 samples, each adding an approximate
                    // chord length in fixed point.
                    for (int t = 4; t < 4096; t += 4) {
                        int curX = interpolateCurve(x0, x1, x2, x3, t);
                        int curY = interpolateCurve(y0, y1, y2, y3, t);
                        lenSum += MathUtil.approxHypot(curX - prevX, curY - prevY);
                        arcLengths[m++][j] = lenSum;
                        prevX = curX;
                        prevY = curY;
                    }
                    frames[i].curveLengths[j] = lenSum;
                    totalLength += frames[i].curveLengths[j];
                }
                // Truncates the length to whole units of 4096 and keeps one point per unit plus
                // the start: a total of 10000 gives pathLength 8192 and count 3.
                frames[i].pathLength = totalLength & 0xfffff000;
                frames[i].count = (frames[i].pathLength >> 12) + 1;
                frames[i].xs = new int[frames[i].count];
                frames[i].ys = new int[frames[i].count];
                frames[i].startXs = new int[frames[i].count];
                frames[i].startYs = new int[frames[i].count];
                frames[i].closed = true;
                frames[i].cursor = 0;
                frames[i].depth = 0;
                // Holds up to two follower path indices, with -1 when unused; the chaining pass
                // below fills it.
                frames[i].pathIds = new short[2];
                for (int j = 0; j < 2; j++) {
                    frames[i].pathIds[j] = -1;
                }
                frames[i].xs[0] = frames[i].controlXs[0];
                frames[i].ys[0] = frames[i].controlYs[0];
                for (int j = 1; j < frames[i].count; j++) {
                    frames[i].xs[j] = -1;
                    frames[i].ys[j] = -1;
                }
                // xy keeps the previous point when no segment reaches the target length
                int[] xy = new int[2];
                for (int j = 0; j < frames[i].xs.length; j++) {
                    int target = j << 12;
                    int total = 0;
                    int startIdx = 0;
                    // Finds the first segment whose running total reaches target, then sums the
                    // lengths before it so the sample search can add them.
                    if (target >= frames[i].curveLengths[0]) {
                        int acc = 0;
                        for (int s = 0; s < frames[i].curveCount; s++) {
                            acc += frames[i].curveLengths[s];
                            if (acc >= target) {
                                startIdx = s;
                                break;
                            }
                        }
                    }
                    for (int idx = 0; idx < startIdx; idx++) {
                        total += frames[i].curveLengths[idx];
                    }
                    search:
                    for (int idx = startIdx; idx < frames[i].curveCount; idx++) {
                        int seg = idx << 2;
                        int x0 = frames[i].controlXs[seg + 0];
                        int y0 = frames[i].controlYs[seg + 0];
                        int x1 = frames[i].controlXs[seg + 1];
                        int y1 = frames[i].controlYs[seg + 1];
                        int x2 = frames[i].controlXs[seg + 2];
                        int y2 = frames[i].controlYs[seg + 2];
                        int x3 = frames[i].controlXs[seg + 3];
                        int y3 = frames[i].controlYs[seg + 3];
                        int m = 0;
                        for (int t = 4; t < 4096; t += 4) {
                            // Takes the first sample whose length from the path start reaches
                            // target; because target 0 is met at once, xs[0] is overwritten with
                            // the t = 4 point.
                            if (arcLengths[m++][idx] + total >= target) {
                                xy[0] = interpolateCurve(x0, x1, x2, x3, t);
                                xy[1] = interpolateCurve(y0, y1, y2, y3, t);
                                break search;
                            }
                        }
                    }
                    frames[i].xs[j] = xy[0];
                    frames[i].ys[j] = xy[1];
                    // The start arrays begin unrotated; transformPoints later overwrites them.
                    frames[i].startXs[j] = frames[i].xs[j];
                    frames[i].startYs[j] = frames[i].ys[j];
                }
                arcLengths = null;
            }
            byte markerCount = in.readByte();
            primitiveList.allocate(markerCount);
            // The byte counts link endpoints, two per link, and each link is read as two mapped
            // and scaled points.
            int entryCount = in.readByte() >> 1;
            for (int i = 0; i < entryCount; i++) {
                int x0 = (mapX(in.readShort()) * scale) >> 12;
                int y0 = (mapY(in.readShort()) * scale) >> 12;
                int x1 = (mapX(in.readShort()) * scale) >> 12;
                int y1 = (mapY(in.readShort()) * scale) >> 12;
                primitiveList.addLink(x0, y0, x1, y1, 262145, -1);
            }
            // The remaining point records fill whatever count primitiveList reports beyond twice
            // the link count.
            int entries = primitiveList.getCount() - (entryCount << 1);
            for (int i = 0; i < entries; i++) {
                int x = (mapX(in.readShort()) * scale) >> 12;
                int y = (mapY(in.readShort()) * scale) >> 12;
                int flag = in.readByte();
                primitiveList.addEntry(x, y, 0x40000 | flag, -1);
            }
            // The marker type is chosen per group of SelectionMenu.slotKindCount levels.
            int marker = levelIndex / SelectionMenu.slotKindCount;
            byte markers = in.readByte();
            markerList.allocate(markers);
            for (int i = 0; i < markers; i++) {
                int flag = in.readByte();
                int x = (mapX(in.readShort()) * scale) >> 12;
                int y = (mapY(in.readShort()) * scale) >> 12;
                markerList.addEntry(x, y, 0x20000 | flag, markerTypes[marker]);
            }
            for (int i = 0; i < frameCount; i++) {
                // Compares this path's last control point with the first control point of every
                // other path; each match is recorded as a follower of i and is marked not closed,
                // with its index pointing back to i.
                int seg = (frames[i].curveCount - 1) << 2;
                int x = frames[i].controlXs[seg + 3];
                int y = frames[i].controlYs[seg + 3];
                boolean hasNext = false;
                for (int j = 0; j < frameCount; j++) {
                    if (j == i) continue;
                    int fx = frames[j].controlXs[0];
                    int fy = frames[j].controlYs[0];
                    if (x == fx && y == fy) {
                        Path f = frames[i];
                        // Only the first two matches are stored in pathIds, but every match still
                        // marks its follower.
                        for (int k = 0; k < 2; k++) {
                            if (f.pathIds[k] == -1) {
                                f.depth++;
                                f.pathIds[k] = (short) j;
                                break;
                            }
                        }
                        frames[j].closed = false;
                        frames[j].index = i;
                        hasNext = true;
                    }
                }
                if (!hasNext) continue;
                // Among primitives flagged 1048576, picks the one nearest this path's end by
                // squared distance, with -1 meaning none seen yet, and tags it with the path index
                // shifted left by 8.
                int minDist = -1;
                int bestIdx = -1;
                for (int j = 0; j < primitiveList.getCount(); j++) {
                    if (!primitiveList.hasFlag(1048576, j)) continue;
                    int dx = x - (primitiveList.getXs()[j] >> 12);
                    int dy = y - (primitiveList.getYs()[j] >> 12);
                    int dist = dx * dx + dy * dy;
                    if (dist < minDist || minDist == -1) {
                        minDist = dist;
                        bestIdx = j;
                    }
                }
                primitiveList.setFlag(i << 8, bestIdx);
            }
            for (int i = 0; i < frameCount; i++) {
                // Only paths with no follower get their own retained and activated copy of the
                // hole resource.
                if (frames[i].depth != 0) continue;
                frames[i].holeHandle = ResourceManager.getInstance().duplicate(holeHandle, 0, 0);
                ResourceManager.getInstance().retain(frames[i].holeHandle);
                ResourceManager.getInstance().activate(frames[i].holeHandle);
            }
        } catch (IOException ignored) {
        }
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getBaseX() {
        return baseX;
    }

    public final int getBaseY() {
        return baseY;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final Path getFrame(int i) {
        return frames[i];
    }

    /**
     * Eases the pending turn into angularVelocity by an eighth per call: a turnRate of 4096 moves
     * 512 and leaves 3584, and an overshoot past zero is clamped to 0. Only the marker list is
     * rotated here, by the whole part of angularVelocity masked to 512 steps.
     */
    public final void stepRotation() {
        if (turnRate != 0) {
            int delta = MathUtil.absValue(turnRate) >> 3;
            if (turnRate > 0) {
                angularVelocity += delta;
                turnRate -= delta;
                turnRate = turnRate < 0 ? 0 : turnRate;
            } else if (turnRate < 0) {
                angularVelocity -= delta;
                turnRate += delta;
                turnRate = turnRate > 0 ? 0 : turnRate;
            }
            transformPoints(markerList, (angularVelocity >> 12) & 0x1ff);
        }
    }

    /**
     * Turns the opposite way to rotateBy; unlike rotateBy it does not check frames for null, so it
     * needs load first.
     */
    public final void rotateBackBy(int elapsed) {
        turnRate -= ((elapsed << 7) >> 10) << 12;
        angle -= (elapsed << 7) >> 10;
        angle &= 0x1ff;
        for (int i = 0; i < frameCount; i++) {
            transformPoints(frames[i], angle);
            for (int j = 0; j < frames[i].count; j += 128) {
                EffectManager.getInstance().emit(
                    frames[i].startXs[j] >> 12, frames[i].startYs[j] >> 12,
                    0, elapsed, 3
                );
            }
        }
        transformPoints(primitiveList, angle);
    }

    public final void rotateBy(int elapsed) {
        // elapsed becomes elapsed / 8 table steps (elapsed 80 gives 10 of the 512 in a full turn);
        // the same amount is added to turnRate in 12-bit fixed point for stepRotation to ease.
        turnRate += ((elapsed << 7) >> 10) << 12;
        angle += (elapsed << 7) >> 10;
        angle &= 0x1ff;
        if (frames == null) {
            return;
        }
        for (int i = 0; i < frameCount; i++) {
            transformPoints(frames[i], angle);
            // An effect is emitted at every 128th rotated point of each path.
            for (int j = 0; j < frames[i].count; j += 128) {
                EffectManager.getInstance().emit(
                    frames[i].startXs[j] >> 12, frames[i].startYs[j] >> 12,
                    0, elapsed, 3
                );
            }
        }
        transformPoints(primitiveList, angle);
    }

    private void transformPoints(Positions positions, int angle) {
        // Rotates each point about the center, both in 12-bit fixed point, using Q14 table values,
        // so products are shifted back by 14. The cosine is read a quarter turn (128 steps) ahead.
        // At angle 0 the sine is 0 and the cosine 16384, so each point is copied unchanged.
        int sine = angle & 0x1ff;
        int cosine = (angle + 128) & 0x1ff;
        for (int i = 0; i < positions.getCount(); i++) {
            long x = positions.getXs()[i] - (centerX << 12);
            long y = positions.getYs()[i] - (centerY << 12);
            int tx = (int)((x * MathUtil.sineTable[cosine]
                    - MathUtil.sineTable[sine] * y) >> 14);
            int ty = (int)((MathUtil.sineTable[sine] * x
                    + y * MathUtil.sineTable[cosine]) >> 14);
            positions.getStartXs()[i] = tx + (centerX << 12);
            positions.getStartYs()[i] = ty + (centerY << 12);
        }
    }

    /**
     * Evaluates a cubic Bezier at t in 0..4096 with Bernstein weights that sum to 4096³ = 2^36;
     * shifting by 24 leaves the result scaled by 4096, so t 0 returns p0 << 12 and plain control
     * points come out in 12-bit fixed point.
     */
    private static int interpolateCurve(int p0, int p1, int p2, int p3, int t) {
        int tt = 4096 - t;
        long ttSq = tt * tt;
        long tSq = t * t;
        long a = ttSq * tt;
        long b = t * 3 * ttSq;
        long c = 3L * tSq * tt;
        long d = tSq * t;
        return (int)((a * p0 + b * p1 + c * p2 + d * p3) >> 24);
    }

    public final void drawFrames() {
        Graphics2 g = Display2.getGraphics();
        markerList.processTargets();
        // This is 24 at the 4096 scale, so every 24th point is drawn as a 4 by 4 square.
        int dotSpacing = MathUtil.getScreenScale() * 24 >> 12;
        int x = 0;
        int y = 0;
        for (int i = 0; i < frameCount; i++) {
            int count = frames[i].count;
            for (int j = 0; j < count; j++) {
                x = frames[i].startXs[j] >> 12;
                y = frames[i].startYs[j] >> 12;
                if (j % dotSpacing == 0 && MathUtil.isCircleOnScreen(x, y, 2)) {
                    // A follower path shows its dots only when its predecessor's currentId matches
                    // this path's level; otherwise a small effect replaces each dot.
                    if (!frames[i].closed) {
                        int pathIdx = frames[i].index;
                        if (frames[pathIdx].currentId() != frames[i].level) {
                            EffectManager.getInstance().emitSmall(x, y, 3);
                            continue;
                        }
                    }
                    // Grey fades along the path: with count 100, j 0 gives 255 and j 48 gives 133.
                    int grey = 255 - j * 255 / count;
                    g.setColor((grey << 16) | (grey << 8) | grey);
                    g.fillRect(x - 2, y - 2, 4, 4);
                }
            }
            if (visible) {
                x = frames[i].startXs[count - 1] >> 12;
                y = frames[i].startYs[count - 1] >> 12;
                // The size of the shared hole template decides the on-screen test at the path end.
                int size = ResourceManager.getInstance().getItem(holeHandle).getSize();
                if (frames[i].depth == 0 && MathUtil.isCircleOnScreen(x, y, size)) {
                    ResourceManager.getInstance().getItem(frames[i].holeHandle).draw(x, y);
                }
            }
        }
        primitiveList.processTargets();
    }

    /**
     * Releases the per-path hole copy retained in load; only paths with depth 0 have one.
     */
    public final void playHole(int i) {
        ResourceManager.getInstance().release(frames[i].holeHandle);
    }
}
