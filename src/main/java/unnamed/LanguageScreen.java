/*
 * Screen that lets the user pick a language from Assets.languages and saves the checked entry. The
 * screen has two modes. Mode 1 uses fixed English texts, and its right key exits the application.
 * Mode 2 uses localized strings, and its right key goes to screen 27. rebuild fills the list and
 * then calls onAfterClose for the key labels. onFireKey and showOk together decide whether
 * onLeftSoftKey saves anything. When no languages exist, showOk is forced false, so the list is never
 * read.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Graphics;

public class LanguageScreen extends MenuScreen {

    private int mode;

    private SelectionList list;

    /**
     * Gates both the "Ok" label and the save in onLeftSoftKey.
     */
    private boolean showOk;

    public boolean onPointerAt(int i, int j) {
        return false;
    }

    public boolean onPointerTapped(int i, int j) {
        return false;
    }

    public boolean onPointerHeld(int i, int j) {
        return false;
    }

    public boolean onKeyUnhandled(int i, int j) {
        return false;
    }

    public void paintContent(Graphics g) {

    }

    public void onCommand(MenuItem menuitem) {

    }

    public LanguageScreen(int mode) {
        showOk = true;
        this.mode = mode;
        showMidHint = true;
    }

    /**
     * Mode 1 ends the application, mode 2 shows screen 27, and any other mode does nothing.
     */
    public void onRightSoftKey() {
        switch(mode) {
            case 1: // '\001'
                Nimbuzz.exitApplication();
                break;
            case 2: // '\002'
                app.showScreen(27);
                break;
        }
    }

    /**
     * Called at the end of rebuild, after showOk has been set, so the labels match the list state.
     */
    public void onAfterClose() {
        switch(mode) {
            case 1: // '\001'
                if(showOk)
                    setLeftLabel("Ok");
                else
                    setLeftLabel(null);
                setRightLabel("Exit");
                break;
            case 2: // '\002'
                setLeftLabel(null);
                setRightLabel(AppController.getString((short)6));
                break;
            default:
                break;
        }
    }

    /**
     * Saves the checked index and shows text 19 only while showOk is true. When there are no
     * languages, rebuild clears showOk, so the null list is never dereferenced here.
     */
    public void onLeftSoftKey() {
        switch(mode) {
            default:
                break;
            case 1: // '\001'
            case 2: // '\002'
                if(showOk) {
                    Assets.saveLanguage(list.getCheckedIndex());
                    app.showText((short)19);
                }
                break;
        }
    }

    /**
     * Only acts in mode 2 once the list exists. Focusing the index returned by
     * Assets.getPlatformName() removes the left label and blocks saving. Focusing any other entry
     * restores the label and enables saving.
     */
    public void onFireKey() {
        if(list != null && mode == 2)
            if(list.getSelectedIndex() == Assets.getPlatformName()) {
                setLeftLabel(null);
                showOk = false;
            } else {
                setLeftLabel(AppController.getString((short)60));
                showOk = true;
            }
    }

    public void rebuild() {
        // Index of the entry to pre-check. Mode 1 sets it to 0, so the first entry is checked when
        // no code matches. Mode 2 leaves it at -1, so nothing is checked unless a code matches.
        int i = -1;
        String header = null;
        String emptyText = null;
        switch(mode) {
            case 1: // '\001'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, "Languages"));
                i = 0;
                emptyText = "There are no languages available.";
                header = RosterView.ellipsize(smallFont, screenWidth, "Choose your Language");
                break;
            case 2: // '\002'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)738)));
                emptyText = AppController.getString((short)382);
                header = RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)866));
                // Mode 2 starts with saving disabled until onFireKey moves focus to a different
                // entry.
                showOk = false;
                break;
        }
        if(Assets.languages == null || Assets.languages.size() <= 0) {
            addItem(new MessageBox(getScreenWidth() / 2, 65, font.getHeight() * 2, 0, 0, 0, this, emptyText, font));
            showOk = false;
            showMidHint = false;
        } else {
            list = new SelectionList(MenuScreen.screenWidth, viewHeight, 4, this, 2, font);
            list.setHeaderText(header, font);
            addItem(list);
            String names[] = new String[Assets.languages.size()];
            String savedCode = Assets.getSelectedLanguage();
            for(int j = 0; j < Assets.languages.size(); j++) {
                // Each element is a String array whose slot 0 is the display text and slot 1 is
                // the code compared with the selected language. A later match overrides an earlier
                // one.
                String language[] = (String[])Assets.languages.elementAt(j);
                if(savedCode != null && language[1].compareTo(savedCode) == 0)
                    i = j;
                names[j] = language[0];
            }

            list.setEntries(names);
            if(i != -1) {
                list.setChecked(i, true);
                list.setFocusIndex(i);
            }
        }
        onAfterClose();
    }

    protected int getContentHeight() {
        if(list != null)
            return list.getContentHeight();
        else
            return 0;
    }

    protected int getScrollOffset() {
        if(list != null)
            return list.getScrollOffset();
        else
            return 0;
    }
}
