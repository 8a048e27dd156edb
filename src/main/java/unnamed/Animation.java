/*
 * Plays one Timeline loaded through SpriteCache. update advances the current frame and the
 * milliseconds spent in it by the elapsed time, and the draw methods paint the current frame's
 * segment through the Timeline. A copy shares the Timeline but keeps its own frame, time and
 * sequence, so several copies can run out of step. Releasing clears only the active flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A playing sprite: the frames (segments) of a Timeline from SpriteCache, each shown for its
 * duration; a sequence starts at its own frame. Looping timelines wrap, others stop on their last frame.
 */
public final class Animation {

    private final Timeline timeline;
    private int frame;
    /**
     * Milliseconds into the current frame. After update it stays below that frame's duration,
     * except on a finished non-looping timeline, where it is held at exactly the duration.
     */
    private int time;
    private int sequence;
    boolean active = true; // in use; ResourceManager tells loaded-but-idle animations by it

    public Animation(int resourceId) {
        this(SpriteCache.loadSprite(resourceId));
    }

    private Animation(Timeline timeline) {
        this.timeline = timeline;
    }

    public final Animation copy() {
        Animation copy = new Animation(timeline);
        copy.frame = frame;
        copy.time = time;
        copy.sequence = sequence;
        return copy;
    }

    public final int getAnimationCount() {
        return timeline.getSegmentCount();
    }

    public final void setAnimation(int sequence, int loops) {
        // The sequence number is used as a starting segment index, clamped the same way setFrame
        // clamps it.
        this.sequence = sequence;
        setFrame(sequence);
    }

    public final int getAnimation() {
        return sequence;
    }

    public final void setSequence(int sequence) {
        setAnimation(sequence, -1);
    }

    public final void setFrame(int frame) {
        // Clamps only from above: with 10 segments, setFrame(12) lands on frame 9. Restarting the
        // frame's time at 0 means the full duration plays again.
        this.frame = Math.min(frame, timeline.getSegmentCount() - 1);
        time = 0;
    }

    public final void setTime(int time) {
        // Replays from frame 0 for the given time, so the result is the same as a fresh start
        // followed by update(time).
        setFrame(0);
        update(time);
    }

    /**
     * Example with two 100 ms segments on a non-looping timeline, starting at frame 0 with time 0.
     * update(250) gives time 250, then 150 at frame 1. That frame is the last one and does not
     * loop, so time is held at 100 and isFinished turns true. A looping timeline would go on to
     * time 50 at frame 0.
     */
    public final void update(int elapsed) {
        time += elapsed;
        int last = timeline.getSegmentCount() - 1;
        while (time >= timeline.getDuration(frame)) {
            if (frame == last && !timeline.isLooping()) {
                time = timeline.getDuration(frame);
                return;
            }
            time -= timeline.getDuration(frame);
            frame = frame == last ? 0 : frame + 1;
        }
    }

    public final boolean isFinished() {
        return !timeline.isLooping() && frame == timeline.getSegmentCount() - 1 && time >= timeline.getDuration(frame);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void draw(int x, int y) {
        timeline.draw(x, y, timeline.getOffset(frame));
    }

    public final void drawAt(int x, int y) {
        draw(x, y);
    }

    public final void draw(Graphics g, int x, int y) {
        // Points the shared Graphics2 at g first, so the segment lands on g rather than on the
        // previous target.
        Display2.getGraphics().drawTo(g);
        draw(x, y);
    }

    public final int getWidth() {
        return timeline.getSpanX();
    }

    public final int getHeight() {
        return timeline.getSpanY();
    }

    public final int getOffsetX() {
        return -timeline.getOriginX();
    }

    public final int getOffsetY() {
        return -timeline.getOriginY();
    }

    public final int getFrameWidth() {
        return timeline.getSegment(frame).getWidth();
    }

    public final int getFrameHeight() {
        return timeline.getSegment(frame).getHeight();
    }

    // hit radius in fixed point
    public final int getRadius() {
        // Shifting by 11 scales by 2048, so a 16-pixel-wide frame gives 32768.
        return getFrameWidth() << 11;
    }

    public final int getSize() {
        return Math.max(getWidth(), getHeight());
    }

    // the images stay in SpriteCache: a released animation is only no longer in use
    public final void release() {
        active = false;
    }

    public final void dispose() {
        release();
    }

    public final void free() {
        release();
    }
}
