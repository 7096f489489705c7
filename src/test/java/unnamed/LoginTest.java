package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.model.roster.Buddy;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Signs in as alice through the MIDlet against the stand-in server, with bob as a second session
 * (a plain XMPP client of the test): roster, presence both ways, a message, status, log off, and a
 * refused password.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    private static Object server;
    private static int port;
    private static MainController controller;

    @BeforeClass
    public static void signIn() throws Exception {
        server = Class.forName("ChatServer").getConstructor(int.class, String.class)
                .newInstance(0, "stubs/accounts.txt");
        port = ((Integer) server.getClass().getMethod("getPort").invoke(server)).intValue();
        System.setProperty("messenger.host", "127.0.0.1");
        System.setProperty("messenger.port", String.valueOf(port));
        System.setProperty("messenger.user", "alice");
        System.setProperty("messenger.password", "alice1");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "com.nimbuzz.Nimbuzz"});
        waitFor(new Condition() {
            boolean met() {
                return MainController.getInstance() != null
                        && MainController.getInstance().getActiveScreen() instanceof LanguageScreen;
            }
        });
        controller = MainController.getInstance();
        controller.dispatchKeyPressed(MainController.leftSoftKey); // Ok: language saved
        controller.dispatchKeyPressed(MainController.leftSoftKey); // the notice: go on to sign in
        waitFor(new Condition() {
            boolean met() {
                return AppController.getContacts().length == 2 && controller.getDialog() == null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.getClass().getMethod("close").invoke(server);
    }

    @Test
    public void a_rosterPresenceAndMessageBetweenTwoSessions() throws Exception {
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
        final Buddy bob = AppController.findContact("bob@messenger.example");
        assertNotNull(bob);
        assertEquals(5, bob.getStatus());
        assertEquals(2, AppController.findGroup("Friends").getCount());
        assertEquals(1, AppController.findGroup("Work").getCount());

        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence><show>dnd</show><status>busy here</status></presence>");
        waitFor(new Condition() {
            boolean met() {
                return bob.getStatus() == 4;
            }
        });
        assertEquals("busy here", bob.getStatusMessage());
        // alice's presence reached bob when he came online
        assertEquals("alice@messenger.example", bare(b.next("presence").getAttribute("from")));

        AppController.getSession().sendNumberedRequest(bob, "hello <bob>", 11, false);
        MessageStanza m = (MessageStanza) b.next("message");
        assertEquals("hello <bob>", m.getBody());

        // Me row -> Status -> Away: the presence goes out with its show
        MenuItem away = new MenuItem(84, "Away");
        away.index = 1;
        ((MainScreen) controller.getActiveScreen()).onDialogShown(away);
        assertEquals("away", ((Presence) b.next("presence")).getShow());

        b.send("<presence type='unavailable'/>");
        waitFor(new Condition() {
            boolean met() {
                return bob.getStatus() == 5;
            }
        });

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
        ((MainScreen) controller.getActiveScreen()).onDialogShown(online);
        waitFor(new Condition() {
            boolean met() {
                MenuItem d = controller.getDialog();
                return d != null && d.lines != null && AppController.getString((short) 901).startsWith(d.lines[0]);
            }
        });
        assertEquals(5, AppController.findContact("bob@messenger.example").getStatus());
        b.close();
    }

    private static String bare(String jid) {
        return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
    }

    abstract static class Condition {
        abstract boolean met();
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A second session: signs in with SASL PLAIN, binds, and reads stanzas by name. */
    static class RawClient {
        private final Socket socket;
        private final Writer out;
        private final StanzaReader in;

        RawClient(String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            in = new StanzaReader(socket.getInputStream());
            open();
            next("stream:features");
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encode(("\0" + user + "\0" + password).getBytes("UTF-8")) + "</auth>");
            next("success");
            open();
            next("stream:features");
            send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            next("iq");
        }

        private void open() throws Exception {
            send("<stream:stream to='messenger.example' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        }

        void send(String xml) throws Exception {
            out.write(xml);
            out.flush();
        }

        /** The next stanza with this name; others are skipped. */
        DataEvent next(String name) throws Exception {
            DataEvent e;
            do {
                e = in.next();
                assertNotNull("stream ended before " + name, e);
            } while (!name.equals(e.getName()));
            return e;
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
