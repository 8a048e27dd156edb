package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays real rounds through Phone in the headless emulator and checks how levels end and what is
 * kept. Each test starts on the main menu and returns there, either through Phone.leave or through
 * the pause menu, so the next test can call Phone.play. Edits to game objects are made while
 * holding the MainMidlet.screen monitor. The tests share static state such as unlocked slots, the
 * score and the records.
 */
public class GameTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void clearingTheChainsWinsTheLevelAndOpensTheNextButATrialKeepsNoProgress() {
        GameScreen game = Phone.play(0, 0);
        Painter[] chains = Phone.chains(game);
        // Up to 300 passes: each one applies a bomb of every piece type to the first chain and
        // waits 100 ms, stopping once a message shows.
        for (int i = 0; i < 300 && game.messageOverlay == null; i++) {
            synchronized (MainMidlet.screen) {
                for (int type = 0; type < Painter.pieceTypes.length; type++) {
                    chains[0].applyBomb(type);
                }
            }
            Phone.sleep(100);
        }
        // The round ends with 300 points, slot 1 holds type 1 and slot 0 has a non-zero percent.
        // After leaving, no "gamedata" record exists.
        assertEquals(300, GameScreen.getScore());
        assertEquals(1, SelectionMenu.slotTypes[1]);
        assertTrue(SelectionMenu.slotPercent[0] > 0);
        Phone.leave(game);
        Phone.waitFor(0);
        assertNull(Display2.loadRecord("gamedata"));
    }

    @Test
    public void aChainInTheHoleLosesTheLevelAndNoGoesBackToTheMenu() {
        GameScreen game = Phone.play(0, 0);
        Painter chain = Phone.chains(game)[0];
        synchronized (MainMidlet.screen) {
            // Speed 2000 drives the chain into the hole; once the message shows, the chain is
            // stopped.
            chain.setSpeed(2000);
        }
        Phone.waitForMessage(game);
        assertTrue(chain.stopped);
        Phone.leave(game);
        Phone.waitFor(0);
    }

    @Test
    public void aChainWhoseLastPieceFallsInTheHoleIsClearedAllTheSame() throws Exception {
        GameScreen game = Phone.play(0, 0);
        Painter chain = Phone.chains(game)[0];
        synchronized (MainMidlet.screen) {
            // Sets fed to total and leaves a single piece at the route's end. One update stops the
            // chain and sets pendingAction to 3.
            Phone.set(chain, "fed", ((Integer) Phone.field(chain, "total")).intValue());
            chain.count = 1;
            chain.dist[0] = chain.routeLength;
            chain.update(1);
            assertTrue(chain.stopped);
            assertEquals(3, Phone.field(game, "pendingAction"));
        }
        Phone.waitForMessage(game);
        Phone.leave(game);
        Phone.waitFor(0);
    }

    @Test
    public void aShieldAfterATripleShotStartsItsTimerAndShortSweepsOrSweepsOnALinkLineRaiseNoError() throws Exception {
        GameScreen game = Phone.play(15, 0);
        Painter chain = Phone.chains(game)[0];
        // Waits up to 100 × 100 ms for the chain to be ready.
        for (int i = 0; i < 100 && !chain.isReady(); i++) {
            Phone.sleep(100);
        }
        int[] slots = (int[]) Phone.field(game, "slotTypes");
        synchronized (MainMidlet.screen) {
            chain.setSpeed(0);
            Phone.set(game, "tripleShots", 1);
            // Clears slots 0, 2 and 3 and puts -2 in slot 1. With one triple shot, the first fire
            // makes three objects. Once spawnCooldown is cleared, the second fire sets the shield
            // timer.
            slots[0] = slots[2] = slots[3] = 0;
            slots[1] = -2;
        }
        Phone.press(-5);
        assertEquals(3, Phone.field(game, "objCount"));
        Phone.set(game, "spawnCooldown", 0);
        Phone.press(-5);
        assertTrue(((Integer) Phone.field(game, "shieldTimer")).intValue() > 0);
        ObjectManager scene = (ObjectManager) Phone.field(game, "scene");
        synchronized (MainMidlet.screen) {
            // A sweep half a unit (2048) long at (10, 10) hits nothing. The same sweep at start y,
            // midway between the first two start x values, hits.
            assertFalse(scene.sweepHit(10 << 12, 10 << 12, (10 << 12) + 2048, 10 << 12, 8 << 12, 0));
            int x = (scene.getStartXs()[0] + scene.getStartXs()[1]) >> 1;
            int y = scene.getStartYs()[0];
            assertTrue(scene.sweepHit(x, y, x + 2048, y, 8 << 12, 0));
        }
        Phone.press(-7);
        Phone.waitFor(7);
        Phone.quitFromPause();
    }

    @Test
    public void pausesAndComesBackPausedAfterAnInterruption() {
        // Pauses (state 7) and resumes with fire (state 26). Showing a Form for 300 ms and then
        // the game canvas again brings the game back in state 7.
        Phone.play(0, 0);
        Phone.press(-7);
        Phone.waitFor(7);
        Phone.press(-5);
        Phone.waitFor(26);
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        javax.microedition.lcdui.Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.sleep(300);
        display.setCurrent(canvas);
        Phone.waitFor(7);
        Phone.quitFromPause();
    }
}
