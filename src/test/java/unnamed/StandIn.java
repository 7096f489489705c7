package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nimbuzz.Nimbuzz;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;

/**
 * The stand-in server (stubs/ChatServer, in the default package: reached by reflection) and the
 * MIDlet signed in against it, shared by the tests; each test class signs in in its own JVM.
 */
final class StandIn {

    static Object server;
    static int port;
    static MainController controller;

    private StandIn() {
    }

    /** Server, properties, MIDlet and the language step; the caller waits for its roster. */
    static MainController start(String user, String password, String... more) throws Exception {
        startServer();
        properties(user, password, more);
        return launch();
    }

    /** On a free port, or again on the same one after a stop. */
    static void startServer() throws Exception {
        server = Class.forName("ChatServer").getConstructor(int.class, String.class)
                .newInstance(port, "stubs/accounts.txt");
        port = ((Integer) server.getClass().getMethod("getPort").invoke(server)).intValue();
    }

    static void stop() throws Exception {
        server.getClass().getMethod("close").invoke(server);
    }

    /** The messenger.* properties: host, port, user, password, then more name/value pairs. */
    static void properties(String user, String password, String... more) {
        String[] props = {"host", "127.0.0.1", "port", String.valueOf(port), "user", user, "password", password};
        for (int i = 0; i < props.length; i += 2) {
            System.setProperty("messenger." + props[i], props[i + 1]);
        }
        for (int i = 0; i < more.length; i += 2) {
            System.setProperty("messenger." + more[i], more[i + 1]);
        }
    }

    /** Starts the MIDlet (options go before the class loader's) and passes the language step. */
    static MainController launch(String... options) throws Exception {
        startMidlet(options);
        controller = MainController.getInstance();
        controller.dispatchKeyPressed(MainController.leftSoftKey); // Ok: language saved
        controller.dispatchKeyPressed(MainController.leftSoftKey); // the notice: go on to sign in
        return controller;
    }

    /** Starts the MIDlet and waits for its first screen, the language screen. */
    static void startMidlet(String... options) throws Exception {
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = Nimbuzz.class.getName();
        org.microemu.app.Headless.main(args);
        waitFor(() -> MainController.getInstance() != null
                && MainController.getInstance().getActiveScreen() instanceof LanguageScreen);
    }

    /** alice's roster: her two contacts, no dialog left. */
    static void waitForRoster() throws InterruptedException {
        waitFor(() -> AppController.getContacts().length == 2 && controller.getDialog() == null);
    }

    /**
     * A field of o (a Class: its static field) by name, declared in its class or a superclass; a
     * name that none declares fails the test.
     */
    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field field(Object o, String name) {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new AssertionError("no field " + name);
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A second session over a socket: signs in with SASL PLAIN, binds, and reads stanzas by name. */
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
