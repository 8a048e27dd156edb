/*
 * Runs one round of a launcher game. Pieces are fired from the board's base point and fly in
 * fixed-point coordinates with 12 fractional bits across a 240x320 screen, where they land on,
 * bounce off or act on the Painter movers that follow the board's closed paths. startStage must
 * run stages 0 to 8 in order, because each later stage uses what an earlier one built; after that,
 * update advances time, paint draws and onKey takes input. Message boxes form a state machine:
 * update dispatches a pendingAction number into a SelectionMenu overlay, and when that box is
 * dismissed, lastAction picks the next state or the value update returns. Pieces waiting to be
 * fired sit in the slotTypes queue, whose cursor slotCount separates slots owned by flying objects
 * from the slot to fire next; the objX to objPinned arrays hold the flying objects. Score, hint
 * bits, achievement flags and per-level progress are static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * Velocities are in fixed-point units per 1024 ms, multiplied by the screen scale; negative y
     * is up the screen. startStage(0) recomputes these fields, but the lane tables below copy the
     * values taken at class initialisation, so only the time-stop launch reads the recomputed
     * startSpeedX and brakeSpeedY.
     */
    private static int startSpeedX = (0) * MathUtil.getScreenScale();
    private static int startSpeedY = (-300) * MathUtil.getScreenScale();
    private static int sideSpeedX = (60) * MathUtil.getScreenScale();
    private static int sideSpeedY = (-280) * MathUtil.getScreenScale();
    /**
     * Vertical speed of the single straight-up object fired while time is stopped.
     */
    private static int brakeSpeedY = (-1000) * MathUtil.getScreenScale();

    /**
     * Indexed by lane: lane 0 goes straight up, and lanes 1 and 2 lean right and left by the same
     * amount. laneOffsets shifts each lane's start by that many pixels along x. A triple launch
     * uses all three lanes; a normal launch uses only lane 0.
     */
    private static final int[] laneVelocityX = {startSpeedX, sideSpeedX, -sideSpeedX};
    private static final int[] laneVelocityY = {startSpeedY, sideSpeedY, sideSpeedY};
    private static final int[] laneOffsets = {0, 5, -5};

    /**
     * Mover speeds with the 12 fractional bits of the scaled product dropped. chainStartSpeed
     * seeds each Painter, and in gameMode 1 each speed-up adds chainSpeedStep until chainMaxSpeed
     * is reached.
     */
    private static int chainStartSpeed = (30 * MathUtil.getScreenScale()) >> 12;
    private static int chainMaxSpeed = (80 * MathUtil.getScreenScale()) >> 12;
    private static int chainSpeedStep = (10 * MathUtil.getScreenScale()) >> 12;

    // endless mode: interval after which every mover speeds up
    private static int speedUpIntervalMs = 60000;
    /**
     * Milliseconds since the last mode 1 speed-up. It is cleared each time it passes
     * speedUpIntervalMs, and also by resetGame.
     */
    private int speedUpTimer;
    /**
     * Set in stage 5 for levels whose kind index (level % slotKindCount) is 5. On these levels the
     * player gets exactly 20 launches, and the number left is the HUD info text.
     */
    public boolean isShotsLevel;
    /**
     * Set in stage 5 for kind index 10; that stage also creates the EnemyWave in bonusTrigger.
     */
    public boolean isBonusMode;
    private int shotCount;
    private int shotsLevelMs;
    /**
     * Grace period that starts once all 20 shots are used and nothing is still flying. When it
     * runs out, the round ends as won.
     */
    private int countdownMs;

    /**
     * Held-key bits, set on press and cleared on release. Bits 1 and 2 rotate the board one way or
     * the other while held, and bit 16 skips the overlay opening animation.
     */
    private int keyFlags;
    /**
     * Key type saved from a keyCode 3 event, or -1 when none is saved. update clears it, and
     * returns 1 when the saved type was 9.
     */
    private int pendingKey = -1;

    /**
     * The state most recently dispatched by update. It chooses the follow-up state when the box is
     * dismissed, the soft keys in showResult and the extra drawing in paint.
     */
    private int lastAction;
    /**
     * State number waiting for update to dispatch, or -1. It is static so that static helpers such
     * as queueHint and setPendingAction can set it.
     */
    private static int pendingAction;
    /**
     * Milliseconds gathered across update calls; the game steps only once at least 16 have built
     * up.
     */
    private int tickAccumulator;

    /**
     * Non-null while a message box is open. While it is, update runs the opening animation instead
     * of the game timers and movers.
     */
    public SelectionMenu messageOverlay;
    /**
     * Opening progress of the box in milliseconds, from 0 to 500. paint scales the box by
     * progress/500 and draws its contents only at exactly 500.
     */
    private int overlayProgress;
    /**
     * When true, paint keeps drawing the board behind an open box; showResult and onHide set it.
     */
    private boolean repaintNeeded;
    private boolean debugKeysOn;
    /**
     * Result of recording the level percentage on a mode 0 win. After the summary, a true value
     * routes to the new-record state 8.
     */
    private boolean hasNewRecord;
    /**
     * Asks the next update that is not dispatching a state to run showResult once.
     */
    private boolean resetPending;

    /**
     * Shared mode number. Mode 0 records level percentages and unlocks the next level, mode 1
     * speeds movers up every interval, and mode 2 ends the round when timeLimitMs runs out.
     */
    public static int gameMode;
    /**
     * Set to 1 by resetTimer. onRoundEnd in mode 2 moves lapIndex to it, and after a mode 2
     * summary, lapIndex equal to it leads to state 5.
     */
    private int defaultSlot;
    private int lapIndex;
    /**
     * Mode 2 stores the score at the end of each round at lapIndex. setGameMode with mode 2 clears
     * all four entries.
     */
    private int[] lapTimes = new int[4];

    /**
     * Bit set of hints already queued, one bit per hint. It is kept across rounds and can be read
     * or restored through getShownHints and setShownHints.
     */
    private static int shownHints;
    /**
     * Text shown by state 11; queueHint looks it up.
     */
    private static String pendingMessage;
    /**
     * A hint queued while a box is open waits here, and update queues it again once the game runs
     * without a box. Only one hint can wait, so a later deferred hint replaces an earlier one.
     */
    private static boolean deferHint;
    private static int deferredHint;
    /**
     * Mirrors whether a message box is open, so that static queueHint can tell. startStage(0) sets
     * it early, which makes hints queued while loading wait.
     */
    private static boolean inOverlay;

    /**
     * One byte per achievement, 13 in all; 1 means unlocked.
     */
    private static byte[] unlockedStates = new byte[13];
    /**
     * Achievement index shown by state 9; paint draws its sprite at the top of the box.
     */
    private short shownAchievement;
    /**
     * Rounds won in a row. A loss resets it, and the fifth win in a row grants achievement 5.
     */
    private int winStreak;
    /**
     * Mode 0 wins with nothing swallowed, not counting shots levels; the tenth grants achievement
     * 6.
     */
    public int cleanWins;
    public int unusedCounter;
    /**
     * Number of pinShot calls; the thirtieth grants achievement 7.
     */
    private int lockHoldCount;

    /**
     * Per-level flags for all 44 levels. endlessScored marks mode 1 rounds ended with a positive
     * score, and timedWon marks mode 2 wins; both feed the all-levels achievements in onRoundEnd.
     */
    private static byte[] endlessScored;
    private static byte[] timedWon;
    /**
     * Queue of granted achievements not yet shown, with the newest at index 0 and -1 in empty
     * entries. grantAchievement pushes at the front, and state 9 pops from the front.
     */
    private byte maxSlots = 16;
    private short[] newAchievements = new short[maxSlots];

    /**
     * Blinking title text shown after a command or a success. titleVisible toggles every 250 ms of
     * game time counted in titleElapsed, and paint stops showing the title 2000 ms of wall time
     * after titleStartMs.
     */
    private String title;
    private long titleStartMs;
    private int titleElapsed;
    /**
     * Game time for the blink of the HUD power-up icon; paint toggles blinkVisible and clears this
     * every 150 ms.
     */
    private int blinkTimer;
    private boolean titleVisible;
    private boolean blinkVisible;
    private boolean titleShowing;
    // x position of the title text
    private int titleX;
    private int titleY;

    // sprites
    private Animation barSprite;
    public Sprite board;
    /**
     * One Painter per closed path of the board, created in stage 5.
     */
    private Painter[] movers;
    private ObjectManager scene;
    private Animation[] hudSprites;
    private EnemyWave bonusTrigger;

    // moving objects on screen
    private int[] objX;
    private int[] objY;
    private int[] objDx;
    private int[] objDy;
    /**
     * A pinned object takes the bouncing path without having its motion reflected, and it is drawn
     * with pinIcon.
     */
    private boolean[] objPinned;
    private int objCount;

    // queued slot types
    private int[] slotTypes;
    /**
     * slotOwner[i] is the slotTypes index that object i was fired from. slotCount drops only when
     * the last object owning a slot is removed.
     */
    private int[] slotOwner;
    private int slotCount;

    /**
     * Counts down from 400 ms after each launch. Another launch, and the launcher preview, wait
     * until it is zero or less.
     */
    private int spawnCooldown;

    /**
     * Handles returned by ResourceManager.create in stages 6 and 7. baseIcon and bonusIcon are
     * created only from level 7 (levelThresholds[3]), and pinIcon only when ObjectManager has an
     * icon id.
     */
    private int timerIcon;
    private int coinIcon;
    private int pinIcon;
    private int baseIcon;
    public int arrowIcon;
    private int bonusIcon;

    // game state
    private int level;
    private static int totalScore;
    private int backgroundColor;
    /**
     * Power-up times in milliseconds, counted down in update only while no box is open. speedTimer
     * > 0 doubles object movement, shieldTimer > 0 keeps unpinned -2 shots alive, and
     * timeStopTimer > 0 turns launches into -3 bonus shots.
     */
    private int speedTimer;
    /**
     * Triple launches left. Each launch decrements it, and it may drop below zero, which still
     * means single launches.
     */
    private int tripleShots;
    private int shieldTimer;
    private int timeStopTimer;
    /**
     * Last command index from onCommand, which is also the levelSprites index of the HUD power-up
     * icon; -1 when there is none.
     */
    private int selectedAction;
    /**
     * Pieces swallowed this round, and the number that ends the round as lost. A limit of -1
     * leaves the HUD text unchanged and is excluded from achievement 8.
     */
    private int swallowedCount;
    private int swallowLimit;
    /**
     * Round statistics shown by the summary state 6. playedMs grows only while no box is open, and
     * it is turned into seconds in place when the summary is built.
     */
    private int maxCombo;
    private int moveCount;
    private int playedMs;
    private String levelName;
    /**
     * Two-digit text in the top-right HUD box, such as shots left or swallows left, set through
     * setInfoText.
     */
    private String infoText;

    public static boolean redrawFlag;

    // index 6 has no sprite
    private static final int[] spriteIds = {131129, 131130, 131131, 131132, 131133, 131134, -1, 131135, 131136, 131137};
    /**
     * spriteEnabled and levelThresholds cover indices 0 to 8. Stage 4 loads sprite i only when it
     * is enabled and level has reached levelThresholds[i], and it loads index 9 whenever level
     * reaches levelThresholds[0].
     */
    private static final boolean[] spriteEnabled = {true, true, true, true, true, true, false, true, true};
    private Animation[] levelSprites;
    private static final int[] levelThresholds = {1, 3, 4, 7, 8, 10, 11, 14, 16};
    /**
     * Per level group (level / slotKindCount), the chance out of 1000 that chooseSpawnSprite picks
     * a sprite.
     */
    private static final int[] spawnChances = {30, 45, 60, 60};

    private BitmapFont font;

    private BitmapFont smallFont;

    /**
     * Mode 2 time limit (180 000 ms after resetTimer) and the game time counted against it. The
     * round ends as won once the elapsed time exceeds the limit.
     */
    private int timeLimitMs;
    private int timeElapsedMs;

    public int bonusScore;

    /**
     * Each construction replaces the static per-level arrays with 44 zeroed entries. It then
     * clears the achievements and streak counters through resetState.
     */
    public GameScreen(BitmapFont font, BitmapFont smallFont) {
        this.font = font;
        this.smallFont = smallFont;

        endlessScored = new byte[44];
        timedWon = new byte[44];

        resetState();
    }

    // ================================================================
    // SETTERS / ACCESSORS
    // ================================================================
    public final void setGameMode(int mode, int level) {
        clearOverlay();
        gameMode = mode;
        if (mode == 0) {
            setLevel(level);
        } else if (gameMode == 1) {
            setLevel(level);
        } else if (gameMode == 2) {
            setLevel(level);
            lapIndex = 0;
            for (int i = 0; i < lapTimes.length; i++) {
                lapTimes[i] = 0;
            }
        }
    }

    /**
     * Used for mode 2: a 180-second limit, the same figure that the time-limit message in state 4
     * shows.
     */
    public final void resetTimer() {
        defaultSlot = 1;
        timeLimitMs = 180 * 1000;
    }

    /**
     * Also tells SelectionMenu which level is in play.
     */
    public final void setLevel(int level) {
        this.level = level;
        SelectionMenu.setUnlocked(level);
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Ends every timed power-up and clears mover bonuses. Special (negative) types at or after
     * slotCount are replaced with the best current type, so a new command starts from ordinary
     * pieces. Entries below slotCount keep their values, because flying objects still look them
     * up.
     */
    private void resetSlots() {
        speedTimer = 0;
        tripleShots = 0;
        shieldTimer = 0;
        if (slotTypes != null) {
            for (int i = slotCount; i < slotTypes.length; i++) {
                if (slotTypes[i] < 0) {
                    slotTypes[i] = pickBestSlotType();
                }
            }
        }
        timeStopTimer = 0;
        if (movers != null) {
            for (int i = 0; i < movers.length; i++) {
                movers[i].clearBonus();
            }
        }
    }

    // ================================================================
    // LOADING STAGES
    // ================================================================
    public final void startStage(int stage) {
        if (stage == 0) {
            // reset physics params
            chainStartSpeed = (30 * MathUtil.getScreenScale()) >> 12;
            chainMaxSpeed = (80 * MathUtil.getScreenScale()) >> 12;
            chainSpeedStep = (10 * MathUtil.getScreenScale()) >> 12;
            startSpeedX = (0) * MathUtil.getScreenScale();
            startSpeedY = (-300) * MathUtil.getScreenScale();
            sideSpeedX = (60) * MathUtil.getScreenScale();
            sideSpeedY = (-280) * MathUtil.getScreenScale();
            brakeSpeedY = (-1000) * MathUtil.getScreenScale();
            inOverlay = true;
        } else if (stage == 1) {

        } else if (stage == 2) {
            scene = new ObjectManager(this);
            barSprite = new Animation(131099);
        } else if (stage == 3) {
            // build the slot icon set
            ObjectManager.clearIconIds();
            int count = 0;
            int[] fixedIds = new int[4];
            fixedIds[count++] = 131100;
            fixedIds[count++] = 131101;
            fixedIds[count++] = 131102;
            fixedIds[count++] = 131103;
            int[] lateIds = {131105, 131106, 131107, 131108, 131109, 131110};
            // Bonus-kind levels reserve one more place for the extra icon added below.
            if (level % SelectionMenu.slotKindCount == 10) {
                count++;
            }
            // the share of late icons grows with the level
            int percent = 20 + level * 80 / 44;
            // The late icons are two plus a share of the rest, and the share runs from 20% at
            // level 0 to 98% at level 43 (20 + 43 * 80 / 44). For example, with 9 piece types at
            // level 22 this gives 6 * 60 / 100 + 2 = 5. The result must not exceed the six lateIds
            // entries.
            int lateCount = (Painter.pieceTypes.length - 1 - 2) * percent / 100 + 2;
            int total = count + lateCount;
            int[] ids = null;
            int idx = 0;
            if (total > 0) {
                ids = new int[total];
                idx = 0;
            }
            int i = 0;
            if (ids != null) {
                for (i = 0; i < fixedIds.length; i++) {
                    ids[idx++] = fixedIds[i];
                }
            }
            if (level % SelectionMenu.slotKindCount == 10) {
                ids[idx++] = 131104;
            }
            for (i = 0; i < lateCount; i++) {
                ids[idx++] = lateIds[i];
            }
            if (ids != null) {
                EffectManager.getInstance().loadImages(ids);
            }
        } else if (stage == 4) {
            // Level number shown to the player, one-based and padded to two digits: level 4 gives
            // "05".
            levelName = formatNumber(level + 1, 2);
            board = new Sprite(scene, level);
            board.load(65537 + level);
            backgroundColor = board.getBackgroundColor();

            levelSprites = new Animation[spriteIds.length];
            // The loop stops before the last entry, which has no enabled flag or threshold of its
            // own and is handled just after.
            for (int i = 0; i < levelSprites.length - 1; i++) {
                if (spriteEnabled[i] && level >= levelThresholds[i]) {
                    levelSprites[i] = new Animation(spriteIds[i]);
                }
            }
            if (level >= levelThresholds[0]) {
                levelSprites[levelSprites.length - 1] = new Animation(spriteIds[levelSprites.length - 1]);
            }
        } else if (stage == 5) {
            // create a mover for each closed path
            int discCount = 0;
            int i = 0;
            Path path = null;
            // The first pass only counts closed paths to size the array. The second pass creates a
            // Painter for each of them, passing the path's frame index.
            for (i = 0; i < board.getFrameCount(); i++) {
                path = board.getFrame(i);
                if (path.closed) {
                    discCount++;
                }
            }
            movers = new Painter[discCount];
            discCount = 0;
            // Kind 5 is the 20-shot level and kind 10 the bonus level; the assignment inside the
            // if also sets isBonusMode.
            int typeIndex = level % SelectionMenu.slotKindCount;
            isShotsLevel = typeIndex == 5;
            if (isBonusMode = (typeIndex == 10)) {
                bonusTrigger = new EnemyWave(this);
                if (!hasFlag(131072)) {
                    queueHint(131072);
                }
            }
            for (i = 0; i < board.getFrameCount(); i++) {
                path = board.getFrame(i);
                if (path.closed) {
                    if (gameMode == 0) {
                        // In mode 0, a normal level passes the board's piece count and speed.
                        // Shots and bonus levels pass -1 for the count, and shots levels also pass
                        // -1 for the speed. Other modes always pass -1 for the count.
                        movers[discCount++] = new Painter(i, chainStartSpeed, this, isShotsLevel || isBonusMode ? -1 : board.getPieceCount(), isShotsLevel ? -1 : board.getSpeed());
                    } else {
                        movers[discCount++] = new Painter(i, chainStartSpeed, this, -1, board.getSpeed());
                    }
                }
            }
            // Shots levels hide the board and start the info text at 20 shots.
            if (this.isShotsLevel) {
                board.hide();
                setInfoText(20);
            }
            // First-time mode hints. If inOverlay is still set from stage 0, these wait, and only
            // the last hint waiting is kept.
            if (gameMode == 2 && !hasFlag(524288)) {
                queueHint(524288);
            }
            if (gameMode == 1 && !hasFlag(262144)) {
                queueHint(262144);
            }
            if (gameMode == 0 && !hasFlag(1048576)) {
                queueHint(1048576);
            }
        } else if (stage == 6) {
            // Launcher icons sit at the board's base point.
            coinIcon = ResourceManager.getInstance().create(131191, board.getBaseX(), board.getBaseY());
            ResourceManager.getInstance().activate(coinIcon);
            if (level >= levelThresholds[3]) {
                baseIcon = ResourceManager.getInstance().create(131192, board.getBaseX(), board.getBaseY());
                ResourceManager.getInstance().activate(baseIcon);
                bonusIcon = ResourceManager.getInstance().create(131193, board.getBaseX(), board.getBaseY());
                ResourceManager.getInstance().activate(bonusIcon);
            }
            arrowIcon = ResourceManager.getInstance().create(131194, board.getBaseX(), board.getBaseY());
            ResourceManager.getInstance().activate(arrowIcon);
            if (ObjectManager.getIconId() != -1) {
                pinIcon = ResourceManager.getInstance().create(131195, 0, 0);
                ResourceManager.getInstance().activate(pinIcon);
            }
            // init slots and objects
            objX = new int[15];
            objY = new int[15];
            objCount = 0;
            slotTypes = new int[7];
            objDx = new int[15];
            objDy = new int[15];
            objPinned = new boolean[15];
            slotOwner = new int[15];
            slotCount = 0;
            refillSlots();
            resetSlots();
            selectedAction = -1;
        } else if (stage == 7) {
            ResourceManager rm = ResourceManager.getInstance();
            timerIcon = rm.create(131196, 10, 10);
            rm.activate(timerIcon);
            int ptrn = 0;
            // Pairs of resource id and instance count: 16 of the first and 8 of the second, each
            // created at the origin and activated.
            int[] resAndCounts = {131197, 16, 131198, 8};
            for (ptrn = 0; ptrn < resAndCounts.length; ptrn += 2) {
                for (int k = 0; k < resAndCounts[ptrn + 1]; k++) {
                    int id = rm.create(resAndCounts[ptrn], 0, 0);
                    rm.activate(id);
                }
            }
            // Ends ResourceManager loading once all the icons of stages 6 and 7 exist.
            ResourceManager.getInstance().finishLoading();
        } else if (stage == 8) {
            // HUD: top-left score box, top-right info box
            hudSprites = new Animation[gameMode == 2 ? 3 : 2];
            hudSprites[0] = new Animation(131199);
            // The info box sprite differs on shots levels.
            hudSprites[1] = new Animation(this.isShotsLevel ? 131201 : 131200);
            if (gameMode == 2) {
                hudSprites[2] = new Animation(131202);
            }
        }
    }

    // ================================================================
    // LEVEL HELPERS
    // ================================================================
    private void setInfoText(int mode) {
        // -1 means there is no value to show and leaves the text as it was. Any other value
        // becomes two digits, so 7 shows as "07".
        if (mode == -1) {
            return;
        }
        infoText = formatNumber(mode, 2);
    }

    /**
     * Returns the piece type of the mover with the most remaining, taking the first one on a tie.
     * When every mover has nothing remaining, or there are no movers, it returns type 0. For
     * example, remaining values of 0, 5 and 5 pick the second mover.
     */
    private int pickBestSlotType() {
        int maxScore = 0;
        int bestSlot = 0;
        for (int i = 0; i < movers.length; i++) {
            if (maxScore < movers[i].getRemaining()) {
                maxScore = movers[i].getRemaining();
                bestSlot = i;
            }
        }
        if (maxScore > 0) {
            return movers[bestSlot].getPieceType();
        }
        return 0;
    }

    /**
     * Deletes flying object idx by shifting later entries down one place. If no other object came
     * from the same slot, that slot is removed from the queue, the queue gets the best type at its
     * end, slotCount drops by one and the owners above it are renumbered. Example: with owners 0,
     * 0 and 1, removing one owner-0 object keeps slot 0; removing the other drops slot 0, and the
     * last object's owner becomes 0.
     */
    private void removeObject(int idx) {
        int ownerSlot = slotOwner[idx];
        int j = 0;
        // Entries before idx keep their index, which is why moveObjects walks from the last object
        // down.
        for (j = idx + 1; j < objCount; j++) {
            objPinned[j - 1] = objPinned[j];
            objDx[j - 1] = objDx[j];
            objDy[j - 1] = objDy[j];
            objX[j - 1] = objX[j];
            objY[j - 1] = objY[j];
            slotOwner[j - 1] = slotOwner[j];
        }
        objCount--;
        boolean slotStillUsed = false;
        for (j = 0; j < objCount; j++) {
            if (slotOwner[j] == ownerSlot) {
                slotStillUsed = true;
                break;
            }
        }
        if (!slotStillUsed) {
            for (j = ownerSlot + 1; j < slotTypes.length; j++) {
                slotTypes[j - 1] = slotTypes[j];
            }
            slotTypes[slotTypes.length - 1] = pickBestSlotType();
            slotCount--;
            for (j = 0; j < objCount; j++) {
                if (slotOwner[j] > ownerSlot) {
                    slotOwner[j]--;
                }
            }
        }
        if (objCount < 0) {
            objCount = 0;
        }
    }

    /**
     * Advances every flying object by dt milliseconds, checks it against the scene and then
     * handles it by its slot's type. An object is removed when it lands, hits, expires or leaves
     * the screen. The loop runs from the last object down, so removeObject, which only shifts
     * later entries, never moves an object not yet visited.
     */
    private void moveObjects(int dt) {
        for (int i = objCount - 1; i >= 0; i--) {
            int oldX = objX[i];
            int oldY = objY[i];
            // Velocity times dt divided by 1024, in fixed point. A dy of -1228800 with dt 20 moves
            // -24000, about 5.9 pixels up. update caps dt at 333, which bounds the product.
            int dx = objDx[i] * dt >> 10;
            int dy = objDy[i] * dt >> 10;
            int doubleSpeed = 0;
            if (speedTimer > 0) {
                doubleSpeed = 1;
            }
            // An active speed power-up doubles the step by shifting it left once.
            objX[i] += dx << doubleSpeed;
            objY[i] += dy << doubleSpeed;

            // The hit radius follows the slot type: -3 uses the width of the bonus icon in fixed
            // point, and other negative types use type 0. -1 also flags the landing as enlarged.
            int slotVal = slotTypes[slotOwner[i]];
            boolean enlarged = slotVal == -1;
            int type = slotVal;
            if (slotVal < 0 && type != -3) {
                type = 0;
            }
            int hitR = (type == -3) ? ResourceManager.getInstance().get(bonusIcon).getWidth() << 12 : Painter.getRadius(type);
            // sweepHit may call back into this class and remove the object. A changed objCount
            // shows that, and the rest of the handling is skipped for that object.
            int objCountBefore = objCount;
            scene.sweepHit(oldX, oldY, objX[i], objY[i], hitR, i);
            if (objCountBefore != objCount) {
                continue;
            }
            // a pinned object always takes the bouncing path
            int mode = objPinned[i] ? -2 : slotVal;
            switch (mode) {
                case -5:
                case -4: {
                    // -1248 means no mover was hit
                    int dmg = -1248;
                    // The loop stops at the first mover hit. After a hit, the object is removed
                    // below, since dmg is then no longer -1248.
                    for (int j = 0; j < movers.length; j++) {
                        dmg = movers[j].hitTest(oldX, oldY, objX[i], objY[i], 0);
                        if (dmg == -1248) {
                            continue;
                        }
                        if (mode == -4) {
                            // capture the slot type at the landing point
                            int landType = movers[j].getPieceType();
                            int tx = objX[i];
                            int ty = objY[i];
                            for (int k = 0; k < movers.length; k++) {
                                movers[k].convert(tx, ty, landType);
                            }
                            // Also puts the captured type into the next queued slot, so the
                            // following shot carries it.
                            slotTypes[slotCount + 1] = landType;
                        } else {
                            for (int k = 0; k < movers.length; k++) {
                                movers[k].applyBomb(dmg);
                            }
                        }
                        break;
                    }
                    // A miss inside the screen, widened by a type-0 radius, keeps the object
                    // flying with a trail effect; a miss outside it removes the object.
                    if (dmg == -1248 && objY[i] >= -Painter.getRadius(0) && objX[i] >= -Painter.getRadius(0)
                            && objY[i] <= (320 << 12) + Painter.getRadius(0) && objX[i] <= (240 << 12) + Painter.getRadius(0)) {
                        EffectManager.getInstance().emit(objX[i] >> 12, objY[i] >> 12, 0, dt, 2);
                        break;
                    }
                    removeObject(i);
                    break;
                }
                case -3: {
                    // A time-stop bonus lives only while the time stop lasts.
                    if (timeStopTimer <= 0) {
                        removeObject(i);
                        break;
                    }
                    boolean collected = false;
                    // Asks each mover in turn to catch the bonus, and the empty loop body stops at
                    // the first catch. A caught bonus, or one that has left the screen, is
                    // removed.
                    for (int j = 0; j < movers.length && !(collected = movers[j].catchBonus(objDx[i], objDy[i], oldX, oldY, objX[i], objY[i], ResourceManager.getInstance().get(bonusIcon).getWidth() << 12)); j++) { }
                    if (!collected && objY[i] >= -Painter.getRadius(0) && objX[i] >= -Painter.getRadius(0)
                            && objY[i] <= (320 << 12) + Painter.getRadius(0) && objX[i] <= (240 << 12) + Painter.getRadius(0)) {
                        break;
                    }
                    removeObject(i);
                    break;
                }
                case -2: {
                    // Pinned objects leave an effect on every step and always continue; unpinned
                    // ones need an active shield to stay.
                    if (objPinned[i]) {
                        EffectManager.getInstance().emit(objX[i] >> 12, objY[i] >> 12, 0, dt, 4);
                    } else if (shieldTimer <= 0) {
                        removeObject(i);
                        break;
                    }
                    for (int j = 0; j < movers.length; j++) {
                        // Tries each mover until one reflects the object, which then takes the
                        // returned velocity and position. Pinned objects keep their own motion.
                        // Leaving the screen removes the object.
                        int[] reflect = movers[j].bounce(objDx[i], objDy[i], oldX, oldY, objX[i], objY[i], Painter.getRadius(0), objPinned[i]);
                        if (objY[i] < -Painter.getRadius(0) || objX[i] < -Painter.getRadius(0) || objY[i] > (320 << 12) + Painter.getRadius(0) || objX[i] > (240 << 12) + Painter.getRadius(0)) {
                            removeObject(i);
                            break;
                        }
                        if (reflect != null && !objPinned[i]) {
                            objDx[i] = reflect[0];
                            objDy[i] = reflect[1];
                            objX[i] = reflect[2];
                            objY[i] = reflect[3];
                            break;
                        }
                    }
                    break;
                }
                case -1:
                    // Type -1 lands as piece type 0, with enlarged still set from above, and then
                    // falls into the default case.
                    slotVal = 0;
                default: {
                    boolean landed = false;
                    // Offers the object to each mover in turn, and the first to accept it ends the
                    // search. A landed object, or one off the screen, is removed; otherwise it
                    // leaves a trail.
                    for (int j = 0; j < movers.length && !(landed = movers[j].land(oldX, oldY, objX[i], objY[i], slotVal, enlarged)); j++) { }
                    if (!landed && objY[i] >= -Painter.getRadius(slotVal) && objX[i] >= -Painter.getRadius(slotVal)
                            && objY[i] <= (320 << 12) + Painter.getRadius(slotVal) && objX[i] <= (240 << 12) + Painter.getRadius(slotVal)) {
                        EffectManager.getInstance().emit(objX[i] >> 12, objY[i] >> 12, 0, dt, 2);
                    } else {
                        removeObject(i);
                    }
                    break;
                }
            }
            // Only an object still present after all of the above can be taken by the bonus
            // trigger.
            if (objCountBefore == objCount && this.bonusTrigger != null && this.bonusTrigger.hitAt(objX[i], objY[i])) {
                removeObject(i);
            }
        }
    }

    /**
     * True when the area of any mover holds the point.
     */
    public final boolean isBlocked(int x, int y) {
        for (int i = 0; i < movers.length; i++) {
            if (movers[i].contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the queued slots after the next one, from slotCount + 2 on. An ordinary type that no
     * mover still has is replaced with the best type. Special types, and the current and next
     * slots, stay as they are, so what the player sees does not change.
     */
    public final void adjustSlotsAhead() {
        boolean valid = false;
        int i = 0;
        for (i = slotCount + 2; i < slotTypes.length; i++) {
            if (slotTypes[i] >= 0) {
                valid = false;
                for (int j = 0; j < movers.length && !(valid = movers[j].hasType(slotTypes[i])); j++) { }
                if (!valid) {
                    slotTypes[i] = this.pickBestSlotType();
                }
            }
        }
    }

    /**
     * Fills every slot with the best type. With mover state unchanged in between, all 7 slots get
     * the same type.
     */
    public final void refillSlots() {
        for (int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = pickBestSlotType();
        }
    }

    // ================================================================
    // UPDATE - main game loop
    // ================================================================
    public static void setPendingAction(int stateIdx) {
        pendingAction = stateIdx;
    }

    /**
     * Advances the game by elapsedMs. A pending state is dispatched on a call of its own, which
     * opens its message and returns 0 without moving anything. Otherwise time is gathered into
     * steps of at least 16 ms and the world advances, or, while a box is open, the box opens
     * further and its dismissal picks the next state. Returns 0 to keep going, 1 for a saved key
     * of type 9, and 2, 3 or 4 at the end-of-round exits chosen below.
     */
    public final int update(int elapsedMs) {
        if (pendingAction != -1) {
            // state machine dispatch
            switch (pendingAction) {
                case 0:
                    clearOverlay();
                    break;
                case 1: {
                    // level intro
                    String infoMsg;
                    if (isShotsLevel) {
                        // Shots levels show the plain text the first time and afterwards the text
                        // formatted with the 20-shot count. The hint bit is set directly, without
                        // queuing a hint.
                        infoMsg = hasFlag(65536) ? Display2.format(Display2.getString(86), new String[]{Integer.toString(20)}) : Display2.getString(75);
                        shownHints |= 0x10000;
                    } else {
                        infoMsg = Display2.format(Display2.getString(85), new String[]{levelName});
                    }
                    showMessage(infoMsg, 0);
                    break;
                }
                case 2:
                    // round lost
                    Display2.vibrate();
                    showMessage(Display2.getString(87), 0);
                    redrawFlag = true;
                    break;
                case 3: {
                    // round won
                    Display2.vibrate();
                    String winMsg = Display2.getString(88);
                    showMessage(winMsg, 0);
                    if (gameMode == 0) {
                        int pct = getProgressPercent();
                        // Stores the level percentage; true means it beat the stored record.
                        hasNewRecord = SelectionMenu.recordSlotScore(level, pct);
                        // unlock the next level if it is still locked
                        int nextIdx = level + 1;
                        // A locked next level has slot type 0 in SelectionMenu; the last level,
                        // 43, has no next one.
                        if (nextIdx < 44 && SelectionMenu.slotTypes[nextIdx] == 0) {
                            SelectionMenu.unlockSlot(nextIdx);
                        }
                    }
                    redrawFlag = true;
                    break;
                }
                case 4: {
                    // time limit
                    String timeMsg = Display2.format(Display2.getString(95), new String[]{
                        Integer.toString(180)
                    });
                    showMessage(timeMsg, 0);
                    // Restarts the music, chosen by whether the mode is 0; -1 is passed through to
                    // playMusic.
                    Display2.playMusic(gameMode == 0 ? 65583 : 65584, -1);
                    break;
                }
                case 5:
                    showMessage(Display2.getString(89), 0);
                    break;
                case 6: {
                    // round summary
                    playedMs /= 1000;
                    int mins = playedMs / 60;
                    int secs = playedMs % 60;
                    String secStr = (mins > 9) ? Integer.toString(mins) : new StringBuffer().append("0").append(mins).toString();
                    secStr = new StringBuffer().append(secStr).append(":").toString();
                    secStr = new StringBuffer().append(secStr).append((secs > 9) ? Integer.toString(secs) : new StringBuffer().append("0").append(secs).toString()).toString();
                    showMessage(Display2.format(Display2.getString(93), new String[]{
                        Integer.toString(level + 1), Display2.getString(80), Integer.toString(bonusScore), Display2.getString(81), Integer.toString(maxCombo), Display2.getString(82), Integer.toString(moveCount), Display2.getString(84), secStr
                    }), 2);
                    break;
                }
                case 7: {
                    String cumMsg = Display2.format(Display2.getString(90), new String[]{
                        Integer.toString(totalScore)
                    });
                    showMessage(cumMsg, 0);
                    break;
                }
                case 8: {
                    // new record
                    String hintMsg = Display2.format(Display2.getString(91), new String[]{" "});
                    showMessage(hintMsg, 0);
                    boolean flagSet = false;
                    // Achievement 3 goes to a level finished above 99%. Achievement 4 comes when
                    // every one of the 44 levels is unlocked and no level of slot type 1 is below
                    // 100%.
                    if (!isUnlocked(3) && getProgressPercent() > 99) {
                        grantAchievement(3);
                        flagSet = true;
                    }
                    if (!isUnlocked(4)) {
                        boolean allCompleted = true;
                        for (int si = 0; si < 44; si++) {
                            if (SelectionMenu.slotTypes[si] == 0 ||
                                (SelectionMenu.slotTypes[si] == 1 &&
                                 SelectionMenu.slotPercent[si] < 100)) {
                                allCompleted = false;
                                break;
                            }
                        }
                        if (allCompleted) {
                            grantAchievement(4);
                            flagSet = true;
                        }
                    }
                    // redrawFlag ends up true only if an achievement was granted here.
                    redrawFlag = flagSet;
                    break;
                }
                case 9: {
                    // take the latest new achievement
                    short achievement = newAchievements[0];
                    if (newAchievements[0] != -1) {
                        for (int i = 0; i < maxSlots - 1; i++) {
                            newAchievements[i] = newAchievements[i + 1];
                        }
                    }
                    newAchievements[maxSlots - 1] = -1;
                    String keyMsg = "";
                    // first half: names, second half: descriptions
                    int[] names = {
                        0x60,0x61,0x62,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x6b,0x6c,0x6d,0x6e,0x6f,0x70,0x71,0x72,0x73,0x74,0x75,0x76,0x77,0x78,0x79
                    };
                    // Achievement i uses the string entries i and 13 + i of the table.
                    for (int i = 0; i < 13; i++) {
                        if (achievement == i) {
                            keyMsg = Display2.format(Display2.getString(94), new String[]{
                                Display2.getString(138),
                                Display2.getString(names[i]),
                                Display2.getString(names[(names.length >> 1) + i])
                            });
                            shownAchievement = (short) i;
                            break;
                        }
                    }
                    showMessage(keyMsg, 3);
                    break;
                }
                case 10:
                    showMessage(Display2.getString(92), 0);
                    break;
                case 11:
                    // first-time hint
                    showMessage(pendingMessage, 1);
                    redrawFlag = true;
                    break;
                case 12:
                    // State 12 opens an empty full-height box that paint fills with the map
                    // preview.
                    showMessage("", 4);
                    break;
                default:
                    break;
            }
            // Clearing keys here stops a held rotation or skip key from carrying into the new
            // state. State 0 closes the box, so its soft keys are set at once.
            lastAction = pendingAction;
            pendingAction = -1;
            this.clearKeys();
            if (lastAction == 0) {
                showResult();
            }
            return 0;
        }
        // Runs the soft-key setup that resetGame or onHide asked for.
        if (resetPending) {
            showResult();
            resetPending = false;
        }
        // A saved key of type 9 ends update with 1; any other saved key is dropped.
        if (pendingKey != -1) {
            int k = pendingKey;
            clearKeys();
            if (k == 9) {
                return 1;
            }
        }
        tickAccumulator += elapsedMs;
        // With fewer than 16 ms gathered, update waits for more.
        if (tickAccumulator < 16) {
            return 0;
        }
        int dtMs = tickAccumulator;
        // A long pause counts as at most 333 ms of game time.
        if (dtMs > 333) {
            dtMs = 333;
        }
        tickAccumulator = 0;
        // The launch cooldown runs even while a box is open.
        spawnCooldown -= dtMs;
        // power-up timers run only while no overlay is shown
        if (messageOverlay == null) {
            speedTimer -= dtMs;
            shieldTimer -= dtMs;
            timeStopTimer -= dtMs;
        }
        // Objects, effects, resources, the board's rotation step and the scene advance on every
        // step, whether a box is open or not.
        moveObjects(dtMs);
        EffectManager.getInstance().update(dtMs);
        ResourceManager.getInstance().update(dtMs);
        board.stepRotation();
        scene.tick(dtMs);
        if (messageOverlay == null) {
            playedMs += dtMs;
            // Rotation comes from held keys: bit 1 turns one way and bit 2 the other, and bit 1
            // wins if both are held.
            if ((keyFlags & 1) != 0) {
                board.rotateBy(dtMs);
            } else if ((keyFlags & 2) != 0) {
                board.rotateBackBy(dtMs);
            }
            for (int i = 0; i < movers.length; i++) {
                movers[i].update(dtMs);
            }
            if (this.bonusTrigger != null) {
                this.bonusTrigger.update(dtMs);
            }
            if (titleShowing) {
                this.titleElapsed += dtMs;
            }
            this.blinkTimer += dtMs;
            if (gameMode == 2) {
                if (gameMode == 2) {
                    this.hudSprites[2].update(dtMs);
                }
                this.timeElapsedMs += dtMs;
                // Exceeding the time limit ends the round as won.
                if (this.timeElapsedMs > this.timeLimitMs) {
                    this.onRoundEnd(true);
                }
            } else if (gameMode == 1) {
                // endless: progressive speed-up on all movers periodically
                speedUpTimer += dtMs;
                // Each interval raises the speed of every mover by chainSpeedStep, capped at
                // chainMaxSpeed.
                if (speedUpTimer > speedUpIntervalMs) {
                    speedUpTimer = 0;
                    for (int i = 0; i < movers.length; i++) {
                        int grown = movers[i].getSpeed() + chainSpeedStep;
                        if (grown > chainMaxSpeed) {
                            grown = chainMaxSpeed;
                        }
                        movers[i].setSpeed(grown);
                    }
                }
            }
            // After the 20th shot, once nothing is flying, a 1000 ms countdown starts, and its end
            // wins the round.
            if (isShotsLevel) {
                if (countdownMs > 0) {
                    countdownMs -= dtMs;
                    if (countdownMs <= 0) {
                        onRoundEnd(true);
                    }
                } else {
                    shotsLevelMs += dtMs;
                    if (shotCount >= 20 && objCount == 0) {
                        countdownMs = 1000;
                    }
                }
            }
            // A hint that waited while a box was open is queued now that the game runs again.
            if (deferHint) {
                deferHint = false;
                queueHint(deferredHint);
            }
        } else {
            // overlay animation phase
            int prevProgress = overlayProgress;
            overlayProgress += dtMs;
            MainMidlet.needsRepaint = true;
            // Holding key bit 16 jumps straight to the fully open box.
            if ((keyFlags & 0x10) != 0) {
                overlayProgress = 500;
            }
            if (overlayProgress >= 500) {
                overlayProgress = 500;
                // The soft keys are set once, on the step that completes the opening.
                if (prevProgress < 500) {
                    showResult();
                }
                // after the overlay is dismissed, pick the next state from lastAction
                int[] ev = messageOverlay.update(dtMs);
                // Transitions: the intro or time-limit message leads to the map preview (12); the
                // preview or a hint returns to play (0); a win leads to the summary (6); a loss
                // leads to state 5 in mode 0 and to the summary otherwise.
                if (ev != null && ev[0] == 0) {
                    if (lastAction == 1 || lastAction == 4) {
                        pendingAction = 12;
                    } else if (lastAction == 12 || lastAction == 11) {
                        pendingAction = 0;
                    } else if (lastAction == 3) {
                        pendingAction = 6;
                    } else if (lastAction == 2) {
                        if (gameMode == 0) {
                            pendingAction = 5;
                        } else {
                            pendingAction = 6;
                        }
                    } else if (lastAction == 6) {
                        if (gameMode == 1) {
                            if (isShotsLevel || isBonusMode) {
                                return 2;
                            }
                            return 4;
                        } else if (gameMode == 0) {
                            if (hasNewRecord) {
                                pendingAction = 8;
                            } else if (hasNewAchievement()) {
                                pendingAction = 9;
                            } else if (level == 43) {
                                pendingAction = 10;
                            } else {
                                return 2;
                            }
                        } else {
                            if (isShotsLevel || isBonusMode) {
                                return 2;
                            }
                            if (hasNewAchievement()) {
                                pendingAction = 9;
                            } else if (lapIndex == defaultSlot) {
                                pendingAction = 5;
                            } else {
                                resetGame();
                            }
                        }
                    } else if (lastAction == 8) {
                        if (hasNewAchievement()) {
                            pendingAction = 9;
                        } else if (level == 43) {
                            pendingAction = 10;
                        } else {
                            return 2;
                        }
                    } else if (lastAction == 10) {
                        return 2;
                    } else if (lastAction == 7) {
                        if (hasNewAchievement()) {
                            pendingAction = 9;
                        } else {
                            pendingAction = 5;
                        }
                    } else if (lastAction == 9) {
                        if (hasNewAchievement()) {
                            pendingAction = 9;
                        } else if (gameMode == 0) {
                            if (level == 43) {
                                pendingAction = 10;
                            } else {
                                return 2;
                            }
                        } else {
                            pendingAction = 5;
                        }
                    } else if (lastAction == 5) {
                        if (ev[1] != 2) {
                            return 3;
                        }
                        Display2.playMusic(gameMode == 0 ? 65583 : 65584, -1);
                        setGameMode(gameMode, level);
                        resetGame();
                    }
                }
            }
        }
        return 0;
    }

    // ================================================================
    // RENDERING
    // ================================================================
    public final void paint(Graphics graphics) {
        Graphics2 g = Display2.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, 320);
        if (repaintNeeded || messageOverlay == null) {
            board.drawFrames();
            EffectManager.getInstance().paint();
            for (int i = 0; i < movers.length; i++) {
                movers[i].paint();
            }
            ResourceManager.getInstance().paint();
            if (this.bonusTrigger != null) {
                this.bonusTrigger.draw();
            }
            if (timeStopTimer > 0) {
                // time stopped: objects are drawn as bonus icons
                for (int i = 0; i < this.objCount; i++) {
                    int dx = objX[i] >> 12;
                    int dy = objY[i] >> 12;
                    ResourceManager.getInstance().get(this.bonusIcon).draw(dx, dy);
                }
                ResourceManager.getInstance().get(this.baseIcon).draw(this.board.getBaseX(), this.board.getBaseY());
            } else {
                Display2.getGraphics();
                // pieces ready to be launched
                if (spawnCooldown <= 0) {
                    // The launcher preview shows the current slot's type in each lane that will
                    // fire. Lanes are drawn from the last one down, so lane 0 ends on top.
                    int lanes = (tripleShots > 0) ? 3 : 1;
                    int baseX = board.getBaseX() + laneOffsets[0];
                    int baseY = board.getBaseY() - ResourceManager.getInstance().get(coinIcon).getOffsetY();
                    ResourceManager.getInstance().get(timerIcon).draw(baseX, baseY);
                    for (int i = lanes - 1; i >= 0; i--) {
                        baseX = board.getBaseX() + laneOffsets[i];
                        baseY = board.getBaseY() - ResourceManager.getInstance().get(coinIcon).getOffsetY();
                        // Special types draw their level sprites (-1 as 9, -2 as 7, -4 as 5, -5 as
                        // 2), and -3 draws nothing.
                        int slotVal = slotTypes[slotCount];
                        if (slotVal == -1) {
                            placeSprite(9, baseX, baseY, false);
                        } else if (slotVal == -2) {
                            placeSprite(7, baseX, baseY, false);
                        } else if (slotVal == -4) {
                            placeSprite(5, baseX, baseY, false);
                        } else if (slotVal == -5) {
                            placeSprite(2, baseX, baseY, false);
                        } else if (slotVal != -3) {
                            Painter.drawPiece(slotVal, baseX, baseY);
                        }
                    }
                }
                // objects in flight
                for (int i = this.objCount - 1; i >= 0; --i) {
                    // Pinned objects are drawn with pinIcon whatever their slot; the rest use the
                    // same mapping as the preview.
                    int slotVal = this.slotTypes[this.slotOwner[i]];
                    int sx = this.objX[i] >> 12;
                    int sy = this.objY[i] >> 12;
                    if (this.objPinned[i]) {
                        ResourceManager.getInstance().get(pinIcon).draw(sx, sy);
                    } else if (slotVal == -1) {
                        this.placeSprite(9, sx, sy, false);
                    } else if (slotVal == -2) {
                        this.placeSprite(7, sx, sy, false);
                    } else if (slotVal == -4) {
                        this.placeSprite(5, sx, sy, false);
                    } else if (slotVal == -5) {
                        this.placeSprite(2, sx, sy, false);
                    } else if (slotVal != -3) {
                        Painter.drawPiece(slotVal, sx, sy);
                    }
                }
                // The launcher is drawn twice: frame 0 as the base, then a frame that shows the
                // next slot.
                ResourceManager.getInstance().get(coinIcon).setFrame(0);
                ResourceManager.getInstance().get(coinIcon).draw(this.board.getBaseX(), this.board.getBaseY());
                // frame of the launcher showing the next slot
                int nextFrame = this.slotTypes[this.slotCount + 1];
                // Piece type t uses frame t + 1, so type 0 gives frame 1; special types use fixed
                // frames.
                if (nextFrame == -1) {
                    nextFrame = 16;
                } else if (nextFrame == -2) {
                    nextFrame = 17;
                } else if (nextFrame == -4) {
                    nextFrame = 13;
                } else if (nextFrame == -5) {
                    nextFrame = 8;
                } else {
                    ++nextFrame;
                }
                ResourceManager.getInstance().get(coinIcon).setFrame(nextFrame);
                ResourceManager.getInstance().get(this.coinIcon).draw(this.board.getBaseX(), this.board.getBaseY());
            }
        }
        if (messageOverlay != null) {
            // The box size grows linearly until it is full at 500 ms, and the box is centred. -
            // binds tighter than >>, so x = (240 - w) / 2; for example, w 192 gives x 24.
            int w = messageOverlay.getWidth() * overlayProgress / 500;
            int h = messageOverlay.getHeight() * overlayProgress / 500;
            int x = 240 - w >> 1;
            int y = 320 - h >> 1;
            // draw bordered overlay box (top cap, body, bottom cap)
            Graphics2 g3 = Display2.getGraphics();
            boolean clipped;
            if (barSprite != null) {
                barSprite.setFrame(6);
                int botH = barSprite.getFrameHeight();
                barSprite.setFrame(0);
                int topH = barSprite.getFrameHeight();
                // The border is drawn only once the box is at least two caps wide and two top rows
                // high. Smaller boxes draw nothing and skip the map preview.
                if (w >= (barSprite.getFrameWidth() << 1) && h >= (topH << 1)) {
                    this.drawBar(g3, 0, x, y, w, barSprite.getFrameHeight());
                    int bodyH = h - topH - botH;
                    int bodyY = y + topH;
                    barSprite.setFrame(3);
                    int step = barSprite.getFrameHeight();
                    // Body rows are tiled in steps of the body frame height, and the last row is
                    // cut to what is left.
                    for (int dy = 0; dy < bodyH; dy += step) {
                        this.drawBar(g3, 3, x, bodyY + dy, w, dy + step > bodyH ? bodyH - dy : step);
                    }
                    this.drawBar(g3, 6, x, y + (bodyH + topH), w, botH);
                    // drawBar leaves a clip set, so the full screen is restored here.
                    g3.setClip(0, 0, 240, 320);
                    clipped = true;
                } else {
                    clipped = false;
                }
            } else {
                // no border sprite: outlined rect filled with the background color
                g3.setColor(0);
                g3.drawRect(x - 1, y - 1, w + 1, h + 1);
                g3.setColor(backgroundColor);
                g3.fillRect(x, y, w, h);
                clipped = true;
            }
            // Map preview for state 12: the board's paths are fitted into the box with a 15-pixel
            // margin.
            if (clipped && lastAction == 12 && w > 30 && h > 30) {
                // map preview inside the box
                int mapH = h - 30;
                int mapW = w - 30;
                int mapY = y + 15;
                int mapX = x + 15;
                if (board != null) {
                    // Bounding box over all points of all paths.
                    int minX = Integer.MAX_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int maxY = Integer.MIN_VALUE;
                    for (int i = 0; i < board.getFrameCount(); i++) {
                        Path p = board.getFrame(i);
                        int[] xs = p.xs;
                        int[] ys = board.getFrame(i).ys;
                        for (int j = 0; j < xs.length; j++) {
                            if (minX > xs[j]) {
                                minX = xs[j];
                            }
                            if (maxX < xs[j]) {
                                maxX = xs[j];
                            }
                            if (minY > ys[j]) {
                                minY = ys[j];
                            }
                            if (maxY < ys[j]) {
                                maxY = ys[j];
                            }
                        }
                    }
                    int boxW = maxX - minX;
                    int boxH = maxY - minY;
                    // One integer scale serves both axes: the larger of the two box-to-area
                    // ratios, so the whole map fits, and the other axis is centred in the spare
                    // room. Example: a box of 400000 by 200000 in a 100 by 100 area gives scale
                    // 4000, (200000 + 0x800) / 4000 = 50, and a vertical offset of (100 - 50) / 2
                    // = 25.
                    int scaleX = boxW / mapW;
                    int scale = boxH / mapH;
                    if (scaleX > scale) {
                        // width dominates: center vertically
                        scale = scaleX;
                        mapY += mapH - (boxH + 0x800) / scale >> 1;
                    } else {
                        // height dominates: center horizontally
                        mapX += mapW - (boxW + 0x800) / scale >> 1;
                    }
                    Display2.getGraphics();
                    int sampleColor = 4;
                    for (int i = 0; i < board.getFrameCount(); i++) {
                        Path p = board.getFrame(i);
                        int[] xs = p.xs;
                        int[] ys = board.getFrame(i).ys;
                        // Every 32nd point is plotted. plot gets 4 for the very first plotted
                        // point and 6 for all the later ones.
                        for (int j = 0; j < xs.length; j += 0x20) {
                            int px = (xs[j] - minX + 0x800) / scale + mapX;
                            int py = (ys[j] - minY + 0x800) / scale + mapY;
                            EffectManager.getInstance().plot(px, py, sampleColor);
                            sampleColor = 6;
                        }
                    }
                }
            }
            // Contents appear only once the box is fully open.
            if (overlayProgress == 500) {
                messageOverlay.paint(graphics, x, y);
                if (lastAction == 9) {
                    SelectionMenu.sprites[shownAchievement].draw(x + (SelectionMenu.sprites[shownAchievement].getWidth() >> 2), y);
                } else if (lastAction == 8) {
                    // level percentage under the record message
                    int nx = 0;
                    int ny = y + h - (this.smallFont.getHeight() >> 2);
                    int stride = 0;
                    if (SelectionMenu.digitSprite != null) {
                        // With digit sprites, five digits at three-quarter spacing are centred: nx
                        // = (240 - 5 * stride + digitWidth / 2) / 2.
                        stride = 3 * SelectionMenu.digitSprite.getWidth() >> 2;
                        nx = 240 - stride * 5 + (SelectionMenu.digitSprite.getWidth() >> 1) >> 1;
                    } else {
                        // Without digit sprites, the text is raised by half a small-font line
                        // instead.
                        ny -= this.smallFont.getHeight() >> 1;
                    }
                    SelectionMenu.drawSlotPercent(g.getGraphics(), nx, ny, stride, this.level);
                }
            }
        }
        if (titleShowing) {
            if (titleVisible) {
                // Anchor 17 is TOP | HCENTER, which centres the title on x 120.
                font.drawString(graphics, title, titleX, titleY, 17);
            }
            // Visibility flips every 250 ms of game time, and after 2000 ms of wall time the title
            // is gone.
            if (titleElapsed > 250) {
                titleVisible = !titleVisible;
                titleElapsed = 0;
            }
            titleShowing = System.currentTimeMillis() - titleStartMs > 2000L ? false : titleShowing;
        }
        // HUD
        String valueStr = formatNumber(totalScore, 5);
        int valWidth = font.stringWidth(infoText);
        hudSprites[0].draw(0, 0);
        hudSprites[1].draw(240 - hudSprites[1].getWidth(), 0);
        if (gameMode == 2 && messageOverlay == null) {
            int timerX = 3 + (hudSprites[2].getWidth() >> 1);
            int timerY = 315 - (hudSprites[2].getHeight() >> 1) - Display2.getSoftKeyHeight();
            hudSprites[2].draw(timerX, timerY);
        }
        int scoreX = hudSprites[0].getWidth() >> 2;
        // - binds tighter than >>, so the text is centred vertically in the height of the info
        // box; anchor 20 is TOP | LEFT.
        int textY = hudSprites[1].getHeight() - font.getHeight() >> 1;
        font.drawString(g.getGraphics(), valueStr, scoreX, textY, 20);
        font.drawString(g.getGraphics(), infoText, 240 - valWidth - (valWidth >> 2), textY, 20);
        // blink the icon of the active power-up
        boolean slotBlink = selectedAction != -1
            && (tripleShots > 0
                || speedTimer > 0 || timeStopTimer > 0 || (slotTypes[slotCount] == -2
                && shieldTimer > 0) || movers[0].isFrozen()
                || movers[0].isReversing() || slotTypes[slotCount] == -1 || slotTypes[slotCount] == -4 || slotTypes[slotCount] == -5);
        if (slotBlink) {
            if (this.blinkTimer > 150) {
                this.blinkVisible = !this.blinkVisible;
                this.blinkTimer = 0;
            }
            if (this.blinkVisible) {
                // The icon is centred between the two HUD boxes. If it would poke above the top of
                // the screen, it is moved down to three-fifths of its frame height.
                int iconX = (240 - this.hudSprites[1].getWidth() - this.hudSprites[0].getWidth() >> 1) + this.hudSprites[0].getWidth();
                int iconY = textY + (this.hudSprites[1].getHeight() >> 1);
                int drawY = iconY - (this.levelSprites[selectedAction].getFrameHeight() >> 1) < 0 ? 3 * this.levelSprites[selectedAction].getFrameHeight() / 5 : iconY;
                this.placeSprite(selectedAction, iconX, drawY, false);
            }
        }
    }

    /**
     * Uses frame 0 when active and 1 otherwise; every call in this class passes false.
     */
    public final void placeSprite(int kind, int posX, int posY, boolean active) {
        Animation s = this.levelSprites[kind];
        s.setFrame(active ? 0 : 1);
        s.draw(posX, posY);
    }

    /**
     * Rolls the level group's chance out of 1000. On success it returns a random index among the
     * loaded level sprites up to the highest threshold the level has reached, and otherwise -1.
     * Example: level 9 walks down from threshold 16 past 14, 11 and 10, stopping at index 4
     * (threshold 8), so indices 0 to 4 are the candidates.
     */
    public final int chooseSpawnSprite(int level) {
        int chance = spawnChances[level / SelectionMenu.slotKindCount];
        if (level >= levelThresholds[0] && MathUtil.randomInt(1000) < chance) {
            int thr = levelThresholds.length - 1;
            for (; thr >= 0 && level < levelThresholds[thr]; thr--) { }
            int top = thr;
            boolean ok = false;
            // The retry loop below ends only if a candidate exists, and this check makes sure one
            // does.
            for (int j = 0; j <= top; j++) {
                if (levelSprites[j] != null) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return -1;
            }
            int r;
            do {
                r = MathUtil.randomInt(top + 1);
            } while (levelSprites[r] == null);
            return r;
        } else {
            return -1;
        }
    }

    // ================================================================
    // SCORING
    // ================================================================
    public static void addScore(int points) {
        totalScore += points;
    }

    public static int getScore() {
        return totalScore;
    }

    /**
     * Percentage of the level's target score. The target is ten points per piece, scaled by how
     * the level's piece count compares with the average of its group's first slotKindCount - 1
     * levels. Example: an average of 40 and a level count of 50 give a weight of 5120 (1.25 in
     * 12-bit fixed point) and a target of (500 * 5120 >> 12) + 1 = 626, so a score of 313 gives
     * 50. Shots and bonus levels with a positive score count as 100.
     */
    private int getProgressPercent() {
        if (!isShotsLevel && !isBonusMode || totalScore <= 0) {
            int sum = 0;
            int startIdx = (level / SelectionMenu.slotKindCount) * SelectionMenu.slotKindCount;
            for (int i = 0; i < SelectionMenu.slotKindCount - 1; i++) {
                sum += Sprite.pieceCounts[startIdx + i];
            }
            int avg = sum / (SelectionMenu.slotKindCount - 1);
            int baseWeight = (Sprite.pieceCounts[level] << 12) / avg;
            int maxScore = Sprite.pieceCounts[level] * 10;
            int maxStake = (maxScore * baseWeight >> 12) + 1;
            int pct = totalScore * 100 / maxStake;
            // Above the target, the result is capped at 100.
            if (totalScore > maxStake) {
                return 100;
            }
            return pct;
        }
        return 100;
    }

    /**
     * Left-pads n with zeros to the given number of digits. It counts the zeros needed by dividing
     * (10^digits - n - 1) / 10 by ten while that value is at least n. For n 42 with 5 digits the
     * value goes 9995, 999, 99, then 9, so three zeros are added, giving "00042". Zero or a
     * negative n gets digits - 1 zeros, so 0 with 5 digits gives "00000".
     */
    private static String formatNumber(int n, int digits) {
        String padded = "";
        if (n > 0) {
            int threshold = 10;
            for (int i = 1; i < digits; i++) {
                threshold *= 10;
            }
            int maxScore = (threshold - n - 1) / 10;
            while (maxScore >= n) {
                padded = new StringBuffer().append(padded).append("0").toString();
                maxScore /= 10;
            }
        } else {
            for (int i = 1; i < digits; i++) {
                padded = new StringBuffer().append(padded).append("0").toString();
            }
        }
        return new StringBuffer().append(padded).append(Integer.toString(n)).toString();
    }

    // ================================================================
    // POWER-UP COMMANDS
    // ================================================================
    public final void onCommand(int command, int[] args) {
        int i = 0;
        switch (command) {
            case 0: {
                Display2.vibrate();
                showCommand(57);
                resetSlots();
                // Marks the current slot and the next two, within the 7 entries, as -1 shots.
                for (i = slotCount; i < slotCount + 3 && i < slotTypes.length; i++) {
                    slotTypes[i] = -1;
                }
                selectedAction = command;
                if (!hasFlag(2)) {
                    queueHint(2);
                }
                break;
            }
            case 1: {
                Display2.vibrate();
                resetSlots();
                for (i = 0; i < movers.length; i++) {
                    movers[i].shuffle();
                }
                showCommand(53);
                selectedAction = command;
                if (!hasFlag(32)) {
                    queueHint(32);
                }
                break;
            }
            case 2: {
                Display2.vibrate();
                resetSlots();
                // Only the current slot becomes a -5 shot.
                slotTypes[slotCount] = -5;
                selectedAction = command;
                showCommand(50);
                if (!hasFlag(8)) {
                    queueHint(8);
                }
                break;
            }
            case 3: {
                // time stop
                Display2.vibrate();
                resetSlots();
                // The time stop lasts 5000 ms, and launches during it become single -3 bonus
                // shots, as onKey shows.
                timeStopTimer = 5000;
                // replace upcoming special slots with the current best slot type
                i = slotCount;
                while (slotTypes[i] < 0) {
                    slotTypes[i] = pickBestSlotType();
                    i++;
                }
                showCommand(52);
                selectedAction = command;
                if (!hasFlag(1)) {
                    queueHint(1);
                }
                break;
            }
            case 4: {
                // triple launch
                Display2.vibrate();
                resetSlots();
                // Three triple launches, each firing from all three lanes.
                tripleShots = 3;
                for (i = slotCount; i < slotCount + 3 && i < slotTypes.length; i++) {
                    slotTypes[i] = -1;
                }
                showCommand(51);
                selectedAction = command;
                if (!hasFlag(16)) {
                    queueHint(16);
                }
                break;
            }
            case 5: {
                Display2.vibrate();
                resetSlots();
                i = slotCount;
                slotTypes[i] = -4;
                selectedAction = command;
                showCommand(54);
                if (!hasFlag(64)) {
                    queueHint(64);
                }
                break;
            }
            case 6:
                return;
            case 7: {
                // shield
                Display2.vibrate();
                resetSlots();
                i = slotCount;
                // Up to three slots become shield shots; the 10 000 ms shield starts with the
                // first one launched.
                for (int j = 0; j < 3 && j + i < slotTypes.length; j++) {
                    slotTypes[i + j] = -2;
                }
                showCommand(56);
                selectedAction = command;
                if (!hasFlag(256)) {
                    queueHint(256);
                }
                break;
            }
            case 8: {
                // swap paths
                Display2.vibrate();
                resetSlots();
                for (i = 0; i < movers.length; i++) {
                    movers[i].reverse();
                }
                showCommand(49);
                selectedAction = command;
                if (!hasFlag(4)) {
                    queueHint(4);
                }
                break;
            }
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Pins a flying object; the thirtieth pin grants achievement 7.
     */
    public final void pinShot(int shot) {
        objPinned[shot] = true;
        Display2.vibrate();
        lockHoldCount++;
        if (lockHoldCount == 30 && !isUnlocked(7)) {
            grantAchievement(7);
        }
    }

    public final void notifyMovers(int broadcastX, int broadcastY) {
        for (int i = 0; i < movers.length; i++) {
            movers[i].explodeAt(broadcastX, broadcastY);
        }
        Display2.vibrate();
    }

    /**
     * Hitting the bonus scores 500 and removes the shot.
     */
    public final void onBonusHit(int shot) {
        addScore(500);
        removeObject(shot);
    }

    /**
     * Unless a mover is busy on the path, moves the path's cursor one place forward with
     * wrap-around (depth 3, cursor 2 goes to 0). It then lets the movers refresh and removes the
     * object.
     */
    public final void handleSlotTap(int pathIdx, int objIdx) {
        Path p = board.getFrame(pathIdx);
        boolean occupied = false;
        for (int i = 0; i < movers.length; i++) {
            if (movers[i].isBusy(p)) {
                occupied = true;
                break;
            }
        }
        if (!occupied) {
            int depth = board.getFrame(pathIdx).depth;
            int nextCursor = board.getFrame(pathIdx).cursor + 1;
            nextCursor = nextCursor % depth;
            board.getFrame(pathIdx).setCursor(nextCursor);
            for (int j = 0; j < movers.length; j++) {
                movers[j].refresh();
            }
            removeObject(objIdx);
            Display2.vibrate();
        }
    }

    /**
     * Reflects an object's velocity off the line from scene point kind to its linked point. The
     * normal (ty - sy, -(tx - sx)) is flipped so it faces against the velocity, and the dot
     * product is taken in long, since dirX and dirY are long.
     */
    public final void steerObject(int kind, int objIdx) {
        int startX = scene.getStartXs()[kind];
        int startY = scene.getStartYs()[kind];
        int targetX = scene.getStartXs()[scene.getLinkIndex(kind)];
        int targetY = scene.getStartYs()[scene.getLinkIndex(kind)];
        long dirX = targetY - startY;
        long dirY = -(targetX - startX);
        if (objDx[objIdx] * dirX + objDy[objIdx] * dirY > 0L) {
            dirX = -dirX;
            dirY = -dirY;
        }
        int[] newDir = MathUtil.reflectVector(objDx[objIdx], objDy[objIdx], dirX, dirY);
        objDx[objIdx] = newDir[0];
        objDy[objIdx] = newDir[1];
    }

    public final void setObjectPos(int x, int y, int idx) {
        objX[idx] = x;
        objY[idx] = y;
    }

    private void showCommand(int strId) {
        showTitle(Display2.getString(strId));
    }

    /**
     * Starts the blinking title centred at x 120, just below the height of the top-right HUD box;
     * hudSprites must exist (stage 8).
     */
    public final void showTitle(String s) {
        title = s;
        titleStartMs = System.currentTimeMillis();
        titleElapsed = 0;
        titleVisible = true;
        titleShowing = true;
        titleX = 120;
        titleY = font.getHeight();
        titleY = hudSprites[1].getHeight();
    }

    /**
     * Records the best combo and shows it as a title. It flashes above 3 and grants achievement 2
     * at exactly 5.
     */
    public final void onSuccess(int bonus) {
        maxCombo = maxCombo < bonus ? bonus : maxCombo;
        showTitle(new StringBuffer().append(Display2.getString(59)).append(bonus).toString());
        Display2.vibrate();
        if (bonus > 3) {
            EffectManager.getInstance().flash(titleY);
        }
        if (!isUnlocked(2) && bonus == 5) {
            grantAchievement(2);
        }
    }

    // ================================================================
    // MESSAGE/OVERLAY MANAGEMENT
    // ================================================================
    private void showMessage(String text, int type) {
        clearOverlay();
        inOverlay = true;
        overlayProgress = 0;
        messageOverlay = new SelectionMenu();
        messageOverlay.setItemFonts(smallFont, smallFont, smallFont);
        messageOverlay.initItems(1, 1, 3);
        messageOverlay.setStyle(2);
        messageOverlay.setItemSprite(0, 1, text, (Animation) null, 0);
        // Types: 0 for plain messages, 1 for hints, 2 for the summary, 3 for achievements and 4
        // for the full-height map preview.
        int[] typeWidths = {192, 216, 216, 192, 192};
        int textH = messageOverlay.preferredHeight(typeWidths[type], 320 - (Display2.getSoftKeyHeight() << 1));
        smallFont.getHeight();
        int maxH;
        int minH;
        maxH = 320 - (Display2.getSoftKeyHeight() << 1);
        barSprite.setFrame(0);
        minH = barSprite.getFrameHeight() << 1;
        // type 4 always uses the full height
        if (type == 4) {
            minH = 320 - (Display2.getSoftKeyHeight() << 1);
        } else {
            textH += minH >> 1;
        }
        if (textH > maxH) {
            textH = maxH;
        }
        if (textH < minH) {
            textH = minH;
        }
        messageOverlay.relayout(typeWidths[type], textH);
        MainMidlet.screen.refresh();
    }

    /**
     * inOverlay is cleared only when a box was actually open.
     */
    private void clearOverlay() {
        if (messageOverlay != null) {
            messageOverlay.dispose();
            messageOverlay = null;
            inOverlay = false;
        }
    }

    // left cap, right cap and a tiled middle of one border row
    private void drawBar(Graphics2 g, int frameBase, int dx, int dy, int barW, int barH) {
        // Draws the left cap at dx, the right cap (frameBase + 2) at dx + barW, and the middle
        // frame tiled across the remaining width and clipped to it. The clip is left set for the
        // caller to reset.
        int idx = frameBase;
        barSprite.setFrame(idx);
        int sliceW = barSprite.getFrameWidth();
        int stretchW = barW - (barSprite.getFrameWidth() << 1);
        g.setClip(dx, dy, barW, barH);
        barSprite.draw(dx, dy);
        barSprite.setFrame(idx + 2);
        barSprite.draw(dx + barW, dy);
        dx += sliceW;
        barSprite.setFrame(idx + 1);
        sliceW = barSprite.getFrameWidth();
        g.setClip(dx, dy, stretchW, barH);
        for (int x = 0; x < stretchW; x += sliceW) {
            barSprite.draw(dx + x, dy);
        }
    }

    // ================================================================
    // INPUT
    // ================================================================
    public final void onKey(int type, int keyCode) {
        if (messageOverlay != null && overlayProgress == 500) {
            messageOverlay.handleKey(type, keyCode);
            if (keyCode == 3 && type == 9) {
                pendingKey = type;
            }
            return;
        }
        if (keyCode == 0 || keyCode == 1) {
            int mapped = Display2.mapKey(type);
            int bit = 0;
            if (mapped == 50) {
                bit = 4;
            } else if (mapped == 52) {
                bit = 1;
            } else if (mapped == 53) {
                bit = 16;
            } else if (mapped == 54) {
                bit = 2;
            } else if (mapped == 56) {
                bit = 8;
            }
            if (keyCode == 0) {
                keyFlags |= bit;
            } else {
                keyFlags &= ~bit;
            }
        } else if (keyCode == 3) {
            pendingKey = type;
        }
        // debug keys: '#' loses, '*' wins the round
        if (debugKeysOn && keyCode == 0) {
            if (Display2.mapKey(type) == 35) {
                onRoundEnd(false);
            }
            if (Display2.mapKey(type) == 42) {
                if (totalScore <= 0) {
                    totalScore = (Sprite.pieceCounts[level] * 10) << 1;
                }
                onRoundEnd(true);
            }
        }
        // Pressing '2' or '8' swaps the current slot with the next one.
        if (keyCode == 0 && (Display2.mapKey(type) == 50 || Display2.mapKey(type) == 56)) {
            // swap the current and the next slot
            int prev = slotTypes[slotCount];
            slotTypes[slotCount] = slotTypes[slotCount + 1];
            slotTypes[slotCount + 1] = prev;
        } else if (keyCode == 0 && Display2.mapKey(type) == 53 && messageOverlay == null && (!isShotsLevel || 20 != shotCount)) {
            // launch
            int i = 0;
            for (i = 0; i < movers.length; i++) {
                if (!movers[i].isReady()) {
                    return;
                }
            }
            if (spawnCooldown > 0) {
                return;
            }
            moveCount++;
            spawnCooldown = 400;
            if (isShotsLevel) {
                shotCount++;
                setInfoText(20 - shotCount);
            }
            int lanes = (tripleShots > 0) ? 3 : 1;
            tripleShots--;
            // Every lane's object owns the current slot, so that slot stays until the last of them
            // is removed.
            for (i = 0; i < lanes; i++) {
                objDx[objCount + i] = laneVelocityX[i];
                objDy[objCount + i] = laneVelocityY[i];
                // + binds tighter than <<, so the lane offset is added in pixels before the move
                // to fixed point.
                objX[objCount + i] = board.getBaseX() + laneOffsets[i] << 12;
                objY[objCount + i] = board.getBaseY() << 12;
                objY[objCount + i] -= ResourceManager.getInstance().get(coinIcon).getOffsetY() << 12;
                objPinned[objCount + i] = false;
                slotOwner[objCount + i] = slotCount;
            }
            // Launching a shield slot starts a 10 000 ms shield, unless one is already running.
            if (slotTypes[slotCount] == -2 && shieldTimer <= 0) {
                shieldTimer = 10000;
            }
            // During a time stop, only one straight, fast bonus object is fired, and its slot
            // turns into -3.
            if (timeStopTimer > 0) {
                slotTypes[slotCount] = -3;
                objDx[objCount] = startSpeedX;
                objDy[objCount] = brakeSpeedY;
                ResourceManager.getInstance().play(baseIcon);
                lanes = 1;
            }
            // Commits the new objects and advances the queue cursor.
            objCount += lanes;
            slotCount++;
        }
    }

    public final void enableDebugKeys() {
        debugKeysOn = true;
    }

    // a round started from the level carousel begins afresh
    public final void suspend() {
        resetGame();
    }

    /**
     * Drops held keys and asks the next update to set the soft keys, and paint to keep drawing the
     * board.
     */
    public final void onHide() {
        clearKeys();
        resetPending = true;
        repaintNeeded = true;
        if (this.messageOverlay != null) {
            this.messageOverlay.update(0);
        }
        MainMidlet.screen.refresh();
    }

    // ================================================================
    // GAME LOGIC FUNCTIONS
    // ================================================================
    public final void resetGame() {
        resetPending = true;
        int nextState = (gameMode == 2) ? 4 : 1;
        pendingAction = nextState;
        objCount = 0;
        slotCount = 0;
        spawnCooldown = 0;
        totalScore = 0;
        timeElapsedMs = 0;
        shotCount = 0;
        shotsLevelMs = 0;
        speedUpTimer = 0;
        swallowedCount = 0;
        resetSlots();
        if (slotTypes != null) {
            for (int i = 0; i < slotTypes.length; i++) {
                slotTypes[i] = 0;
            }
        }
        bonusScore = 0;
        maxCombo = 0;
        moveCount = 0;
        playedMs = 0;
        for (int i = 0; i < maxSlots; i++) {
            newAchievements[i] = -1;
        }
        if (gameMode == 2 && hudSprites != null && hudSprites.length > 2) {
            hudSprites[2].setTime(0);
        }
        EffectManager.getInstance().clear();
        while (this.objCount > 0) {
            this.removeObject(this.objCount - 1);
        }
        if (bonusTrigger != null) {
            bonusTrigger.reset();
        }
        if (scene != null) {
            scene.updateAll();
        }
        if (board != null) {
            board.reset();
        }
        if (movers != null) {
            for (int i = 0; i < movers.length; i++) {
                if (movers[i] != null) {
                    movers[i].reset();
                }
            }
        }
        setInfoText(swallowLimit);
    }

    public static int getMode() {
        return gameMode;
    }

    public final void setSwallowLimit(int limit) {
        swallowLimit = limit;
        setInfoText(limit);
    }

    /**
     * Each swallowed piece lowers the number shown, and reaching the limit loses the round. For
     * example, a limit of 3 shows "02", "01" and "00", and the third swallow ends the round.
     */
    public final void onPieceSwallowed() {
        swallowedCount++;
        setInfoText(swallowLimit - swallowedCount);
        if (swallowedCount >= swallowLimit) {
            onRoundEnd(false);
        }
    }

    /**
     * Ends the round: it updates streaks and achievements, queues state 3 for a win or 2 for a
     * loss in modes 0 to 2, and stops the movers. Achievement 8 needs a win with exactly one
     * swallow to spare.
     */
    public final void onRoundEnd(boolean won) {
        if (won && swallowLimit != -1 && swallowLimit - swallowedCount == 1 && !isUnlocked(8)) {
            grantAchievement(8);
        }
        if (!won) {
            winStreak = 0;
        } else {
            winStreak++;
            if (winStreak == 5 && !isUnlocked(5)) {
                grantAchievement(5);
            }
            if (swallowedCount == 0 && gameMode == 0 && !isShotsLevel) {
                cleanWins++;
                if (cleanWins == 10 && !isUnlocked(6)) {
                    grantAchievement(6);
                }
            }
        }
        int i = 0;
        boolean pm = false;
        if (gameMode == 0) {
            if (won && level == 10 && !isUnlocked(0)) {
                grantAchievement(0);
            }
            if (won && level == 43 && !isUnlocked(1)) {
                grantAchievement(1);
            }
            pendingAction = won ? 3 : 2;
        } else if (gameMode == 1) {
            if (totalScore > 0) {
                endlessScored[level] = 1;
            }
            // Achievement 10 comes once every level whose kind (slotKinds[i % length]) is not 2 or
            // 3 has scored in mode 1. pm becomes true only if the loop reaches level 43 without a
            // break.
            if (!isUnlocked(10)) {
                for (i = 0; i < 44; i++) {
                    int k = i % SelectionMenu.slotKinds.length;
                    if (SelectionMenu.slotKinds[k] != 2 && SelectionMenu.slotKinds[k] != 3 && endlessScored[i] == 0) {
                        break;
                    }
                    if (i == 43) {
                        pm = true;
                    }
                }
                if (pm) {
                    grantAchievement(10);
                }
            }
            pendingAction = won ? 3 : 2;
        } else if (gameMode == 2) {
            if (won) {
                timedWon[level] = 1;
            }
            if (!isUnlocked(9)) {
                // Achievement 9 is checked the same way, using the mode 2 wins.
                for (i = 0; i < 44; i++) {
                    int k = i % SelectionMenu.slotKinds.length;
                    if (SelectionMenu.slotKinds[k] != 2 && SelectionMenu.slotKinds[k] != 3 && timedWon[i] == 0) {
                        break;
                    }
                    if (i == 43) {
                        pm = true;
                    }
                }
                if (pm) {
                    grantAchievement(9);
                }
            }
            // Stores this lap's score and moves lapIndex to defaultSlot.
            lapTimes[lapIndex] = totalScore;
            lapIndex = defaultSlot;
            pendingAction = won ? 3 : 2;
        }
        // Achievement 11 follows once both 9 and 10 are held.
        if (!isUnlocked(11) && isUnlocked(9) && isUnlocked(10)) {
            grantAchievement(11);
        }
        // stop all movers
        if (movers != null) {
            for (i = 0; i < movers.length; i++) {
                movers[i].stop();
            }
        }
    }

    private void clearKeys() {
        pendingKey = -1;
        keyFlags = 0;
    }

    /**
     * Sets the soft keys for lastAction. State 0, and a 1 or 12 still opening, get a single key;
     * state 5 gets its own pair; every other state, including a fully open 1 or 12, gets the
     * default pair on the box. Those last two branches expect messageOverlay to be open.
     */
    private void showResult() {
        Display2.clearSoftKeys();
        switch (lastAction) {
            case 0:
                Display2.setSoftKey(9, 0);
                break;
            case 1:
            case 12:
                if (overlayProgress != 500) {
                    Display2.setSoftKey(9, 0);
                    break;
                }
                // once the overlay is fully open, use the default soft keys
            default:
                messageOverlay.setKeyCode(9, 1);
                messageOverlay.setKeyCode(1, 0);
                messageOverlay.reset();
                break;
            case 5:
                messageOverlay.setKeyCode(2, 0);
                messageOverlay.setKeyCode(7, 1);
                messageOverlay.reset();
                break;
        }
        repaintNeeded = true;
    }

    // ================================================================
    // CLEANUP
    // ================================================================
    public final void destroy() {
        if (barSprite != null) {
            barSprite.release();
            barSprite = null;
        }
        if (board != null) {
            board.releaseResources();
            board = null;
        }
        for (int i = 0; i < movers.length; i++) {
            movers[i].release();
            movers[i] = null;
        }
        movers = null;
        if (scene != null) {
            scene.reset();
            scene = null;
        }
        for (int i = 0; i < hudSprites.length; i++) {
            hudSprites[i].release();
            hudSprites[i] = null;
        }
        hudSprites = null;
        if (bonusTrigger != null) {
            bonusTrigger.release();
            bonusTrigger = null;
        }
        if (levelSprites != null) {
            for (int i = 0; i < levelSprites.length; i++) {
                if (levelSprites[i] != null) {
                    levelSprites[i].release();
                    levelSprites[i] = null;
                }
            }
            levelSprites = null;
        }
        ResourceManager.getInstance().clear();
        EffectManager.getInstance().clear();
        objX = null;
        objY = null;
        objDx = null;
        objDy = null;
        slotTypes = null;
        slotOwner = null;
    }

    // ================================================================
    // STATIC HELPERS
    // ================================================================
    public static boolean hasFlag(int flag) {
        return (shownHints & flag) != 0;
    }

    /**
     * Marks the hint as shown, queues state 11 and takes its text from the table entry whose index
     * is the flag's bit number; for example, flag 32 is bit 5. A flag with more than one bit, or
     * one beyond bit 20, leaves pendingMessage unchanged. While a box is open, the hint is only
     * stored for later.
     */
    public static void queueHint(int flag) {
        // while an overlay is shown the hint is postponed
        if (inOverlay) {
            deferHint = true;
            deferredHint = flag;
            return;
        }
        shownHints |= flag;
        pendingAction = 11;
        // message id for each flag bit
        int[] flags = {60, 61, 62, 63, 64, 65, 66, -2, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};
        int i = 0;
        for (i = 0; i < flags.length; i++) {
            if ((flag) == (1 << i)) {
                pendingMessage = Display2.getString(flags[i]);
                return;
            }
        }
    }

    public static int getShownHints() {
        return shownHints;
    }

    public static void setShownHints(int hints) {
        shownHints = hints;
    }

    /**
     * Pushes the id to the front of the queue and moves the others back; when all 16 places are
     * full, the last one falls off. The id is marked unlocked at once.
     */
    public final void grantAchievement(int id) {
        if (newAchievements[0] != -1) {
            for (int i = maxSlots - 1; i > 0; i--) {
                newAchievements[i] = newAchievements[i - 1];
            }
        }
        newAchievements[0] = (short) id;
        unlockedStates[id] = 1;
    }

    /**
     * Returns the array itself, so a caller's writes change the flags.
     */
    public static byte[] getUnlockedStates() {
        return unlockedStates;
    }

    public final boolean hasNewAchievement() {
        return newAchievements[0] != -1;
    }

    public static boolean isUnlocked(int flag) {
        return unlockedStates[flag] == 1;
    }

    /**
     * Clears counters, per-level flags and all 13 achievements; the constructor calls it after the
     * arrays are made.
     */
    public final void resetState() {
        winStreak = 0;
        cleanWins = 0;
        unusedCounter = 0;
        lockHoldCount = 0;
        for (int i = 0; i < endlessScored.length; i++) {
            endlessScored[i] = 0;
        }
        for (int i = 0; i < timedWon.length; i++) {
            timedWon[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            unlockedStates[i] = 0;
        }
    }

    /**
     * Returns the live arrays, which the constructor replaces and resetState clears.
     */
    public static byte[] getEndlessScored() {
        return endlessScored;
    }

    public static byte[] getTimedWon() {
        return timedWon;
    }
}
