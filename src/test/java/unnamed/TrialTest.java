/*
 * Checks the trial play counter stored in the "pc" record: each new MenuController adds one, and
 * after the sixth start only two soft keys remain, one of which exits.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest {

    @Test
    public void everyStartCountsAPlayAndTheLastOneLeavesOnlyBuyOrExit() {
        Phone.boot();
        assertEquals(1, Display2.loadRecord("pc")[0]);
        Phone.open(0, 25);
        Phone.back(0);
        MenuController start = null;
        for (int play = 2; play <= 6; play++) {
            // Holds the screen's lock so the running app cannot draw or update while the test
            // builds and drives the controller.
            synchronized (MainMidlet.screen) {
                start = new MenuController();
                assertEquals(play, Display2.loadRecord("pc")[0]);
                assertTrue(start.handleKey(2));
            }
        }
        synchronized (MainMidlet.screen) {
            start.update(0);
            // After play 6 the soft keys hold exactly labels 24 and 6.
            assertArrayEquals(new int[] { 24, 6 }, (int[]) Phone.field(Display2.class, "softKeys"));
            // Sending key 6 to the last screen, then one update, destroys the app.
            start.currentScreen.handleKey(6, 3);
            start.update(0);
        }
        assertTrue(MainMidlet.app.destroyed);
    }
}
