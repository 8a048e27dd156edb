package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Covers the modes Phone.play can pick and two special levels. Endless mode (1) speeds up and
 * inserts its score into the top five, timed mode (2) ends at 180 s, level 5 ends after twenty
 * shots, and level 10 is won by hitting its enemy. Timers and scores are pushed close to their
 * limits by writing private fields, so each wait is short.
 */
public class ModesTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void endlessSpeedsUpEveryMinuteAndItsScoreGoesIntoTheSortedTopFive() throws Exception {
        int[][] scores = LevelMenu.savedScores[0];
        for (int i = 0; i < 5; i++) {
            // Fills the top five with 500, 400, 300, 200 and 100. A score of 350 then lands third,
            // shifts 300 and 200 down and drops 100.
            scores[i] = new int[] { 500 - 100 * i };
        }
        GameScreen game = Phone.play(0, 1);
        Painter chain = Phone.chains(game)[0];
        synchronized (MainMidlet.screen) {
            // 10 ms before the minute; after 300 ms the speed has risen from 30 to 40.
            Phone.set(game, "speedUpTimer", 59990);
            chain.setSpeed(30);
        }
        Phone.sleep(300);
        assertEquals(40, chain.getSpeed());
        synchronized (MainMidlet.screen) {
            // Adds the difference so the score is exactly 350 whatever it was before, then speed
            // 3000 ends the round.
            GameScreen.addScore(350 - GameScreen.getScore());
            chain.setSpeed(3000);
        }
        Phone.waitForMessage(game);
        Phone.leave(game);
        Phone.waitFor(27);
        assertEquals(350, scores[2][0]);
        assertEquals(300, scores[3][0]);
        assertEquals(200, scores[4][0]);
        assertEquals(500, scores[0][0]);
        // DataInputStream reads big-endian, so bytes 8 to 11 of "hs" give the third int, 350.
        assertEquals(350, new java.io.DataInputStream(new java.io.ByteArrayInputStream(Display2.loadRecord("hs"), 8, 4)).readInt());
        Phone.back(0);
    }

    @Test
    public void timedRoundsEndAfter180Seconds() throws Exception {
        GameScreen game = Phone.play(0, 2);
        synchronized (MainMidlet.screen) {
            Phone.chains(game)[0].setSpeed(0);
            // At 179 s elapsed, no message shows within 500 ms, but one appears later and the
            // chain stops.
            Phone.set(game, "timeElapsedMs", 179000);
        }
        Phone.sleep(500);
        assertNull(game.messageOverlay);
        Phone.waitForMessage(game);
        assertTrue(Phone.chains(game)[0].stopped);
        Phone.leave(game);
        Phone.waitFor(0);
    }

    @Test
    public void theShotsLevelEndsWonAfterTwentyShots() {
        GameScreen game = Phone.play(5, 0);
        assertEquals(5, game.getLevel());
        assertTrue(game.isShotsLevel);
        Phone.sleep(800);
        // Fires every 450 ms, up to 150 times, until 20 shots are counted. One more fire must
        // leave the count at 20; winning sets slot 6 to 1.
        for (int shot = 0; shot < 150 && ((Integer) Phone.field(game, "shotCount")).intValue() < 20; shot++) {
            Phone.press(-5);
            Phone.sleep(450);
        }
        Phone.press(-5);
        assertEquals(20, Phone.field(game, "shotCount"));
        Phone.waitForMessage(game);
        Phone.leave(game);
        Phone.waitFor(0);
        assertEquals(1, SelectionMenu.slotTypes[6]);
    }

    @Test
    public void theBonusRoundEndsWonWhenItsEnemyIsBeaten() throws Exception {
        GameScreen game = Phone.play(10, 0);
        assertTrue(game.isBonusMode);
        EnemyWave wave = (EnemyWave) Phone.field(game, "bonusTrigger");
        synchronized (MainMidlet.screen) {
            Phone.chains(game)[0].setSpeed(0);
            // stateTime is set 10 ms under 15000, then the test waits 2.5 s. A hit at y 200
            // misses, twenty hits at (120, 60) land, and the twenty-first misses. The round is
            // won, with slot 10 set to 3 and slot 11 to 1.
            Phone.set(wave, "stateTime", 14990);
        }
        Phone.sleep(2500);
        assertFalse(wave.hitAt(120 << 12, 200 << 12));
        for (int hit = 0; hit < 20; hit++) {
            synchronized (MainMidlet.screen) {
                assertTrue(wave.hitAt(120 << 12, 60 << 12));
            }
        }
        assertFalse(wave.hitAt(120 << 12, 60 << 12));
        Phone.waitForMessage(game);
        Phone.leave(game);
        Phone.waitFor(0);
        assertEquals(3, SelectionMenu.slotTypes[10]);
        assertEquals(1, SelectionMenu.slotTypes[11]);
    }
}
