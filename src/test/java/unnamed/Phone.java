package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game in headless MicroEmulator, booted once a JVM: keys in, states and frames out. */
final class Phone {

    static void boot() {
        if (MainMidlet.app == null) {
            SplashCanvas.showSplash = false;
            Headless.main(new String[] { "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "--usesystemclassloader", "unnamed.MainMidlet" });
        }
        waitFor(0);
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (MainMidlet.screen == null || MainMidlet.screen.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + (MainMidlet.screen == null ? -1 : MainMidlet.screen.state) + ", not " + state);
            }
            sleep(20);
        }
        sleep(300);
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
