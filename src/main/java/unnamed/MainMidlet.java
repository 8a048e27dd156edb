package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the fonts, the game's side of the framework (GameScreen2), the Display2 canvas
 * and the splash screen that leads to it. It is also the saver that writes the records waiting in Display2.
 */
public final class MainMidlet extends MIDlet {

    static MainMidlet app;
    static MainMidlet saver;
    static Display2 screen;
    static boolean inputLocked;
    static boolean menuActive;
    static boolean needsRepaint;
    boolean dirty;
    boolean destroyed;

    protected final void startApp() {
        // startApp runs again on every resume after pauseApp, so only the first call sets up the
        // game.
        if (app != null) {
            return;
        }
        app = this;
        saver = this;
        Display2.load();
        BitmapFont small = null;
        BitmapFont medium = null;
        BitmapFont large = null;
        // If a font fails with IOException it stays null and is passed on as null.
        try {
            small = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0x202040);
            medium = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0x202040);
            large = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0x202040);
        } catch (IOException e) {
        }
        SelectionMenu.setFonts(small, medium, large);
        GameScreen2 game = new GameScreen2(this, medium, large, small);
        screen = new Display2(game, medium);
        new SplashCanvas(this, screen.getCanvas());
    }

    protected final void pauseApp() {
        flush();
    }

    public final void destroyApp(boolean unconditional) {
        // Marking dirty makes sure the records are written on exit even when nothing else asked
        // for it.
        dirty = true;
        flush();
        destroyed = true;
        notifyDestroyed();
    }

    // writes the records waiting in Display2
    final void flush() {
        // Writes only when dirty, so a pause without changes writes nothing.
        if (dirty) {
            dirty = false;
            Display2.writeRecords();
        }
    }

    // one row per high-score table, [i][0] its title
    final String[][] getMenuTable() {
        return new String[][] { { Display2.getText(42) } };
    }

    final String getName(int score) {
        return Integer.toString(score);
    }

    static void unlock(String url) {
        // The result is ignored here.
        isKnownLink(url);
    }

    // asks the platform to open the link; false when it can't
    static boolean isKnownLink(String url) {
        try {
            // Any exception, including the platform refusing the link, gives false.
            app.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
