/*
 * Builds and draws a scrollable roster list and turns keys and touch gestures into selection,
 * scrolling and actions on the selected entry. The first row is the user's own profile, followed
 * by chat-section rows, group headers, room entries and contact rows. rebuildItems fills items
 * from AppController's root contacts and precomputes each row's text through the layout methods.
 * paint then draws the rows that overlap the viewport and records one HitArea per row in
 * rowBounds, which the key and pointer handlers use for hit tests and visibility checks, so
 * rowBounds is null and hit tests fail until the first paint. selectedIndex and selectedItem are
 * shared by handleKey, the pointer handlers and paint, static timers with textOffset scroll the
 * selected contact's status text sideways, and static helpers cover XML escaping, token lists,
 * hex, dates, text wrapping and image scaling.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nimbuzz.model.roster.Buddy;

/**
 * Extends ListRow, whose itemWidth, itemHeight, scrollOffset, contentHeight, padding and origin
 * fields hold this list's geometry. super.itemHeight is the height of the whole view, while the
 * private itemHeight field is the fixed row height of 48.
 */
public class RosterView extends ListRow implements PointerHandler {
    /**
     * Largest scrollOffset, computed in rebuildItems as content height minus screen height plus
     * footer and both paddings. It stays -1 until a rebuild finds at least one root contact.
     */
    protected int scrollLimit;
    /**
     * Number of root contacts seen by the last rebuild that found any.
     */
    private int itemCount;
    /**
     * Width reserved at the right of contact rows for the avatar. paint sets it to 48 when avatars
     * are enabled and to 0 otherwise.
     */
    private int avatarSpace;
    private Vector items;
    /**
     * Background loader for the selected entry's avatar. loadAvatar keeps reusing it while its
     * thread is alive and only changes its target.
     */
    private DelayedLoader avatarLoader;
    /**
     * Presence icon for the user's own status, drawn in the profile row and set by
     * updateStatusIcon.
     */
    private Image statusIcon;
    private MainController config;
    private Font listFont;
    /**
     * The object at selectedIndex in items. The selection setters update both fields together,
     * while a drag scroll clears only selectedIndex.
     */
    private Object selectedItem;
    private DragHandler dragHandler;
    /**
     * Row index under the last pointer press, or -1. Drag and menu handling read it, and
     * openPressedRowMenu clears it.
     */
    private short pressedIndex;
    /**
     * Selection saved when a drag scroll clears selectedIndex. The FIRE branch of handleKey
     * restores it, and a new press discards it.
     */
    private short pendingIndex;
    /**
     * One HitArea per entry of items, rebuilt at the end of each paint with the positions of that
     * frame.
     */
    private Vector rowBounds;
    /**
     * Two-step select for contact rows. While false, FIRE on a contact refreshes the launcher and
     * sets this flag; while true, FIRE opens the contact menu instead. A pointer press clears it,
     * and restoring a drag-saved selection or openPressedRowMenu sets it.
     */
    private boolean focusLocked;
    /**
     * Fixed row height of 48, set in the constructor. paint uses it for line spacing and for
     * centering room icons.
     */
    private int itemHeight;
    /**
     * Offset of the presence overlay from the service icon's left and top edges, so the away and
     * busy icons sit at the icon's right edge and centre line.
     */
    private int statusOffsetX;
    private int statusOffsetY;
    /**
     * Index into items of the highlighted row. 0 is the profile row and -1 means no row, which
     * happens during a drag scroll.
     */
    private int selectedIndex = 0;
    /**
     * Index of the last root-room header (row type 5) seen by paint. startScrollTimer, loadAvatar
     * and selectItem count rows after it as contact rows, and handleKey treats indices from it on
     * as contacts.
     */
    private int lastGroupIndex = -1;
    /**
     * X position where row text starts, right of the service icon: icon width plus 10 plus
     * iconPadding.
     */
    private int textX;
    /**
     * Left inset used when ellipsizing group and room labels, and, with originX, as the text x of
     * header rows.
     */
    private int textPadding;
    /**
     * Top and bottom screen edges of the list area between the parent's header and footer. Pointer
     * events outside them are ignored, and isRowVisible checks rows against them.
     */
    private int viewTop;
    private int viewBottom;
    /**
     * Static, so one repeating scroll timer is shared by every RosterView. startScrollTimer
     * replaces it and cancelScrollTimer stops it.
     */
    private static Timer scrollTimer;
    /**
     * Static scroller that tracks pointer drags and fling velocity; each new RosterView replaces
     * it.
     */
    private static Navigation scroller;
    /**
     * One-shot timer that paint schedules once the selected status text has scrolled to its end.
     */
    private static Timer textTimer;
    /**
     * When true, the end of the next paint brings the selection into view, loads its avatar and
     * restarts text scrolling, then clears the flag.
     */
    public boolean needsRefresh = false;
    /**
     * Icons shared by all instances, loaded once by the first constructor that finds them null.
     * lockIcon is instead loaded lazily by paint.
     */
    private static Image awayIcon;
    private static Image dndIcon;
    private static Image unknownIcon;
    private static Image grayJoinedIcon;
    private static Image joinedIcon;
    private static Image unreadIcon;
    private static Image lockIcon;
    private static Image mobileIcon;
    private static Image pcIcon;
    private static Image webIcon;
    private static Image noAvatarIcon;
    private static Image chatIcon;
    private static Image chatUnreadIcon;
    private static Image groupChatIcon;
    private static Image groupChatUnreadIcon;
    /**
     * A quarter of the service icon's width, added as left margin before row icons.
     */
    private static int iconPadding;
    /**
     * Number of leading characters cut from the selected contact's status text while it scrolls.
     * startScrollTimer resets it to 0 and nextTextOffset advances it.
     */
    private static int textOffset;
    /**
     * Lowercase hex digits indexed by nibble value, used by bytesToHex.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Static hook that lets code holding a view ask it to redraw through refreshDisplay.
     */
    static void repaintView(RosterView view) {
        view.refreshDisplay();
    }

    /**
     * Does the same as repaintView.
     */
    static void refreshView(RosterView view) {
        view.refreshDisplay();
    }

    /**
     * The view argument is not used. The text timer is static, so this stops it for every
     * instance.
     */
    static void cancelTextTimer(RosterView view) {
        if (textTimer != null) {
            textTimer.cancel();
            textTimer = null;
        }
    }

    /**
     * Returns super.itemHeight, which the constructor sets from its height argument.
     */
    public int getViewHeight() {
        return super.itemHeight;
    }

