/*
 * Runs a game's screens as a state machine on a full-screen canvas, drawing into a 240x320 buffer.
 * A thread ticks about every 33 ms. Each change of state fades out, then loads the layers the next
 * state needs one step per tick while a progress ring shows, then fades in and runs. A state with
 * a row in MENUS gets a SelectionMenu built from that row, and its choices and back key pick a
 * command for GameScreen2 and the next state. tick, paint and key synchronize on the instance, and
 * the static side serves texts, config, /res/ resources, buffered record writes, soft keys, sound
 * and vibration; load must run before the constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The state/menu framework on a full-screen canvas: the loop, painting, input, the table of
 * states and menus that drives GameScreen2's callbacks, and the static services (texts, config,
 * resources, records, keys, soft keys, sound, vibration).
 */
public final class Display2 implements Runnable {

    // A menu by state: layout, style, kind (label layer and soft-key context), title text, ok key, back key,
    // state on back, command on back; then five ints an item: item id, item kind, text, command, next state.
    private static final int[][] MENUS = new int[18][];
    /**
     * Count of header ints. The menu reports a chosen item by the offset of its first int in the
     * row, which buildMenu passes to the item as its last argument. So event[1] + 3 is that item's
     * command and event[1] + 4 its next state.
     */
    private static final int FIRST_ITEM = 8;

    static {
        MENUS[0] = new int[] { 101, 9, 0, -1, 0, 6, 34, -1,
            0, 0, -2, -1, 25, 1, 0, 1, 2, 21, 2, 0, 2, -1, 15, 3, 0, 38, -1, 20, 5, 0, 5, -1, 4,
            6, 0, 6, -1, 6, 7, 0, 7, -1, 22, 9, 0, 8, -1, 9, 10, 0, 3, -1, 17, 12, 0, 4, -1, 34 };
        MENUS[4] = new int[] { 0, 3, 2, 5, 0, 5, 0, -1,
            1, 4, 13, 17, -1, 5, 0, 14, 20, -1, 6, 0, 15, 23, -1, 7, 0, 16, -1, 11 };
        MENUS[6] = new int[] { 1, 1, 1, 6, -1, 5, 0, -1,
            0, 1, 35, -1, -1, 3, 1, 36, -1, -1, 4, 1, 37, -1, -1, 5, 1, 43, -1, -1, 6, 1, 44, -1, -1 };
        MENUS[7] = new int[] { 0, 4, 2, 33, 0, 5, 26, 10,
            0, 0, 26, 10, 26, 1, 0, 5, -1, 10, 2, 0, 6, -1, 8, 3, 0, 27, -1, 12 };
        MENUS[8] = new int[] { 1, 4, 1, 6, -1, 5, 7, -1,
            0, 1, 35, -1, -1, 3, 1, 36, -1, -1, 4, 1, 37, -1, -1 };
        MENUS[9] = new int[] { 1, 1, 3, 8, -1, 5, 0, -1,
            0, 1, 39, -1, -1, 1, 1, 40, -1, -1 };
        MENUS[10] = new int[] { 0, 4, 2, 5, 0, 5, 7, -1,
            0, 0, 9, -1, -1, 2, 5, 13, 16, -1, 5, 0, 14, 22, -1, 6, 0, 15, 23, -1 };
        // Reading this row: back key 5 returns to state 4 with no command. Item 0 runs command 13
        // and then goes to state 4. Item 1 goes to state 4 with no command.
        MENUS[11] = new int[] { 0, 4, 2, 17, 0, 5, 4, -1,
            0, 0, 21, 13, 4, 1, 0, 23, -1, 4 };
        MENUS[12] = new int[] { 0, 4, 2, 28, 0, 5, 7, -1,
            0, 0, 21, -1, 0, 1, 0, 23, -1, 7 };
        MENUS[15] = new int[] { 0, 3, 2, 29, 0, 5, 0, -1,
            0, 0, 30, 3, 16, 1, 0, 31, 4, 16, 2, 0, 32, 5, 16 };
        MENUS[16] = new int[] { 100, 9, 2, 46, 0, 5, 15, -1,
            0, 0, 2, 6, 26 };
        // This row has no items; buildMenu still asks for 13 item slots for state 17.
        MENUS[17] = new int[] { 0, 3, 2, 3, 0, 5, 0, -1 };
    }

