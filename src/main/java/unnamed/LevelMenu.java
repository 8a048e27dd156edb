/*
 * Shows a high-score view made of two screens: a list for picking a score table, used only when
 * there are several tables, and a screen that prints the five ranked entries of the picked table.
 * open chooses the start screen, and update builds the screens lazily, refills the score screen
 * whenever the screen index in menuState changes, and maps key 5 through jumpTable, returning 1
 * once the exit target -7 is reached. Scores live in the static savedScores array; the constructor
 * fills it from the "hs" record and saveData writes it back. menuState is static too, so the
 * newest instance sets it for all.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LevelMenu {

    /**
     * Filled from the app's menu table in buildScreens; [table][0] is the label shown for that
     * table, both as list item and score screen title.
     */
    private static String[][] menuLabels;
    /**
     * True only when open was called with mode 1; the score screen then comes first and its back
     * action leaves the menu.
     */
    private boolean afterRound;

    /**
     * Screen shown on the last update; update compares it with screens[menuState[3]] to notice a
     * screen change.
     */
    SelectionMenu currentScreen;
    private SelectionMenu[] screens;
    /**
     * Indexed by screen: the screen index to move to when key 5 arrives, or -7 to leave the menu.
     */
    private int[] jumpTable;

    /** 菜单状态: [0]=条目数, [1]=每项数值个数, [2]=当前选中条目, [3]=当前界面索引, [4]=新分数的名次(-1=未进榜) */
    static int[] menuState;
    /** 分数存储: [条目][名次][数值] */
    static int[][][]savedScores;

    /**
     * 构造函数
     */
    public LevelMenu() {
        // menuState must exist before the table counts go into it, and savedScores is sized from
        // menuState[0] and [1], so loadData has to run last.
        menuState=new int[5];
        // 初始化菜单状态
        menuState[0] = MainMidlet.app.getMenuTable().length;
        menuState[1] = 1;
        // 初始化分数表
        savedScores = new int[menuState[0]][6][menuState[1]];
        // With no record the new array keeps its zeros; a read error stops filling at that point.
        loadData();
    }

    /**
     * 设定打开方式: 0=从菜单打开, 1=一局结束后直接显示分数, 2=启动时
     */
    public final boolean open(int mode) {
        afterRound = mode == 1;

        // With a single table there is nothing to pick, so start on the score screen (index 1);
        // otherwise start on the list (index 0).
        if (menuState[0] == 1 || afterRound) {
            menuState[3] = 1;
        } else {
            menuState[3] = 0;
        }

        // Returns false for modes 1 and 2, true for any other mode such as 0.
        if (mode == 2 ||
            mode == 1) {
            return false;
        }
        return true;
    }

    /**
     * 更新主菜单状态
     */
    public final int update(int deltaTime) {
        MainMidlet.menuActive = true;
        int result = 0;

        // 初始化界面
        if (screens == null) {
            // Screens are built on the first update and again after leaving, since leaving sets
            // them to null.
            buildScreens();
        }

        // 如果屏幕切换了，重新加载
        if (currentScreen != screens[menuState[3]]) {
            currentScreen = screens[menuState[3]];
            if (menuState[3] == 1) {
                // 设置返回目标
                if (afterRound || menuState[0] <= 1) {
                    jumpTable[1] = -7;
                } else {
                    jumpTable[1] = 0;
                }
                currentScreen.setTitle(menuLabels[menuState[2]][0], null, 1);
                String scoreText = "";
                // Joins ranks 1 to 5 with the literal backslash-n text between them, four
                // separators in all and none after the last line.
                for (int i = 1; i <= 5; i++) {
                    scoreText += buildLine(menuState[2], i);
                    if (i < 5) {
                        scoreText += "\\n";
                    }
                }
                currentScreen.setItem(0, 1, scoreText, null, -1);
                currentScreen.relayout(240, 320);
            }
            currentScreen.reset();
        } else {
            // 处理输入
            int[] input = currentScreen.update(deltaTime);
            if (input != null) {
                // input[0] of 0 is a key action; key 5 follows jumpTable from the current screen.
                if (input[0] == 0) {
                    if (input[1] == 5) {
                        menuState[3] = jumpTable[menuState[3]];
                        // Reaching -7 returns 1 and drops the screens, so the next update builds
                        // them fresh.
                        if (menuState[3] == -7) {
                            result = 1;
                            currentScreen = null;
                            screens = null;
                        }
                    }
                } else if (input[0] == 1 && menuState[3] == 0) {
                    menuState[2] = input[1];
                    menuState[3] = 1;
                }
            }
        }

        return result;
    }

    /**
     * 构建分数表显示行
     */
    private static String buildLine(int table, int rank) {
        // For rank 3 this gives "3. " plus the app's name for the first value in row 2, followed
        // by a space.
        String result = rank + ". ";
        for (int i = 0; i < 1; i++) {
            result = result + MainMidlet.app.getName(savedScores[table][rank - 1][i]);
            if (rank != 0) {
                result = result + " ";
            }
        }
        return result;
    }

    /**
     * 保存分数
     */
    static void saveData() {
        // Writes each table in order, five ranks each and menuState[1] ints per rank, as
        // big-endian ints; 3 tables give 15 ints or 60 bytes. loadData reads the same order, so
        // both must change together. Any error is ignored.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < menuState[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < menuState[1]; k++) {
                        dos.writeInt(savedScores[i][j][k]);
                    }
                }
            }
            // The byte array is complete before the streams are closed, so the record is stored
            // first.
            Display2.saveRecord("hs", bos.toByteArray());
            dos.close();
            bos.close();
        } catch (Exception e){
        }
    }

    /**
     * 加载分数
     */
    private static void loadData() {
        try {
            byte[] data = Display2.loadRecord("hs");
            if (data != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                // Reads as many ints as the current table count needs; a shorter record throws at
                // its end and keeps what was read so far.
                for (int i = 0; i < menuState[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < menuState[1]; k++) {
                            savedScores[i][j][k] = dis.readInt();
                        }
                    }
                }
                dis.close();
                bis.close();
            }
        } catch (Exception e){
        }
    }

    /**
     * 构建菜单屏幕
     */
    public final void buildScreens() {
        menuLabels = MainMidlet.app.getMenuTable();
        screens = new SelectionMenu[2];
        jumpTable = new int[2];

        // The table list is built only when there is not exactly one table; with one, screens[0]
        // stays null and neither open nor update selects index 0.
        if (menuState[0] != 1) {
            // 创建菜单
            screens[0] = new SelectionMenu();
            // Key 5 on the list leaves the menu.
            jumpTable[0] = -7;
            screens[0].initItems(0, menuState[0], 0);
            screens[0].setTitle(Display2.getText(38), null, 1);

            // 设置项
            for (int i = 0; i < menuState[0]; i++) {
                // Each item's value is its table index, which update copies into menuState[2].
                screens[0].setItem(i, 0, menuLabels[i][0], null, i);
            }

            // 设置按键
            screens[0].setKeyCode(0, 0);
            screens[0].setKeyCode(5, 1);
            screens[0].relayout(240, 320);
        }

        // The score screen has one item, whose text update fills in each time this screen becomes
        // current.
        screens[1] = new SelectionMenu();
        screens[1].initItems(1, 1, 0);
        screens[1].setKeyCode(5, 1);
    }
}