    public void cancelScrollTimer() {
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * Restarts sideways scrolling of the selected status text from its first character. The timer
     * runs only for a Buddy after lastGroupIndex, that is a contact row; its task fires after 1
     * second and then every 150 ms.
     */
    private void startScrollTimer() {
        textOffset = 0;
        cancelScrollTimer();
        // selectedIndex is tested against -1 first, so elementAt is never called with it.
        if ((selectedIndex != -1) && (items.elementAt(selectedIndex) instanceof Buddy) && (selectedIndex > lastGroupIndex)) {
            scrollTimer = new Timer();
            KeepAliveTask keepaliveTask = new KeepAliveTask(this, null);
            scrollTimer.schedule(keepaliveTask, 1000, 150);
        }
    }

    /**
     * Points the shared avatar loader at the avatar for the current selection: a contact row's
     * avatar path, the user's own jid for the profile row, or nothing for other rows. It does
     * nothing while the connection is down, avatars are off or no item is selected.
     */
    private void loadAvatar() {
        if (connectionInfo.isRunning() && AppController.hasAvatars() && selectedItem != null) {
            String jid = null;
            boolean doLoad = true;
            if ((selectedItem instanceof Buddy) && (selectedIndex > lastGroupIndex)) {
                // A contact without an avatar path starts no loader, but an existing loader is
                // still given the null target below.
                jid = Buddy.avatarPath(((Buddy) selectedItem).getAvatarKey());
                if (jid == null) {
                    doLoad = false;
                }
            } else if (selectedItem instanceof String) {
                jid = AppController.getOwnJid();
            } else {
                // Rows that have no avatar detach and drop the loader, so a later selection starts
                // a fresh one.
                if (avatarLoader != null) {
                    avatarLoader.setTarget(null);
                    avatarLoader = null;
                }
                doLoad = false;
            }
            // A new loader thread starts only when none exists or the previous one has finished,
            // so rapid selection changes reuse one thread.
            if (doLoad && (avatarLoader == null || (avatarLoader != null && !avatarLoader.isAlive()))) {
                avatarLoader = new DelayedLoader(this, null);
                avatarLoader.start();
            }
            // The elapsed count is reset every time the target changes, including when the loader
            // was already running.
            if (avatarLoader != null) {
                avatarLoader.resetElapsed();
                avatarLoader.setTarget(jid);
            }
        }
    }

    /**
     * Scrolls so the selected row is on screen, using the row positions from the last paint. An
     * index past the end selects the last row, and an index of 0 or below selects the first.
     */
    public void ensureSelectedVisible() {
        synchronized (items) {
            if (selectedIndex > 0) {
                if (selectedIndex > 0 && selectedIndex > items.size() - 1) {
                    selectLast(true);
                } else {
                    if (!isRowVisible(selectedIndex) && ((selectedItem instanceof ChatRoom) || (selectedItem instanceof Buddy))) {
                        // Aligns the row's bottom with the bottom of the view; subtracting the
                        // first row's top cancels the offset baked into the stored bounds.
                        // Example: first row top 40, selected row bottom 500 and view height 300
                        // give -40 + 200 - 2 = 158.
                        HitArea area = (HitArea) rowBounds.elementAt(selectedIndex);
                        super.scrollOffset = -((HitArea) rowBounds.elementAt(0)).getTop() + (area.getBottom() - parentScreen.getViewHeight()) - 2;
                    }
                    // When the last row already fits, the list snaps to the end; when the first
                    // row fits, it snaps to the top, so it does not rest part way near either end.
                    if (!isRowVisible(0) && isRowVisible(items.size() - 1)) {
                        selectLast(true);
                    } else if (isRowVisible(0)) {
                        super.scrollOffset = 0;
                    }
                }
            } else {
                selectFirst(true);
            }
        }
    }

    /**
     * Handles a key press. It returns true for any key once the list has rows, even keys it does
     * not act on, and returns false only when items is null or empty. An out-of-range or cleared
     * selection is reset to the first row before any move.
     */
    public boolean handleKey(int keyCode, int keyType) {
        if (items != null && items.size() > 0) {
            if (selectedIndex == -1 || selectedIndex >= items.size()) {
                selectedIndex = 0;
            }
            synchronized (items) {
                // down
                if ((keyType == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
                    // keyType carries the game action, and the keyCode check keeps the numeric key
                    // that maps to the same action from moving the selection. The move is one step
                    // when below the last row, selectLast when the next row is the last, and a
                    // wrap to the first row past it. Example: with 10 items, from 8 selectLast
                    // picks 9, and from 9 the list wraps to 0.
                    int nextIndex = selectedIndex + 1;
                    if (nextIndex < items.size() - 1) {
                        selectedIndex++;
                        selectedItem = items.elementAt(selectedIndex);
                        // hidden rows are skipped
                        if (rowType(selectedItem, true) == -1) {
                            // Recursing with the same key moves again, so a hidden row (type -1)
                            // is stepped over. The recursion ends at a shown row, the last row or
                            // the wrap.
                            handleKey(keyCode, keyType);
                        }
                        if (!isRowVisible(nextIndex)) {
                            // Scrolls so the new row's bottom meets the bottom of the view,
                            // measured from its stored bounds plus the current offset.
                            super.scrollOffset = ((HitArea) rowBounds.elementAt(nextIndex)).getBottom() + super.paddingTop - viewTop - parentScreen.getViewHeight() + super.scrollOffset;
                        }
                    } else if (nextIndex == items.size() - 1) {
                        selectLast(true);
                    } else {
                        selectFirst(true);
                    }
                    refreshAfterScroll();
                    return true;
                }
                // up
                if ((keyType == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {
                    // Moves up one row. Reaching index 0 selects the profile row through
                    // selectFirst, and going up from it wraps to the last row.
                    int nextIndex = selectedIndex - 1;
                    if (nextIndex > 0) {
                        selectedIndex--;
                        selectedItem = items.elementAt(selectedIndex);
                        // Hidden rows are skipped here in the same way as in the down branch.
                        if (rowType(selectedItem, true) == -1) {
                            handleKey(keyCode, keyType);
                        }
                        if (!isRowVisible(nextIndex)) {
                            super.scrollOffset = ((HitArea) rowBounds.elementAt(nextIndex)).getBottom() + super.paddingTop - viewTop - parentScreen.getViewHeight() + super.scrollOffset;
                        }
                    } else if (nextIndex == 0) {
                        selectFirst(true);
                    } else {
                        selectLast(true);
                    }
                    refreshAfterScroll();
                    return true;
                }
                // Left jumps to the first row and right to the last, scrolling to the top or to
                // scrollLimit.
                if ((keyType == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {
                    selectFirst(true);
                    refreshAfterScroll();
                    return true;
                }
                if ((keyType == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {
                    selectLast(true);
                    refreshAfterScroll();
                    return true;
                }
                // select
                if ((keyType == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5)) {
                    // A selection saved during a drag scroll is restored. Focus is locked, so a
                    // contact row opens its menu rather than only being focused.
                    if (pendingIndex != -1) {
                        selectedIndex = pendingIndex;
                        pendingIndex = -1;
                        focusLocked = true;
                    }
                    if (!isRowVisible(selectedIndex)) {
                        ensureSelectedVisible();
                    }
                    // The profile row opens the root menu. Its item is a String, so none of the
                    // branches below match it.
                    if (selectedIndex == 0) {
                        ((MainScreen) parentScreen).showRootMenu();
                    }
                    Object selected = items.elementAt(selectedIndex);
                    // Each item kind has its own action: groups toggle, room entries join or open,
                    // chat rooms switch the launcher, and buddies are selected or opened.
                    if (selected instanceof ContactGroup) {
                        Contact group = (ContactGroup) selected;
                        // The flag shows or hides the group's rows, which are built again at once.
                        group.expanded = !group.expanded;
                        rebuildItems(false);
                    } else if (selected instanceof TextItem) {
                        TextItem r = (TextItem) selected;
                        // An unjoined room shows a prompt built from a localized text and the room
                        // jid, becomes the current room, and gets a nickname query sent for it. A
                        // joined room opens its chat.
                        if (!r.joined) {
                            connectionInfo.showPrompt(1, null, null, AppController.lookup((short) 177, r.jid), (MainScreen) parentScreen);
                            AppController.selectRoom(r);
                            AppController.clearRoom();
                            AppController.getSession().sendNickQuery(r.jid);
                        } else {
                            connectionInfo.openChat(r);
                        }
                    } else if (selected instanceof ChatRoom) {
                        ChatRoom chatroom = (ChatRoom) selected;
                        // A chat room other than the root room becomes the launcher's subject; the
                        // root room opens screen 2.
                        if (chatroom != AppController.getRootRoom()) {
                            Navigation.markChanged(1);
                            connectionInfo.getLauncher().setSubject(selected);
                            connectionInfo.getLauncher().refresh();
                        } else {
                            connectionInfo.openScreen(2);
                        }
                    } else if (selected instanceof Buddy) {
                        // Rows from lastGroupIndex on are contacts. They become the parent's
                        // selected object and stop the text scroll. The first FIRE only refreshes
                        // the launcher; the next FIRE, with focus now locked, shows the contact
                        // menu.
                        if (selectedIndex >= lastGroupIndex) {
                            Buddy buddy = (Buddy) selected;
                            ((MainScreen) parentScreen).setSelectedObject(buddy);
                            ((MainScreen) parentScreen).clearSelection();
                            cancelScrollTimer();
                            if (!focusLocked) {
                                Navigation.markChanged(1);
                                connectionInfo.getLauncher().refresh();
                                focusLocked = true;
                            } else {
                                ((MainScreen) parentScreen).showContactMenu(buddy);
                            }
                        } else {
                            // Buddy rows in the chat section open a chat only if the chat screen
                            // still lists them or they are recent chat partners.
                            int chatPos = -1;
                            // Looks the buddy up in the chat screen's items, when a chat screen
                            // exists.
                            if (connectionInfo.getChatScreen() != null) {
                                chatPos = connectionInfo.getChatScreen().getItems().indexOf(selected);
                            }
                            if (chatPos != -1 || AppController.getRecents().contains(selected)) {
                                connectionInfo.openChat(selected);
                            }
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds items from AppController's root contacts, sums the row heights into contentHeight
     * and scrollLimit, then redraws. It locks items before contacts, so other code taking both
     * locks must use the same order or the two can deadlock. With refresh true every row met is
     * laid out again; otherwise only rows whose context is new are laid out.
     */
    public void rebuildItems(boolean refresh) {
        Vector contacts = AppController.getRootContacts();
        synchronized (items) {
            synchronized (contacts) {
                items.removeAllElements();
                // The String sentinel is the profile row; rowType maps any String to type 0.
                items.addElement("Me Area");
                // With no root contacts only the profile row is built, and contentHeight and
                // scrollLimit keep their earlier values.
                if (contacts.size() > 0) {
                    itemCount = contacts.size();
                    for (int i = 0; i < itemCount; i++) {
                        Contact item = (Contact) contacts.elementAt(i);
                        if (item instanceof ChatRoom) {
                            ChatRoom chatroom = (ChatRoom) item;
                            // Of the ChatRoom entries, only the root room adds rows: its header
                            // when it is pinned or non-empty, then its buddies.
                            if (chatroom.equals(AppController.getRootRoom())) {
                                if (chatroom.isPinned() || chatroom.getCount() > 0) {
                                    items.addElement(chatroom);
                                    boolean chatroomIsNew = false;
                                    // The context holds the row's precomputed texts. It is created
                                    // on first sight, and a new context is laid out at once.
                                    if (chatroom.getContext() == null) {
                                        chatroomIsNew = true;
                                    }
                                    if (chatroomIsNew) {
                                        chatroom.initContext();
                                    }
                                    if (chatroomIsNew || refresh) {
                                        layoutGroupEntry(chatroom);
                                    }
                                }
                                Vector buddies = chatroom.getItems();
                                if (buddies != null) {
                                    for (int j = 0; j < buddies.size(); j++) {
                                        Buddy buddy = (Buddy) buddies.elementAt(j);
                                        // Buddies with status 5 are left out unless offline
                                        // contacts are shown.
                                        if (!AppController.isShowingOffline() && buddy.getStatus() == 5) {
                                            continue;
                                        }
                                        items.addElement(buddy);
                                        boolean buddyIsNew = false;
                                        if (buddy.getContext() == null) {
                                            buddyIsNew = true;
                                        }
                                        if (buddyIsNew) {
                                            buddy.initContext();
                                        }
                                        if (buddyIsNew || refresh) {
                                            layoutAccountEntry(buddy);
                                        }
                                    }
                                }
                            }
                        } else if (item instanceof ContactGroup) {
                            ContactGroup group = (ContactGroup) item;
                            items.addElement(group);
                            boolean groupIsNew = false;
                            if (group.getContext() == null) {
                                groupIsNew = true;
                            }
                            if (groupIsNew) {
                                group.initContext();
                            }
                            if (groupIsNew || refresh) {
                                layoutGroupEntry(group);
                            }
                            // An expanded group lists the chat screen's participants, then the
                            // recent contacts, then the group's rooms. A collapsed group adds only
                            // its header.
                            if (group.expanded && MainController.getInstance().getChatScreen() != null) {
                                Vector chatParticipants = MainController.getInstance().getChatScreen().getItems();
                                if (chatParticipants != null && chatParticipants.size() > 0) {
                                    for (int j = 0; j < chatParticipants.size(); j++) {
                                        Object obj = chatParticipants.elementAt(j);
                                        if (obj instanceof Buddy) {
                                            Buddy buddyparticpant = (Buddy) obj;
                                            boolean buddyIsNew = false;
                                            if (buddyparticpant.getContext() == null) {
                                                buddyIsNew = true;
                                            }
                                            if (buddyIsNew) {
                                                buddyparticpant.initContext();
                                            }
                                            if (buddyIsNew || refresh) {
                                                layoutAccountEntry(buddyparticpant);
                                            }
                                            items.addElement(buddyparticpant);
                                        } else if (obj instanceof ChatRoom) {
                                            ChatRoom roomparticpant = (ChatRoom) obj;
                                            boolean roomIsNew = false;
                                            if (roomparticpant.getContext() == null) {
                                                roomIsNew = true;
                                            }
                                            if (roomIsNew) {
                                                roomparticpant.initContext();
                                            }
                                            if (roomIsNew || refresh) {
                                                layoutGroupEntry(roomparticpant);
                                            }
                                            items.addElement(roomparticpant);
                                        }
                                    }
                                }
                            }
                            Vector recents = AppController.getRecents();
                            for (int j = 0; group.expanded && j < recents.size(); j++) {
                                // Recent contacts are laid out on every rebuild, whether or not
                                // they are new.
                                layoutAccountEntry((Buddy) recents.elementAt(j));
                                items.addElement(recents.elementAt(j));
                            }
                            Vector rooms = group.getRooms();
                            for (int j = 0; group.expanded && j < rooms.size(); j++) {
                                TextItem room = (TextItem) rooms.elementAt(j);
                                items.addElement(room);
                                boolean roomIsNew = false;
                                if (room.getContext() == null) {
                                    roomIsNew = true;
                                }
                                if (roomIsNew) {
                                    room.initContext();
                                }
                                if (roomIsNew || refresh) {
                                    layoutRoomEntry(room, null, null);
                                }
                            }
                        }
                    }
                    // This pass computes the total height with the same rule paint uses. A Buddy
                    // counts as a chat-section row (type 2, 44 px) until the first type-5 row, and
                    // as a contact row (type 6, 48 px) after it; hidden rows add 0.
                    boolean isFirstChatRoom = true;
                    super.contentHeight = 0;
                    for (int i = 0; i < items.size(); i++) {
                        Object item = items.elementAt(i);
                        int rowType = rowType(item, isFirstChatRoom);
                        int rowHeight = rowHeight(rowType);
                        switch (rowType) {
                        case 5: {
                            if (item instanceof ChatRoom) {
                                isFirstChatRoom = false;
                            }
                            break;
                        }
                        default:
                            break;
                        }
                        super.contentHeight += rowHeight;
                        if (rowType == 5) {
                            isFirstChatRoom = false;
                        }
                    }
                    // Example: content 1000, screen 320, footer 40 and paddings of 5 and 5 give a
                    // scrollLimit of 730.
                    scrollLimit = super.contentHeight - connectionInfo.getScreenHeight() + parentScreen.getFooterHeight() + super.paddingBottom + super.paddingTop;
                }
                refreshDisplay();
            }
        }
    }

    /**
     * Draws the rows that overlap the viewport, then records every row's bounds for hit testing.
     * Both steps run under the items lock, so a rebuild cannot change the list mid-frame. Work
     * requested through needsRefresh runs after the lock is released.
     */
    public void paint(Graphics g) {
        synchronized (items) {
            // Row width follows maxOffset each frame.
            super.itemWidth = super.maxOffset;
            if (items != null && items.size() > 0) {
                // A new touch stops any running fling before the offset is applied.
                if (parentScreen.isTouched()) {
                    scroller.resetScroll();
                    parentScreen.clearTouched();
                }
                int topPadding;
                if (super.contentHeight > parentScreen.getViewHeight()) {
                    // Applies the scroller's pending delta and clamps the result to
                    // 0..scrollLimit. topPadding is the first row's y on screen.
                    super.scrollOffset = clampInt(super.scrollOffset - scroller.takeDelta(), 0, scrollLimit);
                    topPadding = (super.scrollOffset * -1) + super.paddingTop;
                    // Momentum stops when the list hits either end.
                    if ((super.scrollOffset == 0 || super.scrollOffset == scrollLimit) && scroller.isMoving()) {
                        scroller.resetScroll();
                    }
                    // At the bottom limit the offset itself is raised by viewTop, which is why the
                    // pointer handlers compare with scrollLimit + viewTop. Elsewhere the rows are
                    // shifted down by viewTop instead, and the next paint clamps the offset back.
                    if (super.scrollOffset == scrollLimit) {
                        super.scrollOffset += viewTop;
                    } else {
                        topPadding += viewTop;
                    }
                } else {
                    // Content that fits is not scrolled and starts at originY plus paddingTop.
                    super.scrollOffset = 0;
                    topPadding = this.originY + super.scrollOffset + super.paddingTop;
                }
                // Gap between a row edge and its two text lines, shrunk when two lines of the font
                // would not fit. Example: row height 48 and font height 22 give 48 - 8 = 40, which
                // is below 44, so the gap becomes (48 - 44) / 2 = 2.
                int itemSpacing = 4;
                if (itemHeight - itemSpacing * 2 < listFont.getHeight() * 2) {
                    itemSpacing = (itemHeight - listFont.getHeight() * 2) / 2;
                }
                if (!AppController.hasAvatars()) {
                    avatarSpace = 0;
                } else {
                    avatarSpace = 48;
                }
                boolean isFirstChatRoom = true;
                int startPos = topPadding;
                // startPos advances by each row's height, so hidden rows of height 0 take no
                // space.
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.elementAt(i);
                    int rowType = rowType(item, isFirstChatRoom);
                    int rowHeight = rowHeight(rowType);
                    int endPos = startPos + rowHeight;
                    boolean drawRow = true;
                    // Only rows that overlap the area from originY to originY plus the view height
                    // are drawn; the rest only advance startPos.
                    if (endPos > 0 && endPos > this.originY && startPos < this.originY + super.itemHeight) {
                        if (i == selectedIndex) {
                            if (rowHeight > 0) {
                                Assets.drawSelected(g, originX + 1, startPos, super.itemWidth - 2, rowHeight);
                            }
                            g.setColor(0x00ffffff);
                        } else {
                            g.setColor(0);
                        }
                        int x = originX + textPadding;
                        int y = startPos + ((rowHeight - listFont.getHeight()) / 2) - 1;
                        // a hidden row cannot stay selected
                        if (i == selectedIndex && rowType == -1) {
                            // selectedIndex is already incremented here, and setSelectedIndex then
                            // updates selectedItem only if the new index is in range.
                            selectedIndex++;
                            setSelectedIndex(selectedIndex);
                        }
                        switch (rowType) {
                        case 0: {
                            // The profile row uses the same top as the list's first row,
                            // recomputed from the offset: -offset plus paddingTop, plus viewTop
                            // unless the list is scrolled to the limit.
                            int avatarTop = (super.scrollOffset * -1) + super.paddingTop;
                            int statusSpacing = 4;
                            int statusIconWidth = 0;
                            if (super.scrollOffset != scrollLimit) {
                                avatarTop += viewTop;
                            }
                            AppController self = AppController.getSelf();
                            Image avatar = self.getAvatar();
                            if (avatar == null) {
                                avatar = noAvatarIcon;
                            }
                            g.drawImage(avatar, 1, avatarTop, Graphics.TOP | Graphics.LEFT);
                            // Text starts right of the avatar. The title is centred on the line a
                            // quarter of the way down the avatar and the status on the line three
                            // quarters down; for a 48 px avatar these are 12 and 36 px below its
                            // top.
                            int textLeft = 1 + avatar.getWidth();
                            int quarterHeight = avatar.getHeight() / 4;
                            int statusCenterY = quarterHeight * 3 + avatarTop;
                            int titleCenterY = avatarTop + quarterHeight;
                            Font profileFont = Assets.getFont(Assets.defaultFontKey());
                            int lineHeight = profileFont.getHeight();
                            g.setFont(profileFont);
                            // Title width is the screen width minus the avatar and a 1 px margin,
                            // less 4 more when a scrollbar thumb is shown.
                            int titleMaxWidth = parentScreen.getScreenWidth() - textLeft - 1;
                            if (parentScreen.getThumbLength() > 0) {
                                titleMaxWidth -= 4;
                            }
                            g.drawString(ellipsize(profileFont, titleMaxWidth, self.getTitle()), textLeft + 4, titleCenterY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                            // Without a status icon, the 4 px gap before the status text is
                            // dropped as well.
                            if (statusIcon != null) {
                                statusIconWidth = statusIcon.getWidth();
                                int statusIconY = statusCenterY - statusIcon.getHeight() / 2;
                                g.drawImage(statusIcon, textLeft + 4, statusIconY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                statusSpacing = 0;
                            }
                            g.setFont(listFont);
                            lineHeight = listFont.getHeight();
                            int statusTextWidth = parentScreen.getScreenWidth() - textLeft - 1 - statusIconWidth;
                            if (parentScreen.getThumbLength() > 0) {
                                statusTextWidth -= 4;
                            }
                            String statusText = "";
                            // The user's own status hint is used unless it is empty or the status
                            // is 5. Otherwise a localized word is chosen by status code, and codes
                            // not listed leave the text empty.
                            if (self.getHint().compareTo("") != 0 && self.status != 5) {
                                statusText = ellipsize(listFont, statusTextWidth, self.getHint());
                            } else {
                                switch (self.status) {
                                case 0:
                                    statusText = AppController.lookup((short) 469);
                                    break;
                                case 2:
                                    statusText = AppController.lookup((short) 423);
                                    break;
                                case 4:
                                    statusText = AppController.lookup((short) 444);
                                    break;
                                case 5:
                                    statusText = AppController.lookup((short) 279);
                                    break;
                                default:
                                    break;
                                }
                            }
                            g.drawString(statusText, textLeft + 4 + statusIconWidth + statusSpacing, statusCenterY - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 1:
                        case 5: {
                            // Group headers and root-room headers share this drawing; a root room
                            // also records its index in lastGroupIndex.
                            Contact contact = (Contact) item;
                            if (contact instanceof ChatRoom) {
                                isFirstChatRoom = false;
                                lastGroupIndex = i;
                            }
                            if (i == selectedIndex) {
                                // The background is drawn 1 px shorter than the row, leaving a gap
                                // between headers, and the label is drawn in white on it.
                                Assets.drawSelected(g, originX + 1, startPos, super.itemWidth - 2, rowHeight - 1);
                            } else {
                                Assets.drawPlain(g, originX + 1, startPos, super.itemWidth - 2, rowHeight - 1);
                            }
                            g.setColor(0x00ffffff);
                            g.setFont(listFont);
                            g.drawString(contact.getContext().label, x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 2: {
                            // Chat-section contact. A non-empty statusLine is the chat preview
                            // from layoutAccountEntry; it switches the icon to the unread variant
                            // and adds a second line.
                            boolean hasStatusLine = false;
                            AppController display = ((Buddy) item).getContext();
                            if (display.statusLine.compareTo("") != 0) {
                                hasStatusLine = true;
                            }
                            int iconX = originX + 2 + iconPadding;
                            Image chatStateIcon;
                            if (hasStatusLine) {
                                chatStateIcon = chatUnreadIcon;
                            } else {
                                chatStateIcon = chatIcon;
                            }
                            g.drawImage(chatStateIcon, iconX, startPos + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                            g.setFont(listFont);
                            if (i == selectedIndex) {
                                g.setColor(0x00ffffff);
                            } else {
                                g.setColor(0);
                            }
                            g.drawString(display.nameText, textX, startPos + itemSpacing, Graphics.TOP | Graphics.LEFT);
                            if (hasStatusLine) {
                                // Preview width runs from the right of the chat icon to the
                                // scrollbar.
                                int statusWidth = super.itemWidth - (iconX + chatIcon.getWidth()) - MenuScreen.getScrollbarWidth();
                                String statusText = ellipsize(listFont, statusWidth, display.statusLine);
                                if (i != selectedIndex) {
                                    g.setColor(0xCECECE);
                                } else {
                                    g.setColor(0x00ffffff);
                                }
                                g.drawString(statusText, textX, endPos - itemSpacing, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            g.setColor(0xCECECE);
                            // A gray separator is drawn along the row's bottom edge.
                            g.drawLine(originX + 1, endPos, super.itemWidth - 2, endPos);
                            break;
                        }
                        case 3: {
                            // Other chat rooms show a localized prefix, ": " and the room name.
                            // The icon is centred on half the fixed row height of 48.
                            ChatRoom room = (ChatRoom) item;
                            int iconX = originX + 2 + iconPadding;
                            Image roomIcon;
                            if (room.isUnread()) {
                                roomIcon = groupChatUnreadIcon;
                            } else {
                                roomIcon = groupChatIcon;
                            }
                            g.drawImage(roomIcon, iconX, startPos + itemHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                            g.setFont(listFont);
                            StringBuffer roomLabel = new StringBuffer(100);
                            roomLabel.append(AppController.lookup((short) 331));
                            roomLabel.append(": ");
                            roomLabel.append(room.name);
                            g.drawString(roomLabel.toString(), textX, y, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0xCECECE);
                            g.drawLine(originX + 1, endPos, super.itemWidth - 2, endPos);
                            break;
                        }
                        case 4: {
                            TextItem contact = (TextItem) item;
                            boolean hasStatusLine = false;
                            AppController display = contact.getContext();
                            // For joined rooms nameText holds the message preview set by
                            // layoutRoomEntry. A non-empty value means unread messages and
                            // picks unreadIcon over the joined icons.
                            if (display.nameText.compareTo("") != 0) {
                                hasStatusLine = true;
                            }
                            int iconX = originX + 2 + iconPadding;
                            Image roomIcon;
                            if (!hasStatusLine) {
                                if (!contact.joined) {
                                    roomIcon = grayJoinedIcon;
                                } else {
                                    roomIcon = joinedIcon;
                                }
                            } else {
                                roomIcon = unreadIcon;
                            }
                            // The lock icon is drawn over the room icon at the same spot, and is
                            // loaded the first time a locked room is drawn.
                            if (roomIcon != null) {
                                g.drawImage(roomIcon, iconX, startPos + itemHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                                if (contact.locked) {
                                    if (lockIcon == null) {
                                        lockIcon = Assets.loadImage("lock");
                                    }
                                    g.drawImage(lockIcon, iconX, startPos + itemHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                                }
                            }
                            g.setFont(listFont);
                            if (i != selectedIndex) {
                                g.setColor(0);
                            } else {
                                g.setColor(0x00ffffff);
                            }
                            // The name and the preview share one width, from the right of the chat
                            // icon to the scrollbar.
                            int nameWidth = super.itemWidth - (iconX + chatIcon.getWidth()) - MenuScreen.getScrollbarWidth();
                            g.drawString(ellipsize(listFont, nameWidth, display.labelText), textX, startPos + itemSpacing, Graphics.TOP | Graphics.LEFT);
                            if (hasStatusLine) {
                                String statusText = ellipsize(listFont, nameWidth, display.nameText);
                                if (i != selectedIndex) {
                                    g.setColor(0xCECECE);
                                } else {
                                    g.setColor(0x00ffffff);
                                }
                                g.drawString(statusText, textX, endPos - itemSpacing, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            g.setColor(0xCECECE);
                            g.drawLine(originX + 1, endPos, super.itemWidth - 2, endPos);
                            break;
                        }
                        case 6: {
                            // Contact row: service icon, presence overlay, optional mobile and web
                            // resource icons, name, status line and avatar.
                            Buddy buddy = (Buddy) item;
                            AppController contactDisplay = buddy.getContext();
                            int iconX = originX + 2 + iconPadding;
                            Image serviceIcon;
                            // Statuses 1 to 4 use the service's colored icon; any other status,
                            // including 0 and 5, uses its offline icon.
                            switch (buddy.getStatus()) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                serviceIcon = Assets.getServiceIcon(buddy.service);
                                break;
                            default:
                                serviceIcon = Assets.getOfflineIcon(buddy.service);
                                break;
                            }
                            Image overlayIcon = null;
                            Image presenceIcon = getStatusImage(buddy);
                            // Status 0 gets the unknown overlay except on the one service named in
                            // the check. A presence icon from getStatusImage, when there is one,
                            // is drawn instead.
                            if (buddy.getStatus() == 0 && !"gtalk".equals(buddy.service)) {
                                overlayIcon = unknownIcon;
                            }
                            if (serviceIcon != null) {
                                g.drawImage(serviceIcon, iconX, startPos + rowHeight / 2 - 1, Graphics.LEFT | Graphics.VCENTER);
                            }
                            if (presenceIcon == null) {
                                if (overlayIcon != null) {
                                    g.drawImage(overlayIcon, iconX, startPos + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                                }
                            } else {
                                g.drawImage(presenceIcon, iconX + statusOffsetX, startPos + rowHeight / 2 - 1 + statusOffsetY, Graphics.LEFT | Graphics.VCENTER);
                            }
                            // Bits 2 and 4 of flags are set by layoutAccountEntry for mobile and
                            // web resources.
                            boolean hasMobile = (contactDisplay.flags & 2) == 2;
                            boolean hasWeb = (contactDisplay.flags & 4) == 4;
                            if (hasMobile && mobileIcon != null) {
                                Image buddyStatusIcon = null;
                                Navigation matchedResource = null;
                                g.drawImage(mobileIcon, contactDisplay.mobileX - avatarSpace, startPos + 4, Graphics.TOP | Graphics.LEFT);
                                // The mobile icon gets its own presence overlay only for contacts
                                // whose status is not 5; status 0 qualifies only for the service
                                // named here.
                                if (buddy.getStatus() != 5 && ("gtalk".equals(buddy.service) || buddy.getStatus() != 0)) {
                                    if (buddy.getResources() != null) {
                                        // only the desktop resource lookup is active
                                        resourceLookup: switch (2) {
                                        case 1: {
                                            Vector buddyResources = buddy.getResources();
                                            if (buddyResources != null) {
                                                int numResources = buddyResources.size();
                                                if (numResources > 0) {
                                                    int j = 0;
                                                    while (true) {
                                                        if (j >= numResources) {
                                                            matchedResource = null;
                                                            break;
                                                        }
                                                        matchedResource = (Navigation) buddyResources.elementAt(j);
                                                        if (matchedResource.kind == 2 && (matchedResource.hasNamespace(SessionManager.windowsNamespace) || matchedResource.hasNamespace(SessionManager.mobileNamespace))) {
                                                            break;
                                                        }
                                                        j++;
                                                    }
                                                    if (matchedResource == null && !hasSecondaryResource(buddy) && !hasPrimaryResource(buddy) && buddy.type == 2 && buddy.service.equals("nimbuzz")) {
                                                        matchedResource = (Navigation) buddyResources.elementAt(0);
                                                    }
                                                    break;
                                                }
                                                matchedResource = null;
                                                break;
                                            }
                                            matchedResource = null;
                                            break;
                                        }
                                        case 2: {
                                            // The first resource of kind 2 that advertises the
                                            // midp or pc namespace wins. When none does,
                                            // matchedResource is left null.
                                            Vector buddyResources = buddy.getResources();
                                            if (buddyResources != null) {
                                                int numResources = buddyResources.size();
                                                if (numResources > 0) {
                                                    for (int j = 0; j < numResources; j++) {
                                                        matchedResource = (Navigation) buddyResources.elementAt(j);
                                                        if (matchedResource.kind == 2 && (matchedResource.hasNamespace(SessionManager.midpNamespace) || matchedResource.hasNamespace(SessionManager.pcNamespace))) {
                                                            break resourceLookup;
                                                        }
                                                    }
                                                    matchedResource = null;
                                                    break;
                                                }
                                                matchedResource = null;
                                                break;
                                            }
                                            matchedResource = null;
                                            break;
                                        }
                                        default:
                                            break;
                                        }
                                        // A matched resource with presence 4 shows the busy icon,
                                        // and presence 2 or 3 shows the away icon. Other
                                        // presences, or no match, show nothing.
                                        if (matchedResource != null) {
                                            if (matchedResource.presence != 4) {
                                                if (matchedResource.presence == 2 || matchedResource.presence == 3) {
                                                    buddyStatusIcon = awayIcon;
                                                }
                                            } else {
                                                buddyStatusIcon = dndIcon;
                                            }
                                        }
                                    } else {
                                        // A contact without a resource list falls back to its
                                        // overall status icon.
                                        buddyStatusIcon = getStatusImage(buddy);
                                    }
                                }
                                if (buddyStatusIcon != null) {
                                    g.drawImage(buddyStatusIcon, contactDisplay.mobileX - avatarSpace + statusOffsetX, startPos + rowHeight / 2 - 1 + statusOffsetY, Graphics.LEFT | Graphics.VCENTER);
                                }
                            }
                            if (hasWeb && webIcon != null) {
                                g.drawImage(webIcon, contactDisplay.webX - avatarSpace, startPos + 4, Graphics.TOP | Graphics.LEFT);
                            }
                            g.setFont(listFont);
                            // Name width runs from textX to the right edge that layoutAccountEntry
                            // stored in status, less the avatar space.
                            String buddyText = ellipsize(listFont, contactDisplay.status - textX - avatarSpace, buddy.getDisplayName());
                            g.drawString(buddyText, textX, startPos + itemSpacing, Graphics.TOP | Graphics.LEFT);
                            if (i == selectedIndex) {
                                // Width for the scrolling status is the row width minus avatar,
                                // text start and 5 px, less 30 per resource icon. Example: a 240
                                // px row with a 48 px avatar, textX 30 and the mobile icon shown
                                // gives 240 - 83 - 30 = 127.
                                int scrollTextWidth = super.itemWidth - (avatarSpace + textX + 5);
                                if (hasMobile && mobileIcon != null) {
                                    scrollTextWidth -= 30;
                                }
                                if (hasWeb && webIcon != null) {
                                    scrollTextWidth -= 30;
                                }
                                // the selected row scrolls its status text
                                String selectedText = contactDisplay.labelText;
                                // The text shown drops textOffset leading characters. Once the
                                // rest fits, the repeating scroll stops, and for text wider than
                                // the space a one-shot task is scheduled 1.5 s later. An offset
                                // past the end stops the scroll and shows the full text.
                                if (textOffset >= 0 && textOffset < contactDisplay.labelText.length()) {
                                    selectedText = contactDisplay.labelText.substring(textOffset);
                                    if (listFont.stringWidth(selectedText) < scrollTextWidth) {
                                        cancelScrollTimer();
                                        if (listFont.stringWidth(contactDisplay.labelText) > scrollTextWidth) {
                                            if (textTimer != null) {
                                                textTimer.cancel();
                                            }
                                            textTimer = new Timer();
                                            PollTask pollTask = new PollTask(this, null);
                                            textTimer.schedule(pollTask, 1500);
                                        }
                                    }
                                } else {
                                    cancelScrollTimer();
                                }
                                g.setColor(0x00ffffff);
                                // The clip is narrowed to the text area so the scrolled text
                                // cannot draw over the icons or avatar, then restored.
                                int oClipX = g.getClipX();
                                int oClipY = g.getClipY();
                                int oClipHeight = g.getClipHeight();
                                int oClipWidth = g.getClipWidth();
                                g.setClip(textX, startPos, scrollTextWidth, rowHeight);
                                g.drawString(selectedText, textX, endPos - itemSpacing, Graphics.BOTTOM | Graphics.LEFT);
                                g.setClip(oClipX, oClipY, oClipWidth, oClipHeight);
                            } else {
                                g.setColor(0x999999);
                                // Rows that are not selected show the precomputed, already
                                // ellipsized status in gray.
                                g.drawString(contactDisplay.detailText, textX, endPos - itemSpacing, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            if (AppController.hasAvatars()) {
                                // The avatar sits at the right edge inside avatarSpace and is
                                // centred in the row. The placeholder image is used when the
                                // avatar is missing.
                                int avatarX = super.itemWidth - avatarSpace - 1;
                                int avatarY = startPos + ((rowHeight - avatarSpace) / 2);
                                Image avatarImage = MainController.getAccount().getAvatar(buddy.getAvatarKey());
                                if (avatarImage == null) {
                                    avatarImage = noAvatarIcon;
                                }
                                g.drawImage(avatarImage, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
                            }
                            g.setColor(0xCECECE);
                            g.drawLine(originX + 1, endPos, super.itemWidth - 2, endPos);
                            break;
                        }
                        default: {
                            drawRow = false;
                            break;
                        }
                        }
                    }
                    // lastGroupIndex and isFirstChatRoom are updated for every row, drawn or not,
                    // so the chat-section rule also holds for rows off screen.
                    if (rowType == 5) {
                        lastGroupIndex = i;
                        isFirstChatRoom = false;
                    }
                    // drawRow is false only for hidden rows inside the viewport, and their height
                    // is 0 anyway.
                    if (drawRow) {
                        startPos = endPos;
                    }
                }
                // This pass stores each row's bounds, starting from the first row's y. Type -1 and
                // type 1 rows are marked invisible.
                rowBounds = new Vector(items.size());
                boolean firstChatRoom = true;
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.elementAt(i);
                    int rowType = rowType(item, firstChatRoom);
                    int rowHeight = rowHeight(rowType);
                    switch (rowType) {
                    case 5: {
                        if (item instanceof ChatRoom) {
                            firstChatRoom = false;
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    HitArea area = new HitArea();
                    area.setLeft(originX);
                    area.setWidth(super.itemWidth);
                    area.setTop(topPadding);
                    area.setHeight(rowHeight);
                    if (rowType == -1 || rowType == 1) {
                        area.setVisible(false);
                    }
                    rowBounds.addElement(area);
                    // Hidden rows take no height, so the next row starts at the same y.
                    if (rowType != -1) {
                        topPadding += rowHeight;
                    }
                    if (rowType == 5) {
                        firstChatRoom = false;
                    }
                }
            }
        }
        // Runs outside the items lock and after rowBounds is built, so ensureSelectedVisible sees
        // this frame's bounds.
        if (needsRefresh) {
            ensureSelectedVisible();
            loadAvatar();
            startScrollTimer();
            needsRefresh = false;
        }
    }

    /**
     * Tracks a drag that began on a row. The drag handler is cancelled when the pointer goes above
     * the pressed row, or below it while the handler is active. The method returns false in every
     * case.
     */
    public boolean onPointerDragged(int x, int y) {
        if (rowBounds != null && rowBounds.size() > 0 && pressedIndex != -1 && pressedIndex < rowBounds.size()) {
            HitArea area = (HitArea) rowBounds.elementAt(pressedIndex);
            if (y < area.getTop() || y > area.getBottom() && dragHandler.isActive()) {
                dragHandler.cancel();
            }
            // Once the pointer has left the pressed row and the list can still move in the drag's
            // direction, the velocity is applied to the offset. The selection is parked in
            // pendingIndex so that no row is highlighted while scrolling.
            if (super.contentHeight > parentScreen.getViewHeight()) {
                scroller.dragTo(y);
                // Scrolling is allowed strictly between the ends, at the top with negative
                // velocity, or at the bottom (scrollLimit + viewTop) with positive velocity,
                // because the offset moves by minus the velocity.
                if ((y < area.getTop() || y > area.getBottom()) && ((super.scrollOffset > 0 && super.scrollOffset < scrollLimit + viewTop) || (super.scrollOffset == 0 && scroller.getVelocity() < 0.0F) || (super.scrollOffset == scrollLimit + viewTop && scroller.getVelocity() > 0.0F))) {
                    super.scrollOffset = clampInt(super.scrollOffset - (int) scroller.getVelocity(), 0, scrollLimit);
                    connectionInfo.repaintCanvas();
                    if (selectedIndex != -1) {
                        pendingIndex = (short) selectedIndex;
                    }
                    selectedIndex = -1;
                }
            }
            // super.state keeps the last pointer y.
            super.state = y;
        }
        return false;
    }

    /**
     * On a hold inside the list with no dialog open, this cancels the drag handler and starts a
     * fling after at least 10 recorded moves when the list can scroll that way. When the pointer
     * rests on the selected row, that row is fired.
     */
    public boolean onPointerHeld(int x, int y) {
        super.state = y;
        if (dragHandler.isActive()) {
            dragHandler.cancel();
        }
        if ((y > viewTop && y < viewBottom) && (rowBounds != null) && parentScreen.getDialogStack() == null) {
            if (super.contentHeight > parentScreen.getViewHeight() && ((super.scrollOffset > 0 && super.scrollOffset < scrollLimit + viewTop) || (super.scrollOffset == 0 && scroller.getVelocity() < 0.0F) || (super.scrollOffset == scrollLimit + viewTop && scroller.getVelocity() > 0.0F)) && scroller.moveCount() >= 10) {
                scroller.fling();
            }
            for (int i = 0; i < rowBounds.size(); i++) {
                HitArea area = (HitArea) rowBounds.elementAt(i);
                if (area.contains(x, y) && i == selectedIndex) {
                    // The FIRE key type reaches the select branch of handleKey.
                    connectionInfo.getActiveScreen().onKeyPressed(0, Canvas.FIRE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records which row a press landed on, clears the focus lock and starts the drag handler; the
     * first bounds that contain the point win. A press outside viewTop..viewBottom, or before the
     * first paint, is ignored.
     */
    public boolean onPointerPressed(int x, int y) {
        super.state = y;
        if ((y > viewTop && y < viewBottom) && (rowBounds != null)) {
            if (super.contentHeight > parentScreen.getViewHeight()) {
                scroller.pressAt(y);
            }
            // A new press discards any selection parked by an earlier drag.
            pendingIndex = -1;
            for (int i = 0; i < rowBounds.size(); i++) {
                HitArea area = (HitArea) rowBounds.elementAt(i);
                if (area.contains(x, y)) {
                    pressedIndex = (short) i;
                    focusLocked = false;
                    dragHandler.begin(x, y);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A release on a different row selects it, restarts text scrolling and avatar loading, and
     * redraws. A release on the already selected row only returns true.
     */
    public boolean onPointerReleased(int x, int y) {
        if ((y > viewTop && y < viewBottom) && rowBounds != null) {
            for (int i = 0; i < rowBounds.size(); i++) {
                HitArea area = (HitArea) rowBounds.elementAt(i);
                if (area.contains(x, y)) {
                    if (i != selectedIndex) {
                        selectedIndex = i;
                        selectedItem = items.elementAt(i);
                        startScrollTimer();
                        loadAvatar();
                        refreshDisplay();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays out one buddy again and then every root chat room's label, so the rooms' online counts
     * follow the buddy's change. Any root contact without a context gets one.
     */
    public void refreshBuddy(Buddy buddy) {
        if (buddy.getContext() == null) {
            buddy.initContext();
        }
        layoutAccountEntry(buddy);
        Vector contacts = AppController.getRootContacts();
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                if (contact.getContext() == null) {
                    contact.initContext();
                }
                if (contact instanceof ChatRoom) {
                    layoutGroupEntry((ChatRoom) contact);
                }
            }
        }
    }

    /**
     * Precomputes a contact row: resource flags, icon x positions, the name's right edge (kept in
     * status), the ellipsized name and status, the full status for scrolling, and the chat
     * preview. Every position comes from super.itemWidth.
     */
    public void layoutAccountEntry(Buddy buddy) {
        if (buddy.getContext() == null) {
            buddy.initContext();
        }
        AppController display = buddy.getContext();
        display.flags = 0;
        boolean hasMobile = hasSecondaryResource(buddy);
        boolean hasWeb = hasPrimaryResource(buddy);
        // The name's right edge starts 2 px from the row edge and moves left past each resource
        // icon that is placed.
        int right = super.itemWidth - 2;
        // the PC resource icon is never shown
        if (false) {
            display.flags |= 1;
            display.pcX = super.itemWidth - 2 - pcIcon.getWidth();
            right = display.pcX;
        }
        // The mobile icon sits at the right edge. Example: a 240 px row and a 16 px icon give a
        // mobileX of 222.
        if (hasMobile) {
            display.flags |= 2;
            if (false) {
                display.mobileX = super.itemWidth - 2 - pcIcon.getWidth() - mobileIcon.getWidth();
            } else {
                display.mobileX = super.itemWidth - 2 - mobileIcon.getWidth();
            }
            right = display.mobileX;
        }
        // The web icon takes the right edge when shown alone. When the mobile icon is also
        // present, it sits one pcIcon width plus its own width in from the edge. Example with 16
        // px icons: 222 alone, and 240 - 2 - 16 - 16 = 206 with mobile.
        if (hasWeb) {
            display.flags |= 4;
            if (!hasMobile) {
                display.webX = super.itemWidth - 2 - webIcon.getWidth();
            } else if (false) {
                display.webX = super.itemWidth - 2 - pcIcon.getWidth() - mobileIcon.getWidth() - webIcon.getWidth();
            } else {
                display.webX = super.itemWidth - 2 - pcIcon.getWidth() - webIcon.getWidth();
            }
            right = display.webX;
        }
        display.status = right;
        display.nameText = ellipsize(listFont, right - textX, buddy.getDisplayName());
        String statusText = buddy.getStatusMessage();
        if (statusText.equals("")) {
            statusText = buddy.getPresenceText(buddy.getStatus());
        }
        // The avatar and 30 px per resource icon are deducted for the status line, matching the
        // widths paint subtracts for the scrolling text.
        int avatarWidth = 0;
        if (AppController.hasAvatars()) {
            avatarWidth = 48;
        }
        int iconsWidth = 0;
        if (hasMobile) {
            iconsWidth = 30;
        }
        if (hasWeb) {
            iconsWidth += 30;
        }
        display.detailText = ellipsize(listFont, right - textX - avatarWidth - iconsWidth, statusText);
        // labelText keeps the full status for the selected row's scrolling display, while
        // detailText holds the ellipsized one for other rows.
        display.labelText = statusText;
        // A buddy with messages gets a chat preview from the chat screen. Otherwise the empty
        // statusLine tells paint to draw no second line.
        if (buddy.hasMessages()) {
            display.statusLine = MainController.getInstance().getChatScreen().getDisplayText(buddy);
            return;
        }
        display.statusLine = "";
    }

    /**
     * Builds the one-line label of a header row. A ContactGroup gets "name (n)", with n the member
     * count plus the chat screen's visible items; n is stored in the context, and rowType hides a
     * group whose count is 0. A PlainContact gets its ellipsized name, and a ChatRoom gets its
     * name followed by " (online/total)".
     */
    public void layoutGroupEntry(Contact contact) {
        if (!(contact instanceof ChatRoom)) {
            if (contact instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) contact;
                String title = ellipsize(listFont, super.itemWidth - this.originX - textPadding, group.name);
                int count = group.getMemberCount();
                Vector waiting = null;
                if (MainController.getInstance().getChatScreen() != null) {
                    waiting = MainController.getInstance().getChatScreen().getVisibleItems();
                }
                if (waiting != null) {
                    count += waiting.size();
                }
                group.getContext().count = count;
                StringBuffer buffer = new StringBuffer();
                buffer.append(title);
                buffer.append(" (");
                buffer.append(count);
                buffer.append(")");
                group.getContext().label = buffer.toString();
                return;
            }
            if (contact instanceof PlainContact) {
                Contact plain = (PlainContact) contact;
                String title = ellipsize(listFont, super.itemWidth - this.originX - textPadding, plain.name);
                plain.getContext().label = title;
            }
            return;
        }
        // The counts suffix is measured first and kept whole, so only the title is shortened.
        // Example: 3 of 10 online leaves the title ellipsized to the width left after " (3/10)".
        ChatRoom room = (ChatRoom) contact;
        StringBuffer buffer = new StringBuffer();
        buffer.append(" (");
        buffer.append(room.getOnlineCount());
        buffer.append("/");
        buffer.append(room.getCount());
        buffer.append(")");
        String counts = buffer.toString();
        int countsWidth = listFont.stringWidth(counts);
        String title;
        if (room.isProtocolGroup()) {
            title = Assets.formatTitle(room.name);
        } else {
            title = room.name;
        }
        String label = ellipsize(listFont, super.itemWidth - this.originX - textPadding - countsWidth, title) + counts;
        room.getContext().label = label;
    }

    /**
     * Sets a room entry's label from its jid, ellipsized to the row width. The title and status
     * parameters are not read.
     */
    public void layoutRoomEntry(TextItem room, String title, String status) {
        AppController display = room.getContext();
        StringBuffer buffer = new StringBuffer(room.jid);
        String name = ellipsize(listFont, super.itemWidth - originX - textPadding, buffer.toString());
        room.getContext().labelText = name;
        if (room.hasMessages()) {
            display.nameText = MainController.getInstance().getChatScreen().getDisplayText(room);
            return;
        }
        display.nameText = "";
    }

    /**
     * Replaces the five XML special characters with entities; null and empty input come back
     * unchanged. After each replacement, i skips past the entity so its '&' is not escaped again:
     * "a<b" gives "a&lt;b", with i moving from 1 to 4.
     */
    public static String escapeXml(String text) {
        if (text != null && text.length() > 0) {
            for (int i = 0; i < text.length(); i++) {
                boolean special = false;
                char ch = text.charAt(i);
                switch (ch) {
                case '"':
                case '&':
                case '\'':
                case '<':
                case '>':
                    special = true;
                    break;
                default:
                    break;
                }
                if (special) {
                    String entity = null;
                    switch (ch) {
                    case '"':
                        entity = "&quot;";
                        break;
                    case '&':
                        entity = "&amp;";
                        break;
                    case '\'':
                        entity = "&apos;";
                        break;
                    case '<':
                        entity = "&lt;";
                        break;
                    case '>':
                        entity = "&gt;";
                        break;
                    default:
                        break;
                    }
                    // The text is rebuilt as prefix plus entity plus remainder; a special last
                    // character has no remainder.
                    String escaped = text.substring(0, i) + entity;
                    if (i < text.length() - 1) {
                        escaped = escaped + text.substring(i + 1);
                    }
                    text = escaped;
                    i = i + entity.length() - 1;
                }
            }
        }
        return text;
    }

    /**
     * Decodes one entity kind at a time, and the order matters. &amp; runs after &lt; and &gt;, so
     * "&amp;lt;" becomes "&lt;", not "<".
     */
    public static String unescapeXml(String text) {
        if (text != null && text.length() > 0) {
            int index;
            while ((index = text.indexOf("&lt;")) != -1) {
                text = text.substring(0, index) + "<" + text.substring(index + 4);
            }
            while ((index = text.indexOf("&gt;")) != -1) {
                text = text.substring(0, index) + ">" + text.substring(index + 4);
            }
            while ((index = text.indexOf("&amp;")) != -1) {
                text = text.substring(0, index) + "&" + text.substring(index + 5);
            }
            while ((index = text.indexOf("&apos;")) != -1) {
                text = text.substring(0, index) + "'" + text.substring(index + 6);
            }
            while ((index = text.indexOf("&quot;")) != -1) {
                text = text.substring(0, index) + "\"" + text.substring(index + 6);
            }
            return text;
        }
        return text;
    }

    /**
     * Only a leading plus sign is percent-encoded as %2B, and other characters are left alone.
     * Example: "+123" becomes "%2B123".
     */
    public static String encodePlus(String text) {
        if (text.startsWith("+")) {
            return "%2B" + text.substring(1);
        }
        return text;
    }

    /**
     * Replaces each non-overlapping occurrence, scanning left to right. Text without the target
     * comes back as the same string. Example: replacing "aa" with "b" in "aaa" gives "ba".
     */
    public static String replace(String text, String target, String replacement) {
        int index = text.indexOf(target);
        if (index != -1) {
            int start = 0;
            StringBuffer buffer = new StringBuffer();
            do {
                buffer.append(text.substring(start, index)).append(replacement);
                start = index + target.length();
                index = text.indexOf(target, start);
            } while (index != -1);
            buffer.append(text.substring(start));
            return buffer.toString();
        }
        return text;
    }

    /**
     * Removes the first occurrence of token plus one adjacent separator: the following separator
     * at the start or in the middle, the preceding one at the end, and everything when the list
     * equals the token. Example: removing "b" from "a,b,c" gives "a,c". A list without the token
     * is returned unchanged.
     */
    public static String removeToken(String separator, String list, String token) {
        int index = list.indexOf(token);
        if (index != -1) {
            if (list.length() != token.length()) {
                if (index != 0) {
                    if (index != list.length() - token.length()) {
                        return list.substring(0, index) + list.substring(index + token.length() + separator.length());
                    }
                    return list.substring(0, list.length() - token.length() - separator.length());
                }
                return list.substring(token.length() + separator.length());
            }
            return "";
        }
        return list;
    }

    /**
     * Appends token after a separator unless it already occurs anywhere in the list; an empty list
     * yields the token alone. Example: "a,b" plus "c" gives "a,b,c".
     */
    public static String appendToken(String separator, String list, String token) {
        if (list.indexOf(token) == -1) {
            if (list.length() != 0) {
                return list + separator + token;
            }
            return token;
        }
        return list;
    }

    /**
     * When the pressed row is a Buddy, this locks focus and sends FIRE, so handleKey's contact
     * branch shows the menu. The press index is cleared afterwards either way.
     */
    public void openPressedRowMenu(int x, int y) {
        if (items != null && items.elementAt(pressedIndex) instanceof Buddy) {
            focusLocked = true;
            connectionInfo.getActiveScreen().onKeyPressed(0, Canvas.FIRE);
        }
        pressedIndex = -1;
    }

    /**
     * Out-of-range indices are ignored, and the selection stays as it was.
     */
    public synchronized void setSelectedIndex(int index) {
        if (items != null && index >= 0 && index < items.size()) {
            this.selectedIndex = index;
            this.selectedItem = items.elementAt(this.selectedIndex);
        }
    }

    /**
     * Scrolls to scrollLimit and, when asked, selects the last entry.
     */
    private void selectLast(boolean setSelection) {
        super.scrollOffset = scrollLimit;
        if (setSelection) {
            selectedIndex = items.size() - 1;
            selectedItem = items.elementAt(selectedIndex);
        }
    }

    /**
     * Scrolls to the top and, when asked, selects the profile row.
     */
    private void selectFirst(boolean setSelection) {
        super.scrollOffset = 0;
        if (setSelection) {
            selectedIndex = 0;
            selectedItem = items.elementAt(selectedIndex);
        }
    }

    /**
     * Scrolls back to the top of the list.
     */
    public void resetScroll() {
        super.scrollOffset = 0;
    }

    /**
     * Drops the built rows, so the next rebuildItems lays every row out again.
     */
    public void clearCache() {
        items = new Vector();
    }

    /**
     * Replaces items with a new vector, so locks held on the old vector no longer guard the list.
     * Every row is laid out again, as its data may have changed while the view was away. No roster
     * update is requested in offline mode. When anything was built, the selection resets to the Me
     * row.
     */
    public void reload() {
        items = new Vector();
        rebuildItems(true);
        if (!config.offlineMode) {
            AppController.requestRosterUpdate();
        }
        if (items.size() > 0) {
            super.scrollOffset = 0;
            selectedIndex = 0;
            selectedItem = items.elementAt(0);
        }
    }

    /**
     * Maps the user's own status to the profile-row icon: 2 to away, 4 to busy, 0 and 5 to no
     * icon. Any other status leaves the previous icon in place.
     */
    public void updateStatusIcon() {
        switch (AppController.getSelf().status) {
        case 0: {
            statusIcon = null;
            return;
        }
        case 2: {
            statusIcon = awayIcon;
            break;
        }
        case 4: {
            statusIcon = dndIcon;
            return;
        }
        case 5: {
            statusIcon = null;
            return;
        }
        default:
            break;
        }
    }

    /**
     * While the kinetic scroll is still moving, avatar loading and text scrolling are not started.
     */
    private void refreshAfterScroll() {
        if (!scroller.isMoving()) {
            loadAvatar();
            startScrollTimer();
        }
    }

    /**
     * Replaces each pixel with the plain average of its red, green and blue parts and keeps its
     * alpha. Example: 0xFF306090 has channels 48, 96 and 144, which average to 96, so it becomes
     * 0xFF606060. The result is a new image with alpha.
     */
    public static Image toGrayscale(Image sourceImage) {
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        int pixels[] = new int[width * height];
        sourceImage.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int alpha_mask = color & 0xFF000000;
            int red = (color & 0x00FF0000) >> 16;
            int green = (color & 0x0000FF00) >> 8;
            int blue = (color & 0x000000FF);
            int color_avg = (red + green + blue) / 3;
            color = color_avg << 16;
            color |= color_avg << 8;
            color |= color_avg;
            color |= alpha_mask;
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * True only for non-null text longer than 8 characters.
     */
    public static boolean isLongText(String text) {
        if (text != null) {
            if (text.length() > 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        if (text != null && !text.trim().equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Accepts only ASCII letters, digits and the twelve listed punctuation marks; the empty string
     * passes.
     */
    public static boolean isUrlSafe(String nickname) {
        for (int i = 0; i < nickname.length(); i++) {
            char ch = nickname.charAt(i);
            if ((ch >= '0' && ch <= '9')) {
                ;
            } else if ((ch >= 'A' && ch <= 'Z')) {
                ;
            } else if ((ch >= 'a' && ch <= 'z')) {
                ;
            } else {
                switch (ch) {
                case '-':
                case '_':
                case '.':
                case '!':
                case '~':
                case '*':
                case '(':
                case ')':
                case '=':
                case '+':
                case '$':
                case ',':
                    break;
                default:
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rejects names that contain a space, quote, apostrophe, ampersand, slash, colon, angle
     * bracket or @; the empty string passes.
     */
    public static boolean isPlainName(String nickname) {
        for (int i = 0; i < nickname.length(); i++) {
            char ch = nickname.charAt(i);
            switch (ch) {
            case ' ':
            case '"':
            case '&':
            case '\'':
            case '/':
            case ':':
            case '<':
            case '>':
            case '@':
                return false;
            default:
                break;
            }
        }
        return true;
    }

    public static boolean isValidEmail(String emailID) {
        if (emailID != null && !emailID.trim().equals("")) {
           if(emailID.trim().indexOf(" ")!=-1)
           {
               return false;
           }
        } else {
            return false;
        }
        int index = emailID.indexOf("@");
        if (index == -1) {
            return false;
        }
        String afterAt = emailID.substring(index + 1).trim();
        String beforeAt = emailID.substring(0, index).trim();
        if (afterAt == null || beforeAt == null || afterAt.length() == 0 || beforeAt.length() == 0) {
            return false;
        } else if (afterAt.indexOf("@") != -1) {
            return false;
        }
        if (afterAt.indexOf(".") == -1 || afterAt.charAt(0) == '.' || afterAt.endsWith(".")) {
            return false;
        }
        return true;
    }

    /**
     * Classifies an item for drawing and sizing: 0 is the profile row and 1 a group header with a
     * non-zero count. 2 is a chat-section buddy (before the first root-room header) and 6 a
     * contact buddy. 3 is another chat room, 5 the root-room header and 4 a joined room entry;
     * everything else is -1 and hidden. A ContactGroup's context must exist before this is called.
     */
    private int rowType(Object item, boolean isFirstChatRoom) {
        if (item instanceof String) { return 0; }
        if (item instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) item;
            if (group.getContext().count != 0) { return 1; }
        }
        if (item instanceof Buddy) {
            if (isFirstChatRoom) {
                return 2;
            } else {
                return 6;
            }
        }
        if (item instanceof ChatRoom) {
            ChatRoom room = (ChatRoom) item;
            if (room != AppController.getRootRoom()) {
                return 3;
            } else {
                return 5;
            }
        }
        if (item instanceof TextItem) {
            TextItem s = (TextItem) item;
            if (s.joined) {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Row heights in pixels by type. Hidden rows get 0, which is how they take no space.
     */
    private int rowHeight(int rowType) {
        int height = 0;
        switch (rowType) {
        case 0:
        case 6: {
            height = 48;
            break;
        }
        case 1:
        case 5: {
            height = 25;
            break;
        }
        case 2:
        case 3:
        case 4: {
            height = 44;
            break;
        }
        default:
            height = 0;
            break;
        }
        return height;
    }

    /**
     * True only when the row's last painted bounds lie wholly between viewTop and viewBottom. It
     * is false before the first paint and for an index beyond the stored bounds.
     */
    private boolean isRowVisible(int index) {
        if (rowBounds != null && index < rowBounds.size()) {
            HitArea area = (HitArea) rowBounds.elementAt(index);
            return ((area.getTop() >= viewTop) && (area.getBottom() <= viewBottom));
        } else {
            return false;
        }
    }

    /**
     * A contact has a mobile resource when its status is neither 5 nor 0 and it advertises the
     * midp or pc feature; layoutAccountEntry turns this into flag 2 and the mobile icon.
     */
    private boolean hasSecondaryResource(Buddy b) {
        return ((b.getStatus() != 5) && (b.getStatus() != 0) && ((b.hasFeature(SessionManager.midpNamespace) || b.hasFeature(SessionManager.pcNamespace))));
    }

    /**
     * Likewise for the wap or web feature, which gives flag 4 and the web icon.
     */
    private boolean hasPrimaryResource(Buddy b) {
        return ((b.getStatus() != 5) && (b.getStatus() != 0) && ((b.hasFeature(SessionManager.wapNamespace) || b.hasFeature(SessionManager.webNamespace))));
    }

    /**
     * min is tested first, so when max is below min, a value below min gives min and any other
     * value gives max. Example: clampInt(5, 0, -1) returns -1.
     */
    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        } else {
            if (value > max) {
                return max;
            } else {
                return value;
            }
        }
    }

    /**
     * Keeps the text before the first dot. Text without a dot, and null, come back unchanged.
     * Example: "alpha.beta" gives "alpha".
     */
    public static String stripDomain(String name) {
        if (name != null) {
            int ind = name.indexOf(".");
            if (ind != -1) {
                return name.substring(0, ind);
            }
        }
        return name;
    }

    /**
     * Lower-cases non-null text and passes null through.
     */
    public static String toLowerCaseSafe(String s) {
        if (s != null) {
            return s.toLowerCase();
        }
        return s;
    }

    /**
     * Shortens text that is wider than width. The text is wrapped by characters at width minus the
     * width of "...", and its first line is kept with "..." appended. Example: a width of 100 and
     * a 12 px "..." keep the longest prefix that fits in 88 px. Text that fits is returned as is.
     */
    public static String ellipsize(Font f, int width, String text) {
        int textWidth = f.stringWidth(text);
        if (textWidth > width) {
            int dotdotdotWidth = f.stringWidth("...");
            String[] truncated = wrapText(text, f, (width - dotdotdotWidth), (width - dotdotdotWidth), false);
            return truncated[0] + "...";
        }
        return text;
    }

    /**
     * Turns a version number into "major.minor". Fewer than two digits give "0.0", and shorter
     * numbers are zero-padded to four digits. Major is every digit but the last three, and minor
     * is the first of those three. Example: 1234 gives "1.2", 12345 gives "12.3", and 56 gives
     * "0.0".
     */
    public static String formatVersion(int streamerVersion) {
        String versionString = String.valueOf(streamerVersion);
        int strLen = versionString.length();
        if (strLen < 2) { return "0.0"; }
         if (strLen < 4) {
            for (int i = 0; i < 4 - strLen; i++) {
                versionString = "0" + versionString;
            }
        }
        int decimalIdx = versionString.length() - 3;
        String majorVer = versionString.substring(0, decimalIdx);
        String minorVer = versionString.substring(decimalIdx, decimalIdx + 1);
        return majorVer + "." + minorVer;
    }

    /**
     * Parses a day-month-year text split on '-' and an hour:minute text into {day, month, year,
     * hour, minute}. It returns null for blank input, a missing separator or any non-numeric part,
     * because the exception is caught.
     */
    public static int[] parseDateTime(String date, String time) {
        try {
            if ((isBlank(date) || isBlank(time))) { return null; }
            int day = 0;
            int month = 1;
            int year = 2;
            int hour = 3;
            int min = 4;
            int[] dateTime = new int[5];
            int dateSep1 = date.indexOf("-");
            if (dateSep1 == -1) { return null; }
            int dateSep2 = date.indexOf("-", dateSep1 + 1);
            if (dateSep2 == -1) { return null; }
            int timeSep1 = time.indexOf(":");
            if (timeSep1 == -1) { return null; }
            dateTime[day] = Integer.parseInt(date.substring(0, dateSep1));
            dateTime[month] = Integer.parseInt(date.substring(dateSep1 + 1, dateSep2));
            dateTime[year] = Integer.parseInt(date.substring(dateSep2 + 1));
            dateTime[hour] = Integer.parseInt(time.substring(0, timeSep1));
            dateTime[min] = Integer.parseInt(time.substring(timeSep1 + 1));
            return dateTime;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns defaultValue for null or unparsable text.
     */
    public static int parseIntOrDefault(String numStr, int defaultValue) {
        int intVal;
        if (numStr != null) {
            try {
                intVal = Integer.parseInt(numStr);
            } catch (Exception e) {
                intVal = defaultValue;
            }
        } else {
            intVal = defaultValue;
        }
        return intVal;
    }

    /**
     * Gives the value 0 to 15 of a hex digit in either case, or -1 for any other character.
     * Example: 'c' and 'C' both give 12.
     */
    private static byte hexDigitValue(char c) {
        byte val = -1;
        if (('0' <= c && c <= '9')) {
            val = (byte) c;
            val -= '0';
        } else if (('a' <= c && c <= 'f')) {
            val = (byte) c;
            val -= 'a';
            val += 10;
        } else if (('A' <= c && c <= 'F')) {
            val = (byte) c;
            val -= 'A';
            val += 10;
        }
        return val;
    }

    /**
     * Reads two characters per byte, high nibble first. Example: "1f" gives the single byte 0x1F,
     * that is 31.
     */
    public static final byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        int charsIndex = 0;
        char[] chars = hex.toCharArray();
        for (int index = 0; index < hex.length();) {
            byte valHi = hexDigitValue(chars[index++]);
            valHi <<= 4;
            valHi &= 0xF0;
            byte valLo = (byte) (hexDigitValue(chars[index++]) & 0x0F);
            bytes[charsIndex++] = (byte) (valHi | valLo);
        }
        return bytes;
    }

    /**
     * Writes two lowercase hex characters per byte. Masking after the shift drops the sign
     * extension of negative bytes, so the byte -1 gives "ff".
     */
    public static final String bytesToHex(byte[] bytes) {
        int charIdx = 0;
        char[] chars = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            byte b = bytes[index];
            byte hi = (byte) ((b >>> 4) & 0x0F);
            byte lo = (byte) (b & 0x0F);
            chars[charIdx++] = HEX_DIGITS[hi];
            chars[charIdx++] = HEX_DIGITS[lo];
        }
        return new String(chars);
    }

    /**
     * Returns a random value from 0 to n inclusive, or 0 when n is not positive. An n of
     * Integer.MAX_VALUE is lowered by one so that n + 1 does not overflow, and a seed of -1 means
     * an unseeded generator. Example: n = 5 draws from nextInt(6), giving 0 to 5.
     */
    public static int randomInt(int n, long seed) {
        if (n > 0) {
            if (n == Integer.MAX_VALUE) {
                n = n - 1;
            }
            Random r;
            if (seed != -1) {
                r = new Random(seed);
            } else {
                r = new Random();
            }
            return r.nextInt(n + 1);
        }
        return 0;
    }

    /**
     * Selects the given object only if it appears after lastGroupIndex, that is among the contact
     * rows; the first such occurrence wins. An object not found there leaves the selection
     * unchanged. The view is not scrolled or redrawn.
     */
    public void selectItem(Object selected) {
        if (items != null) {
            int index = items.indexOf(selected, lastGroupIndex + 1);
            if (index != -1) {
                selectedItem = selected;
                selectedIndex = index;
            }
        }
    }

    /**
     * Presence overlay for a contact: the away icon for statuses 2 and 3, the busy icon for 4, and
     * none otherwise.
     */
    private Image getStatusImage(Buddy b) {
        switch (b.getStatus()) {
        case 2:
        case 3: {
            return awayIcon;
        }
        case 4: {
            return dndIcon;
        }
        default:
            return null;
        }
    }

    /**
     * Reads hours from characters 9 and 10 and minutes from 12 and 13, the layout that
     * formatDateTime writes ("yyyymmddThh:mm"), and returns "hh:mm".
     */
    public static String formatTimeFromStamp(String timeStr) {
        int h = 9;
        int mn = 12;
        String hoursStr = timeStr.substring(h, h + 2);
        String minStr = timeStr.substring(mn, mn + 2);
        return hoursStr + ":" + minStr;
    }

    /**
     * Reads year, month and day from the first eight characters of that same layout and returns
     * "dd-mm-yyyy".
     */
    public static String formatDateFromStamp(String dateStr) {
        int y = 0;
        int m = 4;
        int d = 6;
        String year = dateStr.substring(y, y + 4);
        String month = dateStr.substring(m, m + 2);
        String day = dateStr.substring(d, d + 2);
        return day + "-" + month + "-" + year;
    }

    /**
     * Gives whole seconds as text, truncating. Example: 2500 ms gives "2".
     */
    public static String secondsFromMillis(long time) {
        int seconds = (int) (time / 1000);
        return "" + seconds;
    }

    /**
     * True when the numeric day, month and year form a real date from year 1900 on that is not
     * later than now. Leap years follow the Gregorian rule, so a year divisible by 100 but not by
     * 400 has no February 29. A month above 12, or any non-numeric part, ends in the catch and
     * gives false.
     */
    public static boolean isValidDate(String day, String month, String year) {
        boolean isValid = true;
        Calendar cal = Calendar.getInstance();
        try {
            int d = Integer.parseInt(day);
            int m = Integer.parseInt(month);
            int y = Integer.parseInt(year);
            if (d < 1 || m < 1 || y < 1900) isValid = false;
           
            cal.set(Calendar.YEAR, y);
            cal.set(Calendar.DATE, d);
            cal.set(Calendar.MONTH, m - 1);
            if (isValid) {
                // Days per month, with February raised to 29 in leap years.
                int[] maxDaysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
                int feb = maxDaysOfMonth[1];
                boolean isLeapYear = (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0));
                maxDaysOfMonth[1] = feb + (isLeapYear ? 1 : 0);
                if (d > maxDaysOfMonth[m - 1]) {
                    isValid = false;
                }
            }
            // Dates later than the current moment are rejected.
            if (isValid && cal.after(Calendar.getInstance())) {
                return false;
            }
            return isValid;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the list without laying out again the rows whose context already exists.
     */
    public void refreshItems() {
        rebuildItems(false);
    }

    /**
     * Sets the scroll position of the selected status text and returns it.
     */
    static int setTextOffset(int offset) {
        textOffset = offset;
        return offset;
    }

    /**
     * Always reports no pending update.
     */
    public boolean hasPendingUpdate() {
        return false;
    }

    public static int getDefaultColumns() {
        return 3;
    }

    /**
     * Returns the current text offset and then advances it by one.
     */
    static int nextTextOffset() {
        return textOffset++;
    }

    public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Formats a millisecond time in the default time zone as "dd-mm-yyyy", with day and month
     * zero-padded.
     */
    public static String formatDate(long time) {
        Calendar gc = Calendar.getInstance();
        gc.setTime(new Date(time));
        String day = String.valueOf(gc.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1) {
            day = "0" + day;
        }
        String month = String.valueOf(gc.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String year = String.valueOf(gc.get(Calendar.YEAR));
        return day + "-" + month + "-" + year;
    }

    /**
     * Formats the time as 24-hour "hh:mm", zero-padded.
     */
    public static String formatTime(long time) {
        Calendar gc = Calendar.getInstance();
        gc.setTime(new Date(time));
        String hours = String.valueOf(gc.get(Calendar.HOUR_OF_DAY));
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        String mins = String.valueOf(gc.get(Calendar.MINUTE));
        if (mins.length() == 1) {
            mins = "0" + mins;
        }
        return hours + ":" + mins;
    }

    /**
     * Formats as "yyyymmddThh:mm", the layout that formatDateFromStamp and formatTimeFromStamp
     * read back.
     */
    public static String formatDateTime(long time) {
        Calendar gc = Calendar.getInstance();
        gc.setTime(new Date(time));
        String day = String.valueOf(gc.get(Calendar.DAY_OF_MONTH));
        if (day.length() == 1) {
            day = "0" + day;
        }
        String month = String.valueOf(gc.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String year = String.valueOf(gc.get(Calendar.YEAR));
        String hours = String.valueOf(gc.get(Calendar.HOUR_OF_DAY));
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        String mins = String.valueOf(gc.get(Calendar.MINUTE));
        if (mins.length() == 1) {
            mins = "0" + mins;
        }
        return year + month + day + "T" + hours + ':' + mins;
    }

    /**
     * Reads year, month, day, hour and minute from fixed positions 0-3, 5-6, 8-9, 11-12 and 14-15,
     * so any single-character separators fit. The fields are set as local time; then the default
     * zone's raw offset is added, plus one hour when the zone uses daylight time. Returns
     * {"dd-mm-yyyy", "hh:mm"}.
     */
    public static String[] parseTimestamp(String timeStamp) {
        String[] dateTime = new String[2];
        try {
            String yr = timeStamp.substring(0, 4);
            String mo = timeStamp.substring(5, 7);
            String da = timeStamp.substring(8, 10);
            String hr = timeStamp.substring(11, 13);
            String mi = timeStamp.substring(14, 16);
            int day = 0;
            int month = 1;
            int year = 2;
            int hour = 3;
            int min = 4;
            int[] timeInfo = { Integer.parseInt(da), Integer.parseInt(mo), Integer.parseInt(yr), Integer.parseInt(hr), Integer.parseInt(mi) };
            Calendar gc = Calendar.getInstance();
            gc.set(Calendar.DAY_OF_MONTH, timeInfo[day]);
            gc.set(Calendar.MONTH, timeInfo[month] - 1);
            gc.set(Calendar.YEAR, timeInfo[year]);
            gc.set(Calendar.HOUR_OF_DAY, timeInfo[hour]);
            gc.set(Calendar.MINUTE, timeInfo[min]);
            long inputLong = gc.getTime().getTime();
            // Example: a zone with a raw offset of +2 hours and no daylight time moves hour 10 to
            // 12.
            inputLong += TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().useDaylightTime()) {
                inputLong += 3600000L;
            }
            gc.setTime(new Date(inputLong));
            timeInfo[day] = gc.get(Calendar.DAY_OF_MONTH);
            timeInfo[month] = gc.get(Calendar.MONTH) + 1;
            timeInfo[hour] = gc.get(Calendar.HOUR_OF_DAY);
            timeInfo[min] = gc.get(Calendar.MINUTE);
            da = "" + timeInfo[day];
            if (timeInfo[day] < 10) {
                da = "0" + da;
            }
            mo = "" + timeInfo[month];
            if (timeInfo[month] < 10) {
                mo = "0" + mo;
            }
            hr = "" + timeInfo[hour];
            if (timeInfo[hour] < 10) {
                hr = "0" + hr;
            }
            mi = "" + timeInfo[min];
            if (timeInfo[min] < 10) {
                mi = "0" + mi;
            }
            dateTime[0] = da + "-" + mo + "-" + gc.get(Calendar.YEAR);
            dateTime[1] = hr + ":" + mi;
            return dateTime;
        } catch (Exception e) {
            // When the numbers cannot be parsed, the same fields are copied unconverted into the
            // two strings.
            String yr = timeStamp.substring(0, 4);
            String mo = timeStamp.substring(5, 7);
            String da = timeStamp.substring(8, 10);
            dateTime[0] = da + "-" + mo + "-" + yr;
            String hr = timeStamp.substring(11, 13);
            String mi = timeStamp.substring(14, 16);
            dateTime[1] = hr + ":" + mi;
            return dateTime;
        }
    }

    /**
     * Splits text into lines no wider than wrapWidth for the first line and indentWrapWidth for
     * the rest. Text that fits and has no line break, text of at most one character, and any
     * non-positive width all come back as a single line. Explicit line breaks start new lines, and
     * lines that are too wide go to wrapLine.
     */
    public static String[] wrapText(String text, Font f, int wrapWidth, int indentWrapWidth, boolean wrapByWords) {
        if (wrapWidth <= 0 || indentWrapWidth <= 0) { return new String[] { text }; }
        boolean pageBreak = text.indexOf('\n') != -1;
        int textWidth = f.stringWidth(text);
        if ((textWidth <= wrapWidth && !pageBreak) || text.length() <= 1) { return new String[] { text }; }
        StringList list = new StringList();
        if (pageBreak) {
            String s;
            int start = 0;
            char[] fullChars = text.toCharArray();
            for (int i = 0; i < fullChars.length; i++) {
                if (fullChars[i] != '\n' && i != fullChars.length - 1) {
                    continue;
                }
                // Before the last character the line ends before the break character; at the last
                // character the line includes it.
                if (i != fullChars.length - 1) {
                    s = new String(fullChars, start, i - start);
                } else {
                    s = new String(fullChars, start, i + 1 - start);
                }
                int lineWidth = f.stringWidth(s);
                if (lineWidth <= wrapWidth) {
                    list.add(s);
                } else {
                    wrapLine(s, f, lineWidth, wrapWidth, indentWrapWidth, list, wrapByWords);
                }
                start = (i + 1);
                // Every line after the first uses the indent width.
                wrapWidth = indentWrapWidth;
            }
        } else {
            wrapLine(text, f, textWidth, wrapWidth, indentWrapWidth, list, wrapByWords);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Splits on every separator and keeps empty parts; text without the separator comes back as a
     * one-element array. Example: "a,,b" split on ',' gives "a", "" and "b".
     */
    public static String[] split(String text, char separator) {
        int start = 0;
        StringList parts = null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == separator) {
                if (parts == null) {
                    parts = new StringList();
                }
                parts.add(new String(chars, start, i - start));
                start = i + 1;
            }
        }
        if (parts != null) {
            parts.add(new String(chars, start, chars.length - start));
            return parts.toArray(new String[parts.size()]);
        }
        return new String[] { text };
    }

    /**
     * Adds wrapped lines of text to list by summing character widths. With wrapByWords the line
     * breaks at the last space or tab; otherwise, or when no space has been seen, it breaks at the
     * current character. The first line uses wrapWidth and later ones use indentWrapWidth;
     * textWidth is not read.
     */
    public static void wrapLine(String text, Font f, int textWidth, int wrapWidth, int indentWrapWidth, StringList list, boolean wrapByWords) {
        int currW = 0;
        int spacesWidth = 0;
        char[] fullChars = text.toCharArray();
        int lastSpace = -1;
        int start = 0;
        for (int j = 0; j < fullChars.length; j++) {
            char c = fullChars[j];
            currW += f.charWidth(c);
            if (c == '\n') {
                String s = new String(fullChars, start, j - start);
                list.add(s);
                j++;
                lastSpace = -1;
                start = j;
                currW = 0;
                wrapWidth = indentWrapWidth;
                continue;
            }
            if (currW >= wrapWidth) {
                if (lastSpace == -1) {
                    String s;
                    // A character that overshoots the width moves to the next line, while one that
                    // lands exactly on it stays. Example: with 10 px characters, a width of 45
                    // puts four on the first line and a width of 50 puts five.
                    if (currW > wrapWidth) {
                        s = new String(fullChars, start, j - start);
                        start = j;
                        currW = f.charWidth(c);
                    } else {
                        currW = 0;
                        s = new String(fullChars, start, j - (start - 1));
                        start = j + 1;
                    }
                    wrapWidth = indentWrapWidth;
                    list.add(s);
                } else {
                    String s = new String(fullChars, start, lastSpace - start);
                    list.add(s);
                    start = lastSpace + 1;
                    lastSpace = -1;
                    wrapWidth = indentWrapWidth;
                    // spacesWidth is the width up to and including the space, so what remains is
                    // the width of the characters past it, which now start the new line.
                    currW -= spacesWidth;
                }
            } else {
                if (wrapByWords && (c == ' ' || c == '\t')) {
                    lastSpace = j;
                    spacesWidth = currW;
                }
            }
        }
        String s = new String(fullChars, start, fullChars.length - start);
        list.add(s);
    }

    /**
     * Returns the accounts whose type matches the request: type 2 when isChatroom is true, any
     * other type when it is false. With filters, an account is kept when it has any listed
     * feature, and it is added only once. With omitNickname, the user's own jid is skipped,
     * compared without case.
     */
    public static Vector filterAccounts(Vector accounts, boolean isChatroom, String[] filters, boolean omitNickname) {
        Vector ouput = new Vector();
        String nickname = AppController.getOwnJid();
        int count = accounts.size();
        for (int i = 0; i < count; i++) {
            Buddy b = (Buddy) accounts.elementAt(i);
            if ((omitNickname && b.jid.toLowerCase().equals(nickname.toLowerCase()))) {
                continue;
            }
            if (isChatroom && b.type == 2) {
                if (filters == null) {
                    ouput.addElement(b);
                    continue;
                }
                loop: for (int j = 0; j < filters.length; j++) {
                    if (b.hasFeature(filters[j])) {
                        ouput.addElement(b);
                        break loop;
                    }
                }
            } else if (!isChatroom && b.type != 2) {
                if (filters == null) {
                    ouput.addElement(b);
                    continue;
                }
                loop: for (int j = 0; j < filters.length; j++) {
                    if (b.hasFeature(filters[j])) {
                        ouput.addElement(b);
                        break loop;
                    }
                }
            }
        }
        return ouput;
    }

    /**
     * Scales to iconWidth wide, with the height following the source's aspect ratio; iconHeight
     * and preserveAspect are not read. Each destination pixel is drawn by clipping to it and
     * offsetting the whole source so the nearest source pixel lands there. Example: scaling a 96
     * px wide source to 48 maps x = 10 to source column 20, drawn at offset -10. The result is an
     * immutable copy.
     */
    public static Image scaleImage(Image image, int iconWidth, int iconHeight, boolean preserveAspect) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int destWidth = iconWidth;
        int destHeight = (iconWidth * sourceHeight) / sourceWidth;
        Image newImage = Image.createImage(destWidth, destHeight);
        Graphics g = newImage.getGraphics();
        for (int y = 0; y < destHeight; y++) {
            for (int x = 0; x < destWidth; x++) {
                g.setClip(x, y, 1, 1);
                int dx = x - (x * sourceWidth / destWidth);
                int dy = y - (y * sourceHeight / destHeight);
                g.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }
        return Image.createImage(newImage);
    }

    /**
     * Fills the header and draws the white title centred at baseline plus 1, using localized text
     * 0 when title is null. While MainController.paused is set, the status icon, or defaultIcon
     * when there is none, is drawn centred, but only during the on phase of the blink. y and
     * customIcon are not read.
     */
    public static void drawTitleBar(Graphics g, int width, int y, int height, int baseline, String title, Font headerFont, Image customIcon, Image statusIcon, Image defaultIcon) {
        Assets.fillHeader(g, 0, 0, width, height);
        g.setColor(0x00FFFFFF);
        g.setFont(headerFont);
        if (title == null) {
            title = AppController.lookup((short) 0);
        }
        g.drawString(title, width / 2, baseline + 1, Graphics.HCENTER | Graphics.BASELINE);
        if (MainController.paused) {
            Image icon;
            if (statusIcon != null) {
                icon = statusIcon;
            } else {
                icon = defaultIcon;
            }
            int iconY = height / 2;
            int iconX = width / 2;
            if (MainController.blinkState && icon != null) {
                g.drawImage(icon, iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Sets up geometry, loads the shared icons, then derives the icon and text metrics from the
     * service icon. focusLocked starts true, so the first FIRE on a contact opens its menu unless
     * a press has cleared the flag.
     */
    public RosterView(int width, int height, int paddingTop, int paddingBottom, Font font, MenuScreen parentScreen) {
        super(0, 20, 0, 0, 0, 0, parentScreen);
        this.statusIcon = null;
        this.avatarSpace = 0;
        this.avatarLoader = null;
        this.needsRefresh = false;
        this.rowBounds = null;
        this.pressedIndex = -1;
        this.pendingIndex = -1;
        this.scrollLimit = -1;
        this.dragHandler = null;
        this.focusLocked = true;
        // config is read by reload to check offline mode.
        config = AppController.getController();
        super.itemWidth = width;
        // maxOffset starts at the full width, and paint copies it back into itemWidth each frame.
        super.maxOffset = super.itemWidth;
        updateMaxOffset();
        super.itemHeight = height;
        super.paddingTop = paddingTop;
        super.paddingBottom = paddingBottom;
        if (font == null) {
            listFont = Assets.defaultFont;
        } else {
            listFont = font;
        }
        if (awayIcon == null) {
            awayIcon = Assets.loadImage("away");
        }
        if (dndIcon == null) {
            dndIcon = Assets.loadImage("dnd");
        }
        if (unknownIcon == null) {
            unknownIcon = Assets.loadImage("unknown");
        }
        if (joinedIcon == null) {
            joinedIcon = Assets.loadImage("chatroomjoined");
        }
        if (grayJoinedIcon == null) {
            // The gray room icon is derived from the joined icon, so joinedIcon must be loaded
            // first.
            grayJoinedIcon = toGrayscale(joinedIcon);
        }
        if (unreadIcon == null) {
            unreadIcon = Assets.loadImage("chatroomunread");
        }
        if (mobileIcon == null) {
            mobileIcon = Assets.loadImage("resourcemobile");
        }
        if (pcIcon == null) {
            pcIcon = Assets.loadImage("resourcepc");
        }
        if (webIcon == null) {
            webIcon = Assets.loadImage("resourceweb");
        }
        Image iconImage = Assets.getServiceIcon("nimbuzz");
        // Example: a 16 px service icon gives an iconPadding of 4 and a textX of 30; with an 8 px
        // away icon, statusOffsetX is 8.
        iconPadding = iconImage.getWidth() / 4;
        textPadding = 10;
        textX = iconImage.getWidth() + 10 + iconPadding;
        statusOffsetX = iconImage.getWidth() - awayIcon.getWidth();
        statusOffsetY = iconImage.getHeight() / 2 - awayIcon.getHeight() / 2;
        if (noAvatarIcon == null) {
            noAvatarIcon = Assets.loadImage("no_avatar");
        }
        itemHeight = 48;
        // The placeholder is resized to 48 px only when it loaded with a non-zero height other
        // than 48.
        if (noAvatarIcon.getHeight() > 0 && noAvatarIcon.getHeight() != 48) {
            noAvatarIcon = Assets.resizeIcon(noAvatarIcon, 48);
        }
        // Each new view replaces the static scroller shared by all views.
        scroller = new Navigation(connectionInfo);
        dragHandler = new DragHandler(this);
        if (chatIcon == null) {
            chatIcon = Assets.loadImage("chat");
        }
        if (chatUnreadIcon == null) {
            chatUnreadIcon = Assets.loadImage("chatunread");
        }
        if (groupChatIcon == null) {
            groupChatIcon = Assets.loadImage("groupchat");
        }
        if (groupChatUnreadIcon == null) {
            groupChatUnreadIcon = Assets.loadImage("groupchatunread");
        }
        // Picks the profile icon now, which needs awayIcon and dndIcon to be loaded already.
        updateStatusIcon();
        // The view edges come from the parent's header and footer heights at construction time.
        viewTop = parentScreen.getHeaderHeight();
        viewBottom = parentScreen.getScreenHeight() - parentScreen.getFooterHeight();
    }
}
