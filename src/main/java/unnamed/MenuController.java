/*
 * Runs a small three-screen info flow picked by state: 0 by default, 1 once the play limit is
 * passed, 2 after key 4. The constructor reads settings 10, 11 and 12 and, when a non-zero play
 * limit is set, counts this launch in the one-byte "pc" record. update builds the screens lazily
 * and turns their key input into a result of 4 for leaving or into finishing, which asks the app
 * to destroy itself. handleKey changes state from outside, and with setting 10 absent every method
 * does nothing or returns a fixed value.
 */
package unnamed;

public final class MenuController implements Runnable {

    /**
     * Index into screens; update shows screens[state].
     */
    private int state = 0;

    SelectionMenu   currentScreen;
    private SelectionMenu[] screens;

    private String title;

    int level;

    // 时间限制（毫秒）
    int timeLimit;

    /**
     * Set when update returns 4 and cleared by key 4 in handleKey.
     */
    boolean quitRequested;

    // 游玩次数
    private int playCount;

    // 最大游玩次数
    private int maxPlays;

    // 是否有链接
    private boolean hasLink;

    // 是否启用
    boolean enabled;

    // 是否结束
    boolean finished;

    /**
     * 构造函数
     */
    public MenuController() {
        // 读取链接配置
        title = Display2.getString(10);
        // A missing setting 10 disables the whole controller; the value "nolink" keeps it enabled
        // but leaves out the key 24 actions.
        enabled = title != null;
        hasLink = !"nolink".equals(title);

        // 读取时间限制
        String timeLimitStr = Display2.getString(11);
        if (timeLimitStr != null) {
            // The setting is in seconds, so "30" becomes 30000; a non-numeric value makes the
            // constructor throw NumberFormatException.
            timeLimit = Integer.parseInt(timeLimitStr) * 1000;
        }

        // 读取最大游玩次数
        String maxPlaysStr = Display2.getString(12);
        if(maxPlaysStr != null) {
            maxPlays = Integer.parseInt(maxPlaysStr);
            if (maxPlays != 0) {
                byte[] data = Display2.loadRecord("pc");
                if (data != null) {
                    // Only the first byte of the record holds the count.
                    playCount = data[0];
                } else {
                    data = new byte[1];
                }
                // 增加游玩次数
                playCount++;
                data[0] = (byte) playCount;
                Display2.writeRecord("pc", data);
                // With a limit of 3, the fourth launch makes playCount 4 and starts on screen 1.
                if (playCount > maxPlays) {
                    state = 1;
                }
            }
        }
    }

    /**
     * 处理输入
     */
    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }

        // Key 2 saves progress and returns to screen 0, or to screen 1 when the play limit is
        // already passed.
        if (keyCode == 2) {
            Display2.saveProgress();
            if (playCount > maxPlays) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }

        // Key 4 moves to screen 2.
        if (keyCode == 4) {
            quitRequested = false;
            state = 2;
            return true;
        }

        return false;
    }

    /**
     * 主逻辑更新
     */
    public final int update(int deltaTime) {
        // Returns 2 when disabled and 0 once finished; otherwise 4 when the user chose to leave,
        // else 0.
        if (!enabled) {
            return 2;
        }

        if (finished) {
            return 0;
        }

        int result = 0;

        // 初始化界面
        if (screens == null) {
            buildScreens();
        }

        // A new state shows its screen and resets it; input is only read on later calls while the
        // same screen stays current.
        if (currentScreen == null || currentScreen != screens[state]) {
            currentScreen = screens[state];
            currentScreen.reset();
        } else {
            int[] input = currentScreen.update(deltaTime);
            if (input != null) {
                // input[1] is the key code given to setKeyCode: 1 and 5 leave with result 4, 24
                // unlocks using the setting-10 text, and 6 only finishes.
                if (input[1] == 1) {
                    quitRequested = true;
                    result = 4;
                } else if (input[1] == 24) {
                    MainMidlet.unlock(title);
                    finished = true;
                } else if (input[1] == 5) {
                    quitRequested = true;
                    result = 4;
                } else if (input[1] == 6) {
                    finished = true;
                }
            }
        }

        // Leaving resets the state, the progress and the screens, so the next update starts again
        // at screen 0.
        if (result != 0) {
            state = 0;
            Display2.resetProgress();
            currentScreen = null;
            screens = null;
        }

        // Runs only in the call that set finished, since later calls return early above; any error
        // from destroyApp is ignored.
        if (finished) {
            try {
                MainMidlet.app.destroyApp(false);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public final void run() {
    }

    /**
     * 构建菜单界面
     */
    public final void buildScreens() {
        // 构建信息文本
        String text = Display2.getText(-2);
        // With a play limit, adds a remaining-plays line of maxPlays - playCount + 1; a limit of 3
        // on the second launch shows 2, because the constructor already counted this launch.
        if (maxPlays > 0) {
            text += "\\n" + Display2.formatText(Display2.getText(-2),
                new String[] { (maxPlays-playCount+1)+"" });
        }

        String scoreText = Display2.getText(-2);
        String promptText;
        String endText;
        // With a link, a hint is shown and screens 1 and 2 get key 24; without one, screen 1's
        // text ends with the end text.
        if (hasLink) {
            Display2.showHint(24, 154, null, 0);
            promptText = scoreText + "\\n" + Display2.getText(-2);
            endText = Display2.getText(-2);
        } else {
            endText = Display2.getText(-2);
            promptText = scoreText + "\\n" + endText;
        }

        screens = new SelectionMenu[3];

        String aboutTitle = Display2.getText(-2);

        // 第一个菜单
        screens[0] = new SelectionMenu();
        screens[0].initItems(1, 2, 0);
        screens[0].setTitle(aboutTitle, null, 1);
        screens[0].setItem(1, 1, text, null, 0);
        // Screen 0 offers only key code 1, which update treats as leaving.
        screens[0].setKeyCode(1, 0);
        screens[0].relayout(240, 320);

        // 第二个菜单
        screens[1] = new SelectionMenu();
        screens[1].initItems(1, 2, 0);
        screens[1].setTitle(aboutTitle, null, 1);
        screens[1].setItem(1, 1, promptText, null, 0);
        if (hasLink) {
            screens[1].setKeyCode(24, 0);
        }
        screens[1].setKeyCode(6, 1);
        screens[1].relayout(240, 320);

        // 第三个菜单
        screens[2] = new SelectionMenu();
        screens[2].initItems(1, 2, 0);
        screens[2].setTitle(aboutTitle, null, 1);
        screens[2].setItem(1, 1, endText, null, 0);
        if (hasLink) {
            screens[2].setKeyCode(24, 0);
        }
        // Screen 2 offers key 6, which finishes, when the plays are used up, and key 5, which
        // leaves, otherwise.
        if (playCount > maxPlays) {
            screens[2].setKeyCode(6, 1);
        } else {
            screens[2].setKeyCode(5, 1);
        }
        screens[2].relayout(240, 320);
    }

    /**
     * 获取当前界面标题
     */
    public final String currentTitle() {
        if (!enabled) {
            return null;
        }
        return Display2.getText(-2);
    }

    /**
     * 获取状态
     */
    public final int getState() {
        // 4 when enabled, 2 when not, the same value update returns when disabled.
        return enabled ? 4 : 2;
    }

}
