package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.waitFor;

import com.nimbuzz.model.roster.Buddy;

import java.net.ServerSocket;
import java.util.Vector;

import unnamed.StandIn.RawClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The HTTP transport through the MIDlet against the stand-in server: alice signs in over BOSH
 * (transport setting 2) and a socket client (bob) sees her presence and message and she sees his;
 * then, with the socket port closed, the connection test falls back to BOSH with its notice; a
 * wrong BOSH address ends in the failure notice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoshTest {

    private static MainController controller;

    @BeforeClass
    public static void signIn() throws Exception {
        StandIn.startServer();
        StandIn.properties("alice", "alice1", "bosh", "http://127.0.0.1:" + StandIn.port + "/http-bind/",
                "transport", "2");
        controller = StandIn.launch();
        StandIn.waitForRoster();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    @Test
    public void a_signInOverBoshAndChatWithASocketClient() throws Exception {
        assertEquals(2, AppController.getSession().getTransportType());
        final Buddy bob = AppController.findContact("bob@messenger.example");
        assertNotNull(bob);
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence><show>dnd</show></presence>");
        waitFor(() -> bob.getStatus() == 4);
        assertTrue(b.next("presence").getAttribute("from").startsWith("alice@messenger.example/"));
        AppController.getSession().sendChat(bob, "over <http>", 11, false);
        assertEquals("over <http>", ((MessageStanza) b.next("message")).getBody());
        controller.logOff();
        assertEquals("unavailable", b.next("presence").getAttribute("type"));
        b.close();
    }

    @Test
    public void b_closedSocketPortFallsBackToBosh() throws Exception {
        controller.transport = 1;
        SessionManager.serverPort = closedPort();
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        Vector texts = watchDialogs();
        chooseOnline();
        // alice's presence after her roster: signed in
        assertTrue(b.next("presence").getAttribute("from").startsWith("alice@messenger.example/"));
        assertTrue(texts.toString(), texts.contains(text(403)));
        assertEquals(2, AppController.getSession().getTransportType());
        waitFor(() -> controller.getDialog() == null);
        controller.logOff();
        b.close();
    }

    @Test
    public void c_wrongBoshAddressEndsInTheFailureNotice() throws Exception {
        StandIn.set(SessionManager.class, "boshUrl", "http://127.0.0.1:" + closedPort() + "/http-bind/");
        chooseOnline();
        waitFor(() -> text(902).equals(shown()));
    }

    private static void chooseOnline() {
        MenuItem online = new MenuItem(84, "Online");
        online.index = 0;
        ((MainScreen) controller.getActiveScreen()).onCommand(online);
    }

    /** The text of the dialog shown (its wrapped lines, without white space), or null. */
    private static String shown() {
        MenuItem d = controller.getDialog();
        if (d == null || d.lines == null) {
            return null;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < d.lines.length; i++) {
            b.append(d.lines[i]);
        }
        return b.toString().replaceAll("\\s", "");
    }

    private static String text(int id) {
        return AppController.getString((short) id).replaceAll("\\s", "");
    }

    private static int closedPort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Records every dialog text shown from now on (the fallback notice is up only briefly). */
    private static Vector watchDialogs() {
        final Vector texts = new Vector();
        Thread t = new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < end && !texts.contains(text(403))) {
                    String t = shown();
                    if (t != null && !texts.contains(t)) {
                        texts.addElement(t);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return texts;
    }
}