    // the label of each soft key id; ids 5, 6, 7 and 9 sit on the right soft key, the others on the left
    private static final int[] SOFT_TEXTS = new int[35];
    /**
     * Current labels, indexed by soft key id. openScreen changes them and resetSoftTexts copies
     * SOFT_TEXTS back. A label of 0 is not drawn.
     */
    private static final int[] softTexts = new int[35];
    /**
     * One bit per soft key id that sits on the right.
     */
    private static final int RIGHT_KEYS = (1 << 5) | (1 << 6) | (1 << 7) | (1 << 9);
    /**
     * The soft key id now on the left [0] and right [1] side, or -1 when that side is empty.
     */
    private static final int[] softKeys = { -1, -1 };

    static {
        SOFT_TEXTS[0] = 19;
        SOFT_TEXTS[1] = 20;
        SOFT_TEXTS[2] = 21;
        SOFT_TEXTS[5] = 22;
        SOFT_TEXTS[6] = 4;
        SOFT_TEXTS[7] = 23;
        SOFT_TEXTS[9] = 24;
        resetSoftTexts();
    }

    /**
     * Length of a fade in milliseconds.
     */
    private static final int FADE = 250;
    private static final int OUT = 0, LOAD = 1, IN = 2, RUN = 3;
    private static final int SOFT_KEY_HEIGHT = 20;

    /**
     * Null until load runs, so getText and getConfig need load first.
     */
    private static Hashtable texts;
    private static Hashtable configs;
    /**
     * Maps a record name to the bytes waiting to be written, or to the name itself when the record
     * is waiting to be deleted.
     */
    private static final Hashtable pending = new Hashtable();
    private static Graphics2 graphics2;
    private static LevelMenu levelMenu;
    private static MenuController menuController;
    private static int volume = 3;
    private static Player player;
    private static Canvas canvas;

    final GameScreen2 game;
    private final BitmapFont font;
    private final Image buffer;
    private final Graphics bufferGraphics;
    private Thread loop;
    /**
     * No state yet. With phase OUT and fade 0, the first tick leaves at once toward next, state
     * 18.
     */
    int state = -1;
    private int next = 18;
    private int phase = OUT;
    private int fade;
    private int stateTime;
    SelectionMenu menu;
    /**
     * Layer loads and releases queued by leave, run one per tick during LOAD. A load is (layer <<
     * 8) | part, and a release is the bitwise complement of that, which is always negative.
     */
    private final int[] ops = new int[16];
    private int opCount;
    private int opIndex;

    public Display2(GameScreen2 game, BitmapFont font) {
        this.game = game;
        this.font = font;
        // graphics2 is created in load, so load must have run before this.
        buffer = graphics2.getImage();
        bufferGraphics = buffer.getGraphics();
        // Kept static so mapKey can reach it. Building a second Display2 would replace it.
        canvas = new Screen();
        canvas.setFullScreenMode(true);
    }

    final Canvas getCanvas() {
        return canvas;
    }

    private final class Screen extends Canvas {

        protected final void paint(Graphics g) {
            Display2.this.paint(g);
        }

        protected final void keyPressed(int keyCode) {
            key(keyCode, 0);
        }

        protected final void keyReleased(int keyCode) {
            key(keyCode, 1);
        }

        protected final void showNotify() {
            show(true);
        }

        protected final void hideNotify() {
            show(false);
        }
    }

