package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.model.roster.Buddy;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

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
        System.setProperty("messenger.bosh", "http://127.0.0.1:" + port + "/http-bind/");
        System.setProperty("messenger.transport", "2");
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
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitForRoster();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.getClass().getMethod("close").invoke(server);
    }

    @Test
    public void a_signInOverBoshAndChatWithASocketClient() throws Exception {
        assertEquals(2, AppController.getSession().getTransportType());
        final Buddy bob = AppController.findContact("bob@messenger.example");
        assertNotNull(bob);
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence><show>dnd</show></presence>");
        waitFor(new Condition() {
            boolean met() {
                return bob.getStatus() == 4;
            }
        });
        assertTrue(b.next("presence").getAttribute("from").startsWith("alice@messenger.example/"));
        AppController.getSession().sendNumberedRequest(bob, "over <http>", 11, false);
        assertEquals("over <http>", ((MessageStanza) b.next("message")).getBody());
        controller.logOff();
        assertEquals("unavailable", b.next("presence").getAttribute("type"));
        b.close();
    }

    @Test
    public void b_closedSocketPortFallsBackToBosh() throws Exception {
        controller.queueSize = 1;
        SessionManager.serverPort = closedPort();
        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        Vector texts = watchDialogs();
        chooseOnline();
        // alice's presence after her roster: signed in
        assertTrue(b.next("presence").getAttribute("from").startsWith("alice@messenger.example/"));
        assertTrue(texts.toString(), texts.contains(text(403)));
        assertEquals(2, AppController.getSession().getTransportType());
        waitFor(new Condition() {
            boolean met() {
                return controller.getDialog() == null;
            }
        });
        controller.logOff();
        b.close();
    }

    @Test
    public void c_wrongBoshAddressEndsInTheFailureNotice() throws Exception {
        java.lang.reflect.Field url = SessionManager.class.getDeclaredField("boshUrl");
        url.setAccessible(true);
        url.set(null, "http://127.0.0.1:" + closedPort() + "/http-bind/");
        chooseOnline();
        waitFor(new Condition() {
            boolean met() {
                return text(902).equals(shown());
            }
        });
    }

    private static void chooseOnline() {
        MenuItem online = new MenuItem(84, "Online");
        online.index = 0;
        ((MainScreen) controller.getActiveScreen()).onDialogShown(online);
    }

    private static void waitForRoster() throws InterruptedException {
        waitFor(new Condition() {
            boolean met() {
                return AppController.getContacts().length == 2 && controller.getDialog() == null;
            }
        });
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

    /** A socket client: signs in with SASL PLAIN, binds, and reads stanzas by name. */
    static class RawClient {
        private final Socket socket;
        private final Writer out;
        private final StanzaReader in;

        RawClient(String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            in = new StanzaReader(socket.getInputStream());
            String open = "<stream:stream to='messenger.example' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            send(open);
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encode(("\0" + user + "\0" + password).getBytes("UTF-8")) + "</auth>");
            next("success");
            send(open);
            send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            next("iq");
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
