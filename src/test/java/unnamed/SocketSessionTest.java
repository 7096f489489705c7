package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.model.roster.Buddy;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives SessionManager over SocketConnection against the stand-in server (stubs/ChatServer):
 * stream open, SASL PLAIN with the stream restart, bind, stanzas both ways (text escaped once),
 * and the server dropping the link.
 */
public class SocketSessionTest {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final LinkedBlockingQueue<DataEvent> stanzas = new LinkedBlockingQueue<DataEvent>();
    private SessionManager session;

    /** The listeners the program registers: connection events and the chat listener. */
    private class Recorder implements ConnectionListener, ContactListener {
        public void onConnected() {
            events.add("connected");
        }

        public void onConnectionFailed() {
            events.add("failed");
        }

        public void onDisconnected(boolean clean) {
            events.add("disconnected");
        }

        public void onProgress(int step) {
        }

        public void onContactsReceived(Buddy[] contacts) {
        }

        public void handleQuery(Message m, int type) {
            stanzas.add(m);
        }

        public void handleStanza(DataEvent e) {
            events.add(e.getName());
        }
    }

    @Before
    public void start() throws Exception {
        StandIn.startServer();
        SessionManager.serverHost = "127.0.0.1";
        SessionManager.serverPort = StandIn.port;
        SessionManager.setConnected(false);
        SessionManager.setConnecting(false);
        SessionManager.sessionActive = false;
    }

    @After
    public void stop() throws Exception {
        if (session != null) {
            session.disconnect();
        }
        StandIn.stop();
    }

    @Test
    public void streamLoginStanzasAndLostLink() throws Exception {
        Recorder recorder = new Recorder();
        MainController handler = new MainController(null) {
            public void onChatMessage(Contact contact, String text, String thread, int receiptId) {
                events.add("chat:" + text);
            }

            public void handleSessionQuery(Message msg, int type) {
                stanzas.add(msg);
            }
        };
        session = new SessionManager(handler, recorder);
        session.setChatListener(recorder);
        SessionManager.connectTask(session);
        SocketConnection link = SessionManager.currentSocket();
        assertNotNull("socket opened", link);
        expect("connected");

        DataEvent auth = new DataEvent("auth");
        auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        auth.setAttribute("mechanism", "PLAIN");
        auth.setText(Base64.encode("\0alice\0alice1".getBytes("UTF-8")));
        link.send(auth);
        expect("connected");
        // the stream was restarted by the transport: the new features offer bind
        expect("connected");

        DataEvent bind = new DataEvent("bind");
        bind.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        DataEvent resource = new DataEvent("resource");
        resource.setText("test");
        bind.addChild(resource);
        Message iq = new Message();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "b1");
        iq.addChild(bind);
        link.send(iq);
        Message result = (Message) stanzas.poll(5, TimeUnit.SECONDS);
        assertNotNull("bind answered", result);
        assertEquals("b1", result.getId());
        String me = result.findChild("bind").findChild("jid").getText();
        assertEquals("alice@messenger.example/test", me);

        // a chat message to the own address comes back as it was typed
        Buddy self = new Buddy(me, null, null, null, 0, null);
        session.sendNumberedRequest(self, "1 < 2 & 'x' \"y\" é", 11, true);
        assertEquals("chat:1 < 2 & 'x' \"y\" é", events.poll(5, TimeUnit.SECONDS));

        // an iq error echoes the payload, text decoded once
        Message get = new Message();
        get.setAttribute("type", "get");
        get.setAttribute("id", "q1");
        get.setAttribute("to", "nobody@messenger.example/x");
        DataEvent query = new DataEvent("query");
        query.setAttribute("xmlns", "urn:test:echo");
        query.setText("a & <b>");
        get.addChild(query);
        link.send(get);
        Message error = (Message) stanzas.poll(5, TimeUnit.SECONDS);
        assertNotNull("error answer", error);
        assertEquals(4, error.getQueryType());
        assertEquals("a & <b>", error.findChild("query").getText());

        StandIn.stop();
        assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
        assertTrue(!session.isConnected());
    }

    private void expect(String event) throws InterruptedException {
        assertEquals(event, events.poll(5, TimeUnit.SECONDS));
    }
}