    // ================================================================
    // START: texts, config and the sprites of the menus
    // ================================================================
    public static void load() {
        // A missing file gives an empty table, because read's IOException is caught in readTable.
        texts = readTable("/text.txt");
        configs = readTable("/config.txt");
        graphics2 = new Graphics2(Image.createImage(240, 320));
        SpriteCache.loadPalettes();
        SelectionMenu.setArrows(new Animation(131125), new Animation(131126));
        SelectionMenu.setTitleIcon(new Animation(131127));
        SelectionMenu.setBarBackground(new Animation(131175));
        GameScreen2.setRingImage(new Animation(131128));
        Animation[] icons = new Animation[7];
        int[] iconIds = { 131166, 131167, 131168, 131169, 131171, 131172, 131173 };
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new Animation(iconIds[i]);
        }
        SelectionMenu.initIcons(icons, new Animation(131174));
        Animation[] stars = new Animation[14];
        for (int i = 0; i < stars.length; i++) {
            stars[i] = new Animation(131152 + i);
        }
        SelectionMenu.setSprites(stars);
    }

    /**
     * Parses key=value lines, such as "12=Start", into Integer 12 mapped to "Start". Lines are
     * trimmed, so a trailing \r goes away. A line starting with # or without a key before the
     * first = is skipped. A later line with the same key overwrites an earlier one.
     */
    private static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        try {
            String text = new String(read(name), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int split = line.indexOf('=');
                if (split > 0 && line.charAt(0) != '#') {
                    table.put(new Integer(Integer.parseInt(line.substring(0, split))), line.substring(split + 1));
                }
                start = end + 1;
            }
        } catch (IOException e) {
        }
        return table;
    }

    // ================================================================
    // THE LOOP
    // ================================================================
    // the first show starts the loop; later ones come back from an interruption
    private synchronized void show(boolean shown) {
        // The first notification, shown or hidden, only starts the thread. Synchronization stops
        // two notifications from both starting one.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        } else if (shown) {
            game.setActive(true);
            game.onResume();
        } else {
            game.setActive(false);
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (MainMidlet.app != null && !MainMidlet.app.destroyed) {
            long now = System.currentTimeMillis();
            // Clamps each step to 0..100 ms, so a clock going backwards adds nothing and a long
            // stall, such as after a pause, counts as at most 100 ms.
            tick((int) Math.min(Math.max(now - last, 0), 100));
            last = now;
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                // Aims at a 33 ms frame: a tick and paint that took 10 ms sleep 23 ms, and one
                // that took 40 ms still sleeps 5 ms.
                Thread.sleep(Math.max(5, 33 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    final synchronized void tick(int elapsed) {
        if (phase == OUT) {
            fade -= elapsed;
            if (fade <= 0) {
                leave();
            }
        } else if (phase == LOAD) {
            // The sprite queue is drained before any op runs, one processQueue call per tick, so
            // the ring can be repainted between steps.
            if (SpriteCache.getQueueSize() > 0) {
                SpriteCache.processQueue();
            } else if (opIndex < opCount) {
                int op = ops[opIndex++];
                if (op < 0) {
                    // Decoding a release: ~op undoes the complement. For ~((4 << 8) | 1) that
                    // gives layer 4, part 1.
                    game.releaseLayer((~op) >> 8, (~op) & 255);
                } else {
                    game.initLayer(op >> 8, op & 255);
                }
            } else {
                enter();
            }
        } else {
            if (phase == IN) {
                fade -= elapsed;
                if (fade <= 0) {
                    phase = RUN;
                }
            }
            stateTime += elapsed;
            update(elapsed);
        }
        // Runs every tick, so pending record writes and other saver work never wait for a change
        // of state.
        MainMidlet.saver.flush();
    }

    private void update(int elapsed) {
        // GameScreen2 reports an outcome as a result code. -2 moves on from a start-up state, 9
        // ends a round, -3 returns to state 0, and 7 and 8 open states 7 and 27.
        int result = game.update(state, elapsed);
        if (result == -2) {
            // From 18 the game goes to 19. From 19 it goes to 23 when the game has feature 38,
            // otherwise to 0. From any other state it goes to 0.
            go(state == 18 ? 19 : state == 19 && game.hasFeature(38) ? 23 : 0);
        } else if (result == 9 && GameScreen.getMode() == 1) {
            // an endless round ends on its high-score table
            go(27);
        } else if (result == -3 || result == 9) {
            go(0);
        } else if (result == 7) {
            go(7);
        } else if (result == 8) {
            go(27);
        } else if (state == 34 && phase == RUN) {
            MainMidlet.app.destroyApp(true);
        } else if (menu != null && phase == RUN) {
            int[] event = menu.update(elapsed);
            int[] table = MENUS[state];
            if (event == null) {
                return;
            }
            // Kind 1 is a chosen item. Its command, if not negative, runs before onMenuChoice, and
            // then the item's next state is entered.
            if (event[0] == 1 && event[1] >= FIRST_ITEM) {
                if (table[event[1] + 3] >= 0) {
                    game.handleCommand(table[event[1] + 3]);
                }
                game.onMenuChoice(state);
                go(table[event[1] + 4]);
            } else if (event[0] == 0 && event[1] == table[5]) {
                if (table[7] >= 0) {
                    game.handleCommand(table[7]);
                }
                go(table[6]);
            }
        }
    }

    // starts the way to another state: a fade out unless the state opens over the current one
    private void go(int target) {
        // A next state of -1 in a menu row means staying where the menu is.
        if (target < 0) {
            return;
        }
        next = target;
        phase = OUT;
        // The fade-out lasts FADE ms only when GameScreen2.isModal(target) is true. Otherwise fade
        // is 0 and leave runs on the next tick.
        fade = GameScreen2.isModal(target) ? FADE : 0;
    }

    /**
     * The states that share layer 2. It is released only when leaving them for a state outside
     * this set.
     */
    private static boolean inGame(int state) {
        return state == 26 || state == 7 || state == 8 || state == 10 || state == 12;
    }

    // leaves the current state and queues the layers the next one needs
    private void leave() {
        // Starts a fresh op queue. The largest case, entering 26 from 16, queues eleven ops, which
        // fits in ops.
        opCount = 0;
        opIndex = 0;
        if (state >= 0) {
            game.onStateChange(state, 2);
        }
        if (state == 19) {
            addOp(~((4 << 8) | 1));
        }
        if (inGame(state) && !inGame(next)) {
            addOp(~(2 << 8));
        }
        if (next == 19) {
            addOp(4 << 8);
            addOp((4 << 8) | 1);
        } else if (next == 16) {
            addOp(5 << 8);
        } else if (next == 26 && state == 16) {
            addOp(~(6 << 8));
            addOp(~(6));
            // Loads parts 0 to 8 of layer 2, one per tick, after releasing layer 6 and part 6 of
            // layer 0.
            for (int stage = 0; stage <= 8; stage++) {
                addOp((2 << 8) | stage);
            }
        } else if (next == 23 || next == 25) {
            addOp(3 << 8);
        } else if (next == 20 || next == 27) {
            addOp((3 << 8) | 1);
        }
        // Outside start-up and game states, layer 0 is loaded as well whenever mapOption(0) is 1.
        if (next != 18 && next != 19 && !inGame(next) && game.mapOption(0) == 1) {
            addOp(0);
        }
        phase = LOAD;
    }

    private void addOp(int op) {
        ops[opCount++] = op;
    }

    private void enter() {
        // Kept so enterState learns which state it came from.
        int previous = state;
        if (menu != null) {
            // The old menu is disposed before the new one is built, so two menus never live at
            // once.
            menu.dispose();
        }
        state = next;
        stateTime = 0;
        // Each state begins with both soft keys empty; game code sets them again through
        // setSoftKey.
        clearSoftKeys();
        menu = state < MENUS.length && MENUS[state] != null ? buildMenu(state) : null;
        game.enterState(previous, state, menu);
        game.onStateChange(state, 1);
        if (menu != null) {
            menu.reset();
        }
        phase = IN;
        // phase IN with a full FADE: keys then wait only for delayFor, and paint draws the
        // fade-in.
        fade = FADE;
    }

    private SelectionMenu buildMenu(int id) {
        int[] table = MENUS[id];
        SelectionMenu built = new SelectionMenu();
        int count = 0;
        // Item ids may be sparse, so the menu gets room up to the highest id plus one.
        for (int i = FIRST_ITEM; i < table.length; i += 5) {
            count = Math.max(count, table[i] + 1);
        }
        game.initMenuItems(id, built, table[0], id == 17 ? 13 : count, 3);
        GameScreen2.setStyle(built, table[1]);
        if (table[3] >= 0) {
            if (table[2] == 1) {
                GameScreen2.setLabelImage(built, getText(table[3]), null, 1);
            } else {
                GameScreen2.setLabel(built, getText(table[3]), null, 1);
            }
        }
        for (int i = FIRST_ITEM; i < table.length; i += 5) {
            String label = game.getLabel(table[2], table[i + 2], table[i]);
            // An item whose text GameScreen2 does not accept as selectable is forced to kind 1,
            // whatever its row says.
            int kind = GameScreen2.isSelectable(table[i + 2]) ? table[i + 1] : 1;
            if (kind == 4) {
                // Kind 4 is a range item running from 0 to 5.
                game.addRangeItem(id, built, table[i], label, null, null, 0, 5, i);
            } else if (kind == 5) {
                // Kind 5 lists text 34 followed by "1" to "5", six values in all.
                String[] values = new String[6];
                values[0] = getText(34);
                for (int v = 1; v < values.length; v++) {
                    values[v] = Integer.toString(v);
                }
                game.addListItem(id, built, table[i], label, null, null, values, null, null, i);
            } else {
                // Only layout 101 gets icons, the resource at 131138 plus the item id.
                Animation icon = table[0] == 101 ? new Animation(131138 + table[i]) : null;
                game.addMenuItem(id, built, table[i], kind, label, icon, null, i);
            }
        }
        game.applySoftKeys(id, built, table[2]);
        // The ok key and back key from the row header become the menu's two key codes.
        GameScreen2.setKeyCode(built, table[4], 0);
        GameScreen2.setKeyCode(built, table[5], 1);
        game.layoutForm(built);
        return built;
    }

    // ================================================================
    // PAINTING
    // ================================================================
    final synchronized void paint(Graphics g) {
        // Everything is drawn into the 240x320 buffer and copied to the screen in one drawImage,
        // so a frame never shows half drawn.
        Graphics screen = bufferGraphics;
        screen.setClip(0, 0, 240, 320);
        graphics2.drawTo(screen);
        if (phase == LOAD) {
            if (opCount > 0) {
                // The ring shows the share of ops done: 3 of 11 gives 27.
                game.drawProgressRing(opIndex * 100 / opCount);
            }
        } else if (state >= 0) {
            if (menu != null) {
                game.paintForm(state, screen, menu);
                if (menu.getMode() != 101) {
                    game.drawKeyBar(screen, 0);
                }
            } else {
                game.paintLayer(state, screen);
            }
            // The clip and the Graphics2 target are set again after the state's painters, which
            // may have changed either.
            screen.setClip(0, 0, 240, 320);
            graphics2.drawTo(screen);
            for (int side = 0; side < 2; side++) {
                if (softKeys[side] >= 0 && softTexts[softKeys[side]] != 0) {
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit in the
                    // bottom corners, 3 pixels in from each side.
                    font.drawString(screen, getText(softTexts[softKeys[side]]), side == 0 ? 3 : 237, 318, side == 0 ? 36 : 40);
                }
            }
            if (fade > 0 && phase == OUT) {
                // FADE - fade counts up from 0 to 250 as a fade runs: with 100 ms left it passes
                // 150.
                game.drawTransition(2, state, next, FADE - fade, screen);
            } else if (fade > 0 && GameScreen2.isModal(state)) {
                game.drawTransition(1, 0, state, FADE - fade, screen);
            } else if (fade > 0) {
                game.drawOverlay(1, state, FADE - fade);
            }
        }
        MainMidlet.needsRepaint = false;
        // Anchor 20 is TOP|LEFT.
        g.drawImage(buffer, 0, 0, 20);
    }

    public final void refresh() {
        canvas.repaint();
    }

    // ================================================================
    // INPUT
    // ================================================================
    final synchronized void key(int keyCode, int type) {
        // Keys are dropped while leaving or loading, and until the state has run for
        // GameScreen2.delayFor(state) ms.
        if (phase == OUT || phase == LOAD || stateTime < GameScreen2.delayFor(state)) {
            return;
        }
        if (keyCode == -6 || keyCode == -7) {
            // Code -6 becomes the left soft key's id and -7 the right one's. Releases and empty
            // sides are dropped. A press goes on as type 3, with the soft key id as its code.
            keyCode = softKeys[keyCode == -6 ? 0 : 1];
            if (type != 0 || keyCode < 0) {
                return;
            }
            type = 3;
        }
        // the debug dialog over the main menu takes its keys alone
        if (menu != null && (state != 0 || game.dialog == null)) {
            menu.handleKey(keyCode, type);
        }
        game.onKey(state, keyCode, type);
    }

    // the arrows, fire and 2/4/5/6/8 as the digits 2/4/5/6/8; other keys stay as they are
    public static int mapKey(int keyCode) {
        // Non-negative codes come back unchanged, and so does every code before the canvas exists.
        if (keyCode >= 0 || canvas == null) {
            return keyCode;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // such a code falls through unchanged.
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 50;
                case Canvas.LEFT:
                    return 52;
                case Canvas.FIRE:
                    return 53;
                case Canvas.RIGHT:
                    return 54;
                case Canvas.DOWN:
                    return 56;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return keyCode;
    }

    // the soft key a soft key id sits on: 0 left (confirming), 1 right
    public static int softKeySide(int softKeyId) {
        // Id 6 gives (RIGHT_KEYS >> 6) & 1, which is 1, right; id 2 gives 0, left. Java uses only
        // the low five bits of a shift count, so ids 32 to 34 read bits 0 to 2, which are clear,
        // and land on the left.
        return (RIGHT_KEYS >> softKeyId) & 1;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static void setSoftKey(int softKeyId, int flags) {
        // Replaces whatever id was already on that side.
        softKeys[softKeySide(softKeyId)] = softKeyId;
    }

    public static int getSoftKeyHeight() {
        return SOFT_KEY_HEIGHT;
    }

    // gives a soft key id its label
    public static void openScreen(int softKeyId, int textId, Object icon, int flags) {
        // The new label holds until resetSoftTexts restores the defaults.
        softTexts[softKeyId] = textId;
    }

    public static void showHint(int softKeyId, int textId, Object icon, int flags) {
        openScreen(softKeyId, textId, icon, flags);
    }

    public static void resetSoftTexts() {
        System.arraycopy(SOFT_TEXTS, 0, softTexts, 0, SOFT_TEXTS.length);
    }

    public static void resetProgress() {
        clearSoftKeys();
    }

    // ================================================================
    // TEXTS AND CONFIG
    // ================================================================
    public static String getText(int id) {
        // An id with no line in text.txt gives null.
        return (String) texts.get(new Integer(id));
    }

    public static String getString(int id) {
        return getText(id);
    }

    // puts args[n] in place of each %n; an argument the text has no place for follows it
    public static String format(String text, String[] args) {
        // Only one digit follows %. With args {"3","9"}, "Level %0 of %1" gives "Level 3 of 9",
        // and "Score" with {"10"} gives "Score 10". A % followed by a number with no argument is
        // copied as it stands.
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int n = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            if (text.charAt(i) == '%' && n >= 0 && n < args.length) {
                out.append(args[n]);
                i++;
            } else {
                out.append(text.charAt(i));
            }
        }
        for (int n = 0; n < args.length; n++) {
            if (text.indexOf("%" + n) < 0) {
                out.append(' ').append(args[n]);
            }
        }
        return out.toString();
    }

    public static String formatText(String text, String[] args) {
        return format(text, args);
    }

    // a MIDlet property "Config-<id>" (e.g. from a .jad) overrides the shipped value
    public static String getConfig(int id) {
        String value = getProperty("Config-" + id);
        return value != null ? value : (String) configs.get(new Integer(id));
    }

    public static String getProperty(String name) {
        return MainMidlet.app.getAppProperty(name);
    }

    // ================================================================
    // RESOURCES: one file a resource id under /res/
    // ================================================================
    private static byte[] read(String name) throws IOException {
        // A missing resource becomes an IOException carrying the name, which readBlob and
        // readTable catch.
        InputStream in = Display2.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // Reading stops once read returns -1 at the end of the stream.
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static byte[] readBlob(int id) {
        try {
            return read("/res/" + id);
        } catch (IOException e) {
            // Callers get an empty array for a missing id, never null.
            return new byte[0];
        }
    }

    public static DataReader openReader(int id) {
        byte[] data = readBlob(id);
        return DataReader.wrap(data, 0, data.length);
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readBlob(id)));
    }

    public static Image loadImage(int id) {
        byte[] data = readBlob(id);
        return Image.createImage(data, 0, data.length);
    }

    // ================================================================
    // RECORDS: writes wait in pending until MainMidlet.saver flushes them
    // ================================================================
    public static byte[] loadRecord(String name) {
        // pending is checked first, so a save is seen before it reaches the store. A pending
        // delete is held as a String and reads as null.
        Object waiting = pending.get(name);
        if (waiting != null) {
            return waiting instanceof byte[] ? (byte[]) waiting : null;
        }
        try {
            // Each store keeps its data in record 1. A missing store, or any RMS failure, gives
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // null deletes the record
    public static void saveRecord(String name, byte[] data) {
        // A later save of the same name replaces the earlier one, so only the last value before a
        // flush is written.
        pending.put(name, data == null ? (Object) name : data);
        MainMidlet.saver.dirty = true;
    }

    public static void writeRecord(String name, byte[] data) {
        saveRecord(name, data);
    }

    /**
     * Each pending name is written, or its store deleted, in turn. A store with no records gets
     * the bytes added; otherwise record 1 is overwritten.
     */
    static void writeRecords() {
        for (Enumeration names = pending.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            Object data = pending.get(name);
            try {
                if (data instanceof byte[]) {
                    byte[] bytes = (byte[]) data;
                    RecordStore store = RecordStore.openRecordStore(name, true);
                    try {
                        if (store.getNumRecords() == 0) {
                            store.addRecord(bytes, 0, bytes.length);
                        } else {
                            store.setRecord(1, bytes, 0, bytes.length);
                        }
                    } finally {
                        store.closeRecordStore();
                    }
                } else {
                    RecordStore.deleteRecordStore(name);
                }
            } catch (Exception e) {
                // Only failed writes stay pending. A delete that fails, such as on a store that
                // does not exist, is dropped like a finished one.
                if (data instanceof byte[]) {
                    continue; // not written: kept for the next flush
                }
            }
            pending.remove(name);
        }
    }

    public static void saveProgress() {
        MainMidlet.saver.dirty = true;
        MainMidlet.saver.flush();
    }

    /**
     * Created on first use and shared after that.
     */
    public static LevelMenu getLevelMenu() {
        if (levelMenu == null) {
            levelMenu = new LevelMenu();
        }
        return levelMenu;
    }

    public static MenuController getMenuController() {
        if (menuController == null) {
            menuController = new MenuController();
        }
        return menuController;
    }

    // ================================================================
    // GRAPHICS, SOUND, VIBRATION
    // ================================================================
    public static Graphics2 getGraphics() {
        return graphics2;
    }

    public static int getVolume() {
        return volume;
    }

    // the volume, 0 (sound off) to 5
    public static void setVolume(int value) {
        volume = value;
        // Volume 0 also cuts any sound already playing.
        if (value == 0) {
            stopSound();
        }
    }

    // plays sound resource id, looping forever with loops -1; a machine without sound stays silent
    public static void playMusic(int id, int loops) {
        stopSound();
        if (volume == 0) {
            return;
        }
        try {
            // The whole resource is read into memory and handed to the player as WAV.
            player = Manager.createPlayer(new ByteArrayInputStream(readBlob(id)), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // The level is volume times 20: 3 gives 60 and 5 gives 100.
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Throwable e) {
            // Any failure while setting up or starting the player closes it, so player is never
            // left half set up.
            stopSound();
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static void vibrate() {
        // Each call vibrates for 100 ms.
        Display.getDisplay(MainMidlet.app).vibrate(100);
    }
}
