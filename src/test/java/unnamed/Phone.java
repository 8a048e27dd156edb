package unnamed;

import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game in headless MicroEmulator, booted once a JVM: keys in, states and frames out. */
final class Phone {

    static void boot() {
        boot(new String[0]);
    }

    // extra MicroEmulator options, e.g. "--propertiesjad", "debug.jad"
    static void boot(String... options) {
        // MainMidlet.app is set after the first boot, so later calls only wait for the main menu.
        if (MainMidlet.app == null) {
            SplashCanvas.showSplash = false;
            String[] args = { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" };
            String[] all = new String[args.length + options.length + 2];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(options, 0, all, args.length, options.length);
            // The last two arguments are always the system class loader option and the MIDlet
            // class.
            all[all.length - 2] = "--usesystemclassloader";
            all[all.length - 1] = "unnamed.MainMidlet";
            Headless.main(all);
            // The screen starts in state 23. The left soft key (-6) answers it.
            waitFor(23);
            press(-6);
        }
        waitFor(0);
    }

    // turns the main-menu wheel to an item and selects it
    static void open(int item, int state) {
        // At most 13 presses, since the wheel wraps around to the wanted item.
        for (int i = 0; i < 13 && MainMidlet.screen.menu.getSelectedIndex() != item; i++) {
            press(-4);
        }
        press(-5);
        waitFor(state);
    }

    // from the main menu into a level (the levels before it are opened too) in a mode, past its first messages
    static GameScreen play(int level, int mode) {
        // This opens levels 0 through level.
        for (int i = 0; i <= level; i++) {
            SelectionMenu.unlockSlot(i);
        }
        open(2, 15);
        for (int i = 0; i < 3 && MainMidlet.screen.menu.getSelectedIndex() != mode; i++) {
            press(-2);
        }
        press(-5);
        waitFor(16);
        // At most 44 steps. Each key is held 60 ms, then 350 ms pass before the next step.
        for (int i = 0; i < 44 && SelectionMenu.getSelectedSlot() != level; i++) {
            int key = SelectionMenu.getSelectedSlot() > level ? -3 : -4;
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            sleep(60);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            sleep(350);
        }
        press(-5);
        waitFor(26);
        GameScreen game = (GameScreen) field(MainMidlet.screen.game, "progress");
        // Returns after 10 quiet polls in a row. Every message is confirmed with the left soft key
        // and restarts the count.
        for (int quiet = 0; quiet < 10; quiet++) {
            sleep(100);
            if (game.messageOverlay != null) {
                sleep(500);
                press(-6);
                quiet = 0;
            }
        }
        return game;
    }

    static Painter[] chains(GameScreen game) {
        return (Painter[]) field(game, "movers");
    }

    // a field of an object, or a static one of a class
    static Object field(Object owner, String name) {
        try {
            // A Class owner means a static field, read with a null target.
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // sets an int field of an object
    static void set(Object owner, String name, int value) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }

    // confirms the messages after a round and answers "play again?" with no
    static void leave(GameScreen game) {
        for (int i = 0; i < 40 && MainMidlet.screen.state == 26; i++) {
            // The right soft key answers when lastAction is 5, and the left one otherwise.
            press(((Integer) field(game, "lastAction")).intValue() == 5 ? -7 : -6);
            sleep(700);
        }
    }

    // from the pause menu: Main menu, then yes to the question, back to the main menu
    static void quitFromPause() {
        press(-1);
        press(-5);
        waitFor(12);
        press(-5);
        waitFor(0);
    }

    // waits for a message over the board
    static void waitForMessage(GameScreen game) {
        for (int i = 0; i < 300 && game.messageOverlay == null; i++) {
            sleep(50);
        }
        assertNotNull(game.messageOverlay);
        sleep(700);
    }

    // the right soft key: back
    static void back(int state) {
        press(-7);
        waitFor(state);
    }

    static void waitFor(int state) {
        // Fails after 20 s and reports the state it saw, or -1 before the screen exists.
        long end = System.currentTimeMillis() + 20000;
        while (MainMidlet.screen == null || MainMidlet.screen.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + (MainMidlet.screen == null ? -1 : MainMidlet.screen.state) + ", not " + state);
            }
            sleep(20);
        }
        // Sleeps another 350 ms after the state is reached.
        sleep(350);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Each key press and release is followed by 100 ms.
        sleep(100);
    }

    static int[] frame() {
        Image image = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        // The scan length is 240, so pixel (x, y) is at y * 240 + x.
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
