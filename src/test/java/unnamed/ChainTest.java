/*
 * Drives one chain of level 3's map directly through its fields and methods. The class setup boots
 * the phone, plays slot 2 in mode 0, takes the first chain and presses -7 to reach the pause state
 * 7. Helpers lay out touching pieces by writing the chain's parallel arrays, fire a shot at a
 * piece from beside the path, and count the pieces on the board. Distances are fixed-point with 12
 * fraction bits, and pieces are laid 16 units apart.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a chain, on the branching map of level 3 while the game is paused. */
public class ChainTest {

    private static final int SIZE = 16 << 12;
    private static GameScreen game;
    private static Painter chain;

    @BeforeClass
    public static void pauseLevel3() {
        Phone.boot();
        game = Phone.play(2, 0);
        chain = Phone.chains(game)[0];
        Phone.press(-7);
        Phone.waitFor(7);
    }

    @Before
    public void still() {
        // All tests share the one chain, so each starts at speed 0 whatever the previous test set.
        chain.setSpeed(0);
    }

    // pieces of these types touching, the last one at the start of the path
    private static void lay(int... types) {
        // Only count and the first entries are rewritten; entries past count keep earlier values.
        // Index 0 gets the greatest distance, so types (0, 1, 2, 3) get distances 3, 2, 1 and 0
        // times SIZE.
        chain.count = types.length;
        for (int i = 0; i < types.length; i++) {
            chain.types[i] = types[i];
            chain.powers[i] = -1;
            chain.dist[i] = (types.length - 1 - i) * SIZE;
        }
    }

    // a shot of a type flying at the rear half of piece k from 20 px beside the path
    private static boolean shoot(int k, int type) {
        Path path = game.board.getFrame(0);
        // d is the path sample four whole units behind the piece's distance. Because d - 1 must be
        // a valid index, the piece needs a distance of at least 5 units.
        int d = (chain.dist[k] >> 12) - 4;
        int x = path.startXs[d];
        int y = path.startYs[d];
        // The normal is the central difference of the neighbouring samples turned a quarter turn,
        // as (-dy, dx), cut to whole units.
        int nx = -(path.startYs[d + 1] - path.startYs[d - 1]) >> 12;
        int ny = (path.startXs[d + 1] - path.startXs[d - 1]) >> 12;
        long length = MathUtil.approxHypot(nx, ny);
        // Scales the normal to 20 units and starts the shot there, aimed at the path point. For
        // example, a normal (3, 4) of length about 5 moves the start by (12, 16) units.
        return chain.land(x + (int) (nx * (20 << 12) / length), y + (int) (ny * (20 << 12) / length), x, y, type, false);
    }

    // the pieces on the board
    private static void assertChain(int... types) {
        int count = 0;
        // Stops at the first piece with a negative distance, so that piece and all after it count
        // as off the board.
        while (count < chain.count && chain.dist[count] >= 0) {
            count++;
        }
        assertEquals(types.length, count);
        for (int i = 0; i < types.length; i++) {
            assertEquals("piece " + i, types[i], chain.types[i]);
        }
    }

    @Test
    public void aShotJoinsTheChainBehindThePieceItHits() {
        lay(0, 1, 2, 3);
        // The shot of type 1 hits piece 2 (type 2) and is put in behind it, before the type 3
        // piece. Neighbouring pieces stay exactly SIZE apart.
        assertTrue(shoot(2, 1));
        assertChain(0, 1, 2, 1, 3);
        assertEquals(chain.dist[3] + SIZE, chain.dist[2]);
        assertEquals(chain.dist[1] + SIZE, chain.dist[0]);
    }

    @Test
    public void threeOfATypePopAndTwoStay() {
        int score = GameScreen.getScore();
        // Shooting a 0 into 1,0,0,1 makes three 0s, which pop and add 30 to the score. Shooting a
        // 0 into 1,0,2 only makes a pair, so nothing pops.
        lay(1, 0, 0, 1);
        shoot(1, 0);
        assertChain(1, 1);
        assertEquals(score + 30, GameScreen.getScore());
        lay(1, 0, 2);
        shoot(1, 0);
        assertChain(1, 0, 0, 2);
    }

    @Test
    public void aGapWhoseEndsMatchClosesAndPopsAsACombo() {
        lay(2, 0, 0, 0, 2);
        // Moves pieces 0 and 1 forty units ahead, opening a gap after piece 1. Recolouring piece 2
        // to type 1 gives the gap ends types 0 and 1, so ten updates later the gap is still
        // exactly 40 units.
        chain.dist[0] += 40 << 12;
        chain.dist[1] += 40 << 12;
        chain.types[2] = 1;
        for (int i = 0; i < 10; i++) {
            chain.update(50);
        }
        assertEquals(chain.dist[2] + SIZE + (40 << 12), chain.dist[1]);
        int bonus = game.bonusScore;
        // Shooting a 1 at piece 3 pops three 1s and leaves 2,0,0,0,2, with a gap between pieces 1
        // and 2 whose ends are both 0. The updates close that gap, the three 0s pop, and the bonus
        // score rises.
        lay(2, 0, 1, 1, 0, 0, 2);
        shoot(3, 1);
        assertChain(2, 0, 0, 0, 2);
        assertTrue(chain.dist[1] > chain.dist[2] + SIZE);
        for (int i = 0; i < 10; i++) {
            chain.update(50);
        }
        assertChain(2, 2);
        assertTrue(game.bonusScore > bonus);
    }

    @Test
    public void theHoleSwallowsTheHeadAndCountsIt() {
        lay(0, 1);
        // Puts the head one fixed-point step past the route's end. A single update removes it,
        // leaves the type 1 piece, and counts one swallowed piece.
        chain.dist[0] = chain.routeLength + 1;
        chain.update(10);
        assertChain(1);
        assertEquals(1, Phone.field(game, "swallowedCount"));
    }

    @Test
    public void aSwitchTurnsTheRouteOnlyWhileNoPieceIsPastTheJunction() {
        Path start = game.board.getFrame(0);
        int length = chain.routeLength;
        lay(0);
        // With the head on the last sample of the start path, that path is busy; at 100 units it
        // is not. Flipping its cursor and refreshing changes the route length, and flipping back
        // restores the old length.
        chain.dist[0] = (start.count - 1) << 12;
        assertTrue(chain.isBusy(start));
        chain.dist[0] = 100 << 12;
        assertFalse(chain.isBusy(start));
        start.setCursor(1 - start.cursor);
        chain.refresh();
        assertTrue(chain.routeLength != length);
        start.setCursor(1 - start.cursor);
        chain.refresh();
        assertEquals(length, chain.routeLength);
    }
}
