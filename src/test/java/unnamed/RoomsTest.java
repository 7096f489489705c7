package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.get;
import static unnamed.StandIn.waitFor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import unnamed.StandIn.RawClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat rooms through the MIDlet signed in as alice, with bob as a raw XMPP client: create,
 * browse and search with paging, join a password room, talk, invitations, kick, a contact
 * group's chat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {

    private static final String C = "@conference.messenger.example";
    private static MainController controller;

    @BeforeClass
    public static void signIn() throws Exception {
        controller = StandIn.start("alice", "alice1");
        StandIn.waitForRoster();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    @Test
    public void a_createRoomTalkAndKick() throws Exception {
        // main menu: chat rooms -> create room; an empty name is refused
        ((MainScreen) controller.getActiveScreen()).onCommand(new MenuItem(30, "Create room"));
        ChatRoomScreen s = (ChatRoomScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitDialog("Please enter");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(s, "nameField", "hall");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        // code 1 -> configure -> code 2: the room opens in the chat screen, owner and moderator
        final TextItem hall = waitForRoom("hall");
        assertTrue(hall.joined);
        assertEquals("owner", hall.affiliation);
        assertEquals("moderator", hall.role);
        assertTrue(AppController.getRoomList().getItems().contains(hall));

        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        b.send("<presence to='hall" + C + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        final ChatScreen chat = controller.getChatScreen();
        waitLine(chat, hall, AppController.getString((short) 215, "bob"));
        b.send("<message to='hall" + C + "' type='groupchat'><body>hi all</body></message>");
        waitLine(chat, hall, "Bob: hi all");
        chat.onTextEntered("hello bob");
        assertEquals("hello bob", nextBody(b));
        // alice's own echo is dropped: the last line is still her own text
        Thread.sleep(200);
        assertEquals("hello bob", chat.getDisplayText(hall));

        // moderate -> kick: the candidates list, then the chosen one is kicked
        chat.onCommand(new MenuItem(15, "Kick"));
        waitFor(() -> chat.getMode() == 3 && chat.items != null && chat.items[0] instanceof SelectionList);
        chat.onFireKey();
        DataEvent p = b.next("presence");
        while (p.getAttribute("type") == null) {
            p = b.next("presence");
        }
        assertTrue(p.toXml().indexOf("307") != -1);
        waitLine(chat, hall, AppController.getString((short) 169, "bob"));
        b.close();
    }

    @Test
    public void b_browsePagesAndSearch() throws Exception {
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        for (int i = 0; i < 10; i++) {
            b.send("<presence to='extra" + i + C + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        }
        Thread.sleep(300);
        controller.openChatRooms(1);
        final ChatRoomScreen s = (ChatRoomScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        // the page is shown once its rebuild worked out whether more follow
        waitFor(() -> num(s, "rooms") >= 0 && controller.getDialog() == null && num(s, "hasMore") == 1);
        // 13 rooms: hall, lobby, private and extra0..9; ten a page
        assertEquals(10, num(s, "rooms"));
        assertEquals(13, num(s, "totalCount"));
        assertTrue(num(s, "hasMore") == 1);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(() -> num(s, "offset") == 10 && num(s, "rooms") == 3 && num(s, "hasMore") == 0);
        assertTrue(num(s, "hasMore") == 0);

        controller.openChatRooms(5);
        final ChatRoomScreen q = (ChatRoomScreen) controller.getActiveScreen();
        type(q, "searchField", "zzz");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitDialog("No rooms");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(q, "searchField", "PRIV");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(() -> num(q, "rooms") == 1 && controller.getDialog() == null);
        TextItem priv = (TextItem) ((Vector) get(q, "rooms")).elementAt(0);
        assertEquals("private", priv.jid);
        assertTrue(priv.locked);

        // the locked room asks for its password; a wrong one is refused, the right one enters
        q.onFireKey();
        assertEquals(8, num(q, "page"));
        type(q, "passwordField", "wrong");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitDialog("Wrong");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(q, "passwordField", "secret");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(waitForRoom("private").joined);

        // the next page comes back empty (bob's rooms went with him): the page shown stays usable
        controller.openChatRooms(1);
        final ChatRoomScreen r = (ChatRoomScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(() -> num(r, "rooms") == 10 && controller.getDialog() == null && num(r, "hasMore") == 1);
        b.close();
        waitFor(() -> ((java.util.Map) get(StandIn.server, "rooms")).size() == 3);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitDialog("No rooms");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals(10, num(r, "rooms"));
    }

    @Test
    public void c_passwordRoomAndInvitation() throws Exception {
        controller.openChatRooms(3);
        ChatRoomScreen s = (ChatRoomScreen) controller.getActiveScreen();
        type(s, "nameField", "vault");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(() -> num(controller.getActiveScreen(), "page") == 4 && controller.getDialog() == null);
        // the two passwords must match
        type(s, "passwordField", "abc");
        type(s, "repeatPasswordField", "abd");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitDialog("The passwords");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(s, "repeatPasswordField", "abc");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        TextItem vault = waitForRoom("vault");
        assertTrue(vault.locked);

        // bob is refused without the password; then bob invites alice to his room
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        b.send("<iq type='set' id='e1' to='conference.messenger.example'><enter xmlns='urn:messenger:muc' room='vault' nick='bob'/></iq>");
        assertEquals("error", b.next("iq").getAttribute("type"));
        b.send("<presence to='den" + C + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        b.next("presence");
        b.send("<message to='den" + C + "'><x xmlns='http://jabber.org/protocol/muc#user'>"
                + "<invite to='alice@messenger.example'/></x></message>");
        // alice enters at once, and the room's conversation shows
        DataEvent p;
        do {
            p = b.next("presence");
        } while (!p.getAttribute("from").endsWith("/alice"));
        waitFor(() -> controller.getActiveScreen() instanceof ChatScreen
                && controller.getChatScreen().getCurrentItem() == controller.getChatScreen().findByName("den"));
        b.close();
    }

    @Test
    public void d_groupChatOfContactGroup() throws Exception {
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        final ChatRoom friends = AppController.findGroup("Friends");
        waitFor(() -> friends.getOnlineCount() == 1);
        // groups screen -> Friends -> group chat: alice enters a room and invites bob (online)
        Navigation.setSource(1);
        controller.getLauncher().setSubject(friends);
        controller.getLauncher().show();
        String room = b.next("message").getAttribute("from");
        assertTrue(room.endsWith(C));
        b.send("<presence to='" + room + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        ChatScreen chat = controller.getChatScreen();
        waitLine(chat, friends, AppController.getString((short) 215, "Bob"));
        chat.onTextEntered("hi friends");
        assertEquals("hi friends", nextBody(b));
        // back on the roster, fire on the group's row in the chats section opens its conversation
        controller.showDefaultList();
        final RosterView view = ((MainScreen) controller.getActiveScreen()).contentList;
        waitFor(() -> num(view, "rowBounds") == num(view, "items")); // painted
        view.setSelectedIndex(((Vector) get(view, "items")).indexOf(friends));
        controller.dispatchCommand(-5, Canvas.FIRE);
        assertTrue(controller.getActiveScreen() == chat && chat.getCurrentItem() == friends);
        // making another group active on the groups screen closes the chats and leaves the room
        controller.openScreen(2);
        ChatListScreen groups = (ChatListScreen) controller.getActiveScreen();
        StandIn.set(groups, "selectedIndex", ((Vector) get(groups, "rowGroups")).indexOf(AppController.findGroup("Work")));
        groups.onCommand(new MenuItem(1, "Work"));
        DataEvent p;
        do {
            p = b.next("presence");
        } while (!p.getAttribute("from").startsWith(room + "/") || !"unavailable".equals(p.getAttribute("type")));
        b.close();
    }

    /** The chat screen shows the room, the progress dialog closed. */
    private static TextItem waitForRoom(final String name) throws Exception {
        waitFor(() -> controller.getActiveScreen() instanceof ChatScreen && controller.getDialog() == null
                && name.equals(Overlay.titleOf(controller.getChatScreen().getCurrentItem())));
        return (TextItem) controller.getChatScreen().getCurrentItem();
    }

    private static String nextBody(RawClient b) throws Exception {
        MessageStanza m = (MessageStanza) b.next("message");
        return m.getFrom().endsWith("/alice") ? m.getBody() : nextBody(b);
    }

    private static void waitLine(final ChatScreen chat, final Object room, final String end) throws Exception {
        waitFor(() -> chat.getDisplayText(room).endsWith(end));
    }

    private static void waitDialog(final String start) throws Exception {
        waitFor(() -> controller.getDialog() != null && controller.getDialog().lines[0].startsWith(start));
    }

    /** What the phone's text box hands to the field. */
    private static void type(Object screen, String field, String text) {
        ((TextField) get(screen, field)).onTextEntered(text);
    }

    /** An int field, a flag (1 or 0) or the size of a Vector (-1 when null). */
    private static int num(Object o, String name) {
        Object v = get(o, name);
        if (v instanceof Vector) {
            return ((Vector) v).size();
        }
        if (v instanceof Boolean) {
            return v.equals(Boolean.TRUE) ? 1 : 0;
        }
        return v == null ? -1 : ((Integer) v).intValue();
    }
}
