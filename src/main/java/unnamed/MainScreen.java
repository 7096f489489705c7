/*
 * Drives the main contact-list screen. It owns a RosterView list, builds the options menu, the
 * submenus and the dialogs, and turns each chosen MenuItem into an action through one large
 * onCommand switch keyed on the item's scrollIndex. Multi-step flows go through the inherited
 * extraCount field: a command stores a code there and shows an alert or dialog with this screen as
 * listener. onDialogConfirmed or onDialogCancelled then reads that code to finish the action and
 * resets it to -1. selectedObject and selectedContact carry the current target from one menu click
 * to the next, and getInstance hands out one shared instance.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Buddy;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes itself, as this, to every Menu, alert, dialog, prompt and ConnectTask it creates, and
 * registers with the session as incoming listener, so all the callbacks below land on the same
 * object and share its fields.
 */
public class MainScreen
        extends MenuScreen
        implements CommandListener, ItemListener, ResultListener, ContactListener, ScreenListener
{
    /**
     * Replaced by a new RosterView on each rebuild call and null before the first one. markDirty,
     * setContent and the two height getters check for null; refreshScreen, updateContact,
     * resetItems, setListFocus, onPointerHeld and command 84 assume rebuild has already run.
     */
    public RosterView contentList;
    /**
     * The contact that the contact-options rows act on. Command 16 copies it from selectedObject;
     * commands 18 to 20 and the removal confirmed under extraCount 2 read it; clearSelection nulls
     * it.
     */
    private Buddy selectedContact;
    /**
     * Either a Buddy or a ChatRoom, set only through setSelectedObject. Commands 15, 16 and 97
     * cast it straight to Buddy, so they depend on a contact being the current selection.
     */
    private Object selectedObject;
    /**
     * These status images load once, when the class is initialized, and are shared by every
     * instance.
     */
    private static Image onlineIcon = GraphicsUtil.loadImage("nimbuzzonline");
    private static Image awayIcon = GraphicsUtil.loadImage("away");
    private static Image dndIcon = GraphicsUtil.loadImage("dnd");
    /**
     * Built from onlineIcon, so this field must stay below it. Static initializers run in textual
     * order, and moving it up would hand toGrayscale an onlineIcon that is still null.
     */
    private static Image dimmedOnlineIcon = RosterView.toGrayscale(onlineIcon);
    /**
     * The five notification icons start null. paintContent loads each one on its first use and
     * caches it here; resetView clears the message, auth and chat ones once no counts remain.
     */
    private static Image notificationMessageIcon;
    private static Image notificationAuthIcon;
    private static Image notificationChatIcon;
    private static Image notificationFileIcon;
    private static Image notificationVoicemailIcon;
    
    /**
     * Sets a title that is ellipsized to fit screenWidth in smallFont. It then creates a fresh
     * list sized to the current viewHeight, adds and loads it, and fills the options menu. Callers
     * must set viewHeight first, as setActive does.
     */
    public void rebuild() {
        setTitle(RosterView.ellipsize(smallFont, screenWidth, AppController.getString((short)0)));
        contentList = new RosterView(screenWidth, viewHeight, 1, 1, font, this);
        addItem(contentList);
        contentList.reload();
        onAfterClose();
    }
    
    /**
     * Rebuilds the main options menu, but only while no menu is shown. With menuOpen set, it only
     * raises pendingUpdate and leaves the visible rows alone.
     */
    public void onAfterClose() {
        if(!menuOpen) {
            MenuItem[] itms;
            String unreadChats = "";
            boolean hasChat = false;
            int extra = 0;
            int i = 0;
            ChatScreen activeChat = app.getChatScreen();
            
            // The active-chat row and the row after it are added only when a chat screen exists
            // and holds at least one item. The null check on getItems guards the size call.
            if(activeChat != null && activeChat.getItems() != null && activeChat.getItems().size() > 0) {
                extra += 2;
                hasChat = true;
            }
            
            // Extra features add two rows, the one built with 9 and the one built with 122, so
            // extra grows by 2 here.
            if(Nimbuzz.hasExtraFeatures()) {
                extra += 2;
            }
            
            if(AppController.getUnreadCount(8) > 0) {
                // The unread inbox count becomes a suffix on the messages row, so a count of 3
                // gives " (3)". With nothing unread the label is left unchanged.
                unreadChats = new StringBuffer().append(unreadChats).append(" (").append(AppController.getUnreadCount(8)).append(")").toString();
            }
            
            // Ten rows are always written. The chat pair and the two extra-feature rows each add
            // two, so with a chat open and extras on the array holds 14 and every slot is filled,
            // with nothing left null.
            MenuItem[] mainMenuItemsWp = new MenuItem[10 + extra];
            
            if(hasChat) {
                mainMenuItemsWp[i++] = new MenuItem(5, AppController.getString((short)43));
                mainMenuItemsWp[i++] = new MenuItem(false);
            }
            
            // Each row's first number lines up with an onCommand case. For example, 52 reaches
            // case 52, which opens contact screen 2.
            mainMenuItemsWp[i++] = new MenuItem(52, AppController.getString((short)737), null, true, false);
            
            if(Nimbuzz.hasExtraFeatures()) {
                mainMenuItemsWp[i++] = new MenuItem(9, AppController.getString((short)49), null, true, false);
            }
            
            mainMenuItemsWp[i++] = new MenuItem(false);
            // Row 121 opens the view submenu (offline toggle and recents), and row 115 opens
            // profile page 2.
            mainMenuItemsWp[i++] = new MenuItem(121, AppController.getString((short)495), null, true, true);
            mainMenuItemsWp[i++] = new MenuItem(115, AppController.getString((short)864), false, false);
            mainMenuItemsWp[i++] = new MenuItem(false);
            // Row 116 opens the eight-row settings submenu in onCommand.
            mainMenuItemsWp[i++] = new MenuItem(116, AppController.getString((short)781), null, true, true);
            
            // The messages slot is reserved with a post-increment and filled on the next line. The
            // row therefore sits directly after settings, and the optional extras row follows it.
            int j = i++;
            
            // Row 100 opens the messaging submenu, and its label carries the unread suffix
            // computed above, e.g. a label followed by " (3)".
            mainMenuItemsWp[j] = new MenuItem(100, new StringBuffer().append(AppController.getString((short)463)).append(unreadChats).toString(), null, true, true);
            
            if(Nimbuzz.hasExtraFeatures()) {
                mainMenuItemsWp[i++] = new MenuItem(122, AppController.getString((short)787), null, true, false);
            }
            
            int k = i++;
            
            // Row 3 opens page 27, through onCommand case 3.
            mainMenuItemsWp[k] = new MenuItem(3, AppController.getString((short)789), false, false);
            mainMenuItemsWp[i++]       = new MenuItem(false);
            // Row 4 starts the exit flow: case 4 stores extraCount 9 and shows dialog 7, and
            // confirming it leads to shutdown through onDialogConfirmed and onDialogClosed.
            mainMenuItemsWp[i++]       = new MenuItem(4, AppController.getString((short)38), false, false);
            itms = mainMenuItemsWp;
            
            setMenuItems(itms);
            // The right soft-key label is cleared each time the menu is rebuilt.
            setRightLabel((String)null);
        } else {
            pendingUpdate = true;
        }
    }
    
    /**
     * Called by onRightSoftKey with false. isEditMode matters only when items are spread over
     * several categories: true then opens unread box 8 straight away instead of building the
     * chooser.
     */
    public void showItemMenu(boolean isEditMode) {
        // total sums all counters, nums counts the non-zero ones, and lastCategory keeps the last
        // non-zero index. Several categories open a chooser, one category with several items opens
        // its list, and a single item opens directly. When every counter is zero, lastCategory stays
        // -1 and nothing happens.
        int total = 0;
        int lastCategory = -1;
        int nums = 0;
        
        for (int i = 0; i < MainController.counts.length; ++i) {
            total += MainController.counts[i];
            
            if (MainController.counts[i] > 0) {
                ++nums;
                lastCategory = i;
            }
        }
        
        if (total > 1) {
            if (nums != 1) {
                if(!isEditMode) {
                    MenuItem[] secondaryItems;
                    
                    int item;
                    
                    // Re-registers this screen as the session's incoming listener before the
                    // chooser is built, as the constructor and onReturn also do.
                    AppController.getSession().setIncomingListener(this);

                    // Drops any earlier chooser, so each call shows a freshly counted one.
                    if(secondaryMenu != null) {
                        secondaryMenu = null;
                    }
                    
                    item = 0;
                    boolean hasFiles = false;
                    // The chooser rows read their own counts from the unread boxes (1 messages, 7
                    // voice, 6 files) and from the pending requests, not from
                    // MainController.counts. Each row's label gets the count as a suffix, so 2
                    // unread messages add " (2)".
                    int newMessageCount = AppController.getUnreadCount(1);
                    int newRequestCount = AppController.getPendingRequestCount();
                    int newFileCount = AppController.getUnreadCount(6);
                    boolean hasMessages = false;
                    boolean hasChats = false;
                    boolean hasRequests = false;
                    boolean hasVoice = false;
                    int msgCmd = 61;
                    
                    int newVoicemailCount = AppController.getUnreadCount(7);
                    
                    if(0 == 0) {
                        msgCmd = 65;
                    }
                    
                    String newMessageLabel = AppController.getString((short)463);
                    String newVoicemailLabel;
                    String newRequestLabel;
                    
                    if(newMessageCount > 0) {
                        hasMessages = true;
                        ++item;
                        newMessageLabel = new StringBuffer().append(newMessageLabel).append(" (").append(newMessageCount).append(")").toString();
                    }
                    newVoicemailLabel = AppController.getString((short)94);
                    if(newVoicemailCount > 0) {
                        hasVoice = true;
                        ++item;
                        newVoicemailLabel = new StringBuffer().append(newVoicemailLabel).append(" (").append(newVoicemailCount).append(")").toString();
                    } else if(0 != 0) {
                        hasVoice = true;
                        ++item;
                    }
                    newRequestLabel = AppController.getString((short)88);
                    if(newRequestCount > 0) {
                        hasRequests = true;
                        ++item;
                        newRequestLabel = new StringBuffer().append(newRequestLabel).append(" (").append(newRequestCount).append(")").toString();
                    }
                    // The chats row depends on app.hasUnreadChats rather than on a count, so its
                    // label has no number.
                    if(app.hasUnreadChats()) {
                        hasChats = true;
                        ++item;
                    }
                    int fileCmd = 78;
                    
                    String newFileLabel = AppController.getString((short)41);
                    if(newFileCount > 0) {
                        newFileLabel = new StringBuffer().append(newFileLabel).append(" (").append(newFileCount).append(")").toString();
                    }
                    // The files row is shown only when box 6 has unread entries.
                    if(newFileCount > 0) {
                        hasFiles = true;
                        ++item;
                    }
                    // Each flag above added exactly one to item, so the array fills exactly. Rows
                    // appear in the order chats, messages, voice messages, files, contact requests.
                    secondaryItems = new MenuItem[item];
                    
                    int i = 0;
                    
                    if(hasChats) {
                        // Row 60 reaches onCommand case 60, which shows the unread chat.
                        secondaryItems[i++] = new MenuItem(60, AppController.getString((short)464), null, true, false);
                    }
                    
                    if(hasMessages) {
                        // msgCmd holds 65 by the time this row is built, so choosing it opens
                        // unread box 1 through onCommand case 65.
                        secondaryItems[i++] = new MenuItem(msgCmd, newMessageLabel, null, true, false);
                    }
                    if(hasVoice) {
                        // Row 89 opens unread box 7.
                        secondaryItems[i++] = new MenuItem(89, newVoicemailLabel, null, true, false);
                    }
                    
                    if(hasFiles) {
                        // Row 78 opens the single file entry directly when box 6 has at most one
                        // unread entry, and otherwise opens list 6.
                        secondaryItems[i++] = new MenuItem(fileCmd, newFileLabel, null, true, false);
                    }
                    
                    if(hasRequests) {
                        // Row 64 opens unread box 5, the contact requests.
                        secondaryItems[i++] = new MenuItem(64, newRequestLabel, null, true, false);
                    }
                    
                    // Setting secondaryOpen also stops paintContent from drawing the footer
                    // notification icon while the chooser is up.
                    secondaryMenu = new Menu(secondaryItems, -1, this, this, false, -1, 3);
                    secondaryOpen = true;
                } else {
                    // In edit mode the several categories are not offered one by one; unread box 8
                    // opens instead.
                    app.openUnread(8);
                }
            } else {
                // One category holds all the items. Category 0 opens list 1, category 3 list 5,
                // category 4 the unread chat, category 5 list 6 and category 6 list 7. Categories
                // 1 and 2 have no case, so nothing opens for them.
                switch (lastCategory) {
                    case 0:
                        app.openList(1, true);
                        break;
                    case 3:
                        app.openList(5, true);
                        break;
                    case 4:
                        app.showUnreadChat();
                        break;
                    case 5:
                        app.openList(6, true);
                        break;
                    case 6:
                        app.openList(7, true);
                        break;
                }
            }
        } else {
            // At most one item in total. The item itself opens, and with total 0 lastCategory is
            // -1, so no case matches.
            switch (lastCategory) {
                case 0: {
                    
                    // findEntry can return an already read entry when every entry in box 1 is
                    // read. The read flag is therefore checked before markRead, which runs only
                    // after the entry has been opened.
                    AppController singleChat = findEntry(1);
                    
                    if (singleChat != null) {
                        app.openEntry(1, singleChat, true);
                        
                        if (!singleChat.read) {
                            switch (1) {
                                case 1:
                                    AppController.markRead(1, singleChat.id, true);
                                    break;
                            }
                        }
                    }
                    
                    break;
                }
                case 3: {
                    // The first pending request opens on the contact screen. The current screen is
                    // stored as the previous screen first, so the contact screen has somewhere to
                    // return to.
                    Vector unreadFavoritesVector = AppController.getPendingRequests();
                    
                    if (unreadFavoritesVector != null && unreadFavoritesVector.size() > 0) {
                        Buddy contact = (Buddy)unreadFavoritesVector.elementAt(0);
                        
                        app.setPreviousScreen(MainController.getCurrentScreen());
                        app.openContact(1, contact, true);
                    }
                    
                    break;
                }
                case 4:
                    app.showUnreadChat();
                    break;
                case 5:
                    openFirstEntry();
                    break;
                case 6: {
                    // Box 7's entry is marked read in its store, and then a copy, not the stored
                    // entry, is handed to screen 15.
                    AppController entry = findEntry(7);
                    
                    if (entry != null) {
                        AppController.markRead(7, entry.id, true);
                        
                        AppController newEntry = AppController.copyOf(entry);
                        
                        app.showScreen(15, newEntry);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Shows the entry that findEntry picks from box 6 on screen 12, or does nothing when the box
     * is empty. It marks the entry read and fetches its text by id. It then builds a new
     * AppController from the sender, timestamp and text, with the description copied into summary
     * and the id into code.
     */
    private void openFirstEntry() {
        AppController entry = findEntry(6);
        if (entry != null) {
            AppController.markRead(6, entry.id, true);
            String entryText = AppController.getEntryText(6, entry.id);
            AppController newEntry = new AppController(entry.sender, false, null, entry.timestamp, entryText);
            newEntry.summary = entry.description;
            newEntry.code = entry.id;
            app.showScreen(12, newEntry);
        }
    }
    
    // Returns the first unread entry of the group, or the last one if all are read.
    private AppController findEntry(int group) {
        // A null or empty vector yields null, which is why every caller checks the result before
        // using it.
        Vector entries = AppController.getEntries(group, false);
        if (entries != null && entries.size() > 0) {
            AppController result = null;
            for (int i = 0; i < entries.size(); ++i) {
                result = (AppController)entries.elementAt(i);
                if (!result.read) {
                    break;
                }
            }
            return result;
        }
        return null;
    }
    
    /**
     * Only shortcuts 1, 2 and 3 are handled, and other values are ignored. The view refreshes only
     * when this screen is the active one and no menu is open; shortcut 1 also tells the app that
     * something changed, even when the screen is not visible.
     */
    public void notifyIncoming(int shortcut) {
        if (shortcut == 1 || shortcut == 2 || shortcut == 3) {
            if (app.getActiveScreen() == this && !menuOpen) {
                resetView();
            }
            if (shortcut == 1) {
                app.notifyChanged(true);
            }
        }
    }
    
    /**
     * Draws one notification icon at the right end of the footer. It does so only when
     * MainController.lastKey is set and nothing covers the list (no chooser, menu, dialog or
     * popup). lastKey chooses which icon, and values other than 1, 4, 5, 6 and 7 draw nothing.
     */
    public void paintContent(Graphics g) {
        if (MainController.lastKey != -1) {
            if (!secondaryOpen && !menuOpen && (dialogStack == null || dialogStack.empty()) && app.getPopup() == null) {
                int leftPos = 0;
                int heightLeft = 0;
                int leftPad = 1;
                if (notificationMessageIcon == null) {
                    notificationMessageIcon = GraphicsUtil.loadImage("notificationmessage");
                }
                // The message icon's height sets both the size used for the vertical centring and
                // the horizontal offset for every icon type. If that image failed to load, 0 is
                // used.
                heightLeft = (notificationMessageIcon == null) ? 0 : notificationMessageIcon.getHeight();
                // With screenWidth 240 and a 16-pixel icon, x is 240 - 5 - 1 - 16 - 1 = 217.
                leftPos = screenWidth - 5 - leftPad - heightLeft - 1;
                // The same variable is reused for y, which centres the icon in the footer: with
                // screenHeight 320 and footerHeight 30, y = 320 - 30 + (30 - 16) / 2 = 297.
                heightLeft = screenHeight - footerHeight + (footerHeight - heightLeft) / 2;
                switch (MainController.lastKey) {
                    case 1:
                        if (notificationMessageIcon == null) {
                            notificationMessageIcon = GraphicsUtil.loadImage("notificationmessage");
                        }
                        if (notificationMessageIcon != null) {
                            // Anchor 20 is Graphics.TOP | LEFT (16 | 4), so the coordinates give
                            // the icon's top-left corner.
                            g.drawImage(notificationMessageIcon, leftPos, heightLeft, 20);
                        }
                        break;
                    case 4:
                        if (notificationAuthIcon == null) {
                            notificationAuthIcon = GraphicsUtil.loadImage("notificationauth");
                        }
                        if (notificationAuthIcon != null) {
                            g.drawImage(notificationAuthIcon, leftPos, heightLeft, 20);
                        }
                        break;
                    case 5:
                        if (notificationChatIcon == null) {
                            notificationChatIcon = GraphicsUtil.loadImage("notificationchat");
                        }
                        if (notificationChatIcon != null) {
                            g.drawImage(notificationChatIcon, leftPos, heightLeft, 20);
                        }
                        break;
                    case 6:
                        if (notificationFileIcon == null) {
                            notificationFileIcon = GraphicsUtil.loadImage("notificationfile");
                        }
                        if (notificationFileIcon != null) {
                            g.drawImage(notificationFileIcon, leftPos, heightLeft, 20);
                        }
                        break;
                    case 7:
                        if (notificationVoicemailIcon == null) {
                            notificationVoicemailIcon = GraphicsUtil.loadImage("notificationvoicemail");
                        }
                        if (notificationVoicemailIcon != null) {
                            g.drawImage(notificationVoicemailIcon, leftPos, heightLeft, 20);
                        }
                        break;
                }
            }
        }
    }
    
    /**
     * Errors reported through this callback are ignored by this screen.
     */
    public void onError(Exception e, boolean ist3) {
    }
    
    /**
     * Fills the header band and centres logoTitle in it when one is set. For example, a
     * 100-pixel-wide logo on a 240-pixel screen is drawn at x = 70.
     */
    public void paintHeader(Graphics g) {
        GraphicsUtil.fillHeader(g, 0, 0, screenWidth, headerHeight);
        
        if (logoTitle != null) {
            int xPos2 = (screenWidth - logoTitle.getWidth()) / 2;
            int yPos2 = headerHeight / 2 - logoTitle.getHeight() / 2;
            g.drawImage(logoTitle, xPos2, yPos2, 20);
        }
    }

    /**
     * Reason 1 belongs to the alert opened by command 97, which had set this screen as chat
     * listener, so that listener is removed.
     */
    public void onDialogCancelled(int reason) {
		if(reason == 1) {
            AppController.getSession().setChatListener(null);
		}
		
		// Clearing pendingJid and extraCount means a version answer arriving after the cancel
		// fails the check in handleQuery and is dropped.
		app.pendingJid = null;
		extraCount = -1;
		
		app.closeDialogs();
	}
    
    /**
     * Dialog 16 is the one shown in onDialogConfirmed just before the shutdown starts. Closing it
     * ends the shutdown; any other id only closes dialogs.
     */
    public void onDialogClosed(int id) {
        if (id == 16) {
            Nimbuzz.shutdown();
            return;
        }
        app.closeDialogs();
    }
    
    /**
     * Dispatches on the chosen item's scrollIndex, which carries the number given to MenuItem
     * where each row was built. Codes with no case do nothing.
     */
    public void onCommand(MenuItem item) {
        switch (item.scrollIndex) {
            case 3:
                app.openPage(27);
                break;
            case 4:
                // Code 9 tells onDialogConfirmed, under reason 7, to show shutdown dialog 16 and
                // start the shutdown.
                extraCount = 9;
                app.showDialog(7, null, null, AppController.getString((short)853), this);
                break;
            case 5:
                app.showUnreadChat();
                break;
            case 8: {
                // The away and do-not-disturb badges are drawn over the online icon, offset by the
                // difference in size. A 16x16 online icon with an 8x8 badge gives offsets of 8 and
                // 8.
                int xOffset = onlineIcon.getWidth() - awayIcon.getWidth();
                int yOffset = onlineIcon.getHeight() - awayIcon.getHeight();
                // The flag on each status row is false only for the row matching the current
                // status: 0 online, 2 away, 4 do-not-disturb, 5 offline. That is the same order
                // case 84 uses when a row is chosen.
                int pos = AppController.getSelf().status;
                MenuItem[] statusMenuItems = new MenuItem[5];
                statusMenuItems[0] = new MenuItem(84,
                        AppController.getString((short)469),
                        onlineIcon, pos != 0,
                        false);
                
                statusMenuItems[1] = new MenuItem(84,
                        AppController.getString((short)423), onlineIcon, awayIcon, xOffset, yOffset,
                        pos != 2, false);
                
                statusMenuItems[2] = new MenuItem(84,
                        AppController.getString((short)444), onlineIcon, dndIcon, xOffset, yOffset,
                        pos != 4, false);
                
                statusMenuItems[3] = new MenuItem(84,
                        AppController.getString((short)422), dimmedOnlineIcon, pos != 5, false);
                
                // Row 109 starts the log-out flow: extraCount 10 and dialog 7, and confirming it
                // reloads the chat, returns to the main menu and logs off.
                statusMenuItems[4] = new MenuItem(109, AppController.getString((short)82), onlineIcon.getHeight(), true, false);
                
                // When the options menu was open the rows open as a submenu; otherwise they are
                // pushed as a dialog list.
                if(wasMenuOpen) {
                    openSubMenu(statusMenuItems, item, AppController.getString((short)785));
                } else {
                    pushDialogWithText(statusMenuItems, item, null);
                }
                break;
            }
            case 9:
                // After a first import the contact screen opens in mode 12. Before that, the
                // import entries are offered directly, or, if there are none, an alert with
                // extraCount 8 is shown. Confirming that alert reads the phone book through
                // ConnectTask.
                if (AppController.getSettings().contactsImported) {
                    app.openContactScreen(12, null);
                } else {
                    AppController[] favorites = AppController.getImportEntries();
                    
                    if (favorites == null || favorites.length == 0) {
                        extraCount = 8;
                        app.showAlert(7, null,
                                AppController.getString((short)369), this);
                    } else {
                        app.showEntryList(8, favorites);
                    }
                }
                
                break;
            case 12:
                Navigation.setMode(1);
                app.getLauncher().show();
                break;
            case 15:
                // Assumes selectedObject is a Buddy; a ChatRoom selection here would raise a
                // ClassCastException.
                app.openProfile(((Buddy)selectedObject).jid, 1);
                break;
            case 16: {
                // Copies the selection into selectedContact, so the follow-up commands 18 to 20
                // still have their target after the options list closes.
                selectedContact = (Buddy)selectedObject;
                MenuItem[] contactOptionItems = new MenuItem[3];
                contactOptionItems[0] = new MenuItem(18, AppController.getString((short)740), null, true, false);
                // The delete and block rows get false as their flag when the contact is protected
                // or locked, respectively.
                contactOptionItems[1] = new MenuItem(19, AppController.getString((short)31), null, !selectedContact.isProtected(), false);
                contactOptionItems[2] = new MenuItem(20, AppController.getString((short)746), null, !selectedContact.isLocked(), false);
                pushDialogWithText(contactOptionItems, item, null);
                break;
            }
            case 18:
                app.openContactScreen(4, selectedContact);
                break;
            case 19:
                // Code 2 makes a confirmed alert remove selectedContact, send the roster update
                // and refresh the list.
                extraCount = 2;
                app.showAlert(7, null, AppController.formatString((short)438, selectedContact.getDisplayName()), this);
                break;
            case 20:
                app.openContactScreen(5, selectedContact);
                break;
            case 27:
                app.openChatRooms(9);
                break;
            case 28:
                app.openChatRooms(1);
                break;
            case 29:
                app.openChatRooms(5);
                break;
            case 30:
                app.openChatRooms(2);
                break;
            case 31:
                app.openChatRooms(3);
                break;
            case 32: {
                // Clears any open chat's messages, stops the chatting state and empties both
                // history stores before going back to the main menu. The settings row for this
                // command gets true as its flag only while the history is non-empty.
                ChatScreen chat = app.getChatScreen();
                
                if (chat != null && chat.getItems().size() > 0) {
                    chat.clearMessages();
                }
                MainController.setChatting(false);
                AppController.clearHistory();
                AppController.getHistory().clear();
                app.showMainMenu();
                break;
            }
            case 48:
                app.openProfile((String)null, 5);
                break;
            case 49:
                app.openProfile((String)null, 9);
                break;
            case 52:
                app.openContactScreen(2, null);
                break;
            case 55: {
                // One row, plus one when sound is enabled, plus the fixed last row, so the array
                // holds 2 or 3 and fills exactly.
                int audioMenuSize = 1;
                if (app.soundEnabled) {
                    ++audioMenuSize;
                }
                MenuItem[] settingsAudioMenuItems = new MenuItem[audioMenuSize + 1];
                settingsAudioMenuItems[0] = new MenuItem(110, AppController.getString((short)452), null, true, false);
                
                int j = 1;
                if (app.soundEnabled) {
                    settingsAudioMenuItems[j++] = new MenuItem(111, AppController.getString((short)451), null, true, false);
                }
                
                settingsAudioMenuItems[j++] = new MenuItem(112, AppController.getString((short)430), null, true, false);
                if (wasMenuOpen) {
                    openSubMenu(settingsAudioMenuItems, item, AppController.getString((short)785));
                } else {
                    pushDialogWithText(settingsAudioMenuItems, item, null);
                }
                break;
            }
            case 58:
                app.openUnread(8);
                break;
            case 59:
                app.openUnread(2);
                break;
            case 60:
                app.showUnreadChat();
                break;
            case 61: {
                int inboxCount = AppController.getUnreadCount(1);
                String inboxLabel = AppController.getString((short)793);
                
                if (inboxCount > 0) {
                    inboxLabel = new StringBuffer().append(inboxLabel).append(" (").append(inboxCount).append(")").toString();
                }
                
                // Inbox submenu: row 58 opens unread box 8 and row 59 opens box 2. The inbox label
                // shows box 1's count, e.g. " (4)".
                MenuItem[] contactsMenuItems = new MenuItem[2];
                contactsMenuItems[0] = new MenuItem(58, inboxLabel, null, true, false);
                contactsMenuItems[1] = new MenuItem(59, AppController.getString((short)483), null, true, false);
                
                openSubMenu(contactsMenuItems, item, null);
                break;
            }
            case 64:
                app.openUnread(5);
                break;
            case 65:
                app.openUnread(1);
                break;
            case 76:
                // A ChatRoom that can be messaged opens screen 17; otherwise the picker opens.
                // Both paths first clear the app's selected contacts.
                if (isMultiSelect()) {
                    app.setSelectedContacts(null);
                    app.openScreen(17, -1);
                } else {
                    app.setSelectedContacts(null);
                    app.openPicker();
                }
                break;
            case 78:
                // With zero or one unread entry in box 6, openFirstEntry shows it directly; two or
                // more open the list.
                if (AppController.getUnreadCount(6) <= 1) {
                    openFirstEntry();
                } else {
                    app.openList(6, true);
                }
                break;
            case 82:
                app.openList(6, true);
                break;
            case 84:
                // item.index is the row position in the status menu built by case 8, so rows 0 to
                // 3 map to statuses 0, 2, 4 and 5.
                switch (item.index) {
                    case 0:
                        AppController.setStatus(0);
                        break;
                    case 1:
                        AppController.setStatus(2);
                        break;
                    case 2:
                        AppController.setStatus(4);
                        break;
                    case 3:
                        // Going offline is direct only when settings allow it. Otherwise prompt 76
                        // asks first, and onDialogConfirmed sets status 5 when it is confirmed.
                        if (AppController.getSettings().offlineAllowed) {
                            AppController.setStatus(5);
                            break;
                        }
                        app.showPrompt(76, this);
                        break;
                }
                // The list's status icon and the app's status display are refreshed after every
                // status row, including the prompt path, before any change has been made.
                contentList.updateStatusIcon();
                app.updateStatus();
                break;
            case 87:
                if (!isMultiSelect()) {
                    // For a single contact, the send screen gets a one-element array from
                    // getSelectedContacts; a messageable room goes to screen 18 instead.
                    Buddy[] contacts = getSelectedContacts();
                    app.openSendScreen(30, null, false, contacts, null, 0L);
                } else {
                    app.openScreen(18, -1);
                }
                break;
            case 89:
                app.openUnread(7);
                break;
            case 91:
                extraCount = 3;
                // Code 3 makes a confirmed reason 3 return to the main menu. Navigation mode 2 is
                // set before the launcher shows.
                Navigation.setMode(2);
                
                app.getLauncher().show();
                break;
            case 92:
                if (!isMultiSelect()) {
                    // The transfer is prepared for the selected contacts before the file-support
                    // check; files are sent only when that check passes.
                    Buddy[] contacts = getSelectedContacts();
                    app.prepareTransfer(contacts);
                    if (app.checkFileSupport(false)) {
                        app.sendFiles(contacts);
                    }
                } else if (app.checkFileSupport(true)) {
                    app.openScreen(19, -1);
                }
                break;
            case 97: {
                extraCount = 6;
                // Code 6 marks a pending version query, which is what lets handleQuery accept the
                // matching answer.
                Buddy contact = (Buddy)selectedObject;
                
                // This screen becomes chat listener while the query runs; onDialogCancelled with
                // reason 1 removes it again.
                AppController.getSession().setChatListener(this);
                app.showAlert(
                        1,
                        null,
                        AppController.formatString(
                        (short)398, contact
                        .getDisplayName()),
                        this);
                
                // The target is the contact's jid with its resource appended. A version answer is
                // processed only if its sender equals this exact string.
                app.pendingJid = new StringBuffer().append(contact.jid).append(contact.getResource()).toString();
                
                AppController.getSession().sendVersionQuery(app.pendingJid);
                break;
            }
            case 100: {
                boolean hasSoundItem = false;
                // Four fixed rows (101, 108, 102, 106) and row 104 make five. Sound adds row 105
                // and file support adds row 107, so size ranges from 5 to 7 and every slot is
                // filled.
                int ccount = 4;
                
                if (app.soundEnabled) {
                    ccount = 4 + 1;
                    hasSoundItem = true;
                }
                boolean hasFilesItem = false;
                int size = ccount + 1;
                
                if (app.canSendFiles()) {
                    ++size;
                    hasFilesItem = true;
                }
                
                boolean canSendSound = false;
                ChatRoom myRoom = AppController.getActiveGroup();
                
                if(myRoom != null) {
                    // Without an active group both flags stay false. The rows that depend on them
                    // are still added, just with false as their flag.
                    canSendSound = myRoom.isActive();
                }
                boolean canEdit = false;
                
                if(myRoom != null) {
                    canEdit = myRoom.isEditable();
                }
                
                // The inbox row label gets box 8's unread count as a suffix, e.g. " (2)".
                int unreadCount = AppController.getUnreadCount(8);
                
                String suffix = "";
                
                if (unreadCount > 0) {
                    suffix = new StringBuffer().append(suffix).append(" (").append(unreadCount).append(")").toString();
                }
                
                int l2 = 0;
                MenuItem[] chatSettingsMenuItems = new MenuItem[size];
                chatSettingsMenuItems[l2++] = new MenuItem(101, new StringBuffer().append(AppController.getString((short) 793)).append(suffix).toString(),
                        null, true, false);
                
                chatSettingsMenuItems[l2++] = new MenuItem(108, AppController.getString((short) 751), null, true, false);
                
                chatSettingsMenuItems[l2++] = new MenuItem(102, AppController.getString((short) 483),
                        null, true, false);
                
                chatSettingsMenuItems[l2++] = new MenuItem(106, AppController.getString((short)480),
                        null, canSendSound, false);
                
                if (1 != 0) {
                    chatSettingsMenuItems[l2++] = new MenuItem(104, AppController.getString((short) 753),
                            null, canEdit, false);
                }
                
                if (hasSoundItem) {
                    chatSettingsMenuItems[l2++] = new MenuItem(105,
                            AppController.getString((short) 481),
                            null, canEdit, false);
                }
                
                if (hasFilesItem) {
                    // This row is always the last one, so the index is not advanced after it.
                    chatSettingsMenuItems[l2] = new MenuItem(107, AppController.getString((short) 482),
                            null, canEdit, false);
                }

                openSubMenu(chatSettingsMenuItems, item, AppController.getString((short) 786));
                break;
            }
            case 101:
                app.openUnread(8);
                break;
            case 102:
                app.openList(2, true);
                break;
            case 104:
                app.setSelectedContacts(null);
                
                app.openScreen(17, -1);
                break;
            case 105:
                app.openScreen(18, -1);
                break;
            case 106: {
                // Does nothing without an active group. Otherwise the group's row is refreshed and
                // becomes the launcher target, the single selection is cleared, and the launcher
                // opens in mode 2 with extraCount 3.
                ChatRoom myRoom = AppController.getActiveGroup();

                if (myRoom != null) {
                    updateContact(myRoom);
                    clearSelection();
                    extraCount = 3;
                    Navigation.setMode(2);
                    app.getLauncher().show();
                }
                break;
            }
            case 107:
                if (app.checkFileSupport(true)) {
                    app.openScreen(19, -1);
                }
                break;
            case 108:
                app.showScreen(51, null);
                break;
            case 109:
                // Code 10 makes a confirmed dialog reload the chat, go back to the main menu and
                // log off.
                extraCount = 10;
                app.showDialog(7, null,
                        null,
                        AppController.getString((short)854), this);
                break;
            case 110:
                // Sets audioRequested before opening the picker or screen 30, so those screens can
                // tell the request is for audio.
                app.audioRequested = true;
                app.openPicker();
                break;
            case 111:
                app.audioRequested = true;
                app.showScreen(30, null);
                break;
            case 112:
                // Disables audio and then stops the player.
                AppController.disableAudio();
                app.getAudioPlayer().stop();
                break;
            case 113: {
                MenuItem[] recentsMenuItems = new MenuItem[2];
                
                int index = 0;
                // Exactly one of the two rows gets true as its flag: the show row when there are
                // no recents, the hide row when there are.
                boolean showClear = AppController.hasRecents();
                recentsMenuItems[index++] = new MenuItem(117, AppController.getString((short)264), null, !showClear, false);
                recentsMenuItems[index++] = new MenuItem(118, AppController.getString((short)671), null, showClear, false);
                openSubMenu(recentsMenuItems, item, AppController.getString((short)785));
                break;
            }
            case 114:
                // markDirty flags the list for refresh, and refreshScreen then rebuilds the menu
                // and relays out the items.
                AppController.toggleOffline();
                markDirty();
                refreshScreen();
                break;
            case 115:
                app.openProfile(2);
                break;
            case 116: {
                int i = 0;
                // Eight rows: three chat-room codes, a separator, two more, a separator, and the
                // clear-history row.
                MenuItem[] settingsMenuItems = new MenuItem[8];
                settingsMenuItems[i++] = new MenuItem(27, AppController.getString((short)428), null, true, false);
                settingsMenuItems[i++] = new MenuItem(28, AppController.getString((short)458), null, true, false);
                settingsMenuItems[i++] = new MenuItem(29, AppController.getString((short)476), null, true, false);
                settingsMenuItems[i++] = new MenuItem(false);
                settingsMenuItems[i++] = new MenuItem(30, AppController.getString((short)437), null, true, false);
                settingsMenuItems[i++] = new MenuItem(31, AppController.getString((short)436), null, true, false);
                settingsMenuItems[i++] = new MenuItem(false);
                settingsMenuItems[i++] = new MenuItem(32, AppController.getString((short)431), null, AppController.getHistory().size() != 0, false);
                
                openSubMenu(settingsMenuItems, item, AppController.getString((short)781));
                break;
            }
            case 117:
                AppController.setRecentsVisible(true);
                refreshScreen();
                break;
            case 118:
                AppController.setRecentsVisible(false);
                refreshScreen();
                break;
            case 121: {
                MenuItem[] viewMenuItems = new MenuItem[2];
                String offlineLabel;
                
                // The label of row 114 reflects the current offline-visibility state, so choosing
                // it toggles between the two.
                if (!AppController.isShowingOffline()) {
                    offlineLabel = AppController.getString((short)632);
                } else {
                    offlineLabel = AppController.getString((short)485);
                }
                viewMenuItems[0] = new MenuItem(114, offlineLabel, null, true, false);
                viewMenuItems[0 + 1] = new MenuItem(113, AppController.getString((short)487), null, true, true);
                openSubMenu(viewMenuItems, item, AppController.getString((short)785));
                break;
            }
            case 122:
                app.openExtras();
                break;
        }
    }
    
    /**
     * selectedObject must be a Buddy or a ChatRoom. A room yields all its members, and anything
     * else yields a one-element array.
     */
    public Buddy[] getSelectedContacts() {
        Object selected = selectedObject;
        
        if (!(selected instanceof ChatRoom)) {
            Buddy[] temp = { (Buddy)selected };
            
            return temp;
        }
        
        Buddy[] all = ((ChatRoom)selected).getMembersArray();
        
        return all;
    }
    
    /**
     * True only for a ChatRoom whose canMessage is true; a Buddy or a null selection gives false.
     * Commands 76, 87 and 92 use it to choose between group and single-contact paths.
     */
    public boolean isMultiSelect() {
        Object selected = selectedObject;
        return ((selected instanceof ChatRoom) ? ((ChatRoom)selected).canMessage() : false);
    }
    
    /**
     * Builds the contact's action list, titled with the contact's display name. The current
     * contact's capabilities decide which rows get true as their flag.
     */
    public void showContactMenu(Buddy contact) {
        boolean canGetInfo = contact.canMessage();
        boolean canChat = contact.canChat(false);
        boolean canSend = contact.canInvite();
        contact.isLocal();
        boolean onOwnServer = contact.isOnOwnServer();
        // The media row's flag and the presence of the profile row both come from isOnOwnServer.
        boolean canSendMedia = contact.isOnOwnServer();
        String chatLabel = AppController.getString((short)488);
        ChatScreen activeChat = app.getChatScreen();
        
        // When the active chat already holds this contact, the first row uses a different label.
        if (activeChat != null && activeChat.containsItem(contact)) {
            chatLabel = AppController.getString((short)434);
        }
        
        // Five base rows plus own-server, files and sound; with the array sized size + 1, six
        // fixed rows and three optional ones fill it exactly.
        int size = 5;
        
        if (onOwnServer) {
            ++size;
        }
        boolean hasSendFile = false;
        
        if (app.canSendFiles()) {
            hasSendFile = true;
            ++size;
        }
        boolean hasPlaySound = app.soundEnabled;
        
        if (hasPlaySound) {
            ++size;
        }
        

        int i = 0;

        MenuItem[] contactMenuItems = new MenuItem[size +1];
        contactMenuItems[i++] = new MenuItem(12, chatLabel, null, canChat, false);
        
        contactMenuItems[i++] = new MenuItem(97, AppController.getString((short)475), null, canGetInfo, false);
        
        contactMenuItems[i++] = new MenuItem(91, AppController.getString((short)480), null, canSend, false);
        
        if (hasSendFile) {
            contactMenuItems[i++] = new MenuItem(92, AppController.getString((short)482),
                    null, canSend, false);
        }
        
        if (1 !=0) {
            contactMenuItems[i++] = new MenuItem(76, AppController.getString((short)753),
                    null, canSendMedia, false);
        }
        
        if (hasPlaySound) {
            contactMenuItems[i++] = new MenuItem(87, AppController.getString((short)481),
                    null, canSendMedia, false);
        }
        
        if (onOwnServer) {
            contactMenuItems[i++] = new MenuItem(15, AppController.getString((short)496),
                    null, true, false);
        }
        
        contactMenuItems[i++] = new MenuItem(false);
        contactMenuItems[i++] = new MenuItem(16, AppController.getString((short)470), null, true, true);

        // The list goes onto the dialog stack with this screen as both command and item listener.
        pushDialog(MenuItem.createList(contactMenuItems, this, this, contact.getDisplayName()));
    }
    
    /**
     * Handles session answers. Message type 4 is an error answer; every other type goes through
     * the default branch, which checks platform info, then user search, then version, in that
     * order.
     */
    public void handleQuery(Message m, int messageType) {
        switch (messageType) {
            default:
                if (MainController.isPlatformInfo(m)) {
                    String platform = MainController.getPlatform(m);
                    // platformSet becomes true only for a non-null, non-empty platform name. The
                    // name itself is stored even when empty, and page 24 then opens.
                    AppController.getSettings().platformSet = ((platform != null)
                            && (platform.length() > 0));
                    
                    AppController.getSettings().platformName = platform;
                    app.openPage(24);
                    return;
                }
                if (MainController.isUserSearchAnswer(m)) {
                    Vector contacts = MainController.getContacts(m);
                    
                    if ((contacts != null) && (contacts.size() > 0)) {
                        // Search results feed the send screen: 21 when the pending message type is
                        // "voicemessage", otherwise 20. No results give a notice built from the
                        // type's name.
                        if (app.messageType.equals("voicemessage")) {
                            app.openSendScreen(21, contacts, false, null, null, 0L);
                        } else {
                            app.openSendScreen(20, contacts, false, null, null, 0L);
                        }
                        
                        app.closeDialogs();
                        return;
                    }
                    String contactType = AppController.getTypeName(app.messageType);
                    
                    app.showNotice(
                            
                            AppController.formatString(
                            (short)381, contactType), false, false);
                    
                    return;
                }
                if (MainController.isVersionAnswer(m)) {
                    // Accepts the answer only while a query is pending (extraCount not -1) and
                    // only from the queried jid plus resource; any other version answer is
                    // ignored.
                    if ((extraCount != -1)
                            && (m.getSender().equals(app.pendingJid))) {
                        app.closeDialogs();
                        app.processMessage(m);
                    }
                }
                break;
            case 4:
                String error = MainController.getErrorText(m);
                // A failed search without error text gets a fixed message. For a version error,
                // any text is replaced by a formatted message with the reason, using "" when there
                // is none.
                if ((error == null) && (MainController.isUserSearchAnswer(m))) {
                    error = AppController.getString((short)296);
                } else if (MainController.isVersionAnswer(m)) {
                    String reason = MainController.getReason(m);
                    if (reason == null) {
                        reason = "";
                    }
                    error = AppController.formatString((short)295, reason);
                }
                
                if (error != null) {
                    app.showNotice(error, true, false);
                    return;
                }
                break;
        }
    }
    
    /**
     * Dialogs close first, then the action runs, chosen by reason and by the extraCount the
     * opening command stored. extraCount is reset to -1 at the end in every case.
     */
    public void onDialogConfirmed(int reason) {
        app.closeDialogs();
        
        switch (reason) {
            case 3:
                switch (extraCount) {
                    case 3:
                        app.showMainMenu();
                        break;
                }
                break;
            case 7:
                switch (extraCount) {
                    case 2:
                        // The contact is removed locally before the roster update goes to the
                        // server. The list is then refreshed and a confirmation alert shown.
                        AppController.removeContact(selectedContact);
                        AppController.getSession().sendRosterSet(selectedContact.jid, null, 4, null);
                        
                        refreshScreen();
                        app.showAlert(3, null,
                                AppController.getString((short)861), this);
                        
                        break;
                    case 8:
                        app.showDialog(38, null, null,
                                AppController.getString((short)389), this);
                        
                        // Dialog 38 is shown before the task starts. When the task reports back,
                        // onItemsLoaded closes dialogs and opens the entry chooser.
                        new ConnectTask(this).start();
                        break;
                    case 9:
                        app.showDialog(16, null, null, AppController.getString((short)407), this);
                        
                        // Dialog 16 is shown before the shutdown begins; closing it lets
                        // onDialogClosed finish the shutdown.
                        Nimbuzz.startShutdown();
                        break;
                    case 10: {
                                                
                        ChatScreen chat = app.getChatScreen();
                        
                        if (chat != null && chat.getItems().size() > 0) {
                            // A chat with items is reloaded before returning to the main menu and
                            // logging off.
                            chat.reloadItems();
                        }
                        app.showMainMenu();
                        app.logOff();
                        break;
                    }
                }
                break;
            case 76:
                AppController.setStatus(5);
                break;
        }
        
        extraCount = -1;
    }
    
    /**
     * Registers as the main screen and as the session's incoming listener as soon as it is
     * constructed.
     */
    public MainScreen() {
        AppController.setMainScreen(this);
        AppController.getSession().setIncomingListener(this);
        showMidHint = true;
    }
    
    /**
     * Shared instance created lazily by getInstance.
     */
    private static MainScreen instance;
    
    /**
     * Reloads the list contents; it needs contentList, so rebuild must have run.
     */
    public void repaintList() {
        contentList.reload();
    }
    
    /**
     * Only flags the list; the next list rebuild, such as the one in refreshScreen, redraws it.
     */
    public void markDirty() {
        if (contentList != null) {
            contentList.needsRefresh = true;
        }
    }
    
    /**
     * The height and scroll offset come from the list, and both are 0 before the first rebuild.
     */
    protected int getContentHeight() {
        return (contentList != null) ? contentList.getContentHeight() : 0;
    }
    
    protected int getScrollOffset() {
        return (contentList != null) ? contentList.getScrollOffset() : 0;
    }
    
    /**
     * This needs contentList, so rebuild must have run first. The menu is rebuilt before the list
     * items, which are all laid out again: their data changed.
     */
    public void refreshScreen() {
        onAfterClose();
        contentList.rebuildItems(true);
    }
    
    /**
     * Moves the list selection to the given object and is ignored before rebuild.
     */
    public void setContent(Object content) {
        if (contentList != null) {
            contentList.selectItem(content);
        }
    }
    
    /**
     * Updates the contact's row and then refreshes the items, so the change shows without a full
     * rebuild.
     */
    public void updateContact(Buddy contact) {
        contentList.refreshBuddy(contact);
        contentList.refreshItems();
    }
    
    /**
     * The group's row is laid out again, and the group becomes what the launcher acts on.
     */
    public void updateContact(ChatRoom group) {
        app.getLauncher().setTarget(group);
        contentList.layoutGroupEntry(group);
        contentList.refreshItems();
    }
    
    /**
     * On first use the new screen gets resetView and resetScreen; later calls return the same
     * object untouched.
     */
    public static MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
            instance.resetView();
            instance.resetScreen();
        }
        
        return instance;
    }
    
    /**
     * Scroll is reset and the cache cleared before the rebuild, so the items are laid out from the
     * top with fresh data.
     */
    public void resetItems() {
        contentList.resetScroll();
        contentList.clearCache();
        contentList.rebuildItems(true);
    }
    
    /**
     * Clears both the stored contact and the launcher's subject; selectedObject itself is kept.
     */
    public void clearSelection() {
        selectedContact = null;
        app.getLauncher().clearSubject();
    }
    
    /**
     * Only when a notification is pending (lastKey set) does the right soft key open the unread
     * chooser or item.
     */
    public void onRightSoftKey() {
        if (MainController.lastKey != -1) {
            showItemMenu(false);
        }
    }
    
    /**
     * Re-registers as incoming listener and refreshes counts only when this screen is current, but
     * always rebuilds the menu.
     */
    public void onReturn() {
        AppController.getSession().setIncomingListener(this);
        if (isCurrentScreen()) {
            resetView();
        }
        onAfterClose();
    }
    
    /**
     * The app's menu counts are refreshed first, so the branch below sees the latest total.
     */
    public void resetView() {
        app.refreshMenuCounts();
        app.stopAlert();
        // While anything is still unread, a refresh is scheduled in 500 ms. At zero, the cached
        // icons are dropped and lastKey is set to -1, so paintContent and onRightSoftKey stop
        // reacting.
        if (MainController.getTotalCount() != 0) {
            app.scheduleRefresh(500L);
        } else {
            notificationMessageIcon = null;
            notificationAuthIcon = null;
            notificationChatIcon = null;
            MainController.lastKey = -1;
            repaint();
        }
        onAfterClose();
    }
    
    /**
     * Waking only resets the screen. Otherwise the view is rebuilt from scratch: items and labels
     * cleared, heights recomputed, list recreated and selection reset.
     */
    public void setActive(boolean wakeup) {
        if (wakeup) {
            resetScreen();
        } else {
            clearItems();
            setLeftLabel((String)null);
            setRightLabel((String)null);
            
            // viewHeight must be set before rebuild, because rebuild creates the list at this
            // height. For example, 320 - 30 - 30 gives 260.
            viewHeight = screenHeight - headerHeight - footerHeight;
            contentHeight = viewHeight;
            
            clearSelectionState();
            rebuild();
            resetSelection();
        }
    }
    
    /**
     * A SecurityException gets a fixed notice; any other exception shows its own message, which
     * may be null.
     */
    public void onException(Exception e) {
        if ((e instanceof SecurityException)) {
            app.showNotice(AppController.getString((short)541), false, false);
        } else {
            String msg = e.getMessage();
            
            app.showNotice(msg, true, false);
        }
    }
    
    public void onDataChunk(byte[] chunk) {
    }
    
    public void onDataReceived(byte[] data, long length) {
    }
    
    public void onResume() {
    }
    
    public void handleStanza(DataEvent event) {
    }
    
    /**
     * Changes 2 and 3 update one contact's row, and a null contact is skipped. Change 8 rebuilds
     * the whole screen, and other changes are ignored.
     */
    public void onPresence(Buddy contact, Presence presence, int change) {
        switch (change) {
            case 2:
            case 3:
                if (contact != null) {
                    updateContact(contact);
                }
                break;
            case 8:
                refreshScreen();
                break;
        }
    }
    
    /**
     * Held pointers go to the list; this screen always returns false for taps, pointer moves and
     * unhandled keys.
     */
    public boolean onPointerHeld(int x, int y) {
        return contentList.onPointerHeld(x, y);
    }
    
    public boolean onPointerTapped(int x, int y) {
        return false;
    }
    
    public boolean onPointerAt(int x, int y) {
        return false;
    }
    
    public boolean onKeyUnhandled(int keyCode, int action) {
        return false;
    }
    
    public void onItemsLoaded(int state, Vector contacts) {
        // The phone book was read (ConnectTask, row 9): the reading notice closes and the chooser
        // of its entries opens.
        app.closeDialogs();
        // contacts must not be null. An empty vector opens an empty chooser.
        AppController[] entries = new AppController[contacts.size()];
        contacts.copyInto(entries);
        app.showEntryList(8, entries);
    }
    
    public void updateContentHeight() {
    }
    
    /**
     * Stores the target for later commands and points the launcher at it at the same time.
     */
    public void setSelectedObject(Object selectedObject) {
        this.selectedObject = selectedObject;
        app.getLauncher().setTarget(selectedObject);
    }
    
    public void onLeftSoftKey() {
    }
    
    public void onFireKey() {
    }
    
    /**
     * The menu is rebuilt before the list items are laid out again with the new focus state.
     */
    public void setListFocus(boolean hasFocus) {
        onAfterClose();
        
        contentList.rebuildItems(hasFocus);
    }
    
    public void onItemSelected(int id, AppController ac) {
    }
    
    /**
     * Chosen entries are processed before the dialogs close.
     */
    public void onEntriesChosen(AppController[] entries) {
        app.processEntries(entries, true);
        app.closeDialogs();
    }
    
    /**
     * Five rows titled like the other submenus. Row 8 opens the status menu and row 55 the audio
     * menu, both through onCommand.
     */
    public void showRootMenu() {
        int i = 0;
        MenuItem[] rootMenuItems = new MenuItem[5];
        rootMenuItems[i++] = new MenuItem(48, AppController.getString((short)471), null, true, false);
        rootMenuItems[i++] = new MenuItem(8, AppController.getString((short)484), false, true);
        rootMenuItems[i++] = new MenuItem(49, AppController.getString((short)443), null, true, false);
        rootMenuItems[i++] = new MenuItem(48, AppController.getString((short)808), null, true, false);
        rootMenuItems[i++] = new MenuItem(55, AppController.getString((short)788), false, true);
        pushDialog(MenuItem.createList(rootMenuItems, this, this, AppController.getString((short)785)));
    }
}
