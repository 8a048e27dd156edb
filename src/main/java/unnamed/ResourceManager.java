package unnamed;

/**
 * The pool of board animations, addressed by small int handles (they share a byte of ObjectManager's flags).
 * An activated animation is drawn by paint() where it was placed until it ends; a retained one is drawn by
 * its owner; release() and play() start an animation again; a loaded one stays idle until it is put to use.
 */
public final class ResourceManager {

    private static ResourceManager instance;

    /**
     * Handles are indexes into these 256-entry arrays, so a handle fits in one byte.
     */
    private final Animation[] animations = new Animation[256];
    private final int[] xs = new int[256];
    private final int[] ys = new int[256];
    private final boolean[] activated = new boolean[256];
    private final boolean[] retained = new boolean[256];
    private int count;

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    private int add(Animation animation, int x, int y) {
        animations[count] = animation;
        xs[count] = x;
        ys[count] = y;
        activated[count] = false;
        retained[count] = false;
        // Handles are given out in creation order. Only clear() frees them, and it frees all of
        // them at once.
        return count++;
    }

    public final int create(int resourceId, int x, int y) {
        return add(new Animation(resourceId), x, y);
    }

    public final int duplicate(int handle, int x, int y) {
        // The copy gets its own position and flags at a new handle.
        return add(animations[handle].copy(), x, y);
    }

    public final int spawn(int handle, int x, int y) {
        return duplicate(handle, x, y);
    }

    public final int load(int resourceId) {
        int handle = create(resourceId, 0, 0);
        // A loaded animation is marked inactive, and isLoaded reports exactly that state.
        animations[handle].setActive(false);
        return handle;
    }

    public final void retain(int handle) {
        retained[handle] = true;
    }

    public final void activate(int handle) {
        activated[handle] = true;
    }

    public final void play(int handle) {
        animations[handle].setTime(0);
    }

    public final void release(int handle) {
        // Releasing does the same as play: it restarts from time 0 and the handle stays in use.
        play(handle);
    }

    public final boolean isLoaded(int handle) {
        return !animations[handle].active;
    }

    public final Animation getAnimation(int handle) {
        return animations[handle];
    }

    public final Animation get(int handle) {
        return animations[handle];
    }

    public final Animation getItem(int handle) {
        return animations[handle];
    }

    public final void update(int elapsed) {
        for (int i = 0; i < count; i++) {
            animations[i].update(elapsed);
        }
    }

    public final void paint() {
        for (int i = 0; i < count; i++) {
            // Only animations that are activated, not retained by an owner and not finished are
            // drawn here.
            if (activated[i] && !retained[i] && !animations[i].isFinished()) {
                animations[i].draw(xs[i], ys[i]);
            }
        }
    }

    // decodes what the loading stages queued in SpriteCache
    public final void finishLoading() {
        // This runs until the queue is empty, so each processQueue call has to take something from
        // it.
        while (SpriteCache.getQueueSize() > 0) {
            SpriteCache.processQueue();
        }
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            // The entries are nulled so the animations can be collected. Any handle from before
            // this call becomes invalid.
            animations[i] = null;
        }
        count = 0;
    }
}
