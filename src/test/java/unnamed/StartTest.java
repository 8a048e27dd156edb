/*
 * Boots the emulated phone and checks the main menu through to exit: key -4 moves the selection
 * forward, -3 moves it back, and -7 ends the app.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenuTurnsTheWheelAndExits() {
        Phone.boot();
        SelectionMenu menu = MainMidlet.screen.menu;
        assertEquals(101, menu.getMode());
        assertEquals("Select", Display2.getText(19));
        int first = menu.getSelectedIndex();
        Phone.press(-4);
        int second = menu.getSelectedIndex();
        assertTrue(second > first);
        // One frame must pass before the new selection's icon animation switches to 1 and the old
        // one falls back to 0.
        Phone.frame();
        Animation[] icons = (Animation[]) Phone.field(menu, "itemSprites");
        assertEquals(1, icons[second].getAnimation());
        assertEquals(0, icons[first].getAnimation());
        Phone.press(-4);
        assertTrue(menu.getSelectedIndex() > second);
        Phone.press(-3);
        assertEquals(second, menu.getSelectedIndex());
        Phone.press(-7);
        // Waits for state 34 and 600 ms more, so the exit path can finish and set the destroyed
        // flag.
        Phone.waitFor(34);
        Phone.sleep(600);
        assertTrue(MainMidlet.app.destroyed);
    }
}
