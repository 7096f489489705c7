package unnamed;

/**
 * A pop-up menu of a screen: the main menu (opened by a soft key), a secondary menu, or a submenu
 * opened beside another menu. Built on MenuItem's container constructor with no title; x is the
 * left edge and anchorY the y of the item that opened it (-1: above the footer).
 */
public class Menu extends MenuItem {

    /**
     * sub marks a submenu; it changes nothing in the layout.
     */
    public Menu(MenuItem[] items, int x, ItemListener listener, MenuScreen screen, boolean sub, int anchorY, int type) {
        super(items, listener, screen, x, screen.getScreenWidth() - 20, null, true, anchorY, type);
    }
}
