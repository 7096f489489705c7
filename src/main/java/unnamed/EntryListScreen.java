/*
 * The list screen of the inbox, and its one-entry viewer. The list mode says what it shows:
 * 1 the unread entries of a box (taken when it opens, so read ones stay listed), 2 all entries of
 * a box, 3 a chooser of the entries handed in (check boxes; its menu, opened with the right key,
 * holds Done and Back), 4 one entry (sender, time, text; left replies in a chat), 5 the roster
 * contacts to write a new message to (the text goes out as a normal message, kept in box 2).
 * Boxes: 1 messages, 2 sent messages, 5 authorisation requests (roster contacts), 6 files,
 * 7 voice messages, 8 the received ones together (1, 6 and 7).
 */
package unnamed;

import com.nimbuzz.model.roster.Buddy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class EntryListScreen extends MenuScreen implements AlertListener {

    public static final int MODE_UNREAD = 1;
    public static final int MODE_ALL = 2;
    public static final int MODE_CHOOSER = 3;
    public static final int MODE_ENTRY = 4;
    public static final int MODE_NEW = 5;

    private static final short TEXT_EMPTY = 1030;
    private static final short TEXT_REPLY = 1031;
    private static final short TEXT_DONE = 1032;
    private static final short TEXT_FROM = 1033;
    private static final short TEXT_TO = 1061;
    private static final short TEXT_NEW = 751;
    private static final short TEXT_BACK = 6;

    private static final int CMD_DONE = 1;
    private static final int CMD_BACK = 2;

    private final int mode;
    private final int box;
    /** The rows: inbox entries (AppController), or roster contacts in box 5 and mode 5. */
    private final Vector rows;
    /** Mode 4: the entry shown. */
    private final AppController entry;
    /** The screen the right key returns to. */
    private final MenuScreen back;

    private SelectionList list;

    /** Mode 5: the contact chosen, while the text is asked for. */
    private Buddy recipient;

    /**
     * A list of a box (modes 1 and 2), the roster (mode 5) or the entries given (mode 3), shown
     * over back.
     */
    public EntryListScreen(int mode, int box, AppController[] entries, MenuScreen back) {
        this.mode = mode;
        this.box = box;
        this.entry = null;
        this.back = back;
        rows = new Vector();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                rows.addElement(entries[i]);
            }
        } else if (mode == MODE_NEW) {
            Buddy[] contacts = AppController.getContacts();
            for (int i = 0; i < contacts.length; i++) {
                rows.addElement(contacts[i]);
            }
        } else if (box == 5) {
            Vector v = AppController.getPendingRequests();
            for (int i = 0; v != null && i < v.size(); i++) {
                rows.addElement(v.elementAt(i));
            }
        } else {
            Vector v = AppController.getEntries(box, mode == MODE_UNREAD);
            for (int i = 0; i < v.size(); i++) {
                rows.addElement(v.elementAt(i));
            }
        }
        showMidHint = mode != MODE_ENTRY && !rows.isEmpty();
    }

    /**
     * The viewer of one entry of a box, shown over back.
     */
    public EntryListScreen(int box, AppController entry, MenuScreen back) {
        this.mode = MODE_ENTRY;
        this.box = box;
        this.entry = entry;
        this.back = back;
        this.rows = new Vector();
    }

    public int getListMode() {
        return mode;
    }

    public void rebuild() {
        list = null;
        if (mode == MODE_ENTRY) {
            setTitle(RosterView.ellipsize(smallFont, screenWidth, entry.summary != null ? entry.summary : entry.sender));
            addText(AppController.getString(box == 2 ? TEXT_TO : TEXT_FROM, entry.sender));
            if (entry.timestamp != null) {
                addText(entry.timestamp);
            }
            addText(entry.description);
        } else {
            setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short) titleId())));
            if (rows.isEmpty()) {
                addText(AppController.getString(TEXT_EMPTY));
            } else {
                list = new SelectionList(screenWidth, viewHeight, 4, this,
                        mode == MODE_CHOOSER ? 1 : 3, font);
                String[] labels = new String[rows.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = labelOf(rows.elementAt(i));
                }
                list.setEntries(labels);
                list.setFocusIndex(0);
                addItem(list);
            }
        }
        if (mode == MODE_CHOOSER) {
            MenuItem[] options = new MenuItem[2];
            options[0] = new MenuItem(CMD_DONE, AppController.getString(TEXT_DONE), null, true, false);
            options[1] = new MenuItem(CMD_BACK, AppController.getString(TEXT_BACK), null, true, false);
            setMenuItems(options);
        }
        onAfterClose();
    }

    private int titleId() {
        if (mode == MODE_NEW) {
            return TEXT_NEW;
        }
        switch (box) {
        case 2:
            return 483;
        case 5:
            return 88;
        case 6:
            return 41;
        case 7:
            return 94;
        case 8:
            return mode == MODE_CHOOSER ? 49 : 793;
        default:
            return 463;
        }
    }

    private void addText(String text) {
        addItem(new MessageBox(0, Graphics.TOP | Graphics.LEFT, 2, 4, 4, 2, this,
                text != null ? text : "", font));
    }

    /** "* " marks an unread entry; an entry shows its sender's name and its text. */
    private static String labelOf(Object row) {
        if (row instanceof Buddy) {
            return ((Buddy) row).getDisplayName();
        }
        AppController e = (AppController) row;
        String name = e.summary != null ? e.summary : e.sender;
        String text = e.description != null ? ": " + e.description : "";
        return (e.read ? "" : "* ") + name + text;
    }

    public void onAfterClose() {
        switch (mode) {
        case MODE_ENTRY:
            setLeftLabel(box == 1 || box == 2 ? AppController.getString(TEXT_REPLY) : null);
            setRightLabel(AppController.getString(TEXT_BACK));
            break;
        case MODE_CHOOSER:
            setLeftLabel(AppController.getString((short) 72));
            break;
        default:
            setLeftLabel(list != null ? AppController.getString((short) 72) : null);
            setRightLabel(AppController.getString(TEXT_BACK));
            break;
        }
    }

    /** Left: opens (or checks, in the chooser) the focused row; in the viewer, replies. */
    public void onLeftSoftKey() {
        if (mode == MODE_ENTRY) {
            if (box == 1 || box == 2) {
                app.openChat(entry.sender);
            }
            return;
        }
        if (list == null || list.getSelectedIndex() < 0) {
            return;
        }
        if (mode == MODE_CHOOSER) {
            list.handleKey(0, Canvas.FIRE);
            repaint();
            return;
        }
        openRow(rows.elementAt(list.getSelectedIndex()));
    }

    /** Fire opens the focused row (the chooser's list checks it itself). */
    public void onFireKey() {
        if (mode != MODE_CHOOSER && mode != MODE_ENTRY && list != null && list.getSelectedIndex() >= 0) {
            openRow(rows.elementAt(list.getSelectedIndex()));
        }
    }

    private void openRow(Object row) {
        if (mode == MODE_NEW) {
            Buddy to = (Buddy) row;
            recipient = to;
            app.showTextInput(AppController.getString(TEXT_NEW), this, to.getDisplayName(), "", 0,
                    TextField.ANY, false, null, null, false);
        } else if (row instanceof Buddy) {
            app.setPreviousScreen(this);
            app.openContact(1, (Buddy) row, true);
        } else {
            AppController e = (AppController) row;
            app.openEntry(e.code, e, true);
        }
    }

    /** Mode 5: the text of the new message to the contact chosen. */
    public void onTextEntered(String text) {
        app.dismissTextInput();
        if (recipient == null || text == null || text.trim().length() == 0) {
            return;
        }
        AppController.getSession().sendChatMessage(recipient.jid, text);
        AppController sent = new AppController(0, recipient.jid, recipient.getDisplayName(), null, true);
        AppController.storeMessage(2, sent, text);
        recipient = null;
        app.showMainMenu();
    }

    /** Right: back to the screen this one was opened over (the main screen recounts). */
    public void onRightSoftKey() {
        if (back == null || back == this || back instanceof MainScreen) {
            app.showDefaultList();
        } else {
            app.setActiveScreen(back);
        }
    }

    /** The chooser's menu: Done hands the checked entries to the main screen. */
    public void onCommand(MenuItem item) {
        if (item.scrollIndex == CMD_DONE) {
            boolean[] checked = list != null ? list.getCheckedStates() : new boolean[0];
            Vector chosen = new Vector();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    chosen.addElement(rows.elementAt(i));
                }
            }
            AppController[] entries = new AppController[chosen.size()];
            chosen.copyInto(entries);
            app.showMainMenu();
            MainScreen.getInstance().onEntriesChosen(entries);
        } else if (item.scrollIndex == CMD_BACK) {
            onRightSoftKey();
        }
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
