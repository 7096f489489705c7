package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Chat rooms through the MIDlet signed in as alice, with bob as a raw XMPP client: create,
 * browse and search with paging, join a password room, talk, invitations, kick.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {

    private static final String C = "@conference.messenger.example";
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
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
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
    public void a_createRoomTalkAndKick() throws Exception {
        // main menu: chat rooms -> create room; an empty name is refused
        ((MainScreen) controller.getActiveScreen()).onDialogShown(new MenuItem(30, "Create room"));
        ChatRoomScreen s = (ChatRoomScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertDialog(193);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(s, "nameField", "hall");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        // code 1 -> configure -> code 2: the room opens in the chat screen, owner and moderator
        final TextItem hall = waitForRoom("hall");
        assertTrue(hall.joined);
        assertEquals("owner", hall.affiliation);
        assertEquals("moderator", hall.role);
        assertTrue(AppController.getRoster().getItems().contains(hall));

        RawClient b = new RawClient("bob", "bob1");
        b.send("<presence/>");
        b.send("<presence to='hall" + C + "/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        final ChatScreen chat = controller.getChatScreen();
        waitFor(new Condition() {
            boolean met() {
                return chat.getDisplayText(hall).equals(AppController.getString((short) 215, "bob"));
            }
        });
        b.send("<message to='hall" + C + "' type='groupchat'><body>hi all</body></message>");
        waitFor(new Condition() {
            boolean met() {
                return chat.getDisplayText(hall).endsWith("Bob: hi all");
            }
        });
        chat.onTextEntered("hello bob");
        assertEquals("hello bob", nextBody(b));
        // alice's own echo is dropped: the last line is still her own text
        Thread.sleep(200);
        assertEquals("hello bob", chat.getDisplayText(hall));

        // moderate -> kick: the candidates list, then the chosen one is kicked
        chat.onDialogShown(new MenuItem(15, "Kick"));
        waitFor(new Condition() {
            boolean met() {
                return chat.getMode() == 3;
            }
        });
        chat.onMenuKey();
        DataEvent p;
        do {
            p = b.next("presence");
        } while (!"unavailable".equals(p.getAttribute("type")));
        assertTrue(p.toXml().indexOf("307") != -1);
        waitFor(new Condition() {
            boolean met() {
                return chat.getDisplayText(hall).equals(AppController.getString((short) 169, "bob"));
            }
        });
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
        controller.openSettings(1);
        final ChatRoomScreen s = (ChatRoomScreen) controller.getActiveScreen();
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                return ((Vector) get(s, "rooms")) != null && controller.getDialog() == null;
            }
        });
        // 13 rooms: hall, lobby, private and extra0..9; ten a page
        assertEquals(10, ((Vector) get(s, "rooms")).size());
        assertEquals(13, ((Integer) get(s, "totalCount")).intValue());
        assertTrue(((Boolean) get(s, "hasMore")).booleanValue());
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                return ((Integer) get(s, "offset")).intValue() == 10
                        && ((Vector) get(s, "rooms")).size() == 3;
            }
        });
        assertTrue(!((Boolean) get(s, "hasMore")).booleanValue());

        controller.openSettings(5);
        final ChatRoomScreen q = (ChatRoomScreen) controller.getActiveScreen();
        type(q, "searchField", "zzz");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                return isDialog(194);
            }
        });
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(q, "searchField", "PRIV");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                Vector r = (Vector) get(q, "rooms");
                return r != null && r.size() == 1 && controller.getDialog() == null;
            }
        });
        TextItem priv = (TextItem) ((Vector) get(q, "rooms")).elementAt(0);
        assertEquals("private", priv.jid);
        assertTrue(priv.locked);

        // the locked room asks for its password; a wrong one is refused, the right one enters
        q.onMenuKey();
        assertEquals(8, ((Integer) get(q, "page")).intValue());
        type(q, "roomNameField", "wrong");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                MenuItem d = controller.getDialog();
                return d != null && d.lines != null && d.lines[0].startsWith("Wrong");
            }
        });
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(q, "roomNameField", "secret");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(waitForRoom("private").joined);
        b.close();
    }

    @Test
    public void c_passwordRoomAndInvitation() throws Exception {
        controller.openSettings(3);
        ChatRoomScreen s = (ChatRoomScreen) controller.getActiveScreen();
        type(s, "nameField", "vault");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                return ((Integer) get(controller.getActiveScreen(), "page")).intValue() == 4
                        && controller.getDialog() == null;
            }
        });
        // the two passwords must match
        type(s, "roomNameField", "abc");
        type(s, "passwordField", "abd");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertDialog(144);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        type(s, "passwordField", "abc");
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
        waitFor(new Condition() {
            boolean met() {
                MenuItem d = controller.getDialog();
                return d != null && d.lines != null && d.lines[0].startsWith("Bob");
            }
        });
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        DataEvent p;
        do {
            p = b.next("presence");
        } while (!p.getAttribute("from").endsWith("/alice"));
        assertNotNull(controller.getChatScreen().findByName("den"));
        b.close();
    }

    private static TextItem waitForRoom(final String name) throws Exception {
        waitFor(new Condition() {
            boolean met() {
                ChatScreen c = controller.getChatScreen();
                return controller.getActiveScreen() == c && c != null && c.getCurrentItem() instanceof TextItem
                        && ((TextItem) c.getCurrentItem()).jid.equals(name) && controller.getDialog() == null;
            }
        });
        return (TextItem) controller.getChatScreen().getCurrentItem();
    }

    private static String nextBody(RawClient b) throws Exception {
        MessageStanza m;
        do {
            m = (MessageStanza) b.next("message");
        } while (m.getBody() == null || !m.getFrom().endsWith("/alice"));
        return m.getBody();
    }

    private static boolean isDialog(int id) {
        MenuItem d = controller.getDialog();
        String text = AppController.getString((short) id);
        return d != null && d.lines != null && text.startsWith(d.lines[0].substring(0, Math.min(8, d.lines[0].length())));
    }

    private static void assertDialog(int id) {
        assertTrue("dialog " + id, isDialog(id));
    }

    /** What the phone's text box hands to the field. */
    private static void type(Object screen, String field, String text) {
        ((TextField) get(screen, field)).onTextEntered(text);
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
