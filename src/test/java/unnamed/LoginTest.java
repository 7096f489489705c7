package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.waitFor;

import com.nimbuzz.model.roster.Buddy;

import unnamed.StandIn.RawClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Signs in as alice through the MIDlet against the stand-in server, with bob as a second session
 * (a plain XMPP client of the test): roster, presence both ways, a message, status, log off, a
 * refused password, and the server away for a while.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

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
    public void a_rosterAndPresenceBetweenTwoSessions() throws Exception {
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
        final Buddy bob = AppController.findContact("bob@messenger.example");
        assertNotNull(bob);
        assertEquals(5, bob.getStatus());
        assertEquals(2, AppController.findGroup("Friends").getCount());
        assertEquals(1, AppController.findGroup("Work").getCount());

        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence><show>dnd</show><status>busy here</status></presence>");
        waitFor(() -> bob.getStatus() == 4);
        assertEquals("busy here", bob.getStatusMessage());
        // alice's presence reached bob when he came online
        assertEquals("alice@messenger.example", bare(b.next("presence").getAttribute("from")));

        // Me row -> Status -> Away: the presence goes out with its show
        MenuItem away = new MenuItem(84, "Away");
        away.index = 1;
        ((MainScreen) controller.getActiveScreen()).onCommand(away);
        assertEquals("away", ((Presence) b.next("presence")).getShow());

        b.send("<presence type='unavailable'/>");
        waitFor(() -> bob.getStatus() == 5);

        controller.logOff();
        b.close();
    }

    @Test
    public void b_logOffThenRefusedPassword() throws Exception {
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        AppController.getCurrentUser().password = "wrong";
        // choosing a status while logged off signs in again
        MenuItem online = new MenuItem(84, "Online");
        online.index = 0;
        ((MainScreen) controller.getActiveScreen()).onCommand(online);
        waitFor(() -> {
            MenuItem d = controller.getDialog();
            return d != null && d.lines != null && AppController.getString((short) 901).startsWith(d.lines[0]);
        });
        assertEquals(5, AppController.findContact("bob@messenger.example").getStatus());
        b.close();
        // refused, the program is logged off: a status choice tries again
        assertEquals(5, AppController.getSelf().status);
        AppController.getCurrentUser().password = "alice1";
        ((MainScreen) controller.getActiveScreen()).onCommand(online);
        StandIn.waitForRoster();
    }

    @Test
    public void c_serverAwayLongerThanOneRetry() throws Exception {
        final Buddy bob = AppController.findContact("bob@messenger.example");
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        waitFor(() -> bob.getStatus() == 1);
        ReconnectTimer.delay = 200;
        StandIn.stop();
        waitFor(() -> bob.getStatus() == 5);
        // a message written meanwhile waits; a flush that cannot send it yet ends and keeps it
        AppController.getSession().sendChatMessage("bob@messenger.example", "while away");
        Thread flush = new Thread(() -> AppController.getSession().flushPendingStanzas());
        flush.setDaemon(true);
        flush.start();
        flush.join(2000);
        assertFalse("the flush ends", flush.isAlive());
        Thread.sleep(1000); // retries fail while the server is away
        StandIn.startServer();
        b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        // alice signed in again, has bob's presence and sent what waited
        waitFor(() -> bob.getStatus() == 1);
        assertEquals("while away", ((MessageStanza) b.next("message")).getBody());
        b.close();
    }

    private static String bare(String jid) {
        return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
    }
}
