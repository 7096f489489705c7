/*
 * Drives one-to-one chat through the MIDlet's controller while the test reads what bob, a
 * RawClient, receives with next(...). The tests run in name order and share state: the controller,
 * bob's connection, his Buddy b, the chat screen and the roster rows. Each test therefore starts
 * where the one before stopped; for example, b_ uses the chat that a_ opened and d_ closes it.
 * Keys and pointer events go through the controller's dispatch methods. Text boxes are answered by
 * calling TextInput.commandAction directly, and the roster's private row lists are read by
 * reflection through StandIn.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.waitFor;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Buddy;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import unnamed.StandIn.RawClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One-to-one chat and the roster around it (chats section, recents, offline contacts): alice signs
 * in through the MIDlet against the stand-in server; bob is a plain XMPP client of the test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * Set once in signIn and shared by every test; none of them resets it.
     */
    private static MainController controller;
    private static RawClient bob;
    private static Buddy b;

    @BeforeClass
    public static void signIn() throws Exception {
        controller = StandIn.start("alice", "alice1");
        // Waits for the roster to arrive and for any dialog to close, so that later key events
        // reach the roster rows.
        waitFor(() -> AppController.getContacts().length > 0 && controller.getDialog() == null);
        bob = new RawClient("bob", "bob1");
        bob.send("<presence/>");
        b = AppController.findContact("bob@messenger.example");
        // Waits for b's status to move off 5, which shows that bob's first presence has been
        // applied before any test runs.
        waitFor(() -> b.getStatus() != 5);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Bob's connection is closed before the server it talks to is stopped.
        bob.close();
        StandIn.stop();
    }

    @Test
    public void a_openChatFromContactMenuAndSend() throws Exception {
        // the roster: Me, (the empty chats section), the Contacts header, Bob, Carol
        controller.dispatchCommand(-2, Canvas.DOWN);
        controller.dispatchCommand(-2, Canvas.DOWN);
        controller.dispatchCommand(-5, Canvas.FIRE); // Bob's menu
        controller.dispatchCommand(-5, Canvas.FIRE); // its first row: Chat
        ChatScreen chat = (ChatScreen) controller.getActiveScreen();
        assertSame(b, chat.getCurrentItem());

        type(chat, "");                 // an empty input sends nothing
        type(chat, "1 < 2 & 'x' \"y\" é"); // escaped once on the way
        type(chat, "second line");
        // The empty input sent nothing, so the first message bob reads is the escaped one; its
        // body arrives decoded back to the typed text.
        MessageStanza m = (MessageStanza) bob.next("message");
        assertEquals("1 < 2 & 'x' \"y\" é", m.getBody());
        assertEquals("chat", m.getAttribute("type"));
        assertEquals(11, m.getChatState());
        assertEquals("second line", ((MessageStanza) bob.next("message")).getBody());
        // The chat shows the last line sent as b's display text.
        assertEquals("second line", chat.getDisplayText(b));
        backOnCanvas();
    }

    @Test
    public void b_receiveReplyAndComposing() throws Exception {
        final ChatScreen chat = controller.getChatScreen();
        bob.send("<message to='alice@messenger.example' type='chat'><composing"
                + " xmlns='http://jabber.org/protocol/chatstates'/></message>");
        // String 221 is formatted with bob's display name; the chat shows it while his composing
        // state is the last one received.
        waitFor(() -> chat.getDisplayText(b).equals(AppController.getString((short) 221, b.getDisplayName())));
        bob.send("<message to='alice@messenger.example' type='chat'><body>hi &lt;alice&gt; &amp;amp;</body><active"
                + " xmlns='http://jabber.org/protocol/chatstates'/></message>");
        // "&amp;amp;" is decoded once by the reader, so the chat shows "&amp;" and not "&".
        waitFor(() -> chat.getDisplayText(b).endsWith("hi <alice> &amp;"));
        assertFalse("read: it is on screen", b.hasMessages());
        // composing goes out once bob showed chat states
        controller.dispatchCommand(-5, Canvas.FIRE);
        // FIRE opens the text box, and that alone sends a composing state to bob.
        assertEquals(12, ((MessageStanza) bob.next("message")).getChatState());
        ((TextInput) waitForInput()).commandAction(new Command("Cancel", Command.CANCEL, 2), null);
        backOnCanvas();
    }

    @Test
    public void c_quickTextAndEmoticon() throws Exception {
        ChatScreen chat = controller.getChatScreen();
        // A row with id 20 at index 1 is built by hand and handed to the chat, which sends ":)" to
        // bob.
        MenuItem row = new MenuItem(20, "Smile");
        row.index = 1;
        chat.onCommand(row);
        assertEquals(":)", ((MessageStanza) bob.next("message")).getBody());
        controller.showPrompt(2, chat);
        // The body sent is string 910 from the table, not the row's label "Hi!", so the text comes
        // from the id.
        controller.onItemChosen(new MenuItem(910, "Hi!"));
        assertEquals(AppController.getString((short) 910), ((MessageStanza) bob.next("message")).getBody());
    }

    @Test
    public void d_backToRosterThenUnreadThenClose() throws Exception {
        // The right soft key returns to the roster, but the chat screen is kept open in the
        // background.
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
        assertNotNull(controller.getChatScreen());
        bob.send("<message to='alice@messenger.example' type='chat'><body>are you there?</body><active"
                + " xmlns='http://jabber.org/protocol/chatstates'/></message>");
        waitFor(() -> b.hasMessages());
        assertEquals(1, MainController.getUnreadChatCount());
        assertTrue(controller.hasUnreadChats());
        // Opening the unread chat clears b's unread flag.
        controller.showUnreadChat();
        ChatScreen chat = (ChatScreen) controller.getActiveScreen();
        assertFalse(b.hasMessages());
        // Closing the chat sends bob one more message, carrying chat state 15 and no text, and
        // drops the chat screen.
        chat.onCommand(new MenuItem(2, "Close chat"));
        MessageStanza gone = (MessageStanza) bob.next("message");
        assertEquals(15, gone.getChatState());
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
        assertEquals(null, controller.getChatScreen());
    }

    @Test
    public void e_oneOffMessage() throws Exception {
        MainScreen main = (MainScreen) controller.getActiveScreen();
        main.setSelectedObject(b);
        // Command 91 acts on the selected object set just before; the one-off message goes out
        // with type "normal", not "chat".
        main.onCommand(new MenuItem(91, "Send message"));
        TextInput input = (TextInput) waitForInput();
        input.setString("one-off");
        input.commandAction(new Command("Ok", Command.OK, 1), input);
        MessageStanza m = (MessageStanza) bob.next("message");
        assertEquals("one-off", m.getBody());
        assertEquals("normal", m.getAttribute("type"));
        backOnCanvas();
    }

    @Test
    public void f_recentsShownAndHidden() throws Exception {
        MainScreen main = (MainScreen) controller.getActiveScreen();
        main.onCommand(new MenuItem(117, "Show"));
        // Bob wrote in d_ and his chat is closed, so the shown section lists him: row 1 is its
        // header, row 2 is Bob.
        assertEquals("Chats (1)", label(1)); // bob wrote, his chat is closed
        assertSame(b, rows().elementAt(2));
        main.onCommand(new MenuItem(118, "Hide"));
        assertEquals(5, rows().size()); // Me, the hidden section, Contacts, Bob, Carol
    }

    @Test
    public void g_offlineContactsHiddenAndShown() throws Exception {
        MainScreen main = (MainScreen) controller.getActiveScreen();
        Buddy carol = AppController.findContact("carol@messenger.example");
        // The same id 114 hides and then shows the offline contacts; the label is only text for
        // the test.
        main.onCommand(new MenuItem(114, "Hide offline contacts"));
        assertFalse(rows().contains(carol));
        assertTrue(rows().contains(b));
        main.onCommand(new MenuItem(114, "Show offline contacts"));
        assertTrue(rows().contains(carol));
    }

    @Test
    public void h_chatsSectionCollapsesAndExpands() throws Exception {
        bob.send("<message to='alice@messenger.example' type='chat'><body>back</body></message>");
        // The new message puts bob back in the chats section, which makes six rows.
        waitFor(() -> b.hasMessages() && rows().size() == 6);
        assertEquals("Chats (1)", label(1));
        // The keys end with FIRE on the chats header, which collapses the section; the second FIRE
        // below expands it again.
        controller.dispatchCommand(-3, Canvas.LEFT);
        controller.dispatchCommand(-2, Canvas.DOWN);
        controller.dispatchCommand(-5, Canvas.FIRE);
        assertEquals(5, rows().size()); // the chat row is hidden, the header stays
        assertEquals("Chats (1)", label(1));
        controller.dispatchCommand(-5, Canvas.FIRE);
        assertSame(b, rows().elementAt(2));
    }

    @Test
    public void i_tapOnAContactRowOpensNoMenuAHoldDoes() throws Exception {
        MainScreen main = (MainScreen) controller.getActiveScreen();
        // rowBounds gets one entry per row only once the list has been painted, so equal sizes
        // mean the hit areas are ready.
        waitFor(() -> bounds().size() == rows().size()); // painted
        // Bob has a row both under Chats and under Contacts; lastIndexOf picks the Contacts one.
        HitArea row = row(rows().lastIndexOf(b)); // in the Contacts group
        int x = row.getLeft() + 5, y = row.getTop() + 5;
        controller.handlePointerPressed(x, y);
        controller.handlePointerReleased(x, y);
        // The sleep lasts longer than a hold, so a tap that was already released must have opened
        // no menu.
        Thread.sleep(1200);
        assertFalse(menuOpen(main));
        // After UP another row is selected; a press held on bob's row still opens bob's own menu,
        // as the label check shows.
        controller.dispatchCommand(-1, Canvas.UP); // another row selected: the hold picks its own
        controller.handlePointerPressed(x, y);
        waitFor(() -> menuOpen(main));
        assertEquals("Bob", StandIn.get(main.getDialogStack().peek(), "label"));
        controller.handlePointerReleased(x, y);
    }

    @Test
    public void j_fireOnARowDraggedOutOfViewScrollsBackToIt() throws Exception {
        final MainScreen main = (MainScreen) controller.getActiveScreen();
        RawClient carol = new RawClient("carol", "carol1");
        carol.send("<message to='alice@messenger.example' type='chat'><body>hi</body></message>");
        // Me, Chats (2), Bob, Carol, Contacts, Bob, Carol: longer than the view
        waitFor(() -> rows().size() == 7 && bounds().size() == 7);
        // The lower edge of the view, read by reflection and kept fixed for the checks below.
        final int bottom = ((Integer) StandIn.get(main.contentList, "viewBottom")).intValue();
        controller.dispatchCommand(-4, Canvas.RIGHT); // the last row: the list scrolls to its end
        waitFor(() -> row(6).getBottom() <= bottom);
        // a drag pulls the list down by 50 px and the last row out of view; FIRE brings it back
        int x = row(5).getLeft() + 5, y = row(5).getBottom() - 4;
        controller.handlePointerPressed(x, y);
        controller.handlePointerDragged(x, y + 50);
        controller.handlePointerReleased(x, bottom + 5);
        waitFor(() -> row(6).getBottom() > bottom);
        controller.dispatchCommand(-5, Canvas.FIRE);
        // FIRE acts on the selected last row, scrolls it back into view and opens Carol's menu.
        waitFor(() -> menuOpen(main) && row(6).getBottom() <= bottom);
        assertEquals("Carol", StandIn.get(main.getDialogStack().peek(), "label"));
        // The right soft key closes the menu before Carol disconnects.
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        carol.close();
    }

    @Test
    public void k_statusTextScrollsOnOneTimerAtATime() throws Exception {
        bob.send("<presence><status>gone fishing at the lake until Monday</status></presence>");
        waitFor(() -> b.getStatusMessage() != null && b.getStatusMessage().startsWith("gone"));
        controller.dispatchCommand(-1, Canvas.UP); // bob's row in Contacts
        // the text scrolls to its tail, then waits on a one-shot timer; paints meanwhile add none
        waitFor(() -> StandIn.get(RosterView.class, "textTimer") != null);
        // Ten repaints may add at most one Timer thread, so painting does not start a new timer
        // each time while the text waits.
        int before = timers();
        for (int i = 0; i < 10; i++) {
            controller.repaintCanvas();
            Thread.sleep(30);
        }
        assertTrue(timers() <= before + 1);
    }

    private static int timers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number, so this counts
            // every live timer in the process.
            if (t.isAlive() && t.getName().startsWith("Timer-")) {
                n++;
            }
        }
        return n;
    }

    private static Vector bounds() {
        return (Vector) StandIn.get(((MainScreen) controller.getActiveScreen()).contentList, "rowBounds");
    }

    private static HitArea row(int i) {
        return (HitArea) bounds().elementAt(i);
    }

    private static boolean menuOpen(MenuScreen screen) {
        return screen.getDialogStack() != null && !screen.getDialogStack().empty();
    }

    /** The roster's rows. */
    private static Vector rows() {
        // The row list is private to the content list, so it is read by reflection.
        return (Vector) StandIn.get(((MainScreen) controller.getActiveScreen()).contentList, "items");
    }

    private static String label(int row) {
        // Row i must be a Contact; for a section header its context label holds the text, such as
        // "Chats (1)".
        return ((Contact) rows().elementAt(row)).getContext().label;
    }

    /** FIRE on the chat, then the text and Ok in the text box. */
    private static void type(ChatScreen chat, String text) throws Exception {
        // FIRE on the chat opens a TextInput; setting its string and sending Ok sends the text as
        // the user would.
        controller.dispatchCommand(-5, Canvas.FIRE);
        TextInput input = (TextInput) waitForInput();
        input.setString(text);
        input.commandAction(new Command("Ok", Command.OK, 1), input);
    }

    private static void backOnCanvas() throws Exception {
        // The text box has been dismissed once the display shows the controller's canvas again.
        waitFor(() -> display().getCurrent() == controller.getCanvas());
    }

    private static Object waitForInput() throws Exception {
        waitFor(() -> display().getCurrent() instanceof TextInput);
        return display().getCurrent();
    }

    private static Display display() {
        // The MIDlet instance is read from its static field "instance" so that its Display can be
        // fetched.
        return Display.getDisplay((Nimbuzz) StandIn.get(Nimbuzz.class, "instance"));
    }
}
