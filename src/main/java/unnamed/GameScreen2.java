/*
 * Runs the game's front end around a state machine driven from outside: for each numbered state it
 * steps animations and sub-menus in update, draws in paintLayer and paintForm, and routes keys in
 * onKey. enterState, onStateChange, initLayer and releaseLayer load and free per-state assets and
 * pick the music. The link-slot screens (states 21 and 22) keep their state in static Slots
 * fields, which update, paintLayer and onKey share. Progress is written to the "gamedata" record
 * and sound settings to the "settings" record; the constructor loads both. A hidden key sequence
 * turns on debug keys and then a browser over the text table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

    /**
     * Matched in onKey against the last three keys pressed; a match calls enableDebugKeys and
     * SelectionMenu.initSlots. textBrowserCode is checked instead once codeUnlocked is true, and a
     * match then opens the text browser dialog.
     */
    private static final int[] cheatCode = new int[] { 49, 49, 50 };
    private static final int[] textBrowserCode = new int[] { 57, 57, 55 };
    private static Animation ringImage;
    /**
     * Zero turns off the key-bar highlight handling in onKey. enterState resets it to zero on each
     * state change and sets 5 when the incoming menu reports mode 101.
     */
    private int keypadMode;
    /**
     * Bit value of the last highlighted key (1, 2, 4, 8 or 16), which drawKeyBar turns into a
     * key-bar frame; zero shows the idle frame.
     */
    private int repeatDirection;
    /**
     * Milliseconds the highlight stays. onKey sets 100, update subtracts the elapsed time while
     * keypadMode is non-zero, and drawKeyBar clears the highlight once the value drops below zero.
     */
    private int repeatCountdown;
    /**
     * Text ids of the achievement hint popups, indexed by the selected achievement row; the 13
     * entries line up with ACHIEVEMENT_COUNT.
     */
    private static final int[] achievementHintIds = new int[] { 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121 };
    private boolean splashSkipped;
    private String loadingText;
    /**
     * Menu row saved by command 6 before the game is suspended. It is restored, then set back to
     * -1, the next time state 0 or 36 is entered without coming from state 22.
     */
    private int savedSelection = -1;
    private int chosenGameMode;
    private SelectionMenu currentForm;
    private boolean resumed;
    /**
     * Write position in the codeHistory ring buffer. While the text browser is open it is the id
     * of the text shown. closeDialog resets it to zero.
     */
    private int codeIndex;
    private GameScreen progress;
    private Animation background;
    private Animation cursor;
    private boolean premium = false;
    private boolean assetsLoaded;
    private boolean newGamesSeen;
    /**
     * Set when the link screen ends by opening a known link. While it is set, playMusicFor leaves
     * the music alone when entering or leaving state 22.
     */
    private boolean linkOpened;
    private boolean hasLinks;
    private LevelMenu menuScreen;
    public SelectionMenu popup;
    /**
     * Set by resetGame so that the next entry into state 17 replaces every achievement sprite with
     * the locked sprite.
     */
    private boolean achievementsReset;
    /**
     * Set by requestExit. The next update call clears it and returns 0 without stepping anything.
     */
    private boolean skipNextKey;
    SelectionMenu dialog;
    private boolean menuEnabled;
    private BitmapFont baseStyle;
    private BitmapFont labelStyle;
    private Animation overlay;
    private int lastState;
    private Animation backdrop;
    private BitmapFont bodyStyle;
    private Animation[] panels;
    private BitmapFont highlightStyle;
    private static final int ACHIEVEMENT_COUNT = 13;
    private static final int FADE_TIME = 250;
    private Animation keyBar;
    private boolean menuOpen;
    private Animation frame;
    /**
     * Remaining life of the dialog in milliseconds. update counts it down and closes the dialog at
     * zero or below. The text browser sets Integer.MAX_VALUE, so it stays until the close key is
     * pressed.
     */
    private int dialogTimer;
    private MenuController menuController;
    private boolean shopEnabled;
    private boolean codeUnlocked;
    /**
     * Music id last started or stopped by playMusicFor. Setting it to -1 forces the next call to
     * start the track again even if the id has not changed.
     */
    private int lastMusicId = -1;
    /**
     * Ring buffer of the last three keys, created on the first key that reaches the code check.
     */
    private int[] codeHistory;

    /**
     * Sets up the game screen and reads the link config, level menu and menu controller from
     * Display2. premium holds when the controller state is 4. Saved progress is loaded before the
     * settings record; settings byte 1 is the volume and byte 3 the flag for whether the new-games
     * entry was seen. The label font is a small, plain, proportional system font, and if wrapping
     * it fails labelStyle stays null.
     */
    public GameScreen2(MainMidlet bubble, BitmapFont bodyStyle, BitmapFont style, BitmapFont baseStyle) {
        progress = new GameScreen(bodyStyle, baseStyle);
        this.baseStyle = baseStyle;
        this.bodyStyle = bodyStyle;
        hasLinks = Display2.getConfig(5) != null;
        menuScreen = Display2.getLevelMenu();
        menuEnabled = menuScreen.open(2);
        menuController = Display2.getMenuController();
        premium = (menuController.getState() == 4);
        shopEnabled = menuController.handleKey(2);
        try {
            labelStyle = new BitmapFont(Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException e) {
        }
        SelectionMenu.setOverlay(this);
        loadGame();
        lastMusicId = -1;
        byte[] settings = Display2.loadRecord("settings");
        if (settings != null) {
            Display2.setVolume(settings[1]);
            newGamesSeen = (settings[3] == 1);
        }
        loadingText = Display2.getText(41);
    }

    /**
     * Sprite for the loading ring. When it is null, drawProgressRing draws filled circles instead.
     */
    public static void setRingImage(Animation ringImage) {
        GameScreen2.ringImage = ringImage;
    }

    /**
     * Clears lastMusicId so the music for the current state restarts. The next update call then
     * replays the music, or returns 7 at once when the state is 26.
     */
    public final void onResume() {
        resumed = true;
        lastMusicId = -1;
    }

    /**
     * Disposing of the dialog also resets codeIndex. After that the code check starts over and the
     * browser, when reopened, starts counting from zero.
     */
    private void closeDialog() {
        if (dialog != null) {
            codeIndex = 0;
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Builds the centred dialog or refreshes it. Before the cheat is unlocked it shows text 18 for
     * two seconds in a 180-pixel-wide box at x 30. With soft keys 40 pixels high, the box is 200
     * tall at top 60. Once unlocked, a missing dialog is created and the method calls itself
     * again; the dialog then exists and the else branch fills it as a full-screen browser.
     */
    private void showDialog() {
        int height = 240 - Display2.getSoftKeyHeight();
        int top = (320 - height) >> 1;
        if (!codeUnlocked || dialog == null) {
            dialogTimer = 2000;
            dialog = new SelectionMenu();
            dialog.initItems(1, 1, 3);
            dialog.setKeyCode(1, 0);
            dialog.setStyle(4);
            if (!codeUnlocked) {
                dialog.setItem(0, 1, Display2.getText(18), (Image[]) null, -1);
                dialog.setOffset(30, top, 180, height);
            } else {
                showDialog();
                return;
            }
        } else {
            // Wraps the browsed id into 0..162, so stepping back from 0 to -1 gives 162 and
            // stepping forward to 163 gives 0. The header shows "id / 163" above the text.
            codeIndex = codeIndex < 0 ? 162 : codeIndex % 163;
            dialog.setItem(0, 1, new StringBuffer().append(codeIndex).append(" / ").append(163).append("\\n\\n").append(Display2.getText(codeIndex)).toString(), (Image[]) null, -1);
            dialogTimer = Integer.MAX_VALUE;
            dialog.setOffset(0, 0, 240, 320);
        }
    }

    /**
     * Advances the given state by elapsed milliseconds and returns a code to the caller: -1 means
     * stay, and the other values (-3, -2, 0, 7, 8, 9) come from the branches below. Input is
     * locked on every call except while the game state is open (menuOpen). After the state branch,
     * the dialog timer runs down for any state that breaks out of the switch.
     */
    public final int update(int state, int elapsed) {
        if (!menuOpen) {
            MainMidlet.inputLocked = true;
        }
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }
        // After a resume, state 26 returns 7 straight away. Other states only get their music
        // restarted and go on.
        if (resumed) {
            resumed = false;
            if (state == 26) {
                return 7;
            }
            playMusicFor(state);
        }
        if (keypadMode != 0) {
            repeatCountdown -= elapsed;
        }
        switch (state) {
            case 17:
                if (popup != null) {
                    popup.update(elapsed);
                    return -1;
                }
                break;
            case 18:
            case 35:
            case 36:
                return -2;
            // Splash: a skip key or a finished frame animation leaves the splash. The cursor
            // animation plays first, and paintLayer switches to the frame once the cursor is
            // finished.
            case 19:
                if (splashSkipped) {
                    return -2;
                }
                cursor.update(elapsed);
                if (frame.isFinished()) {
                    return -2;
                }
                frame.update(elapsed);
                break;
            case 20:
                if (menuScreen.update(elapsed) != 0) {
                    return -3;
                }
                break;
            case 21:
            // Link slot screens. Slots.linkIndex picks the wanted menu: a slot index when 0 or
            // more, the no-link screen when -1, the "none" screen when -2. When the wanted menu
            // differs from the active one, it is switched in and reset, and nothing is stepped on
            // that call. A result of 1 means a known link was opened and 2 means the screen was
            // left; either one clears all Slots screen state and returns -3.
            case 22: {
                MainMidlet.inputLocked = true;
                int result2 = 0;
                int status;
                Slots.animTime += elapsed;
                // With no links at all the screen ends at once with status 2, as if left without
                // opening anything.
                if (Slots.links.length == 0) {
                    status = 2;
                } else {
                    SelectionMenu activeMenu = null;
                    if (Slots.linkIndex >= 0) {
                        activeMenu = Slots.slotMenus[Slots.linkIndex];
                    } else if (Slots.linkIndex == -1) {
                        activeMenu = Slots.noLinkScreen;
                    } else if (Slots.linkIndex == -2) {
                        activeMenu = Slots.noneScreen;
                    }
                    if (Slots.activeMenu != null && Slots.activeMenu == activeMenu) {
                        int[] result3;
                        if ((result3 = Slots.activeMenu.update(elapsed)) != null) {
                            // On the go key, the link at the selected slot is checked. "nolink"
                            // remembers the slot and shows the "none" screen. A link MainMidlet
                            // knows ends the screen with status 1. Anything else shows the no-link
                            // screen. Any other key ends with status 2.
                            if (Slots.selectedLink >= 0) {
                                if (result3[1] == Slots.goKeyCode) {
                                    Slots.currentLink = Slots.links[Slots.selectedLink];
                                    if (Slots.currentLink.equals("nolink")) {
                                        Slots.savedLink = Slots.selectedLink;
                                        Slots.linkIndex = -2;
                                    } else if (MainMidlet.isKnownLink(Slots.currentLink)) {
                                        result2 = 1;
                                    } else {
                                        Slots.linkIndex = -1;
                                    }
                                } else {
                                    result2 = 2;
                                }
                            } else if (Slots.selectedLink == -2) {
                                Slots.linkIndex = Slots.savedLink;
                            } else {
                                result2 = 2;
                            }
                        }
                    } else {
                        Slots.selectedLink = Slots.linkIndex;
                        Slots.activeMenu = activeMenu;
                        activeMenu.reset();
                    }
                    if (result2 != 0) {
                        Slots.selectedLink = 0;
                        Slots.linkIndex = 0;
                        Display2.resetSoftTexts();
                        Slots.activeMenu = null;
                        Slots.slotMenus = null;
                        Slots.noLinkScreen = null;
                        Slots.noneScreen = null;
                        Slots.leftIcon = null;
                        Slots.rightIcon = null;
                    }
                    status = result2;
                }
                if (status != 0) {
                    if (status == 1) {
                        linkOpened = true;
                    } else if (status == 2) {
                        linkOpened = false;
                    }
                    return -3;
                }
                break;
            }
            case 23:
            case 24:
            case 25:
            case 28:
            // Menu controller states. A non-zero status ends the state and updates premium from it
            // (status 4). State 25 returns -3, the others -2.
            case 29: {
                int status;
                if ((status = menuController.update(elapsed)) != 0) {
                    premium = (status == 4);
                    if (state == 25) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 26: {
                int result = progress.update(elapsed);
                // Progress is saved only when the game flags a redraw and neither premium
                // (controller state 4) nor the cheat is active. Layout: a type byte and a percent
                // byte per slot, an int of shown hints, three byte arrays, then one byte of clean
                // wins. loadGame reads it back in the same order.
                if (GameScreen.redrawFlag) {
                    if (Display2.getMenuController().getState() != 4 && !codeUnlocked) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            int i = 0;
                            while (i < SelectionMenu.slotTypes.length) {
                                dos.write(SelectionMenu.slotTypes[i]);
                                dos.write(SelectionMenu.slotPercent[i]);
                                i++;
                            }
                            dos.writeInt(GameScreen.getShownHints());
                            dos.write(GameScreen.getUnlockedStates());
                            dos.write(GameScreen.getEndlessScored());
                            dos.write(GameScreen.getTimedWon());
                            dos.write((byte) progress.cleanWins);
                            dos.close();
                            Display2.saveRecord("gamedata", baos.toByteArray());
                        } catch (IOException e) {
                        }
                    }
                    GameScreen.redrawFlag = false;
                }
                if (result == 1) {
                    return 7;
                }
                if (result == 2) {
                    return 9;
                }
                // Result 4 in game mode 1 submits the score to the first score table. It then
                // opens level menu 1, or else queues action 7 for a new rank, 9 for a new
                // achievement, or 5.
                if (result == 4) {
                    if (GameScreen.getMode() == 1) {
                        int[] score = new int[] { GameScreen.getScore() };
                        LevelMenu.menuState[2] = 0;
                        int position = 6;
                        int slot;
                        // Insert the score into the sorted top five, shifting lower entries down
                        if (score[0] > LevelMenu.savedScores[0][4][0]) {
                            int i = 4;
                            while (i >= 0) {
                                if (score[0] > LevelMenu.savedScores[0][i][0]) {
                                    LevelMenu.savedScores[0][i + 1] = LevelMenu.savedScores[0][i];
                                    position--;
                                    if (i == 0) {
                                        LevelMenu.savedScores[0][i] = score;
                                        break;
                                    }
                                }
                                // Stops at the first entry the score does not beat and writes the
                                // score into the row just below it, which the previous pass has
                                // already shifted down.
                                if (score[0] <= LevelMenu.savedScores[0][i][0]) {
                                    LevelMenu.savedScores[0][i + 1] = score;
                                    break;
                                }
                                i--;
                            }
                            LevelMenu.saveData();
                            slot = position;
                        } else {
                            slot = -1;
                        }
                        LevelMenu.menuState[4] = slot;
                        int newRank = LevelMenu.menuState[4];
                        if (menuScreen.open(1)) {
                            return 8;
                        }
                        if (newRank != -1) {
                            GameScreen.setPendingAction(7);
                        } else if (progress.hasNewAchievement()) {
                            GameScreen.setPendingAction(9);
                        } else {
                            GameScreen.setPendingAction(5);
                        }
                    }
                    break;
                }
                if (result == 3) {
                    return 9;
                }
                break;
            }
            case 27:
                if (menuScreen.update(elapsed) != 0) {
                    return -2;
                }
                break;
            default:
                break;
        }
        // Runs for every state that breaks out of the switch instead of returning. In the states
        // above that return early, the dialog timer does not advance.
        if (dialogTimer > 0) {
            dialogTimer -= elapsed;
            if (dialog != null) {
                dialog.update(elapsed);
            }
            if (dialogTimer <= 0) {
                closeDialog();
            }
        }
        return -1;
    }

    /**
     * Draws the layer behind the forms for a state on the full 240x320 screen. The shared
     * Graphics2 is first pointed at the given Graphics. States 31 to 34 get a black fill; other
     * states not listed draw nothing.
     */
    public final void paintLayer(int state, Graphics graphics) {
        Graphics2 g2 = Display2.getGraphics();
        g2.drawTo(graphics);
        switch (state) {
            case 18:
                return;
            case 19:
                Display2.getGraphics();
                paintBackground(240, 320);
                if (cursor.isFinished()) {
                    overlay.drawAt(120, 160);
                    frame.drawAt(120, 160);
                } else {
                    cursor.drawAt(120, 160);
                }
                return;
            case 20:
            case 27:
            case 30:
                paintScene(state);
                if (menuScreen.currentScreen != null) {
                    menuScreen.currentScreen.paint(graphics, 0, 0);
                }
                return;
            case 21:
            case 22:
                paintScene(state);
                // Slot screens: the active slot menu is shifted right by the arrow width plus 5
                // when there is more than one slot. The arrows bob inward by 0 to 4 pixels,
                // stepping every 120 ms of Slots.animTime. Anchors 6 and 10 centre them vertically
                // and attach the left and right edges.
                if (Slots.selectedLink >= 0) {
                    if (Slots.activeMenu != null) {
                        int skip = 0;
                        if (Slots.slotCount > 1) {
                            skip = Slots.rightIcon.getWidth() + 5;
                        }
                        Slots.activeMenu.paint(graphics, skip, 0);
                        if (Slots.selectedLink > -1 && Slots.slotCount > 1) {
                            int offset = (Slots.animTime / 120) % 5;
                            graphics.drawImage(Slots.leftIcon, 5 - offset, 160, 6);
                            graphics.drawImage(Slots.rightIcon, offset + 235, 160, 10);
                        }
                    }
                } else {
                    if (Slots.selectedLink == -1) {
                        Slots.noLinkScreen.paint(graphics, 0, 0);
                    }
                    if (Slots.selectedLink == -2) {
                        Slots.noneScreen.paint(graphics, 0, 0);
                    }
                }
                return;
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
            case 35:
            case 36:
                paintScene(state);
                if (menuController.enabled && menuController.currentScreen != null) {
                    menuController.currentScreen.paint(graphics, 0, 0);
                }
                return;
            case 26:
                progress.paint(graphics);
                return;
            case 31:
            case 32:
            case 33:
            case 34:
                g2.setColor(0);
                g2.fillRect(0, 0, 240, 320);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on each state change. It resets the key-bar highlight, restores the menu selection for
     * some states, saves settings when leaving state 4, and starts the music for the new state.
     * currentForm is replaced last, so the switch still works on the new menu through the
     * parameter.
     */
    public final void enterState(int previous, int state, SelectionMenu menu) {
        repeatDirection = 0;
        keypadMode = 0;
        if (menu != null && menu.getMode() == 101) {
            keypadMode = 5;
        }
        switch (state) {
            case 0:
            case 36:
                chosenGameMode = 0;
                menuOpen = false;
                // Coming back from the link screen selects row 7; otherwise a selection saved by
                // command 6 is restored once.
                if (previous == 22) {
                    menu.selectItem(7);
                    break;
                }
                if (savedSelection != -1 && savedSelection != -1) {
                    menu.selectItem(savedSelection);
                    savedSelection = -1;
                }
                break;
            case 4:
            case 10:
                menuOpen = false;
                break;
            case 15:
                menu.selectItem(chosenGameMode);
                break;
            // After a progress reset, each achievement row gets a fresh copy of the locked sprite
            // (sprite 13), since rows may still show unlocked sprites from before.
            case 17:
                if (achievementsReset) {
                    achievementsReset = false;
                    Animation nostar = SelectionMenu.sprites[13].copy();
                    int i = 0;
                    while (i < ACHIEVEMENT_COUNT) {
                        menu.setSprite(i, nostar);
                        i++;
                    }
                }
                break;
            case 26:
                menuOpen = true;
                break;
            case 34:
                MainMidlet.saver.dirty = true;
                break;
            default:
                break;
        }
        if (previous == 4) {
            saveSettings();
        }
        // lastState must be set before playMusicFor, which checks it to keep the music unchanged
        // after returning from an opened link.
        lastState = previous;
        if (!linkOpened || previous != 22) {
            playMusicFor(state);
        }
        currentForm = menu;
    }

    /**
     * Handles a key for the current state. modifiers 0 marks a mapped game key and 3 a soft key.
     * okTap counts as a confirm either for mapped key 53 or for a soft key on side 0. The key-bar
     * highlight is updated before dispatch, so it shows even when a sub-menu consumes the key.
     */
    public final void onKey(int phase, int action, int modifiers) {
        int key = Display2.mapKey(action);
        boolean okTap = (modifiers == 0 && key == 53) || (modifiers == 3 && Display2.softKeySide(action) == 0);
        if (modifiers == 3) {
            Display2.softKeySide(action);
        }
        if (!(keypadMode == 0 || currentForm == null)) {
            if (modifiers == 0 && key == 50) {
                if (keypadMode == 3 || keypadMode == 4) {
                    repeatDirection = 4;
                    repeatCountdown = 100;
                }
            } else if (modifiers == 0 && key == 56) {
                if (keypadMode == 3 || keypadMode == 4) {
                    repeatDirection = 8;
                    repeatCountdown = 100;
                }
            } else if (modifiers == 0 && key == 52) {
                repeatDirection = 1;
                repeatCountdown = 100;
            } else if (modifiers == 0 && key == 54) {
                repeatDirection = 2;
                repeatCountdown = 100;
            } else if (okTap) {
                repeatDirection = 16;
                repeatCountdown = 100;
            }
        }
        switch (phase) {
            case 0:
                if (dialog != null) {
                    dialog.handleKey(action, modifiers);
                }
                // Only with config entry 16 present. While no browser dialog is open, each key
                // goes into the code check. While the browser is open, keys 52 and 54 step through
                // texts and key 53 closes it.
                if (modifiers == 0 && Display2.getConfig(16) != null) {
                    if (!codeUnlocked || dialog == null) {
                        // Keeps the last keys pressed and compares them with the cheat code, or once the cheat is on with the text-browser code
                        if (codeHistory == null) {
                            codeHistory = new int[cheatCode.length];
                        }
                        // The newest key is stored at codeIndex mod 3, and the comparison reads
                        // slots (codeIndex+1..codeIndex+3) mod 3, that is, oldest first. With
                        // codeIndex 5, the key is stored in slot 2 and slots 0, 1, 2 are compared
                        // with code positions 0, 1, 2.
                        codeHistory[codeIndex % cheatCode.length] = key;
                        int mismatch = 0;
                        int i = 0;
                        while (i < cheatCode.length && mismatch == 0) {
                            int entered = codeHistory[(codeIndex + i + 1) % cheatCode.length];
                            if ((!codeUnlocked && entered != cheatCode[i]) || (codeUnlocked && entered != textBrowserCode[i])) {
                                mismatch = 1;
                            }
                            i++;
                        }
                        // showDialog runs before codeUnlocked is set, so the first match shows the
                        // short confirmation. A later browser-code match, once that dialog has
                        // timed out, opens the browser.
                        if (mismatch == 0) {
                            progress.enableDebugKeys();
                            SelectionMenu.initSlots();
                            showDialog();
                            codeUnlocked = true;
                        }
                        codeIndex++;
                    } else if (key == 52) {
                        codeIndex--;
                        showDialog();
                    } else if (key == 54) {
                        codeIndex++;
                        showDialog();
                    } else if (key == 53) {
                        closeDialog();
                    }
                }
                break;
            case 8:
            case 23:
            case 24:
            case 25:
            case 28:
            case 29:
                if (menuController.enabled && !menuController.finished) {
                    if (menuController.currentScreen != null) {
                        menuController.currentScreen.handleKey(action, modifiers);
                    }
                }
                return;
            // Achievements: while a hint popup is open it takes the keys, and soft key action 5
            // (the key code set on the popup) closes it and shows the list again. Otherwise a
            // confirm opens the hint for the selected row, sized to its text and centred
            // vertically.
            case 17:
                if (popup != null) {
                    popup.handleKey(action, modifiers);
                    if (modifiers == 3 && action == 5) {
                        if (popup != null) {
                            popup.dispose();
                            popup = null;
                            currentForm.onShow(true);
                        }
                        return;
                    }
                    break;
                }
                if (okTap) {
                    int achievement = currentForm.getSelectedIndex();
                    int popupHeight = 240 - Display2.getSoftKeyHeight();
                    popup = new SelectionMenu();
                    popup.initItems(1, 1, 3);
                    popup.setKeyCode(5, 1);
                    popup.setStyle(4);
                    popup.setItem(0, 1, Display2.getText(achievementHintIds[achievement]), (Image[]) null, -1);
                    popup.reset();
                    int popupHeight2 = popup.preferredHeight(180, popupHeight);
                    popup.setOffset(30, (320 - popupHeight2) >> 1, 180, popupHeight2);
                    return;
                }
                break;
            case 18:
            case 19:
                if (okTap) {
                    splashSkipped = true;
                    return;
                }
                break;
            case 20:
            case 27:
            case 30:
                if (menuScreen.currentScreen != null) {
                    menuScreen.currentScreen.handleKey(action, modifiers);
                }
                return;
            // Slot screens: keys 52 and 54 move linkIndex around the slot menus with wrap-around,
            // and update switches the active menu on its next call. The key is still passed to the
            // active menu.
            case 21:
            case 22:
                if (Slots.activeMenu != null) {
                    if (Slots.slotMenus != null) {
                        int slotKey = 0;
                        if (modifiers == 0) {
                            slotKey = Display2.mapKey(action);
                        }
                        if (Slots.selectedLink >= 0) {
                            if (slotKey == 52) {
                                Slots.linkIndex--;
                                if (Slots.linkIndex < 0) {
                                    Slots.linkIndex = Slots.slotMenus.length - 1;
                                }
                            } else if (slotKey == 54) {
                                Slots.linkIndex++;
                                if (Slots.linkIndex > Slots.slotMenus.length - 1) {
                                    Slots.linkIndex = 0;
                                }
                            }
                        }
                    }
                    Slots.activeMenu.handleKey(action, modifiers);
                }
                return;
            case 26:
            case 31:
            case 32:
            case 33:
                progress.onKey(action, modifiers);
                return;
            default:
                break;
        }
    }

    /**
     * Feature flags asked for by the caller. Only 38 (shop), 40 (level menu) and 42 depend on
     * runtime state; 39 and 45 are always on and the rest are off.
     */
    public final boolean hasFeature(int feature) {
        switch (feature) {
            case 37:
                return false;
            case 38:
                return shopEnabled;
            case 39:
                return true;
            case 40:
                return menuEnabled;
            case 42:
                return menuController.handleKey(5);
            case 43:
                return false;
            case 44:
                return false;
            case 45:
                return true;
            case 46:
            case 47:
            case 48:
                return false;
            default:
                return false;
        }
    }

    /**
     * Forms with style 4 or 5 are drawn over a white fill, and other forms over the state's scene.
     * The achievement hint popup and the code dialog are drawn on top only in states 17 and 0.
     */
    public final void paintForm(int state, Graphics graphics, SelectionMenu menu) {
        if (isFullScreen(menu)) {
            Graphics2 g2 = Display2.getGraphics();
            g2.setColor(0xffffff);
            g2.fillRect(0, 0, 240, 320);
        } else {
            paintScene(state);
        }
        menu.paint(graphics);
        if (state == 17 && popup != null) {
            popup.paint(graphics);
        }
        if (state == 0 && dialog != null) {
            dialog.paint(graphics);
        }
    }

    /**
     * Tiles the background image across the 240-pixel width, centred vertically; the size
     * arguments are not read.
     */
    private void paintBackground(int width2, int height2) {
        if (background != null) {
            int y = (320 - background.getHeight()) >> 1;
            int x = 0;
            while (x < 240) {
                background.drawAt(x, y);
                x += background.getWidth();
            }
        }
    }

    /**
     * Layer 16 draws the first panel centred and repeats the second panel down the right edge, one
     * frame height at a time. Other layers draw the overlay centred.
     */
    private void paintScene(int layerId) {
        Display2.getGraphics();
        paintBackground(240, 320);
        if (overlay != null || panels != null) {
            if (layerId == 16) {
                panels[0].drawAt(120, 160);
                int y = 0;
                int dy = panels[1].getFrameHeight();
                while (y < 320) {
                    panels[1].drawAt(240, y);
                    y += dy;
                }
                return;
            }
            overlay.drawAt(120, 160);
        }
    }

    /**
     * Runs menu commands. Commands 3 to 5 choose game modes 0 to 2 for the next start. Command 6
     * saves the menu row before suspending the game. The reset commands wipe all progress, and
     * commands 20 to 24 turn sound on or off.
     */
    public final void handleCommand(int commandId) {
        switch (commandId) {
            case 2:
                newGamesSeen = true;
                break;
            case 3:
                chosenGameMode = 0;
                return;
            case 4:
                chosenGameMode = 1;
                return;
            case 5:
                chosenGameMode = 2;
                return;
            case 6:
                savedSelection = currentForm.getSelectedIndex();
                progress.suspend();
                return;
            case 10:
                progress.onHide();
                return;
            case 11:
            case 12:
            case 16:
            case 17: {
                // Command 17 reads the volume from value item 1 and the others from item 2, the
                // same items applySoftKeys fills. Music 65582 is played with second argument 1,
                // where playMusicFor passes -1, and the settings are saved.
                int valueIndex = commandId == 17 ? 1 : 2;
                Display2.setVolume(currentForm.getValueIndex(valueIndex));
                Display2.playMusic(65582, 1);
                saveSettings();
                return;
            }
            case 13:
            case 14:
            case 18:
            case 19:
            case 21:
                resetGame();
                return;
            case 20:
            case 22:
            case 24:
                setSound(true);
                return;
            case 23:
                setSound(false);
                return;
            default:
                break;
        }
    }

    /**
     * Resolves the label for a menu item. Layer 3 item 0 uses text -2 while premium. Layer 0 item
     * 0 takes the controller's title and item 3 takes text 38. An empty text returns null.
     */
    public final String getLabel(int layer, int textId, int itemId) {
        if (layer == 3) {
            if (itemId == 0 && premium) {
                textId = -2;
            }
        } else if (layer == 0) {
            if (itemId == 0) {
                return menuController.currentTitle();
            }
            if (itemId != 11 && itemId == 3) {
                return Display2.getText(38);
            }
        }
        String text = Display2.getText(textId);
        if (text != null && text.length() == 0) {
            return null;
        }
        // Layer 1 items 3 to 15 get the same "\\n" prefix that the browser puts between its header
        // and body.
        if (layer == 1) {
            switch (itemId) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return new StringBuffer().append("\\n").append(text).toString();
                default:
                    break;
            }
        }
        return text;
    }

    /**
     * Applies per-item menu tweaks: context 1 gives items 7 and 8 the label font, and context 2
     * loads the current volume into the value items that handleCommand later reads back.
     */
    public final void applySoftKeys(int itemId, SelectionMenu menu, int context) {
        if (context == 0) {
            return;
        }
        if (context == 1) {
            switch (itemId) {
                case 7:
                case 8:
                    menu.setItemFonts(null, labelStyle, labelStyle);
                    return;
                default:
                    return;
            }
        } else if (context == 2) {
            int soundMode = Display2.getVolume();
            switch (itemId) {
                case 4:
                    menu.setValueIndex(1, soundMode);
                    break;
                case 10:
                    menu.setValueIndex(2, soundMode);
                    return;
                default:
                    return;
            }
        }
    }

    public static boolean isSelectable(int textId) {
        switch (textId) {
            case 9:
                return false;
            default:
                return true;
        }
    }

    /**
     * True when either argument equals 1.
     */
    public static boolean hasOneFlag(int flagId1, int flagId2) {
        return flagId2 == 1 || flagId1 == 1;
    }

    /**
     * Option 0 answers 0 once the layer 0 assets have been loaded and 1 before; the other options
     * are fixed values.
     */
    public final int mapOption(int optionId) {
        switch (optionId) {
            case 0:
                if (assetsLoaded) {
                    return 0;
                }
                return 1;
            case 2:
                return 10;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 0;
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Loads assets for a layer; releaseLayer frees the same ones. Layer 0 always creates the
     * overlay. Only for menu 0, and only once until it is released, it builds the bold highlight
     * font and the key bar; if the font fails, baseStyle is kept. Layer 3 builds the shop or level
     * screens only when they are enabled.
     */
    public final void initLayer(int layer, int menuId) {
        Font highlightFont;
        switch (layer) {
            case 0:
                overlay = new Animation(65593);
                if (menuId == 0 && !assetsLoaded) {
                    highlightStyle = baseStyle;
                    try {
                        highlightFont = Font.getFont(32, 1, 8);
                        highlightStyle = new BitmapFont(highlightFont, 16711680, 0);
                    } catch (IOException e) {
                    }
                    keyBar = new Animation(131176);
                    assetsLoaded = true;
                }
                return;
            case 2:
                progress.startStage(menuId);
                return;
            case 3:
                if (menuId == 0 && shopEnabled) {
                    menuController.buildScreens();
                }
                if (menuId == 1) {
                    if (menuEnabled) {
                        menuScreen.buildScreens();
                    }
                }
                return;
            case 4:
                if (menuId == 0) {
                    backdrop = new Animation(65592);
                    return;
                } else if (menuId == 1) {
                    background = new Animation(131098);
                    cursor = new Animation(65595);
                    overlay = new Animation(65593);
                    frame = new Animation(65594);
                    return;
                } else {
                    return;
                }
            case 5:
            case 6:
                panels = new Animation[2];
                panels[0] = new Animation(131170);
                panels[1] = new Animation(131151);
                keyBar = new Animation(131176);
                return;
            default:
                return;
        }
    }

    /**
     * Frees what initLayer loaded. Layer 0 keeps the overlay unless the menu id is 6, but always
     * drops the highlight font and key bar and clears assetsLoaded, so the next initLayer(0, 0)
     * loads them again.
     */
    public final void releaseLayer(int layer, int menuId) {
        switch (layer) {
            case 0:
                if (!(overlay == null || menuId != 6)) {
                    overlay.free();
                    overlay = null;
                }
                highlightStyle = null;
                keyBar.free();
                assetsLoaded = false;
                return;
            case 2:
                progress.destroy();
                return;
            case 4:
                backdrop.free();
                backdrop = null;
                if (overlay != null) {
                    overlay.free();
                    overlay = null;
                }
                if (frame != null) {
                    frame.free();
                    frame = null;
                }
                if (cursor != null) {
                    cursor.free();
                    cursor = null;
                    return;
                }
                return;
            case 6:
                if (panels != null) {
                    panels[0].free();
                    panels[1].free();
                    panels = null;
                }
                keyBar.free();
                return;
            default:
                return;
        }
    }

    /**
     * States 20, 21, 22, 25 and 33 get a delay of 100; all others get 0.
     */
    public static int delayFor(int layer) {
        switch (layer) {
            case 20:
            case 21:
            case 22:
            case 25:
            case 33:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Becoming active stops sound and clears lastMusicId so the next state change restarts the
     * music. Becoming inactive flushes the saver.
     */
    public final void setActive(boolean state) {
        if (state) {
            Display2.stopSound();
            lastMusicId = -1;
            return;
        }
        MainMidlet.saver.flush();
    }

    /**
     * Sets up screens when a state opens (type 1). State 20 opens level menu 0 and builds its
     * screens with titles forced on. State 25 does the same for the controller after calling
     * handleKey(4). States 21 and 22 build the link slots, and type 2 saves settings.
     */
    public final void onStateChange(int state, int type) {
        switch (state) {
            case 20:
                if (type == 1) {
                    menuScreen.open(0);
                    SelectionMenu.alwaysShowTitle = true;
                    menuScreen.buildScreens();
                    SelectionMenu.alwaysShowTitle = false;
                    return;
                }
                return;
            case 21:
            case 22:
                if (type == 1) {
                    SelectionMenu.alwaysShowTitle = true;
                    // Blob 65587 starts with a count byte n, followed by n records of four ints.
                    // These are stored column-wise, so configData[s][si] is field s of record si.
                    // The four columns are then passed to Slots.configure in the order 1, 3, 0, 2.
                    byte[] configBlob = Display2.readBlob(65587);
                    ByteArrayInputStream bais = new ByteArrayInputStream(configBlob);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte sequence = dis.readByte();
                        Slots.configData = new int[4][sequence];
                        int s;
                        int si = 0;
                        while (si < sequence) {
                            s = 0;
                            while (s < 4) {
                                Slots.configData[s][si] = dis.readInt();
                                s++;
                            }
                            si++;
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                    }
                    Display2.openScreen(34, 151, null, 0);
                    String[] links;
                    String config = Display2.getConfig(5);
                    // Config entry 5 lists links separated by "!.!". The first pass counts
                    // segments: "a!.!b" gives 2, while a trailing separator adds none, so "a!.!"
                    // gives 1. An empty middle segment, as in "a!.!!.!b", becomes "nolink", "none"
                    // becomes null, and without config a single "none" is used.
                    if (config != null) {
                        int cnt = 0;
                        int sep;
                        for (int i = 0; i < config.length(); i = sep + "!.!".length()) {
                            cnt++;
                            if ((sep = config.indexOf("!.!", i)) == -1) {
                                break;
                            }
                        }
                        String[] parsed = new String[cnt];
                        int i = 0;
                        String language = Display2.getText(-2);
                        int s = 0;
                        while (s < cnt) {
                            int end = config.indexOf("!.!", i);
                            if (end == -1) {
                                end = config.length();
                            }
                            if (i < end) {
                                String s2 = config.substring(i, end);
                                if ("none".equals(s2)) {
                                    parsed[s] = null;
                                } else if ("nolink".equals(s2)) {
                                    parsed[s] = "nolink";
                                } else {
                                    // Appends the tracking parameters the link does not carry yet
                                    if (s2.indexOf("aid=") == -1) {
                                        s2 = new StringBuffer().append(s2).append("&aid=APP_ID").toString();
                                    }
                                    if (s2.indexOf("clk=") == -1) {
                                        s2 = new StringBuffer().append(s2).append("&clk=0").toString();
                                    }
                                    if (s2.indexOf("car=") == -1) {
                                        s2 = new StringBuffer().append(s2).append("&car=").append(Display2.getConfig(2)).toString();
                                    }
                                    if (s2.indexOf("lng") == -1) {
                                        s2 = new StringBuffer().append(s2).append("&lng=").append(language).toString();
                                    }
                                    parsed[s] = s2;
                                }
                            } else {
                                parsed[s] = "nolink";
                            }
                            // A non-empty property "DCHOC-GMG-" plus the index replaces the parsed
                            // entry after trimming. "none", or a value equal to config entry 25,
                            // turns the slot into null.
                            String override = Display2.getProperty(new StringBuffer().append("DCHOC-GMG-").append(s).toString());
                            if (override != null && !override.equals("")) {
                                String trimmed = override.trim();
                                if (trimmed.equals("none") || trimmed.equals(Display2.getConfig(25))) {
                                    trimmed = null;
                                }
                                parsed[s] = trimmed;
                            }
                            i = end + "!.!".length();
                            s++;
                        }
                        links = parsed;
                    } else {
                        links = new String[]{"none"};
                    }
                    Slots.configure(Slots.configData[1], Slots.configData[3], Slots.configData[0], Slots.configData[2], links, 34, 5);
                    SelectionMenu.alwaysShowTitle = false;
                    return;
                } else if (type == 2) {
                    saveSettings();
                    return;
                } else {
                    return;
                }
            case 25:
                if (type == 1) {
                    menuController.handleKey(4);
                    SelectionMenu.alwaysShowTitle = true;
                    menuController.buildScreens();
                    SelectionMenu.alwaysShowTitle = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Menu choices: state 15 starts a game in the chosen mode. It uses slot 44 when the last slot
     * type is 0 and otherwise the selected slot. State 16 sets the level from the selected slot.
     */
    public final void onMenuChoice(int state) {
        switch (state) {
            case 15:
                SelectionMenu.setSelectedSlot(SelectionMenu.slotTypes[SelectionMenu.slotTypes.length - 1] == 0 ? 44 : SelectionMenu.getSelectedSlot());
                progress.resetTimer();
                progress.setGameMode(chosenGameMode, SelectionMenu.getSelectedSlot());
                return;
            case 16:
                progress.setLevel(SelectionMenu.getSelectedSlot());
                return;
            default:
                return;
        }
    }

    /**
     * Turning sound on restores level 3 only when it was off and keeps any other level. Turning it
     * off sets 0.
     */
    private static void setSound(boolean state) {
        int mode = Display2.getVolume();
        if (state) {
            if (mode == 0) {
                mode = 3;
            }
        } else {
            mode = 0;
        }
        Display2.setVolume(mode);
    }

    /**
     * Picks the track for a state. The listed menu and shop states are silent, state 26 plays one
     * of two tracks by game mode, and all others play the menu track. A track is only started when
     * its id differs from lastMusicId, so moving between menu states keeps it playing.
     */
    private void playMusicFor(int state) {
        int musicId;
        if (linkOpened && (state == 22 || lastState == 22)) {
            return;
        }
        if (state == 7 || state == 18 || state == 10 || state == 11 || state == 6 || state == 4 || state == 9 || state == 22 || state == 12 || state == 23 || state == 28 || state == 29 || state == 24 || state == 25) {
            musicId = -1;
        } else if (state == 26) {
            musicId = GameScreen.gameMode == 0 ? 65583 : 65584;
        } else {
            musicId = 65581;
        }
        if (musicId == -1) {
            Display2.stopSound();
        } else if (musicId != lastMusicId) {
            Display2.playMusic(musicId, -1);
        }
        lastMusicId = musicId;
    }

    /**
     * Writes the four-byte settings record the constructor reads: byte 1 is the volume, byte 3 the
     * seen flag, and bytes 0 and 2 stay zero.
     */
    private void saveSettings() {
        byte[] settings = new byte[4];
        settings[1] = (byte) Display2.getVolume();
        settings[3] = newGamesSeen ? (byte) 1 : (byte) 0;
        Display2.saveRecord("settings", settings);
    }

    /**
     * Wipes all progress: slot types and percents, every score table (menuState[0] tables, 5 rows,
     * menuState[1] columns), hints, unlocks, the current level and clean wins. Slot 0 is left
     * unlocked, and null is passed as the gamedata record.
     */
    private void resetGame() {
        int pos;
        for (pos = 0; pos < SelectionMenu.slotTypes.length; pos++) {
            SelectionMenu.slotTypes[pos] = (byte) 0;
            SelectionMenu.slotPercent[pos] = (byte) 0;
        }
        for (int i = 0; i < LevelMenu.menuState[0]; i++) {
            for (pos = 0; pos < 5; pos++) {
                for (int j = 0; j < LevelMenu.menuState[1]; j++) {
                    LevelMenu.savedScores[i][pos][j] = 0;
                }
            }
        }
        LevelMenu.saveData();
        SelectionMenu.setUnlocked(0);
        SelectionMenu.unlockSlot(0);
        GameScreen.setShownHints(0);
        progress.resetState();
        progress.setLevel(0);
        SelectionMenu.setSelectedSlot(0);
        achievementsReset = true;
        progress.cleanWins = 0;
        Display2.saveRecord("gamedata", null);
    }

    /**
     * Reads the gamedata layout written in update. Any exception while reading resets all
     * progress. With no record, slot types are zeroed and slot 0 is unlocked, and the other fields
     * keep their current values.
     */
    private void loadGame() {
        byte[] data = Display2.loadRecord("gamedata");
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < SelectionMenu.slotTypes.length; i++) {
                    SelectionMenu.slotTypes[i] = (byte) dis.read();
                    SelectionMenu.slotPercent[i] = (byte) dis.read();
                }
                GameScreen.setShownHints(dis.readInt());
                dis.read(GameScreen.getUnlockedStates());
                dis.read(GameScreen.getEndlessScored());
                dis.read(GameScreen.getTimedWon());
                progress.cleanWins = dis.read();
                return;
            } catch (Exception e) {
                resetGame();
                return;
            }
        }
        for (int i = 0; i < SelectionMenu.slotTypes.length; i++) {
            SelectionMenu.slotTypes[i] = (byte) 0;
        }
        SelectionMenu.unlockSlot(0);
    }

    public final void requestExit() {
        skipNextKey = true;
    }

    /**
     * True for styles 4 and 5, which layoutForm sizes and centres as boxes and paintForm draws
     * over a white fill.
     */
    private static boolean isFullScreen(SelectionMenu menu) {
        return menu.getStyle() == 4 || menu.getStyle() == 5;
    }

    /**
     * Decides which items exist in a layer's menu. In layer 0, item 1 shows only while links exist
     * and have not been seen and item 7 only once they have been, so at most one of them appears.
     * Item 3 needs text 38 and item 0 needs a controller title. Layer 4 hides items 0 and 2 to 4,
     * and layer 10 hides items 1, 3 and 4.
     */
    private boolean isVisible(int layer, int itemId) {
        switch (layer) {
            case 0:
                if (itemId == 8) {
                    return false;
                }
                if (itemId == 1) {
                    if (hasLinks && !newGamesSeen) {
                        return true;
                    }
                    return false;
                } else if (itemId == 7) {
                    if (hasLinks && newGamesSeen) {
                        return true;
                    }
                    return false;
                } else if (itemId == 3) {
                    if (Display2.getText(38) != null) {
                        return true;
                    }
                    return false;
                } else if (itemId == 0) {
                    if (menuController.currentTitle() != null) {
                        return true;
                    }
                    return false;
                } else if (itemId == 11) {
                    return false;
                } else {
                    if (itemId == 4) {
                        return false;
                    }
                    return true;
                }
            case 4:
                if (itemId == 0) {
                    return false;
                }
                if (itemId == 1) {
                    return true;
                }
                if (itemId == 2) {
                    return false;
                }
                if (itemId == 4) {
                    return false;
                }
                if (itemId == 3) {
                    return false;
                }
                return true;
            case 10:
                if (itemId == 1) {
                    return false;
                }
                if (itemId == 2) {
                    return true;
                }
                if (itemId == 3) {
                    return false;
                }
                if (itemId == 4) {
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Layer 17 ignores itemCount and builds the 13 achievement rows. Unlocked rows get their own
     * sprite copy, and locked rows share one copy of the locked sprite 13.
     */
    public final void initMenuItems(int layer, SelectionMenu menu, int layout, int itemCount, int align) {
        if (layer == 17) {
            int i;
            menu.initItems(layout, ACHIEVEMENT_COUNT, 0);
            int[] achievementNames = new int[]{96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108};
            Animation nostar = SelectionMenu.sprites[13].copy();
            for (i = 0; i < ACHIEVEMENT_COUNT; i++) {
                if (GameScreen.isUnlocked(i)) {
                    menu.setItemSprite(i, 0, Display2.getText(achievementNames[i]), SelectionMenu.sprites[i].copy(), -1);
                } else {
                    menu.setItemSprite(i, 0, Display2.getText(achievementNames[i]), nostar, -1);
                }
            }
            return;
        }
        menu.initItems(layout, itemCount, align);
    }

    public static void setLabel(SelectionMenu menu, String label, Animation labelImage, int anchorMode) {
        menu.setTitleSprite(labelImage == null ? label : null, labelImage, anchorMode);
    }

    public static void setLabelImage(SelectionMenu menu, String label, Image labelImage, int anchorMode) {
        menu.setTitle(labelImage == null ? label : null, labelImage, anchorMode);
    }

    public static void setKeyCode(SelectionMenu menu, int keyCode, int which) {
        menu.setKeyCode(keyCode, which);
    }

    /**
     * Adds the item only if isVisible allows it. In layer 0, item 1 blinks with the given timing
     * pattern and uses the highlight font.
     */
    public final void addMenuItem(int layer, SelectionMenu menu, int itemId, int textId, String label, Animation labelImage, Image[] icon, int alignH) {
        if (isVisible(layer, itemId)) {
            if (labelImage != null) {
                menu.setItemSprite(itemId, textId, label, labelImage, alignH);
            } else {
                menu.setItem(itemId, textId, label, icon, alignH);
            }
            if (layer == 0) {
                boolean isSoft = false;
                if (itemId == 1) {
                    isSoft = true;
                }
                if (isSoft) {
                    menu.setItemPattern(itemId, new int[]{300, 300, 300, 300, 1000, 300});
                    menu.setItemFont(itemId, highlightStyle);
                }
            }
        }
    }

    public final void addListItem(int layer, SelectionMenu menu, int itemId, String label, Animation labelImage, Image[] icon, String[] values, Animation icons, Image[] image, int alignH) {
        if (isVisible(layer, itemId)) {
            if (labelImage != null || icons != null) {
                menu.setValueItemSprite(itemId, label, labelImage, values, icons, alignH);
            } else {
                menu.setValueItem(itemId, label, icon, values, image, alignH);
            }
        }
    }

    public final void addRangeItem(int layer, SelectionMenu menu, int itemId, String label, Animation labelImage, Image[] icon, int min, int max, int step) {
        if (isVisible(layer, itemId)) {
            if (labelImage != null) {
                menu.setSliderItemSprite(itemId, label, labelImage, min, max, step);
            } else {
                menu.setSliderItem(itemId, label, icon, min, max, step);
            }
        }
    }

    public static void setStyle(SelectionMenu menu, int slot) {
        menu.setStyle(slot);
    }

    /**
     * Full-screen forms fill 240x320. Styles 4 and 5 are sized to their content and centred above
     * the soft keys. With soft keys 40 high and a preferred size of 200x150, the area is 280 high
     * and the box lands at x 20, y 65.
     */
    public final void layoutForm(SelectionMenu menu) {
        int width2 = 240;
        int height2 = 320;
        int x = 0;
        int y = 0;
        if (isFullScreen(menu)) {
            int maxHeight = 320 - Display2.getSoftKeyHeight();
            width2 = menu.preferredWidth(240);
            height2 = menu.preferredHeight(width2, maxHeight);
            x = (240 - width2) >> 1;
            y = (maxHeight - height2) >> 1;
        }
        menu.setOffset(x, y, width2, height2);
    }

    public static boolean isModal(int textId) {
        switch (textId) {
            case 7:
            case 8:
            case 18:
            case 19:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the loading screen: ten dots every 36 degrees on a circle of radius 48 (a fifth of
     * 240). Dots below progress*360/100 are shown as done, so at 50 percent the five dots at 0 to
     * 144 degrees are filled. The text is centred (anchor 17) half a line below the lowest dot.
     */
    public final void drawProgressRing(int progress) {
        Graphics2 g2 = Display2.getGraphics();
        g2.setColor(896739);
        g2.fillRect(0, 0, 240, 320);
        g2.setColor(16777215);
        int rx = Math.min(240, 320) / 5;
        int done = (progress * 360) / 100;
        int overY = Integer.MIN_VALUE;
        int firstDot = 1;
        for (int i = 0; i < 360; i += 36) {
            // Degrees are scaled to a 0..65535 turn for TrigTable, and the products are shifted
            // right by 15 bits to give pixel offsets.
            int angle = (i << 16) / 360;
            int x = (TrigTable.sin(angle) * rx) >> 15;
            int y = (TrigTable.cos(angle) * rx) >> 15;
            if (ringImage == null) {
                int r2 = (rx / 4);
                int r2h = r2 >> 1;
                if (done > i) {
                    g2.fillCircle((x + 120) - r2h, (y + 160) - r2h, r2, r2);
                } else {
                    g2.fillCircle((x + 120) - (r2h >> 1), (y + 160) - (r2h >> 1), r2h, r2h);
                }
            } else if (done > i) {
                ringImage.setFrame(1);
                ringImage.drawAt(x + 120, y + 160);
            } else {
                // With a ring sprite, frame 1 marks done dots, frame 2 the first pending dot and
                // frame 0 the rest.
                ringImage.setFrame(firstDot != 0 ? 2 : 0);
                ringImage.drawAt(x + 120, y + 160);
                firstDot = 0;
            }
            if (overY < y + 160) {
                overY = y + 160;
            }
        }
        bodyStyle.drawText(g2.getImage(), loadingText, 120, overY + (bodyStyle.getLineHeight() >> 1), 17);
    }

    /**
     * Covers the screen with rgb at alpha fadeTime*255/250, so 125 gives 127, in sixteen 60x80
     * tiles. It then resets the colour to opaque.
     */
    private static void drawFade(int rgb, int fadeTime, int total) {
        Graphics2 g2 = Display2.getGraphics();
        g2.setClip(0, 0, 240, 320);
        g2.setArgb(((fadeTime * 255) / FADE_TIME << 24) | (rgb & 16777215));
        int y = 0;
        while (y < 320) {
            int x = 0;
            while (x < 240) {
                g2.fillRect(x, y, 60, 80);
                x += 60;
            }
            y += 80;
        }
        g2.setArgb(-16777216 | (rgb & 16777215));
    }

    /**
     * Bit 1 of fadeIn fades in, so the alpha falls as fadeTime grows. Otherwise the alpha rises
     * with fadeTime. Moving into state 34 fades with black.
     */
    public final void drawTransition(int fadeIn, int flags, int targetState, int fadeTime, Graphics graphics) {
        boolean in = (fadeIn & 1) != 0;
        boolean out = (fadeIn & 2) != 0;
        int color = 896739;
        if (out) {
            color = 896739;
        }
        if (targetState == 34) {
            color = 0;
        }
        if (in) {
            drawFade(color, FADE_TIME - fadeTime, FADE_TIME);
        } else {
            drawFade(color, fadeTime, FADE_TIME);
        }
    }

    /**
     * Fades with the same colour as the transitions; bit 1 of fadeIn reverses the alpha ramp.
     */
    public final void drawOverlay(int fadeIn, int state, int fadeTime) {
        if (((fadeIn & 1) != 0)) {
            drawFade(896739, FADE_TIME - fadeTime, FADE_TIME);
        } else if (state == -1) {
            drawFade(896739, fadeTime, FADE_TIME);
        } else {
            drawFade(896739, fadeTime, FADE_TIME);
        }
    }

    /**
     * Shows the key-bar frame for the highlighted key: 1 and 2 give frames 2 and 3, 4 and 8 give 4
     * and 5, confirm gives 1, and no key gives 0. Once the countdown drops below zero the
     * highlight is cleared, but this draw still shows its frame. The bar is drawn at the bottom
     * centre.
     */
    public final void drawKeyBar(Graphics graphics, int count) {
        Animation bar = keyBar;
        if (repeatDirection != 0) {
            switch (repeatDirection) {
                case 1:
                    bar.setFrame(2);
                    break;
                case 2:
                    bar.setFrame(3);
                    break;
                case 4:
                    bar.setFrame(4);
                    break;
                case 8:
                    bar.setFrame(5);
                    break;
                case 16:
                    bar.setFrame(1);
                    break;
                default:
                    break;
            }
            if (repeatCountdown < 0) {
                repeatDirection = 0;
            }
        } else {
            bar.setFrame(0);
        }
        Display2.getGraphics();
        bar.draw(graphics, 120, 320);
    }
}
