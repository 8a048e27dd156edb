package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Boots with a links properties file and opens the links page in state 21. Each link either gets
 * parameters appended or is kept as it is. -4 moves to index 1, fire sets linkIndex to -2, and -7
 * returns to 1. Fire on the third link makes it the current link and goes back to state 0. Opening
 * item 7 and going back keeps 1 as byte 3 of "settings".
 */
public class MoreGamesTest {

    @Test
    public void linksArePagedAndOpenedAndTheVisitIsKept() {
        Phone.boot("--propertiesjad", "src/test/resources/links.jad");
        Phone.open(1, 21);
        assertArrayEquals(new String[] { "http://localhost/a?x=1&aid=APP_ID&clk=0&car=demo&lng=" + Display2.getText(-2),
                "nolink", "http://localhost/b?lng=fr&aid=7&clk=0&car=demo" }, Slots.links);
        Phone.press(-4);
        assertEquals(1, Slots.linkIndex);
        Phone.press(-5);
        Phone.sleep(200);
        assertEquals(-2, Slots.linkIndex);
        Phone.press(-7);
        Phone.sleep(200);
        assertEquals(1, Slots.linkIndex);
        Phone.press(-4);
        Phone.press(-5);
        Phone.waitFor(0);
        assertEquals("http://localhost/b?lng=fr&aid=7&clk=0&car=demo", Slots.currentLink);
        Phone.open(7, 22);
        Phone.back(0);
        assertEquals(7, MainMidlet.screen.menu.getSelectedIndex());
        assertEquals(1, Display2.loadRecord("settings")[3]);
    }
}
