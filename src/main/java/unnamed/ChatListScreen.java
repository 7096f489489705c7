/*
 * Lists the user's chat rooms and lets the user act on them, in one of two modes. In mode 2,
 * reloadList sorts the rooms with ChatRoom.compareTo and shows one row per room with its online
 * and member counts, and rowGroups keeps the rooms in row order. In mode 1, rebuild shows a
 * checkable list of all contacts for currentItem, and the left soft key turns the checks into
 * group changes that are sent to the session as roster items. Menu commands store an action code
 * in extraCount before opening a text input, alert or contact chooser, and the callbacks switch on
 * that code. onTextEntered and onDialogConfirmed reset it to -1 when they finish.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nimbuzz.model.roster.Buddy;

public class ChatListScreen extends MenuScreen implements ItemListener, AlertListener, DialogListener, ScreenListener {
    /**
     * Both icons are static and are loaded only by initMode when a screen is built in mode 2, so
     * every instance shares them. reloadList uses them for rows that are not protocol groups.
     */
    private static Image allIcon;
    private static Image groupIcon;
    /**
     * Rebuilt by every reloadList with one room per visible row, in row order. onCommand and
     * onFireKey read it at selectedIndex.
     */
    private Vector rowGroups;
    /**
     * Created only by rebuild in mode 1. Until then getContentHeight and getScrollOffset fall back
     * to the superclass values.
     */
    private SelectionList selectionList;
    /**
     * The room that menu actions and mode 1 work on. It is set by the two-argument constructor, by
     * setCurrentItem, or by onCommand from the selected row. Mode 1 rebuild reads its name, so it
     * must be set first.
     */
    private ChatRoom currentItem;
    /**
     * Filled by rebuild in mode 1. Entry i is the contact shown at row i of selectionList, which
     * onLeftSoftKey relies on when it maps checked states back to contacts.
     */
    private Vector accounts;
    /**
     * Recomputed by each reloadList as whether the contact array is non-empty. It enables the list
     * menu and several room commands.
     */
    private boolean hasEntries = true;
    private int mode;

    /**
     * The pointer and unhandled-key hooks all return false without doing anything.
     */
    public boolean onPointerHeld(int n2, int n3) {
        return false;
    }

    public boolean onPointerAt(int n2, int n3) {
        return false;
    }

    public boolean onKeyUnhandled(int n2, int n3) {
        return false;
    }

    public boolean onPointerTapped(int n2, int n3) {
        return false;
    }

    /**
     * Synchronized on this screen, so concurrent refreshes run one at a time. It clears the items,
     * rebuilds the rows and rowGroups, then resets the items.
     */
    public synchronized void refresh() {
        super.clearItems();
        this.reloadList();
        super.resetItems();
    }

    /**
     * Registers with AppController before initMode runs. Passing the room here is what mode 1
     * needs, because its rebuild uses currentItem.
     */
    public ChatListScreen(final int n, final ChatRoom chatRoom) {
        this.mode = n;
        this.currentItem = chatRoom;
        AppController.addListener(this);
        this.initMode();
    }

    /**
     * Leaves currentItem null until setCurrentItem or a menu command sets it.
     */
    public ChatListScreen(final int mode) {
        this.mode = mode;
        AppController.addListener(this);
        this.initMode();
    }

    /**
     * Only stores the mode. Icons are not reloaded and nothing is rebuilt, so a caller must
     * trigger a rebuild itself.
     */
    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void setCurrentItem(final ChatRoom currentItem) {
        this.currentItem = currentItem;
    }

    public void onReceive(final byte[] array) {
    }

    public void updateContentHeight() {
    }

    public void onHide() {
    }

    public void onEvent(final int n, final AppController controller) {
    }

    public void onError(final Exception ex, final boolean b) {
    }

    public void onData(final byte[] array, final long n) {
    }

    public void onItems(final AppController[] array) {
    }

    public void onException(final Exception ex) {
    }

    public void paintContent(final Graphics graphics) {
    }

    public void onDialogClosed(final int n) {
    }

    /**
     * Only closes dialogs; extraCount keeps its value.
     */
    public void onDialogCancelled(final int n) {
        app.closeDialogs();
    }

    /**
     * Acts only when extraCount is 9, which command 9 sets. A result code of 3 opens the contact
     * chooser in multi-contact mode. The room's current members and the received vector are passed
     * through to the chooser.
     */
    public void onResult(final int n, final Vector vector) {
        app.closeDialogs();
        switch (this.extraCount) {
            case 9: {
                final boolean multicontact = n == 3;
                final Buddy[] members = this.currentItem.getMembersArray();
                app.openContactChooser(0, vector, multicontact, members, 1);
                break;
            }
        }
    }

    /**
     * In mode 2 only, presence kinds 2 and 3 rebuild the whole list, so the online count in each
     * row label is recomputed.
     */
    public void onPresence(final Buddy contact, final Presence presence, final int n) {
        if (this.mode == 2) {
            switch (n) {
                case 2:
                case 3: {
                    this.refresh();
                    break;
                }
            }
        }
    }

    /**
     * In mode 1 the scrollable content is the selection list, so its height and offset replace the
     * screen's own.
     */
    protected int getContentHeight() {
        if (this.mode == 1 && this.selectionList != null) {
            return this.selectionList.getContentHeight();
        }
        return super.getContentHeight();
    }

    protected int getScrollOffset() {
        if (this.mode == 1 && this.selectionList != null) {
            return this.selectionList.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    /**
     * Always turns on the middle hint. Only mode 2 loads the two static icons; other modes leave
     * them as a previous mode-2 screen loaded them, or null.
     */
    private void initMode() {
        this.showMidHint = true;
        switch (this.mode) {
            case 2: {
                ChatListScreen.allIcon = Assets.loadImage("all");
                ChatListScreen.groupIcon = Assets.loadImage("groupchat");
                break;
            }
        }
    }

    /**
     * In mode 2 this returns to the main menu. In mode 1, leaving a room with no members removes
     * it from the global group list; a room just created by command 2 and left empty is dropped
     * this way. The screen then switches back to mode 2 and calls reset.
     */
    public void onRightSoftKey() {
        switch (this.mode) {
            case 2: {
                app.showMainMenu();
                return;
            }
            case 1: {
                if (this.currentItem.getCount() == 0) {
                    AppController.getGroups().removeElement(this.currentItem);
                }
                this.mode = 2;
                this.reset();
                break;
            }
        }
    }

    /**
     * Sets the soft-key labels and menu for the current mode; rebuild calls it last. In mode 2 the
     * menu (items 2 and 3) and the left label are set only while hasEntries is true, while the
     * right label is always set. Mode 1 only sets labels.
     */
    public void onAfterClose() {
        switch (this.mode) {
            case 2: {
                if (this.hasEntries) {
                    this.setMenuItems(new MenuItem[]{new MenuItem(2, AppController.getString((short) 420), null, this.hasEntries, false), new MenuItem(false), new MenuItem(3, AppController.getString((short) 22), null, this.hasEntries, true)});
                    this.setLeftLabel(AppController.getString((short)55));
                }
                this.setRightLabel(AppController.getString((short) 6));
                break;
            }
            case 1: {
                this.setLeftLabel(AppController.getString((short)60));
                this.setRightLabel(AppController.getString((short) 14));
                return;
            }
        }
    }

    public void onCommand(final MenuItem menuItem) {
        // rowGroups is parallel to the visible rows, so the selected row's room becomes currentItem
        // before any action runs.
        if (this.rowGroups.elementAt(this.selectedIndex) instanceof ChatRoom) {
            this.currentItem = (ChatRoom) this.rowGroups.elementAt(this.selectedIndex);
        }
        // Dispatches on the menu item's id, held in scrollIndex. Ids 7 to 14 come from the
        // sub-menus built by cases 3, 4 and 5 and by onFireKey.
        switch (menuItem.scrollIndex) {
            case 1: {
                // Makes the room the active group, returns to the main menu and clears all open
                // chats.
                this.currentItem.active = true;
                AppController.setActiveGroup(this.currentItem);
                this.app.showMainMenu();
                MainController.clearAllChats();
                return;
            }
            case 2: {
                // extraCount 2 makes onTextEntered treat the entered text as a new room name.
                // Input is limited to 25 characters with non-predictive entry.
                this.extraCount = 2;
                this.app.showTextInput(null, this, AppController.getString((short) 757), null, 25, javax.microedition.lcdui.TextField.NON_PREDICTIVE, false, null, null, false);
                return;
            }
            case 3: {
                // Works on the default group, not on the selected room. If no default group
                // exists, nothing happens.
                final ChatRoom defaultGroup = AppController.getDefaultGroup();
                if (defaultGroup != null) {
                    this.app.getLauncher().setSubject((Object) defaultGroup);
                    this.app.getLauncher().prepare();
                    defaultGroup.updateFlags();
                    final boolean c = defaultGroup.canOpenChat();
                    final boolean f = defaultGroup.canMessage();
                    String label = AppController.getString((short) 489);
                    final ChatScreen chatScreen = this.app.getChatScreen();
                    boolean b = false;
                    if (chatScreen != null) {
                        // When the chat screen already holds a chat with the room's name, the
                        // first item gets a different label; string 489 becomes string 435.
                        if (chatScreen.findByName(defaultGroup.name) != null) {
                            b = true;
                        }
                        if (b) {
                            label = AppController.getString((short) 435);
                        }
                    }
                    this.openSubMenu(new MenuItem[]{new MenuItem(7, label, null, this.hasEntries && c, false), new MenuItem(8, AppController.getString((short) 478), null, this.hasEntries && f, false)}, menuItem, null);
                    return;
                }
                break;
            }
            case 4: {
                boolean b2 = false;
                this.currentItem.updateFlags();
                final boolean c2 = this.currentItem.canOpenChat();
                final boolean f2 = this.currentItem.canMessage();
                boolean b3 = false;
                // The array holds 3 fixed items, plus one if sound is enabled and one if file
                // sending is supported. With sound off and file sending on, length is 4: items 7,
                // 8 and 9 fill indexes 0 to 2, and n2 then points at 3, so item 11 lands at index
                // 3.
                int length = 3;
                if (this.app.soundEnabled) {
                    ++length;
                    b3 = true;
                }
                if (this.app.supportsFileSending()) {
                    b2 = true;
                    ++length;
                }
                // Items 9, 10 and 11 are enabled only when the room has members.
                final boolean e = this.currentItem.hasMembers();
                String label2 = AppController.getString((short) 489);
                final ChatScreen chatScreen2 = this.app.getChatScreen();
                boolean b4 = false;
                if (chatScreen2 != null) {
                    if (chatScreen2.findByName(this.currentItem.name) != null) {
                        b4 = true;
                    }
                    if (b4) {
                        label2 = AppController.getString((short) 435);
                    }
                }
                final MenuItem[] array = new MenuItem[length];
                array[0] = new MenuItem(7, label2, null, c2, false);
                int n = 0 + 1;
                int n2 = n + 1;
                array[n] = new MenuItem(8, AppController.getString((short) 478), null, f2, false);
                array[n2] = new MenuItem(9, AppController.getString((short) 753), null, e, false);
                ++n2;
                if (b3) {
                    array[n2] = new MenuItem(10, AppController.getString((short) 481), null, e, false);
                    ++n2;
                }
                if (b2) {
                    array[n2] = new MenuItem(11, AppController.getString((short) 482), null, e, false);
                }
                this.pushDialogWithText(array, menuItem, null);
                return;
            }
            case 5: {
                // Item 12 follows hasEntries; items 13 and 14 are always enabled.
                this.pushDialogWithText(new MenuItem[]{new MenuItem(12, AppController.getString((short) 36), null, this.hasEntries, false), new MenuItem(13, AppController.getString((short) 758), null, true, false), new MenuItem(14, AppController.getString((short) 440), null, true, false)}, menuItem, null);
                return;
            }
            case 7: {
                // Shows the launcher, whose subject was set to a room by case 3 or by onFireKey.
                // Item 8 differs only by source 2 and by opening page 1.
                Navigation.setSource(1);
                this.app.getLauncher().show();
                return;
            }
            case 8: {
                Navigation.setSource(2);
                this.app.getLauncher().setPage(1);
                this.app.getLauncher().show();
                return;
            }
            case 9: {
                // extraCount stays 9 after this case, so onResult later opens the contact chooser
                // for this room. For the all-group, notice 17 is shown instead and no task starts.
                this.extraCount = 9;
                this.app.setSelectedContacts(null);
                if (this.currentItem.isAllGroup()) {
                    this.app.showNotice(17, 1);
                    return;
                }
                new ConnectTask(this).start();
                return;
            }
            case 10: {
                // The all-group gets notice 18. Other rooms open chooser 30 with their members.
                if (this.currentItem.isAllGroup()) {
                    this.app.showNotice(18, 1);
                    return;
                }
                this.app.openContactChooser(30, null, false, this.currentItem.getMembersArray(), 1);
                break;
            }
            case 11: {
                // For a normal room, members become the file recipients and a transfer starts if
                // sending is ready. For the all-group, notice 19 is shown only when sending is
                // ready, and no transfer starts.
                if (!this.currentItem.isAllGroup()) {
                    final Buddy[] members = this.currentItem.getMembersArray();
                    this.app.setFileRecipients(members);
                    if (this.app.isFileSendingReady(false)) {
                        this.app.startFileTransfer(members);
                        return;
                    }
                    break;
                }
                if (this.app.isFileSendingReady(true)) {
                    this.app.showNotice(19, 1);
                    return;
                }
                break;
            }
            case 12: {
                // extraCount 12 is kept while the group editor is open; onLeftSoftKey uses it to
                // choose between alert strings 862 and 863.
                this.extraCount = 12;
                this.app.openGroupEditor(1, this.currentItem);
                return;
            }
            case 13: {
                this.extraCount = 13;
                // The input is prefilled with the current name; onTextEntered case 13 carries out
                // the rename.
                this.app.showTextInput(null, this, AppController.getString((short) 758), this.currentItem.name, 25, javax.microedition.lcdui.TextField.NON_PREDICTIVE, false, null, null, false);
                return;
            }
            case 14: {
                this.extraCount = 14;
                // The alert shows string 329 formatted with the room name. Confirming it reaches
                // onDialogConfirmed case 14, which deletes the room.
                this.app.showAlert(7, null, AppController.formatString((short) 329, this.currentItem.name), this);
                return;
            }
        }
    }

    /**
     * Only mode 2 reacts, and only when the selected row is a ChatRoom.
     */
    public void onFireKey() {
        switch (this.mode) {
            case 2: {
                final Contact selected = (Contact) this.rowGroups.elementAt(this.selectedIndex);
                if (selected instanceof ChatRoom) {
                    final MenuItem[] array = new MenuItem[4];
                    final ChatRoom chatRoom = (ChatRoom) selected;
                    // Sets the launcher subject to this room, so items 7 and 8 from the later
                    // sub-menu act on it.
                    this.app.getLauncher().setSubject(selected);
                    this.app.getLauncher().prepare();
                    // A room whose name equals string 328 gets item 5 disabled.
                    final boolean equals = selected.name.equals(AppController.getString((short) 328));
                    // The list has four entries: item 1 titled with the room name, a separator,
                    // item 4 (enabled when the room is not a protocol group and has online
                    // members) and item 5 (enabled when the name check above fails and the room is
                    // not a protocol group).
                    array[0] = new MenuItem(1, AppController.formatString((short) 447, selected.name), null, true, false);
                    int n = 0 + 1;
                    int n2 = n + 1;
                    array[n] = new MenuItem(false);
                    array[n2] = new MenuItem(4, AppController.getString((short) 830), null, !chatRoom.isProtocolGroup() && chatRoom.getOnlineCount() > 0, true);
                    array[n2 + 1] = new MenuItem(5, AppController.getString((short) 461), null, !equals && !chatRoom.isProtocolGroup(), true);
                    this.pushDialog(MenuItem.createList(array, this, this, selected.name));
                }
                break;
            }
        }
    }

    private void reloadList() {
        // Only ChatRoom entries of the global group list are shown; other Contact entries are
        // skipped.
        this.setTitle(RosterView.ellipsize(this.smallFont, MenuScreen.screenWidth, AppController.getString((short) 252)));
        final Vector groups = AppController.getGroups();
        final Vector vector = new Vector(groups.size());
        this.rowGroups = new Vector(groups.size());
        if (groups.size() > 0) {
            final Vector vector2 = new Vector(groups.size());
            for (int i = 0; i < groups.size(); ++i) {
                final Contact element = (Contact) groups.elementAt(i);
                if (element instanceof ChatRoom) {
                    final ChatRoom group = (ChatRoom) element;
                    if (vector2.size() == 0) {
                        vector2.addElement(group);
                    } else {
                        // binary search for the sorted insert position
                        int n = 0;
                        int n2 = vector2.size() - 1;
                        while (n <= n2) {
                            final int n3 = (n + n2) / 2;
                            // A tie moves the upper bound down, so a new room goes before rooms
                            // that compare equal. Equal rooms therefore end up in reverse
                            // group-list order. Inserting B into [A, C]: mid 0 gives n=1, mid 1
                            // gives n2=0, so B goes to index 1.
                            if (group.compareTo((ChatRoom) vector2.elementAt(n3)) <= 0) {
                                n2 = n3 - 1;
                            } else {
                                n = n3 + 1;
                            }
                        }
                        vector2.insertElementAt(group, n);
                    }
                }
            }
            for (int j = 0; j < vector2.size(); ++j) {
                final ChatRoom chatRoom = (ChatRoom) vector2.elementAt(j);
                final int memberCount = chatRoom.getCount();
                // Only the all-group and rooms with members get a row. Each row's room is added to
                // rowGroups in the same order, so selectedIndex indexes both the rows and rowGroups.
                if (chatRoom.isAllGroup() || memberCount != 0) {
                    final StringBuffer sb = new StringBuffer(100);
                    Image image;
                    // Protocol groups take their icon and display name from Assets, keyed by the
                    // room name. Other rooms use the all or group icon and their own name.
                    if (!chatRoom.isProtocolGroup()) {
                        if (chatRoom.isAllGroup()) {
                            image = ChatListScreen.allIcon;
                        } else {
                            image = ChatListScreen.groupIcon;
                        }
                        sb.append(chatRoom.name);
                    } else {
                        image = Assets.getProtocolIcon(chatRoom.name);
                        sb.append(Assets.getProtocolName(chatRoom.name));
                    }
                    // The label appends online and member counts. A room with 2 of its 5 members
                    // online is shown as its name followed by (2/5).
                    sb.append(" (");
                    sb.append(chatRoom.getOnlineCount());
                    sb.append("/");
                    sb.append(memberCount);
                    sb.append(")");
                    this.addItem(new ListEntry(0, 20, 1, 0, 2, 2, this, this.font, image, null, null, sb.toString()));
                    this.rowGroups.addElement(chatRoom);
                } else {
                    // Empty rooms other than the all-group get no row and are collected here.
                    vector.addElement(chatRoom);
                }
            }
        }
        this.hasEntries = (AppController.getContactArray().length > 0);
        // Collected empty rooms are removed from the global group list only after all rows are
        // built.
        if (vector.size() != 0) {
            for (int k = 0; k < vector.size(); ++k) {
                AppController.getGroups().removeElement(vector.elementAt(k));
            }
        }
    }

    public void rebuild() {
        // Each mode rebuilds its items here, and the method always ends by resetting labels and
        // menu through onAfterClose.
        this.thumbHeight = -1;
        switch (this.mode) {
            case 2: {
                this.reloadList();
                break;
            }
            case 1: {
                this.setTitle(RosterView.ellipsize(this.smallFont, MenuScreen.screenWidth, AppController.formatString((short) 756, this.currentItem.name)));
                // The selection list is sized to the full screen width and view height and is
                // added as the screen's item.
                this.selectionList = new SelectionList(MenuScreen.screenWidth, this.viewHeight, 4, this, 1, this.font);
                this.addItem(this.selectionList);
                this.selectionList.setHeader(AppController.getString((short) 330), this.font);
                this.accounts = AppController.getContacts(false);
                final int size = this.accounts.size();
                final String[] array = new String[size];
                for (int i = 0; i < size; ++i) {
                    array[i] = ((Buddy) this.accounts.elementAt(i)).getDisplayName();
                    // Contacts whose service differs from the literal shown here have their
                    // account name appended in parentheses, so accounts with the same display name
                    // can be told apart.
                    if (!((Buddy) this.accounts.elementAt(i)).service.equals("nimbuzz")) {
                        array[i] = ((Buddy) this.accounts.elementAt(i)).getDisplayName() + " (" + ((Buddy) this.accounts.elementAt(i)).accountName + ")";
                    }
                }
                this.selectionList.setItems(array);
                final Vector members = this.currentItem.getMembers();
                // Pre-checks the rows of current members. Matching uses Vector.indexOf, so a
                // member not among the contacts stays unchecked.
                for (int size2 = members.size(), j = 0; j < size2; ++j) {
                    final int index = this.accounts.indexOf(members.elementAt(j));
                    if (index != -1) {
                        this.selectionList.setChecked(index, true);
                    }
                }
                break;
            }
        }
        this.onAfterClose();
    }

    public void onLeftSoftKey() {
        boolean b = true;
        switch (this.mode) {
            case 1: {
                // With at least one contact checked, this alerts, applies the differences between
                // the checks and the room's members, and returns to mode 2. With none checked, it
                // alerts with string 266, sets extraCount to 2 and stays in mode 1.
                if (this.selectionList.getCheckedCount() > 0) {
                    if (this.extraCount != 12) {
                        this.app.showAlert(3, null, AppController.getString((short) 862), this);
                    } else {
                        this.app.showAlert(3, null, AppController.getString((short) 863), this);
                    }
                    final Vector members = this.currentItem.getMembers();
                    final Vector vector = new Vector(this.selectionList.getCheckedCount());
                    final boolean[] checked = this.selectionList.getCheckedStates();
                    // Turns checked rows into contacts by using the same index into accounts.
                    for (int i = 0; i < checked.length; ++i) {
                        if (checked[i]) {
                            vector.addElement((Buddy) this.accounts.elementAt(i));
                        }
                    }
                    int n = 0;
                    final Vector vector2 = new Vector(members.size());
                    while (n < members.size()) {
                        final Buddy contact = (Buddy) members.elementAt(n);
                        // A member that is no longer checked has this room's name removed from its
                        // groups, or its groups set to null if it had fewer than two, and is then
                        // removed from the room.
                        if (vector.indexOf(contact) == -1) {
                            if (contact.groups.length >= 2) {
                                final String[] remaining = new String[contact.groups.length - 1];
                                byte b2 = 0;
                                for (int j = 0; j < contact.groups.length; ++j) {
                                    if (!contact.groups[j].equals(this.currentItem.name)) {
                                        remaining[b2] = contact.groups[j];
                                        ++b2;
                                    }
                                }
                                contact.groups = remaining;
                            } else {
                                contact.groups = null;
                            }
                            // the removal shifts the vector, so the index stays
                            this.currentItem.removeItem(contact);
                            vector2.addElement(contact);
                        } else {
                            ++n;
                        }
                    }
                    // Checked contacts that are not yet members get the room name appended to
                    // their groups and are added to the room. Example: with members {A, B} and
                    // checks {B, C}, A is removed and C is added.
                    for (int size = vector.size(), k = 0; k < size; ++k) {
                        final Buddy added = (Buddy) vector.elementAt(k);
                        if (members.indexOf(added) == -1) {
                            String[] wrkGroup;
                            if (added.groups != null) {
                                wrkGroup = new String[added.groups.length + 1];
                                System.arraycopy(added.groups, 0, wrkGroup, 0, added.groups.length);
                            } else {
                                wrkGroup = new String[1];
                            }
                            wrkGroup[wrkGroup.length - 1] = this.currentItem.name;
                            added.groups = wrkGroup;
                            this.currentItem.addItem(added);
                            vector2.addElement(added);
                        }
                    }
                    // Only changed contacts are sent, in one call: removed ones first, then added
                    // ones. In the example above that is A then C.
                    final int size2 = vector2.size();
                    if (size2 > 0) {
                        final String[] array = new String[size2];
                        final String[] array2 = new String[size2];
                        final String[][] array3 = new String[size2][];
                        for (int l = 0; l < size2; ++l) {
                            final Buddy changed = (Buddy) vector2.elementAt(l);
                            array[l] = changed.jid;
                            array2[l] = changed.getRosterName();
                            array3[l] = changed.groups;
                        }
                        AppController.getSession().sendRosterItems(array, array2, array3);
                    }
                } else {
                    b = false;
                    this.extraCount = 2;
                    this.app.showAlert(3, null, AppController.getString((short) 266), this);
                }
                if (b) {
                    this.mode = 2;
                    this.reset();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Always closes dialogs first and clears extraCount at the end. Any action code other than 14
     * only resets the screen.
     */
    public void onDialogConfirmed(final int n) {
        this.app.closeDialogs();
        switch (this.extraCount) {
            default: {
                this.reset();
                break;
            }
            case 14: {
                // Deletes the room. Each member's roster item is sent with this room's name taken
                // out of its groups.
                final Vector members = this.currentItem.getMembers();
                final int size = members.size();
                final String[] array = new String[size];
                final String[] array2 = new String[size];
                final String[][] array3 = new String[size][];
                for (int i = 0; i < size; ++i) {
                    final Buddy contact = (Buddy) members.elementAt(i);
                    array[i] = contact.jid;
                    array2[i] = contact.getRosterName();
                    // A member in two or more groups gets a copy without this room. A member in
                    // fewer has its groups set to null, and that null is what gets sent.
                    if (contact.groups.length >= 2) {
                        array3[i] = new String[contact.groups.length - 1];
                        byte b = 0;
                        for (int j = 0; j < contact.groups.length; ++j) {
                            if (!contact.groups[j].equals(this.currentItem.name)) {
                                array3[i][b] = contact.groups[j];
                                ++b;
                            }
                        }
                    }
                    else {
                        contact.groups = null;
                    }
                    // Only members that kept other groups get the shortened array; for example
                    // groups {Work, Friends} become {Work} when Friends is deleted.
                    if (contact.groups != null) {
                        contact.groups = array3[i];
                    }
                }
                this.app.showAlert(3, null, AppController.getString((short) 859), this);
                AppController.getSession().sendRosterItems(array, array2, array3);
                // After the server update is sent, the room leaves the global list and the default
                // group becomes the active group.
                AppController.getGroups().removeElement(this.currentItem);
                AppController.setActiveGroup(AppController.getDefaultGroup());
                this.reset();
                break;
            }
        }
        this.extraCount = -1;
    }

    public void onTextEntered(final String s) {
        // Null input changes nothing but still clears extraCount and dismisses the input. Blank or
        // whitespace-only input shows alert 857 for actions 2 and 13.
        if (s != null) {
            if (s.trim().compareTo("") != 0) {
                final String trim = s.trim();
                switch (this.extraCount) {
                    case 2: {
                        // New names are checked case-insensitively against string 328 (alert 333)
                        // and, through findGroup, against existing rooms (alert 332).
                        if (!trim.toLowerCase().equals(AppController.getString((short)328).toLowerCase())) {
                            if (AppController.findGroup(trim) == null) {
                                final ChatRoom chatRoom = new ChatRoom(trim);
                                chatRoom.setOwner(AppController.getCurrentUser().userName, AppController.getCurrentUser().domain);
                                // The new room is owned by the current user and inserted before
                                // the last element of the group list; with groups [A, B, X] it
                                // lands at index 2. The group editor then opens for it.
                                AppController.getGroups().insertElementAt(chatRoom, AppController.getGroups().size() - 1);
                                this.app.openGroupEditor(1, chatRoom);
                            }
                            else {
                                this.app.showAlert(3, null, AppController.getString((short) 332), this);
                            }
                        }
                        else {
                            this.app.showAlert(3, null, AppController.getString((short) 333), this);
                        }
                        break;
                    }
                    case 13: {
                        // Renames the room, then replaces the first entry equal to the old name in
                        // each member's groups, and sends every member's roster item.
                        final String c = this.currentItem.name;
                        this.currentItem.name = trim;
                        final Vector members = this.currentItem.getMembers();
                        final int size = members.size();
                        final String[] array = new String[size];
                        final String[] array2 = new String[size];
                        final String[][] array3 = new String[size][];
                        for (int i = 0; i < size; ++i) {
                            final Buddy contact = (Buddy) members.elementAt(i);
                            array[i] = contact.jid;
                            array2[i] = contact.getRosterName();
                            for (int j = 0; j < contact.groups.length; ++j) {
                                if (contact.groups[j].equals(c)) {
                                    contact.groups[j] = trim;
                                    break;
                                }
                            }
                            array3[i] = contact.groups;
                        }
                        AppController.getSession().sendRosterItems(array, array2, array3);
                        this.app.showAlert(3, null, AppController.getString((short) 860), this);
                        this.reset();
                        break;
                    }
                }
            }
            else {
                switch (this.extraCount) {
                    case 2:
                    case 13: {
                        this.app.showAlert(3, null, AppController.getString((short) 857), this);
                        break;
                    }
                }
            }
        }
        this.extraCount = -1;
        this.app.dismissTextInput();
    }
}
