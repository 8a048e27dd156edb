package unnamed;

import javax.microedition.lcdui.Image;

// Placeholder until issue "More games links and the trial counter" fills the more-games screens.
public final class Slots {

    static int animTime;
    static String[] links = new String[0];
    static String currentLink;
    static int linkIndex;
    static int selectedLink;
    static int targetLink;
    static int savedLink;
    static int slotCount;
    static SelectionMenu[] slotMenus;
    static SelectionMenu activeMenu;
    static SelectionMenu noLinkScreen;
    static SelectionMenu noneScreen;
    static Image leftIcon;
    static Image rightIcon;
    static int[][] configData;

    static void configure(int[] a, int[] b, int[] c, int[] d, String[] links, int goKey, int backKey) {
    }
}
