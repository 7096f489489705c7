package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.get;
import static unnamed.StandIn.waitFor;

import com.nimbuzz.model.roster.Buddy;

import java.util.Vector;

import unnamed.StandIn.RawClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Signs in as dave (empty roster) through the MIDlet against the stand-in server; alice, bob and
 * carol are plain XMPP clients of the test. Add contact with its name checks, authorisation
 * requests (one after the other), recommend, rename, contact groups, remove.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

    /**
     * Used both to find alice in dave's roster and to match the jid attribute of the refetched
     * roster items.
     */
    private static final String ALICE = "alice@messenger.example";
    private static MainController app;
    private static RawClient alice;

    @BeforeClass
    public static void signIn() throws Exception {
        app = StandIn.start("dave", "dave1");
        // The tests need the main screen with no dialog over it and a connected session before any
        // command is sent.
        waitFor(() -> app.getActiveScreen() instanceof MainScreen && app.getDialog() == null
                && AppController.getSession() != null && AppController.getSession().isConnected());
        Thread.sleep(300);
        alice = new RawClient("alice", "alice1");
        // Alice becomes available before any test reads the presence stanzas that reach her
        // session.
        alice.send("<presence/>");
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    @Test
    public void a_addContactChecksThenRequestAndAnswer() throws Exception {
        ((MainScreen) app.getActiveScreen()).onCommand(new MenuItem(52, "Add"));
        ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        // Add opens the form in mode 2, and FIRE on the service row moves it to mode 3, where
        // usernameField is edited.
        assertEquals(2, form.getMode());
        app.dispatchCommand(-5, 8); // the default service row
        assertEquals(3, form.getMode());
        app.dispatchKeyPressed(MainController.leftSoftKey); // empty name
        // The form itself refuses the input, so nothing is sent: an empty name gives string 244
        // and a name with a space gives 245.
        assertDialog(AppController.getString((short) 244));
        app.closeDialogs();
        ((TextField) get(form, "usernameField")).setText("a b");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertDialog(AppController.getString((short) 245));
        app.closeDialogs();
        ((TextField) get(form, "usernameField")).setText("alice");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        // A valid name returns to the main screen with notice 858 and sends alice a subscribe
        // presence.
        assertTrue(app.getActiveScreen() instanceof MainScreen);
        assertDialog(AppController.getString((short) 858));
        app.closeDialogs();
        Presence p = (Presence) alice.next("presence");
        assertEquals("subscribe", p.getAttribute("type"));

        // alice accepts and asks back: dave has her in the roster and a waiting request
        alice.send("<presence to='dave@messenger.example' type='subscribed'/>");
        alice.send("<presence to='dave@messenger.example' type='subscribe'/>");
        // Both are needed: her subscribed puts alice in the roster, and her subscribe adds the one
        // pending request.
        waitFor(() -> AppController.getPendingRequestCount() == 1 && AppController.findContact(ALICE) != null);
        // the footer's authorisation entry opens the request; Accept
        app.showMainMenu();
        ((MainScreen) app.getActiveScreen()).showItemMenu(false);
        // With the single request, showItemMenu opens it straight in mode 1, where the left soft
        // key accepts.
        form = (ContactOptionsForm) app.getActiveScreen();
        assertEquals(1, form.getMode());
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals("subscribed", nextSubscription(alice));
        assertEquals(0, AppController.getPendingRequestCount());
        assertTrue(app.getActiveScreen() instanceof MainScreen);
        // Waits for the roster entry to reach presenceType 3 once both sides have subscribed.
        waitFor(() -> AppController.findContact(ALICE).presenceType == 3);

        // a duplicate is refused with its display name
        app.openContactScreen(2, null);
        form = (ContactOptionsForm) app.getActiveScreen();
        app.dispatchCommand(-5, 8);
        ((TextField) get(form, "usernameField")).setText("alice");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        // The refusal text is string 242 formatted with alice's current display name.
        assertDialog(AppController.getString((short) 242, AppController.findContact(ALICE).getDisplayName()));
        app.closeDialogs();
        // Returns to the main menu, since later tests begin there.
        app.showMainMenu();
    }

    @Test
    public void b_severalRequestsAnsweredOneAfterTheOther() throws Exception {
        RawClient bob = new RawClient("bob", "bob1");
        RawClient carol = new RawClient("carol", "carol1");
        bob.send("<presence/>");
        carol.send("<presence/>");
        bob.send("<presence to='dave@messenger.example' type='subscribe'/>");
        carol.send("<presence to='dave@messenger.example' type='subscribe'/>");
        // Both requests must be waiting before either is answered, so the one-after-the-other path
        // is taken.
        waitFor(() -> AppController.getPendingRequestCount() == 2);
        Vector waiting = AppController.getPendingRequests();
        // The order of the pending vector is not fixed here, so bob's entry is picked by its JID.
        Buddy first = (Buddy) waiting.elementAt(0);
        if (!first.matchesJid("bob@messenger.example")) {
            first = (Buddy) waiting.elementAt(1);
        }
        app.openContact(1, first, true);
        app.dispatchKeyPressed(MainController.rightSoftKey); // deny bob
        assertEquals("unsubscribed", nextSubscription(bob));
        ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        // Denying bob leaves the form open in mode 1 for the next request instead of going back to
        // the main screen.
        assertEquals(1, form.getMode()); // carol's request follows
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals("subscribed", nextSubscription(carol));
        assertTrue(app.getActiveScreen() instanceof MainScreen);
        // The denied sender gets no roster entry, while the accepted one does.
        assertNull(AppController.findContact("bob@messenger.example"));
        assertNotNull(AppController.findContact("carol@messenger.example"));
        bob.close();
        carol.close();
    }

    @Test
    public void c_recommendGoesToEachTickedContact() throws Exception {
        // Mode 5 recommends the given contact, here carol, to the contacts ticked in the selection
        // list.
        app.openContactScreen(5, AppController.findContact("carol@messenger.example"));
        ((SelectionList) get(app.getActiveScreen(), "selectionList")).setChecked(0, true); // alice
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertDialog(AppController.getString((short) 247));
        app.closeDialogs();
        DataEvent offer = alice.next("message");
        assertEquals(ALICE, offer.getAttribute("to"));
        // The offer carries roster items; those marked add must start with carol's JID.
        Buddy[] offered = MainController.filterItems(MainController.getRosterItems(offer), "add");
        assertEquals("carol@messenger.example", offered[0].jid);
        app.showMainMenu();
    }

    @Test
    public void d_renameGroupsAndRemoveKeptByServer() throws Exception {
        Buddy a = AppController.findContact(ALICE);
        app.openContactScreen(4, a);
        ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        ((TextField) get(form, "statusField")).setText("Ally");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals("Ally", a.getDisplayName());
        // The server stored the new name and no groups.
        assertEquals("Ally|", refetch());

        // groups screen: create "Pals" with alice, rename it, delete it
        app.openScreen(2);
        ChatListScreen groups = (ChatListScreen) app.getActiveScreen();
        groups.onCommand(new MenuItem(2, "New"));
        // Entering string 328 as the name is refused with dialog 333, and no group is made.
        groups.onTextEntered(AppController.getString((short) 328));
        assertDialog(AppController.getString((short) 333));
        // createWithAlice closes that dialog first.
        createWithAlice(groups, "Pals");
        assertEquals("Ally|Pals", refetch());
        assertNotNull(AppController.findGroup("Pals"));

        rename(groups, "Pals", "Mates");
        assertEquals("Ally|Mates", refetch());

        // alice in a second group: deleting one keeps the other, and a later rename sends only it
        app.openScreen(2);
        createWithAlice(groups, "Crew");
        // Alice's groups come back in the order they were made.
        assertEquals("Ally|Mates,Crew", refetch());
        delete(groups, "Mates");
        assertEquals("Ally|Crew", refetch());
        assertNull(AppController.findGroup("Mates"));
        rename(groups, "Crew", "Gang");
        assertEquals("Ally|Gang", refetch());
        delete(groups, "Gang");
        assertEquals("Ally|", refetch());

        // remove: confirmed, the row goes and alice is told
        app.showMainMenu();
        MainScreen main = (MainScreen) app.getActiveScreen();
        main.setSelectedObject(AppController.findContact(ALICE));
        // Options runs first and its dialog is closed before Remove is chosen.
        main.onCommand(new MenuItem(16, "Options"));
        app.closeDialogs();
        main.onCommand(new MenuItem(19, "Remove"));
        // Confirming with 7 removes alice, which sends her an unsubscribe and drops her from the
        // server roster.
        main.onDialogConfirmed(7);
        assertDialog(AppController.getString((short) 861));
        assertNull(AppController.findContact(ALICE));
        assertEquals("unsubscribe", nextSubscription(alice));
        assertNull(refetch());
    }

    // ---- helpers

    /** alice's item in dave's roster as a new sign-in gets it: "name|group,group". */
    private static String refetch() throws Exception {
        // Gives the server time to apply the client's last roster change before it is read.
        Thread.sleep(300);
        RawClient dave = new RawClient("dave", "dave1");
        dave.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
        // The first iq reply answers the roster get, and its query children are the roster items.
        Vector items = dave.next("iq").findChild("query").getChildren();
        dave.close();
        for (int i = 0; i < items.size(); i++) {
            DataEvent item = (DataEvent) items.elementAt(i);
            if (ALICE.equals(item.getAttribute("jid"))) {
                // String.valueOf turns a missing name into the text null, so the name part is
                // always present.
                StringBuffer sb = new StringBuffer(String.valueOf(item.getAttribute("name"))).append('|');
                Vector g = item.getChildren();
                // An item with no group children gives just "name|". Several groups give
                // "name|a,b".
                for (int j = 0; g != null && j < g.size(); j++) {
                    sb.append(j > 0 ? "," : "").append(((DataEvent) g.elementAt(j)).getText());
                }
                return sb.toString();
            }
        }
        return null;
    }

    private static void select(ChatListScreen groups, String name) throws Exception {
        // The groups screen's rowGroups hold Contact rows, and the match is selected by writing
        // selectedIndex directly.
        Vector rows = (Vector) get(groups, "rowGroups");
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(((Contact) rows.elementAt(i)).name)) {
                StandIn.set(groups, "selectedIndex", Integer.valueOf(i));
                return;
            }
        }
        // Fails the test at once when no row has that name.
        throw new AssertionError("no group " + name);
    }

    /** The groups screen's New: the named group, with alice ticked. */
    private static void createWithAlice(ChatListScreen groups, String name) throws Exception {
        app.closeDialogs();
        groups.onCommand(new MenuItem(2, "New"));
        groups.onTextEntered(name);
        SelectionList list = (SelectionList) get(groups, "selectionList");
        // Alice's index in getContacts(false) is taken as her row in the selection list.
        list.setChecked(AppController.getContacts(false).indexOf(AppController.findContact(ALICE)), true);
        app.dispatchKeyPressed(MainController.leftSoftKey);
    }

    private static void rename(ChatListScreen groups, String name, String to) throws Exception {
        app.openScreen(2);
        select(groups, name);
        // Rename asks for text, and onTextEntered supplies the new name.
        groups.onCommand(new MenuItem(13, "Rename"));
        groups.onTextEntered(to);
    }

    /** The groups screen's Delete on the named group, confirmed. */
    private static void delete(ChatListScreen groups, String name) throws Exception {
        app.openScreen(2);
        select(groups, name);
        groups.onCommand(new MenuItem(14, "Delete"));
        // Confirms the delete question with the same code 7 used for removal.
        groups.onDialogConfirmed(7);
    }

    private static String nextSubscription(RawClient c) throws Exception {
        // Skips presences without a type and unavailable ones, so only subscription answers are
        // returned. It blocks for as long as next waits.
        while (true) {
            String type = c.next("presence").getAttribute("type");
            if (type != null && !"unavailable".equals(type)) {
                return type;
            }
        }
    }

    private static void assertDialog(String text) {
        MenuItem d = app.getDialog();
        assertNotNull("no dialog", d);
        StringBuffer shown = new StringBuffer();
        // Trims each dialog line and joins them with single spaces, so a wrapped text compares
        // with the whole string. A dialog with no lines compares as an empty string.
        for (int i = 0; d.lines != null && i < d.lines.length; i++) {
            shown.append(i > 0 ? " " : "").append(d.lines[i].trim());
        }
        assertEquals(text, shown.toString());
    }
}
