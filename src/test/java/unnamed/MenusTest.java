package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Visits the main-menu screens: settings, achievements, high scores, help, about and reset. Each
 * test opens an item with Phone.open and ends with Phone.back(0), so the next test starts on the
 * main menu. Values are set in static arrays and records before opening and are read back from the
 * same statics and records.
 */
public class MenusTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void settingsChangeTheVolumeAndTheSoundAndKeepThem() {
        // Item 5 opens state 4. Keys -2 then -4 raise the volume to 4, and two more -4 presses
        // stop at 5. Further rows then set 0 and 3 with fire, and 3 is kept as byte 1 of
        // "settings".
        Phone.open(5, 4);
        Phone.press(-2);
        Phone.press(-4);
        assertEquals(4, Display2.getVolume());
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(5, Display2.getVolume());
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(0, Display2.getVolume());
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(3, Display2.getVolume());
        Phone.back(0);
        assertEquals(3, Display2.loadRecord("settings")[1]);
    }

    @Test
    public void achievementsShowTheirStarsAndDescriptions() {
        GameScreen.getUnlockedStates()[0] = 1;
        Phone.open(10, 17);
        int[] frame = Phone.frame();
        // Pixels are read at y * 240 + x. (20, 47) is red for the first achievement set to 1, and
        // (20, 71) is grey for the row below.
        assertEquals(0xe03030, frame[47 * 240 + 20] & 0xffffff);
        assertEquals(0x505050, frame[71 * 240 + 20] & 0xffffff);
        // Fire opens a popup and -7 closes it, staying in state 17.
        Phone.press(-5);
        assertNotNull(MainMidlet.screen.game.popup);
        Phone.press(-7);
        assertNull(MainMidlet.screen.game.popup);
        assertEquals(17, MainMidlet.screen.state);
        Phone.back(0);
    }

    @Test
    public void highScoresShowTheTopFiveAsText() throws Exception {
        LevelMenu.savedScores[0][0][0] = 1200;
        LevelMenu.savedScores[0][1][0] = 800;
        Phone.open(3, 20);
        // buildLine is private, so it is called through reflection. Ranks 1 and 2 show 1200 and
        // 800 from savedScores[0][rank - 1][0], and rank 5 shows 0.
        Method line = LevelMenu.class.getDeclaredMethod("buildLine", int.class, int.class);
        line.setAccessible(true);
        assertEquals("1. 1200 ", line.invoke(null, 0, 1));
        assertEquals("2. 800 ", line.invoke(null, 0, 2));
        assertEquals("5. 0 ", line.invoke(null, 0, 5));
        Phone.back(0);
    }

    @Test
    public void helpScrollsAndAboutOpens() {
        Phone.open(6, 6);
        // Help opens in menu mode 1. One -2 press with a 300 ms wait changes the frame; item 9
        // then opens and closes.
        assertEquals(1, MainMidlet.screen.menu.getMode());
        int[] before = Phone.frame();
        Phone.press(-2);
        Phone.sleep(300);
        assertFalse(java.util.Arrays.equals(before, Phone.frame()));
        Phone.back(0);
        Phone.open(9, 9);
        Phone.back(0);
    }

    @Test
    public void resetLocksTheLevelsAgainAndClearsTheScores() {
        // Slot 5 is unlocked, and a percent, a score and a 90-byte "gamedata" record are stored.
        // Fire, confirm in state 11, then fire again back in state 4 resets everything: only slot
        // 0 stays open, the values are zero, no "gamedata" is left, and byte 3 of "hs" is 0.
        SelectionMenu.unlockSlot(5);
        SelectionMenu.slotPercent[0] = 80;
        LevelMenu.savedScores[0][0][0] = 500;
        Display2.saveRecord("gamedata", new byte[90]);
        Phone.open(5, 4);
        Phone.press(-5);
        Phone.waitFor(11);
        Phone.press(-5);
        Phone.waitFor(4);
        assertEquals(1, SelectionMenu.slotTypes[0]);
        assertEquals(0, SelectionMenu.slotTypes[5]);
        assertEquals(0, SelectionMenu.slotPercent[0]);
        assertEquals(0, LevelMenu.savedScores[0][0][0]);
        assertNull(Display2.loadRecord("gamedata"));
        assertEquals(0, Display2.loadRecord("hs")[3]);
        Phone.back(0);
    }
}
