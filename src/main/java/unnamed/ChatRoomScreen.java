/*
 * Multi-page chat-room screen whose behaviour on every key and response is chosen by the page
 * value. Pages 1 and 5 start room searches. Pages 6 and 7 list the results and page through them
 * using offset and totalCount. Pages 2, 3, 4 and 8 collect a name or password. Page 9 lists the
 * room items held in the roster. searchRooms and joinRoom register this screen and send requests,
 * and the session's reply arrives in handleResponse, which changes the page and calls refreshPage.
 * refreshPage leads to rebuild, and rebuild ends with onAfterClose to set the key labels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatRoomScreen extends MenuScreen implements DialogListener, ContactListener{


    /**
     * Grayscale copy of joinedRoomImage, built in the static initializer and used for page 9 rooms
     * that are not joined.
     */
    private static Image roomImage;

    private static Image joinedRoomImage;

    /**
     * Grayscale copy of lockImage, built in the static initializer.
     */
    private static Image lockOverlay;

    private static Image lockImage;

    /**
     * Page to return to when leaving page 8. It is static, so every instance shares it, and it
     * stays 0 until enterRoom or onFireKey sets it.
     */
    private static int savedPage;

    /**
     * Selects the layout rebuild builds and how each key handler and response behaves. Meaningful
     * values are 1 through 9.
     */
    private int page;

    /**
     * Result page parsed from the last search response whose code was 0. Its indexes line up with
     * the roomList entries.
     */
    private Vector rooms;

    private SelectionList roomList;

    /**
     * Room the current action targets. It is set by onFireKey, enterRoom, or the page 2 and 3
     * branch of onLeftSoftKey. It is read on pages 4 and 8 and by the subscribe requests.
     */
    private TextItem selectedRoom;

    private TextField searchField;

    private ListEntry searchToggle;

    /**
     * Room items from the roster, in the same order as the ListEntry components added on page 9,
     * so selectedIndex indexes it directly. It stays null when there are none, which also decides
     * the page 9 menu.
     */
    private Vector pendingInvites;

    /**
     * True when rooms beyond the current page remain, computed in rebuild as offset plus
     * rooms.size() compared with totalCount.
     */
    private boolean hasMore;

    /**
     * Zero-based index of the first room on the current result page. It is sent as the start
     * position of each search.
     */
    private int offset;

    private int totalCount;

    private TextField passwordField;

    private TextField repeatPasswordField;

    private TextField nameField;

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

    public void handleStanza(DataEvent event) {

    }

    /**
     * Shows a progress message, makes this screen the chat listener so the reply reaches
     * handleResponse, and requests 10 rooms starting at index i. The flag comes from the
     * searchToggle check state.
     */
    private void searchRooms(String s, int i, boolean flag) {
        app.showMessage(1, null, null, AppController.getString((short)205), this);
        AppController.getSession().setChatListener(this);
        AppController.getSession().sendRoomSearch(s, 10, i, flag);
    }

    /**
     * Marks the room through setRoom and clearRoom before sending the meta request. The reply is
     * handled in handleResponse.
     */
    private void joinRoom(TextItem textitem) {
        app.showMessage(1, null, null, AppController.getString((short)177, textitem.jid), this);
        AppController.setRoom(textitem);
        AppController.clearRoom();
        AppController.getSession().setChatListener(this);
        AppController.getSession().sendNickQuery(textitem.jid);
    }

    public void onDialogClosed(int i) {
        app.closeDialogs();
    }

    public ChatRoomScreen(int i) {
        selectedRoom = null;
        rooms = null;
        pendingInvites = null;
        page = i;
        showMidHint = true;
    }

    /**
     * Sets the soft-key labels for the current page. On pages 6 and 7 the left label is set only
     * when hasMore is true. On page 9 the two menu items, ids 1 and 2, exist only while
     * pendingInvites is non-null, and onCommand dispatches on those ids.
     */
    public void onAfterClose() {
        switch(page) {
            case 2: // '\002'
            case 3: // '\003'
                setLeftLabel(AppController.getString((short)26));
                setRightLabel(AppController.getString((short)14));
                break;

            case 1: // '\001'
            case 5: // '\005'
                setLeftLabel(AppController.getString((short)71));
                setRightLabel(AppController.getString((short)14));
                break;

            case 4: // '\004'
            case 8: // '\b'
                setLeftLabel(AppController.getString((short)60));
                setRightLabel(AppController.getString((short)14));
                break;

            case 7: // '\007'
            case 6: // '\006'
                if(false && hasMore) {
                    MenuItem amenuitem[] = new MenuItem[2];
                    int k = 0;
                    amenuitem[k++] = new MenuItem(3, "@#Previous...", null, true, false);
                    amenuitem[k++] = new MenuItem(4, AppController.getString((short)56), null, true, false);
                    setMenuItems(amenuitem);
                    setLeftLabel(AppController.getString((short)55));
                } else
                if(false)
                    setLeftLabel("@#Previous...");
                else
                if(hasMore)
                    setLeftLabel(AppController.getString((short)56));
                setRightLabel(AppController.getString((short)6));
                break;

            case 9: // '\t'
                if(pendingInvites != null) {
                    MenuItem amenuitem1[] = new MenuItem[2];
                    int l = 0;
                    amenuitem1[l++] = new MenuItem(1, AppController.getString((short)832), null, true, false);
                    amenuitem1[l++] = new MenuItem(2, AppController.getString((short)831), null, true, false);
                    setMenuItems(amenuitem1);
                    setLeftLabel(AppController.getString((short)55));
                } else {
                    setLeftLabel((String)null);
                }
                setRightLabel(AppController.getString((short)6));
                break;
        }
    }

    /**
     * Only the result-list pages report a scroll position. Every other page returns 0.
     */
    protected int getScrollOffset() {
        if(roomList != null && (page == 7 || page == 6))
            return roomList.getScrollOffset();
        else
            return 0;
    }

    protected int getContentHeight() {
        if(roomList != null && (page == 7 || page == 6))
            return roomList.getContentHeight();
        else
            return 0;
    }

    /**
     * Moves focus back to the first room and redraws the list after the count changes.
     */
    public void onDialogConfirmed(int i) {
        app.closeDialogs();
        if(roomList != null) {
            roomList.setFocusIndex(0);
            roomList.refresh();
        }
    }

    /**
     * A joined room opens its chat directly, and an unlocked room is joined at once. A locked room
     * first goes to page 8 for a password, and savedPage records the page to come back to.
     */
    private void enterRoom(TextItem textitem) {
        if(!textitem.joined) {
            if(!textitem.locked) {
                joinRoom(textitem);
            } else {
                selectedRoom = textitem;
                savedPage = page;
                page = 8;
                reset();
            }
        } else {
            app.openChat(textitem);
        }
    }

    /**
     * Steps back one level. Pages 6 and 7 return to the forms that produced them, 1 and 5. Page 4
     * sends a subscribe request for selectedRoom before going to the main menu. Page 8 returns to
     * savedPage unless savedPage is itself 8.
     */
    public void onRightSoftKey() {
        switch(page) {
            default:
                break;
                
            case 6: // '\006'
                page = 1;
                reset();
                break;

            case 7: // '\007'
                page = 5;
                reset();
                break;

            case 2: // '\002'
            case 3: // '\003'
            case 9: // '\t'
            case 1: // '\001'
            case 5: // '\005'
                app.showMainMenu();
                break;

            case 4: // '\004'
                AppController.getSession().setChatListener(null);
                AppController.getSession().sendRoomPresence(selectedRoom.jid);
                app.showMainMenu();
                break;

            case 8: // '\b'
                if(savedPage != 8) {
                    page = savedPage;
                    reset();
                } else {
                    app.showMainMenu();
                }
                break;
        }
    }

    /**
     * Clears the current room on every call. Pages 2 to 4 send a subscribe request for
     * selectedRoom only when i is 1, and the search and result pages just detach the chat
     * listener.
     */
    public void onDialogCancelled(int i) {
        app.closeDialogs();

        AppController.setCurrentRoom(null);
        switch(page) {
            default:
                break;
                
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
                switch(i) {
                    default:
                        break;
                        
                    case 1: // '\001'
                        AppController.getSession().setChatListener(null);
                        AppController.getSession().sendRoomPresence(selectedRoom.jid);
                        break;
                }
                break;

            case 7: // '\007'
            case 1: // '\001'
            case 6: // '\006'
            case 5: // '\005'
                AppController.getSession().setChatListener(null);
                break;
        }
    }

    /**
     * j is the result code read from the message, and i is the response kind. Kind 3 with code 1
     * either sends the room configuration with the password (page 2) or switches to page 4. Kind 3
     * with code 0 carries search results. Kind 3 with code 2 means the room was entered. Kind 4
     * shows the message's error text, or string 296 when there is none.
     */
    public void handleQuery(Message message, int i) {
        int j = MainController.getResultCode(message);
        switch(i) {
            case 3: // '\003'
                switch(j) {
                    case 1: // '\001'
                        if(page == 2) {
                            AppController.getSession().sendRoomConfig(selectedRoom.jid, selectedRoom.getPassword());
                        } else {
                            page = 4;
                            reset();
                            app.closeDialogs();
                        }
                        break;

                    case 0: // '\0'
                        // An empty result leaves the rooms on show, so the alert for no results
                        // keeps them selectable.
                        Vector found = MainController.parseRooms(message, 10);
                        if(found.size() > 0) {
                            rooms = found;
                            totalCount = MainController.getRoomTotal(message);
                            // Results from page 5 or 7 show on page 7 and all others on page 6, so
                            // the back key returns to the form that started the search.
                            if(page == 5 || page == 7) {
                                page = 7;
                            } else {
                                page = 6;
                            }
                            reset();
                            app.closeDialogs();
                        } else {
                            app.showAlert(AppController.getString((short)194), false, false);
                        }
                        break;

                    case 2: // '\002'
                        TextItem textitem = AppController.getCurrentRoom();
                        app.openChat(textitem);
                        // A room entered while on page 4 is marked locked before it is added and
                        // flagged joined.
                        if(page == 4) {
                            textitem.locked = true;
                        }
                        AppController.addRoom(textitem);
                        textitem.joined = true;
                        app.closeDialogs();
                        break;
                }
                break;

            case 4: // '\004'
                switch(j) {
                    default:
                        String s = MainController.getErrorText(message);
                        if(s == null)
                            s = AppController.getString((short)296);
                        app.showAlert(s, true, false);
                        break;
                }
                break;
        }
    }

    /**
     * Resets thumbHeight and builds the components for the current page. It then calls
     * onAfterClose so the labels reflect values set here, such as hasMore and pendingInvites.
     */
    public void rebuild() {
        thumbHeight = -1;
        switch(page) {
            case 2: // '\002'
            case 3: // '\003'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)729)));
                String s;
                if(page == 2)
                    s = AppController.getString((short)173);
                else
                    s = AppController.getString((short)172);
                addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, s, font));
                nameField = new TextField(0, 20, 8, 0, 2, 2, this, font, 0x80000, 50, AppController.getString((short)174), smallFont);
                addItem(nameField);
                break;

            case 4: // '\004'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)729)));
                addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, AppController.getString((short)171), font));
                passwordField = new TextField(0, 20, 4, 0, 2, 2, this, font, 0x10000, 25, AppController.getString((short)143), smallFont);
                addItem(passwordField);
                repeatPasswordField = new TextField(0, 20, 2, 0, 2, 2, this, font, 0x10000, 25, AppController.getString((short)145), smallFont);
                addItem(repeatPasswordField);
                break;

            case 5: // '\005'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)732)));
                addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, AppController.getString((short)207), font));
                searchField = new TextField(0, 20, 8, 0, 2, 2, this, font, 0x80000, 50, AppController.getString((short)208), smallFont);
                addItem(searchField);
                searchToggle = new ListEntry(0, 20, 4, 0, 2, 2, this, font, 1, AppController.getString((short)183));
                addItem(searchToggle);
                break;

            case 7: // '\007'
            case 6: // '\006'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)733)));
                roomList = new SelectionList(MenuScreen.screenWidth, viewHeight, 4, this, joinedRoomImage, lockImage, true, font);
                addItem(roomList);
                // Header numbers are one-based. With offset 10, 10 rooms and a total of 25, the
                // header gets "11", "20" and "25".
                String as[] = {
                    (new StringBuffer()).append("").append(offset + 1).toString(), (new StringBuffer()).append("").append(offset + rooms.size()).toString(), (new StringBuffer()).append("").append(totalCount).toString()
                };
                roomList.setHeaderText(AppController.getString((short)206, as), font);
                String as1[] = new String[rooms.size()];
                for(int i = 0; i < as1.length; i++) {
                    TextItem textitem1 = (TextItem)rooms.elementAt(i);
                    // Each entry reads as the jid followed by occupants over maximum occupants in
                    // parentheses.
                    as1[i] = (new StringBuffer()).append(textitem1.jid).append(" (").append(textitem1.getOccupants()).append("/").append(textitem1.getMaxOccupants()).append(")").toString();
                }

                roomList.setEntries(as1);
                for(int j = 0; j < rooms.size(); j++) {
                    TextItem textitem2 = (TextItem)rooms.elementAt(j);
                    // The check state of an entry shows whether that room is locked.
                    roomList.setChecked(j, textitem2.locked);
                }

                roomList.setActive(true);
                // With offset 10, 10 rooms and a total of 25, 20 < 25 gives true. With offset 20,
                // 5 rooms and a total of 25, 25 < 25 gives false.
                hasMore = offset + rooms.size() < totalCount;
                break;

            case 8: // '\b'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)730)));
                addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, AppController.getString((short)178), font));
                passwordField = new TextField(0, 20, 8, 0, 2, 2, this, font, 0x10000, 25, AppController.getString((short)143), smallFont);
                addItem(passwordField);
                break;

            case 1: // '\001'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)731)));
                addItem(new MessageBox(0, 20, 2, 0, 2, 2, this, AppController.getString((short)187), font));
                searchToggle = new ListEntry(0, 20, 4, 0, 2, 2, this, font, 1, AppController.getString((short)183));
                addItem(searchToggle);
                break;

            case 9: // '\t'
                setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)428)));
                Vector vector = AppController.getRoomList().getItems();
                if(vector != null && vector.size() > 0) {
                    // The first pass counts the room items only to size pendingInvites. The second
                    // pass adds them in roster order.
                    int k = 0;
                    for(int j1 = 0; j1 < vector.size(); j1++) {
                        if(vector.elementAt(j1) instanceof TextItem)
                            k++;
                    }

                    if(k != 0) {
                        pendingInvites = new Vector(k);
                        for(int k1 = 0; k1 < vector.size(); k1++) {
                            Object obj = vector.elementAt(k1);
                            if(obj instanceof TextItem) {
                                pendingInvites.addElement(obj);
                                Object obj1;
                                // Joined rooms get the full-colour room and lock icons, and the
                                // others get the grayscale copies.
                                if(((TextItem)obj).joined)
                                    obj1 = joinedRoomImage;
                                else
                                    obj1 = roomImage;
                                Object obj2;
                                if(((TextItem)obj).joined)
                                    obj2 = lockImage;
                                else
                                    obj2 = lockOverlay;
                                ListEntry listentry = new ListEntry(0, 20, 1, 0, 2, 2, this, font, ((Image) (obj1)), ((Image) (obj2)), null, ((TextItem)obj).jid);
                                listentry.setLocked(((TextItem)obj).locked);
                                listentry.setHighlighted(true);
                                addItem(listentry);
                            }
                        }

                    }
                }
                // When no room items exist, a message replaces the list and the middle hint is
                // hidden.
                if(pendingInvites == null) {
                    showMidHint = false;
                    addItem(new MessageBox(getScreenWidth() / 2, 65, font.getHeight() * 2, 0, 2, 2, this, AppController.getString((short)833), font));
                }
                break;
        }
        onAfterClose();
    }

    /**
     * On pages 6 and 7, a room the chat screen already holds with the same jid is used instead of
     * the result item: it opens if joined and goes through enterRoom otherwise. Without such a
     * match, a locked result goes to page 8 and an unlocked one is joined. On page 9,
     * selectedIndex picks from pendingInvites.
     */
    public void onFireKey() {
        switch(page) {
            case 7: // '\007'
            case 6: // '\006'
                int i = roomList.getSelectedIndex();
                if(i != -1) {
                    TextItem textitem = (TextItem)rooms.elementAt(i);
                    selectedRoom = textitem;
                    // a room already open in the chat screen is reused
                    Object obj = null;
                    if(app.getChatScreen() != null)
                        obj = app.getChatScreen().findByJid(textitem.jid);
                    if(obj != null) {
                        TextItem textitem2 = (TextItem)obj;
                        if(textitem2.joined)
                            app.openChat(textitem2);
                        else
                            enterRoom(textitem2);
                    } else if(textitem.locked) {
                        savedPage = page;
                        page = 8;
                        reset();
                    } else {
                        joinRoom(textitem);
                    }
                }
                break;

            case 9: // '\t'
                if(pendingInvites != null)
                    enterRoom((TextItem)pendingInvites.elementAt(selectedIndex));
                break;
        }
    }

    /**
     * Dispatches on the chosen menu item id. Ids 3 and 4 request the previous or next result page.
     * Id 2 clears chat messages, AppController state and the roster, then shows the main menu. Id
     * 1 enters the selected pending room. Search text is only read on page 7, so page 6 pages with
     * empty text.
     */
    public void onCommand(MenuItem menuitem) {
        switch(menuitem.scrollIndex) {
            case 3: // '\003'
                String s1 = "";
                if(page == 7)
                    s1 = searchField.getText();
                // Steps back by the current page size and clamps at 0. For example, offset 5 with
                // 10 rooms gives -5, which becomes 0.
                offset -= rooms.size();
                if(offset < 0)
                    offset = 0;
                searchRooms(s1, offset, searchToggle.isChecked());
                break;

            case 4: // '\004'
                String s = "";
                if(page == 7)
                    s = searchField.getText();
                offset += rooms.size();
                searchRooms(s, offset, searchToggle.isChecked());
                break;

            case 2: // '\002'
                ChatScreen chatscreen = app.getChatScreen();
                if(chatscreen != null && chatscreen.getItems().size() > 0)
                    chatscreen.clearMessages();
                AppController.clearAll();
                AppController.getRoomList().clear();
                app.showMainMenu();
                break;

            case 1: // '\001'
                if(pendingInvites != null)
                    enterRoom((TextItem)pendingInvites.elementAt(selectedIndex));
                break;
        }
    }

    // grayed-out variants are shown for rooms that are not joined
    static {
        // The assignments inside the calls store the full-colour images before their grayscale
        // copies are made.
        roomImage = RosterView.toGrayscale(joinedRoomImage = Assets.loadImage("chatroomjoined"));
        lockOverlay = RosterView.toGrayscale(lockImage = Assets.loadImage("lock"));
    }

    /**
     * Runs the page's main action. Searches start again from offset 0. Pages 2 and 3 require a
     * trimmed, non-empty name that passes RosterView.isPlainName before a new room is requested.
     * Page 4 checks both fields. Page 8 takes the password and joins selectedRoom.
     */
    public void onLeftSoftKey() {
        String s = "";
        switch(page) {
            case 1: // '\001'
                offset = 0;
                searchRooms(s, offset, searchToggle.isChecked());
                break;

            case 2: // '\002'
            case 3: // '\003'
                String s3 = nameField.getText().trim();
                if(s3.length() != 0) {
                    if(RosterView.isPlainName(s3)) {
                        selectedRoom = new TextItem();
                        selectedRoom.jid = s3;
                        TextItem textitem = selectedRoom;
                        app.showMessage(1, null, null, AppController.getString((short)175, textitem.jid), this);
                        AppController.setCurrentRoom(textitem);
                        AppController.setRoom(textitem);
                        AppController.clearRoom();
                        AppController.getSession().setChatListener(this);
                        AppController.getSession().sendNickQuery(textitem.jid);
                    } else {
                        app.showAlert(AppController.getString((short)203), true, false);
                    }
                } else {
                    app.showAlert(AppController.getString((short)193), true, false);
                }
                break;

            case 4: // '\004'
                String s4 = passwordField.getText();
                String s5 = repeatPasswordField.getText();
                if(s4.length() != 0) {
                    if(s5.length() != 0) {
                        // Both fields must be non-empty and identical. The password then
                        // becomes selectedRoom's password.
                        if(s5.equals(s4)) {
                            selectedRoom.setPassword(s4);
                            app.showMessage(1, null, null, AppController.getString((short)170, selectedRoom.jid), this);
                            AppController.getSession().sendRoomConfig(selectedRoom.jid, selectedRoom.getPassword());
                        } else {
                            onItemFocused(passwordField);
                            app.showMessage(3, null, AppController.getString((short)144), this);
                        }
                    } else {
                        onItemFocused(repeatPasswordField);
                        String s6 = AppController.getString((short)145);
                        app.showMessage(3, null, AppController.getString((short)141, s6), this);
                    }
                } else {
                    onItemFocused(passwordField);
                    String s7 = AppController.getString((short)143);
                    app.showMessage(3, null, AppController.getString((short)141, s7), this);
                }
                break;

            case 5: // '\005'
                s = searchField.getText();
                offset = 0;
                searchRooms(s, offset, searchToggle.isChecked());
                break;

            case 7: // '\007'
                // Falls through on purpose: page 7 first picks up the search text, then shares
                // page 6's logic to fetch the next page only when hasMore is true.
                s = searchField.getText();
            case 6: // '\006'
                if(false || hasMore) {
                    if(false) {
                        offset -= rooms.size();
                        if(offset < 0)
                            offset = 0;
                    } else {
                        offset += rooms.size();
                    }
                    searchRooms(s, offset, searchToggle.isChecked());
                }
                break;

            case 8: // '\b'
                String s1 = passwordField.getText();
                if(s1.length() == 0) {
                    onItemFocused(passwordField);
                    String s2 = AppController.getString((short)143);
                    app.showMessage(3, null, AppController.getString((short)141, s2), this);
                } else {
                    selectedRoom.setPassword(s1);
                    joinRoom(selectedRoom);
                }
                break;
        }
    }
}
