package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
 * Inbox lists, entry viewer, notifications key, history and recents: alice signed in through the
 * MIDlet, bob and dave as raw clients of the stand-in server (StandIn).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListsTest {

    private static MainController controller;
    private static RawClient bob;

    @BeforeClass
    public static void signIn() throws Exception {
        controller = StandIn.start("alice", "alice1");
        StandIn.waitForRoster();
        bob = new RawClient("bob", "bob1");
        bob.send("<presence/>");
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
        StandIn.stop();
    }

    /** Two normal messages and a chat; the label counts; Inbox lists, opens, reads. */
    @Test
    public void a_inboxMessagesAreListedAndRead() throws Exception {
        bob.send("<message to='alice@messenger.example' type='normal'><body>first</body></message>");
        bob.send("<message to='alice@messenger.example'><body>second</body></message>");
        bob.send("<message to='alice@messenger.example' type='chat'><body>a chat</body></message>");
        waitFor(() -> MainController.counts[0] == 2 && MainController.lastKey != -1);
        MainScreen main = (MainScreen) controller.getActiveScreen();
        main.onAfterClose();
        assertEquals(AppController.getString((short) 463) + " (2)", row(main, 100));

        main.onCommand(new MenuItem(101, "Inbox"));
        EntryListScreen list = (EntryListScreen) controller.getActiveScreen();
        assertEquals(EntryListScreen.MODE_UNREAD, list.getListMode());
        controller.dispatchKeyPressed(MainController.leftSoftKey); // opens "first"
        assertEquals(EntryListScreen.MODE_ENTRY, ((EntryListScreen) controller.getActiveScreen()).getListMode());
        assertEquals(1, AppController.getUnreadCount(1));
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(controller.getActiveScreen() == list);
        controller.dispatchCommand(-2, Canvas.DOWN);
        controller.dispatchCommand(-5, Canvas.FIRE); // opens "second"
        assertEquals(0, AppController.getUnreadCount(1));
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
        assertEquals(0, MainController.counts[0]);
        assertEquals(AppController.getString((short) 463), row((MainScreen) controller.getActiveScreen(), 100));
    }

    /** Only the waiting chat is left, so the notifications key opens the chat. */
    @Test
    public void b_notificationsKeyOpensTheWaitingChat() throws Exception {
        waitFor(() -> MainController.counts[4] == 1 && MainController.lastKey != -1);
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(controller.getActiveScreen() instanceof ChatScreen);
        controller.showMainMenu();
    }

    /** A subscription request is listed (box 5) and opens ContactOptionsForm mode 1. */
    @Test
    public void c_pendingAuthorisationRequests() throws Exception {
        RawClient dave = new RawClient("dave", "dave1");
        dave.send("<presence to='alice@messenger.example' type='subscribe'/>");
        waitFor(() -> AppController.getPendingRequestCount() == 1);
        controller.openList(5, true);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals(1, ((ContactOptionsForm) controller.getActiveScreen()).getMode());
        dave.close();
        controller.showMainMenu();
    }

    /** The three branches of showItemMenu follow the counters. */
    @Test
    public void d_showItemMenuBranches() throws Exception {
        MainScreen main = MainScreen.getInstance();
        controller.showMainMenu();
        int[] saved = MainController.counts.clone();
        try {
            setCounts(new int[] {2, 0, 0, 0, 0, 0, 0});
            main.showItemMenu(false); // one category, several: its list
            assertEquals(EntryListScreen.MODE_ALL, ((EntryListScreen) controller.getActiveScreen()).getListMode());
            controller.showMainMenu();
            setCounts(new int[] {1, 0, 0, 0, 0, 0, 0});
            main.showItemMenu(false); // one item: opened
            assertEquals(EntryListScreen.MODE_ENTRY, ((EntryListScreen) controller.getActiveScreen()).getListMode());
            controller.showMainMenu();
            setCounts(new int[] {1, 0, 0, 0, 1, 0, 0});
            main.showItemMenu(false); // several categories: the chooser
            assertTrue(main.secondaryOpen);
            main.secondaryOpen = false;
        } finally {
            setCounts(saved);
        }
    }

    /** History clears (at most 25 kept). */
    @Test
    public void e_historyClearsAndKeepsAtMost25() throws Exception {
        MainScreen main = MainScreen.getInstance();
        assertTrue(AppController.getHistory().size() > 0); // bob's chat line
        main.onCommand(new MenuItem(32, "Clear history"));
        assertEquals(0, AppController.getHistory().size());
        for (int i = 0; i < 30; i++) {
            AppController.getHistory().putLimited("u" + i + "@messenger.example", "line");
        }
        assertEquals(25, AppController.getHistory().size());
        // a second line from a contact already kept evicts no one
        AppController.getHistory().putLimited("u29@messenger.example", "again");
        assertEquals(25, AppController.getHistory().size());
        AppController.clearHistory();
    }

    /** Menu rows 108 and 102: a new message goes out as a normal message and is listed as sent. */
    @Test
    public void f_newMessageIsSentAndListed() throws Exception {
        controller.showMainMenu();
        ((MainScreen) controller.getActiveScreen()).onCommand(new MenuItem(108, "New message"));
        EntryListScreen pick = (EntryListScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.leftSoftKey); // the first contact: bob
        pick.onTextEntered("by post");
        MessageStanza m = (MessageStanza) bob.next("message");
        assertEquals("by post", m.getBody());
        assertEquals(1, m.getType());
        ((MainScreen) controller.getActiveScreen()).onCommand(new MenuItem(102, "Sent"));
        Vector sent = AppController.getEntries(2, false);
        assertEquals(1, sent.size());
        assertEquals("bob@messenger.example", ((AppController) sent.elementAt(0)).sender);
    }

    /** The chooser (list mode 3) opens its menu with the right key; Done hands over the checks. */
    @Test
    public void g_chooserMenuOnTheRightKey() throws Exception {
        AppController[] entries = { new AppController("x", false, "X", null, "x") };
        controller.showEntryList(8, entries);
        EntryListScreen chooser = (EntryListScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(chooser.menuOpen);
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertFalse(chooser.menuOpen);
    }

    /** A chat that arrives behind another screen is counted back on the roster; read, it is not. */
    @Test
    public void h_chatArrivingBehindAnotherScreen() throws Exception {
        controller.showDefaultList();
        controller.showScreen(27);
        bob.send("<message to='alice@messenger.example' type='chat'><body>behind</body></message>");
        waitFor(() -> MainController.getUnreadChatCount() == 1);
        controller.showMainMenu();
        assertEquals(1, MainController.counts[4]);
        controller.showUnreadChat();
        controller.showMainMenu();
        assertEquals(0, MainController.counts[4]);
    }

    private static void setCounts(int[] c) {
        System.arraycopy(c, 0, MainController.counts, 0, c.length);
        MainController.lastKey = 1;
    }

    /** The label of the main menu row with that command. */
    private static String row(MainScreen main, int command) throws Exception {
        MenuItem[] items = (MenuItem[]) StandIn.get(main, "options");
        for (int i = 0; i < items.length; i++) {
            if (items[i].scrollIndex == command) {
                return items[i].getText();
            }
        }
        return null;
    }
}
