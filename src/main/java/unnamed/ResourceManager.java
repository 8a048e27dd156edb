package unnamed;

// Placeholder until issue "Play a level" fills the pool of board animations.
public final class ResourceManager {

    private static ResourceManager instance;

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public final int create(int resourceId, int x, int y) {
        return 0;
    }

    public final int duplicate(int handle, int x, int y) {
        return 0;
    }

    public final int spawn(int handle, int x, int y) {
        return 0;
    }

    public final int load(int resourceId) {
        return 0;
    }

    public final void retain(int handle) {
    }

    public final void activate(int handle) {
    }

    public final void release(int handle) {
    }

    public final void play(int handle) {
    }

    public final boolean isLoaded(int handle) {
        return false;
    }

    public final Animation getAnimation(int handle) {
        return null;
    }

    public final Animation get(int handle) {
        return null;
    }

    public final Animation getItem(int handle) {
        return null;
    }

    public final void update(int elapsed) {
    }

    public final void paint() {
    }

    public final void finishLoading() {
    }

    public final void clear() {
    }
}
