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
        Phone.press(-4);
        int selected = menu.getSelectedIndex();
        assertEquals(2, selected);
        Phone.press(-4);
        assertEquals(3, menu.getSelectedIndex());
        Phone.press(-3);
        assertEquals(selected, menu.getSelectedIndex());
        Phone.press(-7);
        Phone.waitFor(34);
        Phone.sleep(600);
        assertTrue(MainMidlet.app.destroyed);
    }
}
