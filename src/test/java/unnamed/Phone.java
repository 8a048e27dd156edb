package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game in headless MicroEmulator, booted once a JVM: keys in, states and frames out. */
final class Phone {

    static void boot() {
        boot("--usesystemclassloader");
    }

    // extra MicroEmulator options, e.g. "--propertiesjad", "debug.jad"
    static void boot(String... options) {
        if (MainMidlet.app == null) {
            SplashCanvas.showSplash = false;
            String[] args = { "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320" };
            String[] all = new String[args.length + options.length + 2];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(options, 0, all, args.length, options.length);
            all[all.length - 2] = "--usesystemclassloader";
            all[all.length - 1] = "unnamed.MainMidlet";
            Headless.main(all);
        }
        waitFor(0);
    }

    // turns the main-menu wheel to an item and selects it
    static void open(int item, int state) {
        for (int i = 0; i < 13 && MainMidlet.screen.menu.getSelectedIndex() != item; i++) {
            press(-4);
        }
        press(-5);
        waitFor(state);
    }

    // the right soft key: back
    static void back(int state) {
        press(-7);
        waitFor(state);
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (MainMidlet.screen == null || MainMidlet.screen.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + (MainMidlet.screen == null ? -1 : MainMidlet.screen.state) + ", not " + state);
            }
            sleep(20);
        }
        sleep(350);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(100);
    }

    static int[] frame() {
        Image image = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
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
