package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Boots with a debug properties file and types digit keys on the main menu. Keys 1, 1, 2 unlock
 * all 44 level slots; the last slot is still locked before the final key. Keys 9, 9, 7 open a
 * dialog in which the arrow keys leave the menu selection unchanged, and -5 closes it back to
 * state 0.
 */
public class DebugCodeTest {

    @Test
    public void keys112OpenEveryLevelAnd997TheTextBrowserWhoseKeysLeaveTheWheel() {
        // Phone.boot applies options only on the first boot in a JVM, so these options take effect
        // only if no boot came before.
        Phone.boot("--propertiesjad", "debug.jad");
        Phone.press('1');
        Phone.press('1');
        assertEquals(0, SelectionMenu.slotTypes[43]);
        Phone.press('2');
        for (int i = 0; i < 44; i++) {
            assertTrue(SelectionMenu.slotTypes[i] != 0);
        }
        Phone.sleep(2200);
        assertNull(Phone.field(MainMidlet.screen.game, "dialog"));
        Phone.press('9');
        Phone.press('9');
        Phone.press('7');
        assertNotNull(Phone.field(MainMidlet.screen.game, "dialog"));
        int selected = MainMidlet.screen.menu.getSelectedIndex();
        Phone.press(-4);
        Phone.press(-3);
        Phone.press(-3);
        assertEquals(selected, MainMidlet.screen.menu.getSelectedIndex());
        Phone.press(-5);
        assertNull(Phone.field(MainMidlet.screen.game, "dialog"));
        Phone.sleep(600);
        assertEquals(0, MainMidlet.screen.state);
        assertEquals(selected, MainMidlet.screen.menu.getSelectedIndex());
    }
}
