/*
 * The data model: the string table of the chosen language, the own account and settings, the
 * roster store (contacts, contact groups, chat rooms), the inbox and the session in use. All of
 * that is static.
 *
 * Instances are small records the screens share, one class for all of them:
 * - the display cache of a roster row (Contact.getContext(), filled by RosterView's layout),
 * - the own profile row (getSelf()), with the own status,
 * - an inbox entry (id, read, sender, timestamp, summary, description, code),
 * - a server address (host, port, path) for the socket connection,
 * - a chosen quick text (selectedText),
 * - the list of joined chat rooms (getRoomList()).
 */
package unnamed;

import com.nimbuzz.model.roster.Buddy;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class AppController {

    // ---- row display cache (RosterView)

    /** Group or room row text. */
    public String label = "";
    /** Group row: member count shown. */
    public int count;
    public String nameText = "";
    public String statusLine = "";
    public String labelText = "";
    public String detailText = "";
    /** Client icons shown: 1 pc, 2 mobile, 4 web. */
    public int flags;
    public int mobileX;
    public int pcX;
    public int webX;
    /** Contact row: right edge of the name. Own profile: 0 online, 2 away, 4 busy, 5 offline. */
    public int status;

    // ---- inbox entry

    public int id;
    public boolean read;
    public String sender;
    public String timestamp;
    public String summary;
    public String description;
    public int code;

    // ---- server address

    public String host;
    public int port;
    public String path;

    // ---- chosen quick text

    public String selectedText;

    // ---- static state

    private static Hashtable strings;
    private static String stringsCode;

    private static SessionManager session;

    private static AppConfig account;

    private static AppController self;

    /** Roster contacts by lower-case bare jid, and in arrival order. */
    private static Hashtable contacts = new Hashtable();
    private static Vector contactOrder = new Vector();

    /** Authorisation requests not answered yet (Buddy of the requester), oldest first. */
    private static Vector pendingRequests = new Vector();
    /** Contacts seen in chat rooms, not in the roster. */
    private static Hashtable roomContacts = new Hashtable();

    /** ChatRoom groups; the all-contacts group is always the last one. */
    private static Vector groups;
    private static ChatRoom activeGroup;
    /** Top-level rows of the roster view; RosterView locks it while it reads. */
    private static Vector rootContacts = new Vector();

    /** Joined chat rooms (TextItem). */
    private static Vector rooms = new Vector();
    private static TextItem currentRoom;

    /** The roster section of the open chats and joined rooms (its rooms: the joined TextItems). */
    private static ContactGroup roomGroup;

    /** Room name -> Vector of the nicks present; the rooms we are in, by name. */
    private static Hashtable roomOccupants = new Hashtable();
    private static Vector enteredRooms = new Vector();

    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private static AppController roomList;

    private static BoundedHashtable history;

    private static boolean recentsVisible;

    /** Inbox entries of every box in arrival order (storeMessage); code is the box. */
    private static Vector inbox = new Vector();

    private static boolean showOffline = true;

    /** The screens told of presence changes (ScreenListener). */
    private static Vector presenceListeners = new Vector();

    private static boolean digestSelected;

    /**
     * The display cache of a roster row.
     */
    public AppController(Contact owner) {
    }

    /**
     * An inbox entry as it arrives: the summary is the sender's display name.
     */
    public AppController(int id, String sender, String summary, String timestamp, boolean read) {
        this.id = id;
        this.sender = sender;
        this.summary = summary;
        // The delay stamp of an offline message; the other callers pass null.
        this.timestamp = timestamp;
        this.read = read;
    }

    /**
     * An inbox entry to show: description is its text.
     */
    public AppController(String sender, boolean read, String summary, String timestamp, String description) {
        this.sender = sender;
        this.read = read;
        this.summary = summary;
        this.timestamp = timestamp;
        this.description = description;
    }

    /**
     * A server address for the socket connection.
     */
    public AppController(String host, int port, String path) {
        this.host = host;
        this.port = port;
        this.path = path;
    }

    // ---- instance members

    /**
     * Own profile: the avatar kept for the own jid, or null.
     */
    public Image getAvatar() {
        return MainController.getAccount().getAvatar(getOwnJid());
    }

    /**
     * Own profile: the name shown, the profile name, else the nickname, else the own jid.
     */
    public String getTitle() {
        if (profileName.length() > 0) {
            return profileName;
        }
        AppConfig user = getCurrentUser();
        if (user.nickname != null && user.nickname.length() > 0) {
            return user.nickname;
        }
        return getOwnJid();
    }

    /**
     * Own profile: the note (About me) shown under the name, "" when none.
     */
    public String getHint() {
        return profileNote;
    }

    /**
     * Room list (getRoomList()): the joined rooms, live.
     */
    public Vector getItems() {
        return rooms;
    }

    /**
     * Room list (getRoomList()): forgets every joined room.
     */
    public void clear() {
        rooms.removeAllElements();
    }

    // ---- string table

    /**
     * The text of id in the saved language ("en" until one is saved), "" for an unknown id.
     */
    public static String getString(short id) {
        String text = (String) table().get(new Integer(id));
        if (text == null) {
            return "";
        }
        return text;
    }

    public static String getText(short id) {
        return getString(id);
    }

    public static String lookup(short id) {
        return getString(id);
    }

    /**
     * The text of id with {0} replaced by arg.
     */
    public static String getString(short id, String arg) {
        String[] args = { arg };
        return getString(id, args);
    }

    public static String getText(short id, String arg) {
        return getString(id, arg);
    }

    public static String lookup(short id, String arg) {
        return getString(id, arg);
    }

    public static String formatString(short id, String arg) {
        return getString(id, arg);
    }

    /**
     * The text of id with {0}, {1} ... replaced by args[0], args[1] ...
     */
    public static String getString(short id, String[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '{') {
                int end = text.indexOf('}', i + 1);
                if (end > i + 1) {
                    int n = -1;
                    try {
                        n = Integer.parseInt(text.substring(i + 1, end));
                    } catch (NumberFormatException e) {
                    }
                    if (n >= 0 && args != null && n < args.length) {
                        if (args[n] != null) {
                            out.append(args[n]);
                        }
                        i = end + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Reloads the string table when reload is set (it also reloads by itself when the saved
     * language changes). Returns the codes of the emoticons the chat offers (the text sent), by
     * getEmoticon index.
     */
    public static Vector loadLabels(boolean reload) {
        if (reload) {
            synchronized (AppController.class) {
                strings = null;
            }
        }
        Vector codes = new Vector();
        for (int i = 0; i < EMOTICONS.length; i++) {
            codes.addElement(EMOTICONS[i][0]);
        }
        return codes;
    }

    /**
     * The emoticons: code sent, icon name (img/emo-*.png); their labels are strings 916 to 938.
     */
    private static final String[][] EMOTICONS = {
        { ":)", "emo-smile" }, { ":(", "emo-sad" }, { ";)", "emo-wink" }, { ":D", "emo-grin" },
        { ":P", "emo-tongue" }, { ":O", "emo-surprised" }, { ":'(", "emo-cry" }, { ":@", "emo-angry" },
        { "8)", "emo-cool" }, { ":$", "emo-blush" }, { ":|", "emo-neutral" }, { ":*", "emo-kiss" },
        { "(y)", "emo-thumbsup" }, { "(n)", "emo-thumbsdown" }, { "<3", "emo-heart" },
        { "</3", "emo-brokenheart" }, { "(f)", "emo-flower" }, { "(*)", "emo-star" },
        { "(c)", "emo-coffee" }, { "(b)", "emo-beer" }, { "(^)", "emo-cake" }, { "(g)", "emo-gift" },
        { "(zz)", "emo-sleepy" } };

    private static final int EMOTICON_LABELS = 916;

    /**
     * The localized name of a message content type (MainController.messageType): "picture" or
     * "voicemessage".
     */
    public static String getTypeName(String type) {
        return getString("picture".equals(type) ? (short) 1070 : (short) 1071);
    }

    /**
     * The table of the saved language, read again when that language changed.
     */
    private static synchronized Hashtable table() {
        String code = Assets.getSelectedLanguage();
        if (code == null) {
            code = "en";
        }
        if (strings == null || !code.equals(stringsCode)) {
            strings = readTable(code);
            stringsCode = code;
        }
        return strings;
    }

    /**
     * Reads /lang/<code>.txt (UTF-8, lines "<id>=<text>"). Lines that do not start with a number
     * are skipped; a missing file gives an empty table.
     */
    private static Hashtable readTable(String code) {
        Hashtable result = new Hashtable();
        InputStream in = null;
        try {
            in = AppController.class.getResourceAsStream("/lang/" + code + ".txt");
            if (in == null) {
                return result;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer(128);
            char[] buf = new char[512];
            int n;
            while ((n = reader.read(buf, 0, buf.length)) != -1) {
                for (int i = 0; i < n; i++) {
                    char c = buf[i];
                    if (c == '\n') {
                        addLine(result, line.toString());
                        line.setLength(0);
                    } else if (c != '\r' && c != '\uFEFF') {
                        line.append(c);
                    }
                }
            }
            addLine(result, line.toString());
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    private static void addLine(Hashtable table, String line) {
        int eq = line.indexOf('=');
        if (eq <= 0) {
            return;
        }
        try {
            int key = Integer.parseInt(line.substring(0, eq).trim());
            table.put(new Integer(key), line.substring(eq + 1));
        } catch (NumberFormatException e) {
        }
    }

    // ---- session and controller

    public static SessionManager getSession() {
        return session;
    }

    public static void setSession(SessionManager sessionManager) {
        session = sessionManager;
    }

    public static SessionManager getService() {
        return getSession();
    }

    public static MainController getController() {
        return MainController.getInstance();
    }

    // ---- own account and settings

    /**
     * The own account, read from the settings messenger.user and messenger.password (a user name,
     * or user@domain) the first time it is asked for.
     */
    public static AppConfig getCurrentUser() {
        if (account == null) {
            account = new AppConfig();
            String user = System.getProperty("messenger.user");
            if (user != null && user.length() > 0) {
                int at = user.indexOf('@');
                if (at != -1) {
                    account.domain = user.substring(at + 1);
                    user = user.substring(0, at);
                }
                account.userName = user;
                account.nickname = user;
                account.jid = user + "@" + account.domain;
            }
            String password = System.getProperty("messenger.password");
            account.password = password != null ? password : "";
        }
        return account;
    }

    public static AppConfig getAccount() {
        return getCurrentUser();
    }

    public static AppConfig getSettings() {
        return getCurrentUser();
    }

    /**
     * The jid stanzas are sent from.
     */
    public static String getUserJid() {
        return getCurrentUser().jid;
    }

    /**
     * The own bare jid (no resource).
     */
    public static String getOwnJid() {
        return bareJid(getCurrentUser().jid);
    }

    public static String getDomain() {
        return getCurrentUser().domain;
    }

    public static String getDefaultDomain() {
        return getDomain();
    }

    /**
     * The other networks' services the server offers: none (only the own network's contacts can
     * be added).
     */
    public static Vector getSupportedServices() {
        return null;
    }

    /**
     * Whether the server offered DIGEST-MD5, which the session then asks for.
     */
    public static boolean isDigestSelected() {
        return digestSelected;
    }

    public static void selectDigest() {
        digestSelected = true;
    }

    /** The own profile's name and note (getTitle, getHint), as last saved or fetched. */
    private static String profileName = "";
    private static String profileNote = "";

    /**
     * The name of the own profile, saved or fetched.
     */
    public static void rememberName(String name) {
        profileName = name != null ? name.trim() : "";
    }

    /**
     * The note of the own profile, saved or fetched.
     */
    public static void rememberNote(String note) {
        profileNote = note != null ? note.trim() : "";
    }

    // ---- own presence

    public static AppController getSelf() {
        if (self == null) {
            self = new AppController((Contact) null);
        }
        return self;
    }

    /**
     * Sets the own status: 0 online, 2 away, 4 busy, 5 offline.
     */
    public static void setStatus(int code) {
        AppController me = getSelf();
        me.status = code;
        if (session != null) {
            session.sendPresenceAnnouncement();
        }
    }

    // ---- roster contacts

    /**
     * The roster contact with this jid (any resource is ignored), or null.
     */
    public static Buddy findContact(String jid) {
        if (jid == null) {
            return null;
        }
        return (Buddy) contacts.get(bareJid(jid).toLowerCase());
    }

    /**
     * Adds a contact to the roster, to the all-contacts group and to its groups. A contact already
     * there is updated in place (name, groups, subscription), so the screens keep the same object
     * and what the presences said.
     */
    public static void addContact(Buddy contact) {
        String key = bareJid(contact.jid).toLowerCase();
        Buddy old = (Buddy) contacts.get(key);
        if (old != null) {
            old.setRosterName(contact.getRosterName());
            old.groups = contact.groups;
            old.presenceType = contact.presenceType;
            old.type = contact.type;
            Vector all = getGroups();
            for (int i = 0; i < all.size(); i++) {
                ((ChatRoom) all.elementAt(i)).removeItem(old);
            }
            contact = old;
        } else {
            contacts.put(key, contact);
            contactOrder.addElement(contact);
        }
        if (!contact.isVisible()) {
            return; // kept, not listed (a room occupant)
        }
        getDefaultGroup().addItem(contact);
        if (contact.groups != null) {
            for (int i = 0; i < contact.groups.length; i++) {
                ChatRoom group = findGroup(contact.groups[i]);
                if (group == null) {
                    group = new ChatRoom(contact.groups[i]);
                    Vector all = getGroups();
                    all.insertElementAt(group, all.size() - 1);
                }
                group.addItem(contact);
            }
        }
    }

    /**
     * Removes a contact from the roster and from every group.
     */
    public static void removeContact(Buddy contact) {
        contacts.remove(bareJid(contact.jid).toLowerCase());
        contactOrder.removeElement(contact);
        Vector all = getGroups();
        for (int i = 0; i < all.size(); i++) {
            ((ChatRoom) all.elementAt(i)).removeItem(contact);
        }
    }

    /**
     * A changed contact (name, groups): the roster on the server keeps it, so here the screens
     * only redraw.
     */
    public static void updateContact(Buddy contact) {
        MainController c = MainController.getInstance();
        if (c != null && c.getMainScreen() != null) {
            c.getMainScreen().refreshScreen();
        }
    }

    /**
     * A new Vector of the roster contacts; with all false, only the listed ones (contacts made up
     * on the fly are left out).
     */
    public static Vector getContacts(boolean all) {
        Vector result = new Vector(contactOrder.size());
        for (int i = 0; i < contactOrder.size(); i++) {
            Buddy b = (Buddy) contactOrder.elementAt(i);
            if (all || b.isVisible()) {
                result.addElement(b);
            }
        }
        return result;
    }

    public static Vector getAllContacts(boolean all) {
        return getContacts(all);
    }

    public static Buddy[] getContacts() {
        Buddy[] result = new Buddy[contactOrder.size()];
        contactOrder.copyInto(result);
        return result;
    }

    public static Buddy[] getContactArray() {
        return getContacts();
    }

    /**
     * Authorization requests still waiting.
     */
    public static int getPendingRequestCount() {
        return pendingRequests.size();
    }

    /**
     * The requesters of the waiting authorization requests (a copy), oldest first.
     */
    public static Vector getPendingRequests() {
        Vector result = new Vector(pendingRequests.size());
        for (int i = 0; i < pendingRequests.size(); i++) {
            result.addElement(pendingRequests.elementAt(i));
        }
        return result;
    }

    /**
     * The request of that jid was answered.
     */
    public static void removePendingRequest(String jid) {
        for (int i = 0; i < pendingRequests.size(); i++) {
            if (((Buddy) pendingRequests.elementAt(i)).isSameAs(jid)) {
                pendingRequests.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Applies an available (2) or unavailable (3) presence to its roster contact and tells the
     * screens; the contact's kind becomes 1 online, 2 away, 3 not available, 4 busy or 5 offline.
     * A subscribe (5) is kept as a waiting authorization request (once per jid); subscribed (7)
     * from someone not in the roster adds them; unsubscribed (8) makes the contact offline.
     * Presences from room@conference go to handleRoomPresence.
     */
    public static void handlePresence(Presence presence, int typeCode) {
        String from = presence.getFrom();
        if (from != null && from.toLowerCase().indexOf("@conference.") != -1) {
            handleRoomPresence(presence, from, typeCode);
            return;
        }
        Buddy contact = findContact(from);
        if (typeCode >= 5 && typeCode <= 8) {
            handleSubscription(from, contact, typeCode);
            return;
        }
        if (contact == null || (typeCode != 2 && typeCode != 3)) {
            return;
        }
        if (typeCode == 3) {
            contact.statusCode = 5;
            contact.resources = null;
        } else {
            String show = presence.getShow();
            if ("away".equals(show)) {
                contact.statusCode = 2;
            } else if ("xa".equals(show)) {
                contact.statusCode = 3;
            } else if ("dnd".equals(show)) {
                contact.statusCode = 4;
            } else {
                contact.statusCode = 1;
            }
            Navigation resource = new Navigation();
            resource.displayName = Buddy.extractResource(from);
            resource.presence = contact.statusCode;
            resource.features = presence.getCapsExt();
            contact.resources = new Vector();
            contact.resources.addElement(resource);
            contact.setResource(resource.displayName);
        }
        String status = presence.getStatus();
        contact.statusMessage = status != null ? status : "";
        for (int i = 0; i < presenceListeners.size(); i++) {
            ((ScreenListener) presenceListeners.elementAt(i)).onPresence(contact, presence, typeCode);
        }
    }

    /**
     * A presence of an occupant of a room (room@conference.D/nick) with its muc#user item: the
     * occupant list of the room (TextItem.occupants), the own role and affiliation (status 110),
     * and the lines of the open conversation: joined, left, kicked (307), banned (301), renamed
     * (303). Occupants present when we enter are listed without a line.
     */
    private static void handleRoomPresence(Presence presence, String from, int typeCode) {
        if (typeCode != 2 && typeCode != 3) {
            return;
        }
        int at = from.indexOf('@');
        int slash = from.indexOf('/');
        if (slash == -1) {
            return;
        }
        String name = from.substring(0, at).toLowerCase();
        String nick = from.substring(slash + 1);
        MainController c = MainController.getInstance();
        ChatScreen chat = c != null ? c.getChatScreen() : null;
        Object room = chat != null ? chat.findByName(name) : null;
        if (room == null) {
            room = findRoom(name);
        }
        String affiliation = null;
        String role = null;
        String jid = null;
        String codes = "";
        DataEvent x = null;
        Vector children = presence.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            DataEvent e = (DataEvent) children.elementAt(i);
            if ("x".equals(e.getName()) && MUC_USER.equals(e.getAttribute("xmlns"))) {
                x = e;
            }
        }
        children = x != null ? x.getChildren() : null;
        for (int i = 0; children != null && i < children.size(); i++) {
            DataEvent e = (DataEvent) children.elementAt(i);
            if ("item".equals(e.getName())) {
                affiliation = e.getAttribute("affiliation");
                role = e.getAttribute("role");
                jid = e.getAttribute("jid");
            } else if ("status".equals(e.getName())) {
                codes = codes + e.getAttribute("code") + " ";
            }
        }
        boolean self = codes.indexOf("110") != -1;
        Vector nicks = (Vector) roomOccupants.get(name);
        if (nicks == null) {
            nicks = new Vector();
            roomOccupants.put(name, nicks);
        }
        boolean known = nicks.indexOf(nick) != -1;
        boolean entered = enteredRooms.contains(name);
        String line = null;
        if (typeCode == 2) {
            if (!known) {
                nicks.addElement(nick);
                if (entered && !self) {
                    line = getString((short) 215, nick);
                }
            }
            if (self) {
                if (!entered) {
                    enteredRooms.addElement(name);
                }
                if (room instanceof TextItem) {
                    TextItem t = (TextItem) room;
                    t.role = role != null ? role : "none";
                    t.affiliation = affiliation != null ? affiliation : "none";
                }
            }
        } else {
            nicks.removeElement(nick);
            if (codes.indexOf("307") != -1) {
                line = getString((short) 169, nick);
            } else if (codes.indexOf("301") != -1) {
                line = getString((short) 182, nick);
            } else if (codes.indexOf("303") != -1) {
                line = getString((short) 186, nick);
            } else if (!self) {
                line = getString((short) 218, nick);
            }
            if (self) {
                nicks.removeAllElements();
                enteredRooms.removeElement(name);
                if (room instanceof TextItem) {
                    TextItem t = (TextItem) room;
                    t.role = "none";
                    t.affiliation = "none";
                    removeRoom(t);
                }
            }
        }
        if (room instanceof TextItem) {
            ((TextItem) room).occupants = nicks.size();
        }
        if (chat == null || room == null || !chat.containsItem(room)) {
            return;
        }
        if (room instanceof ChatRoom && jid != null && !self && line != null) {
            Buddy member = findContact(jid);
            if (member == null) {
                member = new Buddy(bareJid(jid), nick, null, null, 0, null, false);
            }
            if (typeCode == 2) {
                chat.onMemberJoined((ChatRoom) room, member);
            } else {
                chat.onMemberLeft(room, member);
            }
        } else if (line != null) {
            chat.addMessage(room, "GROUP", line);
        }
        if (self && chat.getCurrentItem() == room) {
            chat.onAfterClose();
        }
        c.repaintCanvas();
    }

    /** A held room (the one being joined, or one of my rooms) by name, or null. */
    private static TextItem findRoom(String name) {
        if (currentRoom != null && name.equalsIgnoreCase(currentRoom.jid)) {
            return currentRoom;
        }
        for (int i = 0; i < rooms.size(); i++) {
            TextItem t = (TextItem) rooms.elementAt(i);
            if (name.equalsIgnoreCase(t.jid)) {
                return t;
            }
        }
        return null;
    }

    private static void handleSubscription(String from, Buddy contact, int typeCode) {
        String jid = bareJid(from);
        if (typeCode == 5) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (((Buddy) pendingRequests.elementAt(i)).isSameAs(jid)) {
                    return;
                }
            }
            pendingRequests.addElement(new Buddy(jid, null, null, null, 5, null));
        } else if (typeCode == 7) {
            if (contact == null) {
                contact = new Buddy(jid, null, null, null, 5, null);
                addContact(contact);
            }
            contact.presenceType |= 1;
        } else if (typeCode == 8 && contact != null) {
            contact.presenceType &= ~1;
            contact.statusCode = 5;
            contact.resources = null;
        }
        MainController c = MainController.getInstance();
        if (c != null) {
            c.notifyChanged(true);
            if (c.getMainScreen() != null) {
                c.getMainScreen().refreshScreen();
            }
        }
    }

    /**
     * Called each time the roster view is built. The roster comes whole at sign-in and the
     * program's own roster changes are applied here as they are sent, so nothing is fetched
     * again: a roster answer still on its way would undo a change made meanwhile.
     */
    public static void requestRosterUpdate() {
    }

    public static Buddy findRoomContact(String jid) {
        if (jid == null) {
            return null;
        }
        return (Buddy) roomContacts.get(jid.toLowerCase());
    }

    public static void addRoomContact(Buddy contact) {
        roomContacts.put(contact.jid.toLowerCase(), contact);
    }

    public static boolean isShowingOffline() {
        return showOffline;
    }

    public static void toggleOffline() {
        showOffline = !showOffline;
    }

    /**
     * Whether the roster shows avatars (the vCard photos; DelayedLoader and the next three).
     */
    public static boolean hasAvatars() {
        return true;
    }

    /**
     * Avatar loader: whether the avatar of key is still being fetched.
     */
    public static boolean isPending(String key) {
        return Boolean.TRUE.equals(MainController.getAccount().getAvatarState(key));
    }

    /**
     * Avatar loader: a contact's avatar. The stored one is drawn with its row; one never asked
     * for is asked for.
     */
    public static void requestAvatar(String key, Buddy contact) {
        requestAvatar(key);
    }

    /**
     * Avatar loader: asks the server once for the avatar of key (a bare jid), at the avatar size.
     */
    public static void requestAvatar(String key) {
        if (session != null && MainController.getAccount().getAvatarState(key) == null) {
            MainController.getAccount().putAvatar(key, Boolean.TRUE);
            session.sendPhotoQuery(key);
        }
    }

    // ---- groups

    /**
     * The ChatRoom groups, live; never empty, the all-contacts group last.
     */
    public static synchronized Vector getGroups() {
        if (groups == null) {
            groups = new Vector();
            groups.addElement(new ChatRoom(getString((short) 328)));
        }
        return groups;
    }

    /**
     * The group of all contacts.
     */
    public static ChatRoom getDefaultGroup() {
        Vector all = getGroups();
        return (ChatRoom) all.elementAt(all.size() - 1);
    }

    public static ChatRoom findGroup(String name) {
        Vector all = getGroups();
        for (int i = 0; i < all.size(); i++) {
            ChatRoom group = (ChatRoom) all.elementAt(i);
            if (group.name != null && group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The group the roster shows (the all-contacts group until another is chosen).
     */
    public static ChatRoom getActiveGroup() {
        if (activeGroup == null) {
            activeGroup = getDefaultGroup();
        }
        return activeGroup;
    }

    public static ChatRoom getRootRoom() {
        return getActiveGroup();
    }

    public static void setActiveGroup(ChatRoom group) {
        synchronized (rootContacts) {
            ChatRoom old = getActiveGroup();
            activeGroup = group;
            int at = rootContacts.indexOf(old);
            if (at != -1) {
                rootContacts.setElementAt(group, at);
            }
        }
    }

    /**
     * The top-level rows of the roster view, live: the section of the open chats and joined rooms
     * (hidden while empty), then the active group; RosterView takes the rows before the active
     * group's header for chats.
     */
    public static Vector getRootContacts() {
        synchronized (rootContacts) {
            if (rootContacts.size() == 0) {
                rootContacts.addElement(getRoomGroup());
                rootContacts.addElement(getActiveGroup());
            }
        }
        return rootContacts;
    }

    private static ContactGroup getRoomGroup() {
        if (roomGroup == null) {
            roomGroup = new ContactGroup(getString(TEXT_CHATS));
        }
        return roomGroup;
    }

    private static final short TEXT_CHATS = 1001;

    // ---- chat rooms

    public static TextItem getCurrentRoom() {
        return currentRoom;
    }

    public static void setCurrentRoom(TextItem room) {
        currentRoom = room;
    }

    /**
     * The room being joined.
     */
    public static void setRoom(TextItem room) {
        currentRoom = room;
    }

    public static void selectRoom(TextItem room) {
        setRoom(room);
    }

    /**
     * Forgets what the room being joined (the current room) had before: its occupants and the
     * own role and affiliation, which its presences fill again.
     */
    public static void clearRoom() {
        if (currentRoom != null && currentRoom.jid != null) {
            String name = currentRoom.jid.toLowerCase();
            roomOccupants.remove(name);
            enteredRooms.removeElement(name);
            currentRoom.role = "none";
            currentRoom.affiliation = "none";
            currentRoom.occupants = 0;
        }
    }

    /**
     * A room entered: held in my rooms (in place of one of the same name) and shown in the
     * roster while joined.
     */
    public static void addRoom(TextItem room) {
        for (int i = rooms.size() - 1; i >= 0; i--) {
            TextItem t = (TextItem) rooms.elementAt(i);
            if (t != room && t.jid.equalsIgnoreCase(room.jid)) {
                rooms.removeElementAt(i);
                getRoomGroup().getRooms().removeElement(t);
            }
        }
        if (!rooms.contains(room)) {
            rooms.addElement(room);
        }
        if (!getRoomGroup().getRooms().contains(room)) {
            getRoomGroup().getRooms().addElement(room);
        }
    }

    /**
     * A room left (or we were removed from it): no longer joined nor in the roster; it stays in
     * my rooms.
     */
    public static void removeRoom(TextItem room) {
        room.joined = false;
        getRoomGroup().getRooms().removeElement(room);
        if (currentRoom == room) {
            currentRoom = null;
        }
    }

    /**
     * Forgets the room in use.
     */
    public static void clearAll() {
        currentRoom = null;
    }

    /**
     * The joined rooms (getItems(), clear()).
     */
    public static AppController getRoomList() {
        if (roomList == null) {
            roomList = new AppController((Contact) null);
        }
        return roomList;
    }

    // ---- chat UI data

    /**
     * Emoticon row i: {label, icon name}, or null past the last one.
     */
    public static String[] getEmoticon(int i) {
        if (i < 0 || i >= EMOTICONS.length) {
            return null;
        }
        return new String[] { getString((short) (EMOTICON_LABELS + i)), EMOTICONS[i][1] };
    }

    /**
     * Input mode of the chat text box: 0, the platform's default.
     */
    public static int getInputMode() {
        return 0;
    }

    // ---- inbox (1 messages, 6 requests and notices, 7 voicemail)

    /**
     * Keeps an incoming one-off message (a normal message, live or kept offline) in the inbox:
     * its text becomes the entry's description, ids count from 1 in arrival order.
     */
    public static void storeMessage(int box, AppController entry, String text) {
        entry.description = text;
        entry.code = box;
        entry.id = inbox.size() + 1;
        inbox.addElement(entry);
    }

    /**
     * The entries of a box in arrival order (a new Vector, maybe empty), only the unread ones when
     * unreadOnly. Box 8 is the received ones together: 1 messages, 6 files, 7 voice messages.
     */
    public static Vector getEntries(int box, boolean unreadOnly) {
        Vector result = new Vector();
        for (int i = 0; i < inbox.size(); i++) {
            AppController e = (AppController) inbox.elementAt(i);
            if (inBox(e, box) && !(unreadOnly && e.read)) {
                result.addElement(e);
            }
        }
        return result;
    }

    private static boolean inBox(AppController e, int box) {
        if (box == 8) {
            return e.code == 1 || e.code == 6 || e.code == 7;
        }
        return e.code == box;
    }

    private static AppController findEntry(int box, int id) {
        for (int i = 0; i < inbox.size(); i++) {
            AppController e = (AppController) inbox.elementAt(i);
            if (e.id == id && inBox(e, box)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The text of an entry ("" if there is no such entry).
     */
    public static String getEntryText(int box, int id) {
        AppController e = findEntry(box, id);
        return e == null || e.description == null ? "" : e.description;
    }

    public static void markRead(int box, int id, boolean read) {
        AppController e = findEntry(box, id);
        if (e != null) {
            e.read = read;
        }
    }

    public static int getUnreadCount(int box) {
        return getEntries(box, true).size();
    }

    /**
     * A copy of an inbox entry.
     */
    public static AppController copyOf(AppController entry) {
        AppController copy = new AppController(entry.sender, entry.read, entry.summary, entry.timestamp,
                entry.description);
        copy.id = entry.id;
        copy.code = entry.code;
        return copy;
    }

    /**
     * The phone-book entries last read (ConnectTask): sender and description the number,
     * summary the name.
     */
    private static AppController[] importEntries;

    /**
     * Phone book entries to offer for import: those read before, or null when the phone book
     * has not been read yet.
     */
    public static AppController[] getImportEntries() {
        return importEntries;
    }

    public static void setImportEntries(AppController[] entries) {
        importEntries = entries;
    }

    // ---- history and recents

    /**
     * A new empty history: BoundedHashtable.clear() keeps the old insertion order, which would
     * let the table grow past its cap afterwards.
     */
    public static void clearHistory() {
        history = new BoundedHashtable(25);
    }

    /**
     * The chat history: the last line received from each chat partner (bare jid -> text).
     */
    public static BoundedHashtable getHistory() {
        if (history == null) {
            history = new BoundedHashtable(25);
        }
        return history;
    }

    /**
     * True while the roster shows the recent chats (View -> Recent chats -> Show / Hide).
     */
    public static boolean hasRecents() {
        return recentsVisible;
    }

    public static void setRecentsVisible(boolean visible) {
        recentsVisible = visible;
    }

    /**
     * The roster contacts of the history that have no open chat, newest first (the roster's chats
     * section lists them); none while recents are hidden.
     */
    public static Vector getRecents() {
        Vector result = new Vector();
        ChatScreen chat = MainController.getInstance().getChatScreen();
        for (Enumeration e = getHistory().keys(); recentsVisible && e.hasMoreElements();) {
            Buddy b = findContact((String) e.nextElement());
            if (b != null && (chat == null || !chat.containsItem(b))) {
                result.insertElementAt(b, 0);
            }
        }
        return result;
    }

    /**
     * Audio off (Me -> Audio -> Stop): the sound playing ends.
     */
    public static void disableAudio() {
        MainController.getInstance().getAudioPlayer().stop();
    }

    // ---- screens that follow the model

    /**
     * The screens below are told of presence changes through ScreenListener.onPresence.
     */
    public static void addListener(ChatListScreen screen) {
        addPresenceListener(screen);
    }

    public static void registerListener(ChatScreen screen) {
        addPresenceListener(screen);
    }

    public static void setMainScreen(MainScreen screen) {
        addPresenceListener(screen);
    }

    private static void addPresenceListener(ScreenListener listener) {
        if (!presenceListeners.contains(listener)) {
            presenceListeners.addElement(listener);
        }
    }

    /** The jid without its resource. */
    public static String bareJid(String jid) {
        int slash = jid.indexOf('/');
        if (slash == -1) {
            return jid;
        }
        return jid.substring(0, slash);
    }
}
