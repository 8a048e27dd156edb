/*
 * Reads a segmented animation resource and picks which segment to draw for a time position. The
 * constructor decodes a header whose flags choose byte or short widths for coordinates and
 * durations. It then reads a bounding box, per-slot link bytes, durations and the segment data,
 * storing each slot's start offset as a running sum. Slots whose link byte is not 255 reuse
 * another slot's Segment, and these links are resolved only after all owned segments have loaded.
 * Resource id -1 gives a single shared Segment that lasts forever.
 */
package unnamed;

import java.io.IOException;

public final class Timeline {

    private int left, top, right, bottom;
    private Segment[] segments;
    private int[] durations;
    private int[] offsets;
    private int[] links;
    /**
     * Stays Integer.MAX_VALUE when any duration is 0, so draw never wraps such a timeline.
     */
    private int totalLength = Integer.MAX_VALUE;
    private boolean looping;
    private boolean enabled = true;

    private static final int[] emptyInts = new int[1];
    private static final int[] maxDurationInts = new int[] { Integer.MAX_VALUE };
    /**
     * Shared by every timeline built with resource id -1 and created on first use.
     */
    private static Segment[] sharedSegments;

    public Timeline(int resourceId, boolean queued) throws IOException {
        if (resourceId == -1) {
            if (sharedSegments == null) {
                sharedSegments = new Segment[1];
                sharedSegments[0] = new Segment(true, this);
            }
            segments = sharedSegments;
            durations = maxDurationInts;
            links = emptyInts;
            offsets = emptyInts;
            return;
        }
        // The queued flag is also passed to every Segment load; when it is false, the sprite cache
        // queue is cleared before reading.
        if (!queued) {
            SpriteCache.resetQueue();
        }
        DataReader in = Display2.openReader(resourceId);
        int flags = in.readUnsignedByte();
        boolean shortCoords = (flags & 1) == 0;
        boolean byteDurations = (flags & 2) == 0;
        int count = in.readUnsignedByte();
        durations = new int[count];
        offsets = new int[count];
        if (count > 1) {
            links = new int[count];
        }
        segments = new Segment[count];
        looping = in.readBoolean();
        // This value and the single reads further down whose results are not stored are consumed
        // only to keep the stream aligned.
        in.readBoolean();
        if (shortCoords) {
            left = in.readByte();
            top = in.readByte();
            right = in.readUnsignedByte();
            bottom = in.readUnsignedByte();
        } else {
            left = in.readShort();
            top = in.readShort();
            right = in.readShort();
            bottom = in.readShort();
        }
        in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int link = in.readUnsignedByte();
            // links exists only when there is more than one slot; a single slot is never linked.
            if (count > 1) {
                links[i] = link;
            }
            if (!isLinked(i)) {
                segments[i] = new Segment(false, this);
            }
        }
        boolean overflow = false;
        int acc = 0;
        for (int i = 0; i < count; i++) {
            int d;
            if (byteDurations) {
                d = in.readUnsignedByte();
            } else {
                d = in.readShort() & 0xffff;
            }
            // A zero duration means the slot never ends: durations 5, 10, 20 give offsets 0, 5, 15
            // and a total of 35, while a 0 anywhere keeps totalLength at its maximum.
            if (d == 0) {
                d = Integer.MAX_VALUE;
                overflow = true;
            }
            durations[i] = d;
            offsets[i] = acc;
            acc += d;
        }
        if (!overflow) {
            totalLength = offsets[count - 1] + durations[count - 1];
        }
        in.readBoolean();
        for (int i = 0; i < count; i++) {
            if (!isLinked(i)) {
                Segment seg = segments[i];
                seg.load(in, shortCoords, queued);
            }
        }
        // Links are resolved after loading so a slot can point at an owned slot, earlier or later,
        // whose Segment exists by now.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                int target = links[i];
                if (isLinked(i)) {
                    segments[i] = segments[target];
                }
            }
        }
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final int getRight() {
        return right;
    }

    public final int getBottom() {
        return bottom;
    }

    public final int getOriginX() {
        return left;
    }

    public final int getOriginY() {
        return top;
    }

    public final int getSpanX() {
        return right;
    }

    public final int getSpanY() {
        return bottom;
    }

    public final int getSegmentCount() {
        return segments.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getTotalLength() {
        return totalLength;
    }

    public final int getOffset(int i) {
        return offsets[i];
    }

    public final int getDuration(int i) {
        return durations[i];
    }

    public final void draw(int x, int y, int position) {
        // Position wraps at totalLength, then the scan from the end takes the last slot whose
        // offset is at most position: with offsets 0, 5, 15 and a total of 35, position 40 wraps
        // to 5 and selects slot 1.
        if (position >= totalLength) {
            position = position % totalLength;
        }
        int segIdx = -1;
        for (int i = durations.length; --i >= 0;) {
            if (position < offsets[i]) continue;
            segIdx = i;
            break;
        }
        segments[segIdx].draw(x, y);
    }

    public final Segment getSegment(int i) {
        return segments[i];
    }

    private boolean isLinked(int i) {
        // Returns true when the slot shares another slot's Segment, which needs more than one slot
        // and a link byte other than 255.
        if (segments.length <= 1 || links[i] == 255) {
            return false;
        }
        return true;
    }

    public final void releaseSegments() {
        // Linked slots hold the same Segment object, so such a Segment gets release called once
        // for each slot that refers to it.
        for (int i = segments.length; --i >= 0;) {
            segments[i].release();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
