/*
 * The numbered pages of the main menu. Page 27 (Settings) lists the language choice
 * (LanguageScreen mode 2) and the own profile (EntryEditScreen mode 10); both come back here.
 * Page 24 shows the platform the server reported for this phone (settings.platformName).
 * The right key goes back to the main screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PageScreen extends MenuScreen {

    public static final int PAGE_SETTINGS = 27;

    /** Page 24: the platform as reported, or that none was. */
    private static final short TEXT_PLATFORM = 1100;
    private static final short TEXT_NO_PLATFORM = 1101;

    private final int page;

    private SelectionList list;

    public PageScreen(int page) {
        this.page = page;
        showMidHint = page == PAGE_SETTINGS;
    }

    public void rebuild() {
        list = null;
        if (page == PAGE_SETTINGS) {
            setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) 789)));
            list = new SelectionList(screenWidth, viewHeight, 4, this, 3, font);
            list.setEntries(new String[] { AppController.getString((short) 233),
                    AppController.getString((short) 808) });
            list.setFocusIndex(0);
            addItem(list);
        } else {
            AppConfig settings = AppController.getSettings();
            String text = settings.platformSet
                    ? AppController.getString(TEXT_PLATFORM, settings.platformName)
                    : AppController.getString(TEXT_NO_PLATFORM);
            addItem(new MessageBox(0, Graphics.TOP | Graphics.LEFT, 2, 4, 4, 2, this, text, font));
        }
        onAfterClose();
    }

    public void onAfterClose() {
        setLeftLabel(list != null ? AppController.getString((short) 72) : null);
        setRightLabel(AppController.getString((short) 6));
    }

    /** Left: opens the focused row. */
    public void onLeftSoftKey() {
        if (list == null) {
            return;
        }
        switch (list.getSelectedIndex()) {
        case 0:
            app.setActiveScreen(new LanguageScreen(2));
            break;
        case 1:
            app.openProfile(10);
            break;
        default:
            break;
        }
    }

    /** Fire opens the focused row as the left key does. */
    public void onFireKey() {
        onLeftSoftKey();
    }

    public void onRightSoftKey() {
        app.showMainMenu();
    }

    public void onCommand(MenuItem item) {
    }

    public void paintContent(Graphics g) {
    }

    public boolean onPointerAt(int x, int y) {
        return false;
    }

    public boolean onPointerTapped(int x, int y) {
        return false;
    }

    public boolean onPointerHeld(int x, int y) {
        return false;
    }

    public boolean onKeyUnhandled(int key, int type) {
        return false;
    }

    protected int getContentHeight() {
        return list != null ? list.getContentHeight() : super.getContentHeight();
    }

    protected int getScrollOffset() {
        return list != null ? list.getScrollOffset() : super.getScrollOffset();
    }
}
