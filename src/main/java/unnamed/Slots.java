package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The state of the "more games" screens that GameScreen2 runs: one screen a link, the screen for a link
 * that can't be opened, the one for a game still to come ("nolink"), and the arrows between the links.
 */
public final class Slots {

    static int animTime;
    static String[] links = new String[0];
    static String currentLink;
    static int linkIndex;
    static int selectedLink;
    static int goKeyCode;
    static int savedLink;
    static int slotCount;
    static SelectionMenu[] slotMenus;
    static SelectionMenu activeMenu;
    static SelectionMenu noLinkScreen;
    static SelectionMenu noneScreen;
    static Image leftIcon;
    static Image rightIcon;
    static int[][] configData;

    /**
     * Builds a screen for each link that is not null, from the more-games data of the same index: the game's
     * title text and icon image, a line and a description text. The go key opens the link, the back key leaves.
     */
    static void configure(int[] titles, int[] descriptions, int[] icons, int[] lines, String[] all, int goKey, int backKey) {
        leftIcon = Display2.loadImage(65585);
        rightIcon = Display2.loadImage(65586);
        int count = 0;
        // Non-null links are counted first to size the arrays. Later i indexes the data arrays and
        // n the packed screens, so every data array must be as long as all.
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                count++;
            }
        }
        links = new String[count];
        slotMenus = new SelectionMenu[count];
        // Room is left for an arrow icon plus 5 px on each side; a 20 px icon leaves 190 px of
        // width.
        int width = 240 - ((rightIcon.getWidth() + 5) << 1);
        for (int i = 0, n = 0; i < all.length; i++) {
            if (all[i] != null) {
                links[n] = all[i];
                slotMenus[n] = new SelectionMenu();
                // Each screen has two items: the line and the description.
                slotMenus[n].initItems(1, 2, 1);
                slotMenus[n].setTitle(Display2.getText(titles[i]), Display2.loadImage(icons[i]), 1);
                slotMenus[n].setItem(0, 1, Display2.getText(lines[i]), null, -1);
                slotMenus[n].setItem(1, 1, Display2.getText(descriptions[i]), null, -1);
                slotMenus[n].setKeyCode(goKey, 0);
                slotMenus[n].setKeyCode(backKey, 1);
                slotMenus[n++].relayout(width, 320);
            }
        }
        // Both message screens use text 7 as the title and have only a back key.
        noLinkScreen = message(124, backKey);
        noneScreen = message(125, backKey);
        slotCount = count;
        goKeyCode = goKey;
        // The selection starts at the first link again each time the screens are configured.
        linkIndex = 0;
        selectedLink = 0;
        savedLink = 0;
        animTime = 0;
        activeMenu = null;
    }

    private static SelectionMenu message(int textId, int backKey) {
        SelectionMenu menu = new SelectionMenu();
        menu.initItems(1, 1, 1);
        menu.setTitle(Display2.getText(7), null, 1);
        menu.setItem(0, 1, Display2.getText(textId), null, -1);
        menu.setKeyCode(backKey, 1);
        menu.relayout(240, 320);
        return menu;
    }
}
