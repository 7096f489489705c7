/*
 * Stand-in for the program's chat server (its code and its data live in stubs/). It is not a
 * general XMPP server: it serves exactly what the client sends and reads (see
 * stubs/FORMATS.md), computed from in-memory state loaded from a small data file
 * (stubs/accounts.txt):
 *  - the XML stream over plain TCP on 127.0.0.1, SASL PLAIN, stream restart, resource bind, session;
 *  - the same over the HTTP binding (BOSH) on the same port: http://127.0.0.1:<port>/http-bind/;
 *  - rosters (get, multi-item set, remove) and presence with subscriptions, kept for offline users;
 *  - chat/normal/headline messages routed by bare or full address, stored offline with a delay stamp,
 *    error bounces with the original body and a numeric code;
 *  - iq ping/version/disco/private/last, profiles (vCard), generic iq routing between users
 *    (file or voice offers included), errors that echo the payload;
 *  - chat rooms on conference.<domain>: search, enter/create, configure, join/leave, group and
 *    private messages, invitations, occupant lists and kick/ban/member/admin;
 *  - the language list and SMS invites of the invite form (checked and recorded; nothing is sent).
 * Run: java stubs/ChatServer.java <port> [stubs/accounts.txt]   (-Dchatserver.verbose=true logs stanzas)
 * Tests: ChatServer s = new ChatServer(0, "stubs/accounts.txt"); s.getPort(); s.close();
 */

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public class ChatServer {

    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_ROSTER = "jabber:iq:roster";
    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    static final String NS_RSM = "http://jabber.org/protocol/rsm";
    static final String NS_ADDRESS = "http://jabber.org/protocol/address";
    static final String NS_OWN_MUC = "urn:messenger:muc";
    static final String NS_OWN_SEARCH = "urn:messenger:muc#search";
    static final String NS_OWN_LISTS = "urn:messenger:muc#lists";
    static final String NS_OWN_LANG = "urn:messenger:lang";
    static final String NS_OWN_SMS = "urn:messenger:sms";
    static final String NS_OWN_CLIENT = "urn:messenger:client";
    static final int MAX_OCCUPANTS = 30;

    final String domain = "messenger.example";
    final String conf = "conference." + domain;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<Session> sessions = new ArrayList<Session>();
    final TreeMap<String, Room> rooms = new TreeMap<String, Room>();
    final List<String[]> languages = new ArrayList<String[]>();
    final ServerSocket serverSocket;
    final boolean verbose = Boolean.getBoolean("chatserver.verbose");
    final long startTime = System.currentTimeMillis();
    int streamCounter;
    volatile boolean closed;
    final HttpBinding http = new HttpBinding();

    // ------------------------------------------------------------------ public API

    /** Loads the data file (path) and listens on 127.0.0.1:port (0 = a free port). */
    public ChatServer(int port, String dataFile) throws IOException {
        this(port, new FileInputStream(dataFile == null ? "stubs/accounts.txt" : dataFile));
    }

    /** Loads the data (closed afterwards) and listens on 127.0.0.1:port (0 = a free port). */
    public ChatServer(int port, InputStream data) throws IOException {
        try {
            load(data);
        } finally {
            data.close();
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "chatserver-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening and drops every connection. */
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.closeSocket();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ChatServer.java <port> [stubs/accounts.txt]");
            System.exit(2);
        }
        ChatServer s = new ChatServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.err.println("chat server for " + s.domain + " on 127.0.0.1:" + s.getPort()
                + " (" + s.accounts.size() + " accounts)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ data file

    void load(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            String kind = f[0].toLowerCase();
            if (kind.equals("user") && f.length >= 4) {
                Account a = new Account(f[1].toLowerCase(), f[2], f[3]);
                accounts.put(a.user, a);
            } else if (kind.equals("item") && f.length >= 5) {
                Account a = accounts.get(f[1].toLowerCase());
                if (a == null) {
                    throw new IOException("line " + n + ": unknown user " + f[1]);
                }
                String jid = f[2].toLowerCase();
                if (jid.indexOf('@') < 0) {
                    jid = jid + "@" + domain;
                }
                Item it = new Item(jid);
                it.name = f[3].length() == 0 ? null : f[3];
                it.subscription = f[4].length() == 0 ? "none" : f[4];
                if (f.length > 5) {
                    for (String g : f[5].split(",")) {
                        if (g.trim().length() > 0) {
                            it.groups.add(g.trim());
                        }
                    }
                }
                a.roster.put(jid, it);
            } else if (kind.equals("photo") && f.length >= 3 && accounts.containsKey(f[1].toLowerCase())) {
                accounts.get(f[1].toLowerCase()).photo = Base64.getEncoder()
                        .encodeToString(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(f[2])));
            } else if (kind.equals("lang") && f.length >= 3) {
                languages.add(new String[] {f[1], f[2]});
            } else if (kind.equals("room") && f.length >= 3) {
                Room room = new Room(f[1].toLowerCase());
                room.password = f[2].length() == 0 ? null : f[2];
                room.persistent = true;
                room.locked = false;
                if (f.length > 3 && f[3].length() > 0) {
                    room.affiliations.put(bareOfUser(f[3]), "owner");
                }
                rooms.put(room.name, room);
            } else {
                throw new IOException("line " + n + ": cannot read \"" + line + "\"");
            }
        }
    }

    String bareOfUser(String u) {
        u = u.toLowerCase();
        return u.indexOf('@') < 0 ? u + "@" + domain : u;
    }

    // ------------------------------------------------------------------ model

    static class Item {
        final String jid;
        String name;
        String subscription = "none";
        String ask;
        final List<String> groups = new ArrayList<String>();

        Item(String jid) {
            this.jid = jid;
        }

        boolean hasTo() {
            return subscription.equals("to") || subscription.equals("both");
        }

        boolean hasFrom() {
            return subscription.equals("from") || subscription.equals("both");
        }

        void set(boolean to, boolean from) {
            subscription = to ? (from ? "both" : "to") : (from ? "from" : "none");
        }

        Element toElement() {
            Element e = new Element("item").attr("jid", jid).attr("name", name)
                    .attr("subscription", subscription).attr("ask", ask);
            for (String g : groups) {
                e.add(new Element("group").text(g));
            }
            return e;
        }
    }

    static class Account {
        final String user;
        final String password;
        String display;
        final LinkedHashMap<String, Item> roster = new LinkedHashMap<String, Item>();
        final LinkedHashSet<String> pendingIn = new LinkedHashSet<String>();
        final List<Element> offline = new ArrayList<Element>();
        final Map<String, Element> privateData = new HashMap<String, Element>();
        final List<Element> smsInvites = new ArrayList<Element>();
        Element vcard;
        /** The vCard photo (PNG, base64) named in the data file; a saved vCard without one keeps it. */
        String photo;
        long lastSeen;

        Account(String user, String password, String display) {
            this.user = user;
            this.password = password;
            this.display = display;
        }
    }

    static class Occupant {
        final String nick;
        final Session session;
        String role;
        Element presence;

        Occupant(String nick, Session session) {
            this.nick = nick;
            this.session = session;
        }
    }

    static class Room {
        final String name;
        String password;
        boolean locked = true;
        boolean persistent;
        final Map<String, String> affiliations = new HashMap<String, String>();
        final LinkedHashMap<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
        final Set<String> invited = new HashSet<String>();

        Room(String name) {
            this.name = name;
        }

        String aff(String bare) {
            String a = affiliations.get(bare);
            return a == null ? "none" : a;
        }

        Occupant bySession(Session s) {
            for (Occupant o : occupants.values()) {
                if (o.session == s) {
                    return o;
                }
            }
            return null;
        }
    }

    static int rank(String aff) {
        if (aff.equals("owner")) {
            return 3;
        } else if (aff.equals("admin")) {
            return 2;
        } else if (aff.equals("member")) {
            return 1;
        } else if (aff.equals("outcast")) {
            return -1;
        }
        return 0;
    }

    static String roleFor(String aff) {
        return rank(aff) >= 2 ? "moderator" : "participant";
    }

    // ------------------------------------------------------------------ XML element

    /** One XML element: name, attributes (xmlns is a plain attribute), text, children. */
    public static class Element {
        String name;
        final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
        final List<Element> children = new ArrayList<Element>();
        final StringBuilder text = new StringBuilder();

        Element(String name) {
            this.name = name;
        }

        Element(String name, String xmlns) {
            this(name);
            attr("xmlns", xmlns);
        }

        Element attr(String k, String v) {
            if (v == null) {
                attrs.remove(k);
            } else {
                attrs.put(k, v);
            }
            return this;
        }

        String attr(String k) {
            return attrs.get(k);
        }

        Element add(Element c) {
            if (c != null) {
                children.add(c);
            }
            return this;
        }

        Element text(String t) {
            text.setLength(0);
            if (t != null) {
                text.append(t);
            }
            return this;
        }

        String ns() {
            return attrs.get("xmlns");
        }

        Element child(String n) {
            for (Element c : children) {
                if (c.name.equals(n)) {
                    return c;
                }
            }
            return null;
        }

        Element child(String n, String ns) {
            for (Element c : children) {
                if (c.name.equals(n) && ns.equals(c.ns())) {
                    return c;
                }
            }
            return null;
        }

        Element childNs(String ns) {
            for (Element c : children) {
                if (ns.equals(c.ns())) {
                    return c;
                }
            }
            return null;
        }

        String childText(String n) {
            Element c = child(n);
            return c == null ? null : c.text.toString();
        }

        Element first() {
            return children.isEmpty() ? null : children.get(0);
        }

        Element copy() {
            Element e = new Element(name);
            e.attrs.putAll(attrs);
            e.text.append(text);
            for (Element c : children) {
                e.children.add(c.copy());
            }
            return e;
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            write(b);
            return b.toString();
        }

        void write(StringBuilder b) {
            b.append('<').append(name);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                b.append(' ').append(a.getKey()).append("='").append(escape(a.getValue())).append('\'');
            }
            if (children.isEmpty() && text.length() == 0) {
                b.append("/>");
                return;
            }
            b.append('>').append(escape(text.toString()));
            for (Element c : children) {
                c.write(b);
            }
            b.append("</").append(name).append('>');
        }
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ XML stream reader

    /**
     * Reads the endless XMPP document one top-level element at a time. The stream header comes back
     * as an element named stream:stream with no children (OPEN), the stream end as null.
     */
    static class StreamReader {
        final Reader in;
        int peeked = -2;

        StreamReader(Reader in) {
            this.in = in;
        }

        int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        int next() throws IOException {
            int c = peek();
            peeked = -2;
            if (c == -1) {
                throw new java.io.EOFException();
            }
            return c;
        }

        /** The next top-level element, the header (name "stream:stream") or null at the stream end. */
        Element nextElement() throws IOException {
            while (true) {
                int c = next();
                if (c != '<') {
                    continue; // whitespace / keep-alive text between stanzas
                }
                int d = peek();
                if (d == '?' || d == '!') {
                    skipSpecial(null);
                    continue;
                }
                if (d == '/') {
                    next();
                    readUntil('>');
                    return null; // </stream:stream>
                }
                Element e = new Element(readName());
                boolean empty = readAttributes(e);
                if (e.name.endsWith(":stream") || e.name.equals("stream")) {
                    return e;
                }
                if (!empty) {
                    readContent(e);
                }
                return e;
            }
        }

        String readName() throws IOException {
            StringBuilder b = new StringBuilder();
            while (true) {
                int c = peek();
                if (c == -1 || Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
                    return b.toString();
                }
                b.append((char) next());
            }
        }

        /** Reads attributes up to '>' or '/>'; true for an empty element. */
        boolean readAttributes(Element e) throws IOException {
            while (true) {
                int c = next();
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (c == '>') {
                    return false;
                }
                if (c == '/') {
                    readUntil('>');
                    return true;
                }
                StringBuilder k = new StringBuilder().append((char) c);
                k.append(readName());
                while (next() != '=') {
                    // skip blanks before '='
                }
                int q = next();
                while (q != '\'' && q != '"') {
                    q = next();
                }
                StringBuilder v = new StringBuilder();
                while ((c = next()) != q) {
                    v.append((char) c);
                }
                e.attrs.put(k.toString(), unescape(v.toString()));
            }
        }

        void readContent(Element e) throws IOException {
            StringBuilder t = new StringBuilder();
            while (true) {
                int c = next();
                if (c != '<') {
                    t.append((char) c);
                    continue;
                }
                int d = peek();
                if (d == '/') {
                    next();
                    readUntil('>');
                    e.text.append(unescape(t.toString()));
                    return;
                } else if (d == '!' || d == '?') {
                    skipSpecial(t);
                } else {
                    Element ch = new Element(readName());
                    if (!readAttributes(ch)) {
                        readContent(ch);
                    }
                    e.children.add(ch);
                }
            }
        }

        /** After '<' with '!' or '?' next: skips a declaration or comment, appends CDATA text to t. */
        void skipSpecial(StringBuilder t) throws IOException {
            String endMark = ">";
            StringBuilder b = new StringBuilder();
            while (true) {
                b.append((char) next());
                if (b.length() == 3 && b.toString().equals("!--")) {
                    endMark = "-->";
                } else if (b.length() == 8 && b.toString().equals("![CDATA[")) {
                    endMark = "]]>";
                } else if (b.length() == 1 && b.charAt(0) == '?') {
                    endMark = "?>";
                }
                if (b.length() > endMark.length() + 1 && b.toString().endsWith(endMark)) {
                    if (endMark.equals("]]>") && t != null) {
                        // escaped again so that the later unescape gives back the CDATA text
                        t.append(escape(b.substring(8, b.length() - 3)));
                    }
                    return;
                }
            }
        }

        void readUntil(char end) throws IOException {
            while (next() != end) {
                // skip
            }
        }
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                b.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("amp")) {
                b.append('&');
            } else if (ent.equals("lt")) {
                b.append('<');
            } else if (ent.equals("gt")) {
                b.append('>');
            } else if (ent.equals("quot")) {
                b.append('"');
            } else if (ent.equals("apos")) {
                b.append('\'');
            } else if (ent.startsWith("#x") || ent.startsWith("#X")) {
                b.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            } else if (ent.startsWith("#")) {
                b.appendCodePoint(Integer.parseInt(ent.substring(1)));
            } else {
                b.append('&').append(ent).append(';');
            }
            i = semi + 1;
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ connections

    void acceptLoop() {
        while (!closed) {
            try {
                Socket sock = serverSocket.accept();
                final Session s = new Session(sock);
                synchronized (this) {
                    sessions.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        s.run();
                    }
                }, "chatserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("chat server: accept failed: " + e);
                }
            }
        }
    }

    /** One client connection. All state changes happen under the server's lock. */
    class Session {
        final Socket socket;
        Writer out;
        boolean authed;
        Account account;
        String resource;
        String fullJid;
        boolean available;
        boolean gone;
        Element presence;
        int priority;
        Element clientInfo;

        Session(Socket socket) {
            this.socket = socket;
        }

        String bare() {
            return account.user + "@" + domain;
        }

        String label() {
            return fullJid != null ? fullJid : account != null ? account.user : "conn" + socket.getPort();
        }

        void run() {
            boolean clean = false;
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                StreamReader reader = new StreamReader(new BufferedReader(
                        new InputStreamReader(http.input(this), StandardCharsets.UTF_8)));
                while (true) {
                    Element e = reader.nextElement();
                    if (verbose) {
                        System.err.println("[" + label() + "] <- " + (e == null ? "</stream:stream>"
                                : e.name.endsWith("stream") ? "<" + e.name + " " + e.attrs + ">" : e.toString()));
                    }
                    synchronized (ChatServer.this) {
                        if (e == null) {
                            clean = true;
                            break;
                        }
                        if (gone) {
                            break;
                        }
                        handle(this, e);
                        if (gone) {
                            break;
                        }
                    }
                }
            } catch (IOException ex) {
                // lost link
            } catch (RuntimeException ex) {
                System.err.println("chat server: " + label() + ": " + ex);
                ex.printStackTrace();
            }
            synchronized (ChatServer.this) {
                if (clean && !gone) {
                    sendRaw("</stream:stream>");
                }
                drop(this);
            }
            closeSocket();
        }

        void send(Element e) {
            sendRaw(e.toString());
        }

        void sendRaw(String s) {
            if (gone && !s.startsWith("</")) {
                return;
            }
            if (verbose) {
                System.err.println("[" + label() + "] -> " + s);
            }
            try {
                out.write(s);
                out.flush();
            } catch (IOException ex) {
                closeSocket();
            }
        }

        void closeSocket() {
            try {
                socket.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    // ------------------------------------------------------------------ HTTP binding (BOSH)

    /**
     * The HTTP binding (BOSH, XEP-0124/0206) on the same port: a connection that starts with an
     * HTTP request line is served here (any path, e.g. /http-bind/). A POSTed <body/> without sid
     * makes a session (answered with the features), with sid it carries stanzas, the stream
     * restart (xmpp:restart) or the end (type='terminate'). An answer carries everything queued
     * for the session; a request without payload waits up to the session's wait for something
     * (hold 1: a newer one answers the older empty). A BOSH session is a Session whose output is
     * queued for the next answer, so socket and BOSH clients share accounts and state. A session
     * without a request for INACTIVITY seconds is dropped.
     */
    class HttpBinding {
        static final String NS = "http://jabber.org/protocol/httpbind";
        static final int INACTIVITY = 60;
        final Map<String, BoshSession> bySid = new HashMap<String, BoshSession>();
        int sidCounter;
        boolean reaping;

        /** The input of a new connection; an HTTP connection is served, then ends (IOException). */
        InputStream input(Session conn) throws IOException {
            java.io.PushbackInputStream in = new java.io.PushbackInputStream(conn.socket.getInputStream(), 1);
            int c = in.read();
            if (c >= 'A' && c <= 'Z') {
                in.unread(c);
                serve(in, conn.socket.getOutputStream());
                throw new java.io.EOFException("HTTP connection ended");
            }
            if (c != -1) {
                in.unread(c);
            }
            return in;
        }

        /** HTTP/1.1 requests on one connection (keep-alive) until it ends. */
        void serve(InputStream in, java.io.OutputStream out) throws IOException {
            while (!closed) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.length() == 0) {
                    continue;
                }
                int length = 0;
                String h;
                while ((h = readLine(in)) != null && h.length() > 0) {
                    if (h.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(h.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                new java.io.DataInputStream(in).readFully(body);
                String status = "200 OK";
                String answer;
                if (!line.startsWith("POST ")) {
                    status = "405 Method Not Allowed";
                    answer = "";
                } else {
                    answer = answer(new String(body, StandardCharsets.UTF_8));
                }
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
                        + data.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(data);
                out.flush();
            }
        }

        String readLine(InputStream in) throws IOException {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    return b.length() == 0 ? null : b.toString();
                }
                if (c != '\r') {
                    b.append((char) c);
                }
            }
            return b.toString();
        }

        /** One request body in, the answer body out. */
        String answer(String xml) throws IOException {
            Element body = xml.trim().length() == 0 ? null
                    : new StreamReader(new java.io.StringReader(xml)).nextElement();
            if (body == null || !body.name.equals("body")) {
                return new Element("body", NS).attr("type", "terminate").attr("condition", "bad-request").toString();
            }
            if (verbose) {
                System.err.println("[http] <- " + body);
            }
            String sid = body.attr("sid");
            BoshSession b;
            synchronized (ChatServer.this) {
                if (sid == null) {
                    b = new BoshSession("b" + (++sidCounter) + "x" + Long.toHexString(System.nanoTime()));
                    try {
                        b.waitSeconds = Math.max(1, Math.min(60, Integer.parseInt(body.attr("wait"))));
                    } catch (NumberFormatException ex) {
                        b.waitSeconds = 60;
                    }
                    bySid.put(b.sid, b);
                    sessions.add(b);
                    handle(b, new Element("stream:stream"));
                    startReaper();
                } else {
                    b = bySid.get(sid);
                    if (b == null) {
                        return new Element("body", NS).attr("type", "terminate")
                                .attr("condition", "item-not-found").toString();
                    }
                    if ("true".equals(body.attr("xmpp:restart")) && !b.gone) {
                        handle(b, new Element("stream:stream"));
                    }
                    for (Element e : body.children) {
                        if (!b.gone) {
                            handle(b, e);
                        }
                    }
                    if ("terminate".equals(body.attr("type"))) {
                        drop(b);
                        b.closeSocket();
                    }
                }
            }
            boolean hold = sid != null && body.children.isEmpty() && body.attr("xmpp:restart") == null;
            String answer = b.answer(hold, sid == null);
            if (verbose) {
                System.err.println("[http] -> " + answer);
            }
            return answer;
        }

        void startReaper() {
            if (reaping) {
                return;
            }
            reaping = true;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    while (!closed) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        synchronized (ChatServer.this) {
                            for (BoshSession b : bySid.values()) {
                                if (!b.gone && b.idleMillis() > INACTIVITY * 1000L) {
                                    drop(b);
                                    b.closeSocket();
                                }
                            }
                        }
                    }
                }
            }, "chatserver-bosh-reaper");
            t.setDaemon(true);
            t.start();
        }

        class BoshSession extends Session {
            final String sid;
            final StringBuilder pending = new StringBuilder();
            int waitSeconds;
            /** The stream was closed by the server: the next answer terminates the session. */
            boolean ended;
            /** Counts the waiting empty requests; only the newest keeps waiting. */
            int ticket;
            int inFlight;
            long lastSeen = System.currentTimeMillis();

            BoshSession(String sid) {
                super(null);
                this.sid = sid;
                out = new Writer() {
                    final StringBuilder chunk = new StringBuilder();

                    public void write(char[] b, int off, int len) {
                        chunk.append(b, off, len);
                    }

                    public void flush() {
                        queued(chunk.toString());
                        chunk.setLength(0);
                    }

                    public void close() {
                    }
                };
            }

            /** One sendRaw: queued for the next answer; stream headers are not (BOSH has none). */
            synchronized void queued(String xml) {
                if (xml.startsWith("</stream:stream")) {
                    ended = true;
                } else if (!xml.startsWith("<stream:stream")) {
                    pending.append(xml);
                }
                notifyAll();
            }

            String label() {
                return fullJid != null ? fullJid : account != null ? account.user : "bosh-" + sid;
            }

            void closeSocket() {
                synchronized (this) {
                    ended = true;
                    notifyAll();
                }
            }

            synchronized long idleMillis() {
                return inFlight > 0 ? 0 : System.currentTimeMillis() - lastSeen;
            }

            /** Takes what is queued (waiting for it first when hold) into an answer body. */
            synchronized String answer(boolean hold, boolean created) {
                inFlight++;
                if (hold) {
                    int mine = ++ticket;
                    notifyAll();
                    long end = System.currentTimeMillis() + waitSeconds * 1000L;
                    long left;
                    while (pending.length() == 0 && !ended && !closed && ticket == mine
                            && (left = end - System.currentTimeMillis()) > 0) {
                        try {
                            wait(left);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (ticket != mine && !ended) {
                        inFlight--;
                        lastSeen = System.currentTimeMillis();
                        return new Element("body", NS).toString();
                    }
                }
                Element r = new Element("body", NS);
                if (ended || closed) {
                    r.attr("type", "terminate");
                }
                if (created) {
                    r.attr("sid", sid).attr("wait", String.valueOf(waitSeconds)).attr("hold", "1").attr("requests", "2")
                            .attr("inactivity", String.valueOf(INACTIVITY)).attr("ver", "1.6")
                            .attr("from", domain).attr("xmlns:xmpp", "urn:xmpp:xbosh").attr("xmpp:version", "1.0");
                }
                String payload = pending.toString();
                pending.setLength(0);
                inFlight--;
                lastSeen = System.currentTimeMillis();
                if (payload.length() == 0) {
                    return r.toString();
                }
                String head = r.toString();
                return head.substring(0, head.length() - 2) + ">" + payload + "</body>";
            }
        }
    }

    /** Ends a session: unavailable to subscribers, leaves rooms, forgets it. */
    void drop(Session s) {
        if (!sessions.remove(s)) {
            return;
        }
        if (s.available) {
            goUnavailable(s, null);
        }
        if (s.account != null) {
            s.account.lastSeen = System.currentTimeMillis();
        }
        s.gone = true;
    }

    // ------------------------------------------------------------------ stream, SASL, bind

    void handle(Session s, Element e) {
        if (e.name.endsWith(":stream") || e.name.equals("stream")) {
            s.sendRaw("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='s" + (++streamCounter) + "' from='" + domain + "' version='1.0'>");
            Element f = new Element("stream:features");
            if (!s.authed) {
                f.add(new Element("mechanisms", NS_SASL).add(new Element("mechanism").text("PLAIN")));
            } else if (s.fullJid == null) {
                f.add(new Element("bind", NS_BIND)).add(new Element("session", NS_SESSION));
            }
            s.send(f);
            return;
        }
        if (!s.authed) {
            if (e.name.equals("auth")) {
                auth(s, e);
            } else {
                streamError(s, "not-authorized");
            }
            return;
        }
        if (s.fullJid == null) {
            Element bind = e.name.equals("iq") ? e.child("bind", NS_BIND) : null;
            if (bind != null && "set".equals(e.attr("type"))) {
                bind(s, e, bind);
            } else if (e.name.equals("iq") && e.child("session", NS_SESSION) != null) {
                s.send(reply(e, null));
            } else if (e.name.equals("iq")) {
                s.send(iqError(e, "not-allowed", "Bind a resource first"));
            }
            return;
        }
        e.attr("from", s.fullJid);
        if (e.name.equals("iq")) {
            iq(s, e);
        } else if (e.name.equals("message")) {
            message(s, e);
        } else if (e.name.equals("presence")) {
            presence(s, e);
        }
    }

    void streamError(Session s, String condition) {
        s.send(new Element("stream:error").add(new Element(condition, "urn:ietf:params:xml:ns:xmpp-streams")));
        s.sendRaw("</stream:stream>");
        drop(s);
    }

    void auth(Session s, Element e) {
        if (!"PLAIN".equalsIgnoreCase(e.attr("mechanism"))) {
            s.send(new Element("failure", NS_SASL).add(new Element("invalid-mechanism")));
            return;
        }
        Account a = null;
        try {
            String[] p = new String(Base64.getDecoder().decode(e.text.toString().trim()),
                    StandardCharsets.UTF_8).split("\u0000", -1);
            if (p.length == 3) {
                String user = p[1].toLowerCase();
                if (user.endsWith("@" + domain)) {
                    user = user.substring(0, user.length() - domain.length() - 1);
                }
                a = accounts.get(user);
                if (a != null && !a.password.equals(p[2])) {
                    a = null;
                }
            }
        } catch (IllegalArgumentException ex) {
            a = null;
        }
        if (a == null) {
            s.send(new Element("failure", NS_SASL).add(new Element("not-authorized")));
            s.sendRaw("</stream:stream>");
            drop(s);
            return;
        }
        s.authed = true;
        s.account = a;
        s.send(new Element("success", NS_SASL));
    }

    void bind(Session s, Element iq, Element bind) {
        String res = bind.childText("resource");
        if (res == null || res.trim().length() == 0) {
            res = "r" + (++streamCounter);
        }
        String full = s.bare() + "/" + res.trim();
        Session old = byFull(full);
        if (old != null) {
            streamError(old, "conflict");
            old.closeSocket();
        }
        s.resource = res.trim();
        s.fullJid = full;
        s.send(reply(iq, new Element("bind", NS_BIND).add(new Element("jid").text(full))));
    }

    // ------------------------------------------------------------------ addressing helpers

    static String bareOf(String jid) {
        if (jid == null) {
            return null;
        }
        int i = jid.indexOf('/');
        return (i < 0 ? jid : jid.substring(0, i)).toLowerCase();
    }

    static String nodeOf(String jid) {
        String b = bareOf(jid);
        int i = b.indexOf('@');
        return i < 0 ? null : b.substring(0, i);
    }

    static String domainOf(String jid) {
        String b = bareOf(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    static String resourceOf(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    Session byFull(String full) {
        String b = bareOf(full);
        String r = resourceOf(full);
        for (Session s : sessions) {
            if (s.fullJid != null && s.bare().equals(b) && s.resource.equals(r)) {
                return s;
            }
        }
        return null;
    }

    List<Session> bound(String user) {
        List<Session> l = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.fullJid != null && s.account.user.equals(user)) {
                l.add(s);
            }
        }
        return l;
    }

    List<Session> available(String user) {
        List<Session> l = new ArrayList<Session>();
        for (Session s : bound(user)) {
            if (s.available) {
                l.add(s);
            }
        }
        return l;
    }

    /** The account of a user@domain address, or null. */
    Account accountOf(String jid) {
        if (jid == null || !domainOf(jid).equals(domain) || nodeOf(jid) == null) {
            return null;
        }
        return accounts.get(nodeOf(jid));
    }

    static void sendTo(Session s, Element e) {
        Element c = e.copy();
        c.attr("to", s.fullJid);
        s.send(c);
    }

    // ------------------------------------------------------------------ errors

    static final String[][] CONDITIONS = {
        {"bad-request", "400", "modify"}, {"not-authorized", "401", "auth"}, {"forbidden", "403", "auth"},
        {"item-not-found", "404", "cancel"}, {"remote-server-not-found", "404", "cancel"},
        {"not-allowed", "405", "cancel"}, {"not-acceptable", "406", "modify"}, {"conflict", "409", "cancel"},
        {"feature-not-implemented", "501", "cancel"}, {"service-unavailable", "503", "cancel"},
    };

    static Element error(String condition, String text) {
        String[] c = CONDITIONS[CONDITIONS.length - 1];
        for (String[] x : CONDITIONS) {
            if (x[0].equals(condition)) {
                c = x;
            }
        }
        Element e = new Element("error").attr("code", c[1]).attr("type", c[2]).add(new Element(condition, NS_STANZAS));
        if (text != null) {
            e.add(new Element("text", NS_STANZAS).text(text));
        }
        return e;
    }

    /** The reply to a stanza: same name and id, from/to swapped. */
    Element reply(Element req, Element payload) {
        Element r = new Element(req.name).attr("type", "result").attr("id", req.attr("id"));
        r.attr("from", req.attr("to")).attr("to", req.attr("from"));
        return r.add(payload);
    }

    /** An error answer to an iq or message that echoes the original children. */
    Element iqError(Element req, String condition, String text) {
        Element r = reply(req, null).attr("type", "error");
        for (Element c : req.children) {
            if (!c.name.equals("error")) {
                r.add(c.copy());
            }
        }
        return r.add(error(condition, text));
    }

    void bounce(Session s, Element req, String condition, String text) {
        String type = req.attr("type");
        if ("error".equals(type) || "result".equals(type)) {
            return; // never answer an answer
        }
        if (req.name.equals("presence")) {
            Element p = new Element("presence").attr("type", "error").attr("from", req.attr("to"))
                    .attr("to", s.fullJid).add(error(condition, text));
            s.send(p);
            return;
        }
        s.send(iqError(req, condition, text));
    }

    // ------------------------------------------------------------------ iq

    void iq(Session s, Element e) {
        String to = e.attr("to");
        String type = e.attr("type");
        boolean request = "get".equals(type) || "set".equals(type);
        if (!request && !"result".equals(type) && !"error".equals(type)) {
            s.send(iqError(e, "bad-request", "Missing iq type"));
            return;
        }
        if (to == null || bareOf(to).equals(domain) || bareOf(to).equals(s.bare()) && resourceOf(to) == null) {
            if (request) {
                serverIq(s, e, e.first());
            }
            return;
        }
        if (domainOf(to).equals(conf)) {
            roomIq(s, e, e.first());
            return;
        }
        Account a = accountOf(to);
        if (a == null) {
            if (request) {
                s.send(iqError(e, domainOf(to).equals(domain) ? "item-not-found" : "remote-server-not-found",
                        "No such user: " + bareOf(to)));
            }
            return;
        }
        Element p = e.first();
        if (request && p != null && "vcard-temp".equals(p.ns()) && "get".equals(type)) {
            s.send(reply(e, vcardOf(a)));
            return;
        }
        if (request && p != null && "jabber:iq:last".equals(p.ns()) && resourceOf(to) == null) {
            long secs = available(a.user).isEmpty()
                    ? (System.currentTimeMillis() - (a.lastSeen == 0 ? startTime : a.lastSeen)) / 1000 : 0;
            s.send(reply(e, new Element("query", "jabber:iq:last").attr("seconds", String.valueOf(secs))));
            return;
        }
        Session target = null;
        if (resourceOf(to) != null) {
            target = byFull(to);
        } else {
            for (Session t : available(a.user)) {
                if (target == null || t.priority > target.priority) {
                    target = t;
                }
            }
        }
        if (target == null) {
            if (request) {
                s.send(iqError(e, "service-unavailable", bareOf(to) + " is not online"));
            }
            return;
        }
        target.send(e);
    }

    void serverIq(Session s, Element e, Element p) {
        String ns = p == null ? "" : p.ns() == null ? "" : p.ns();
        boolean get = "get".equals(e.attr("type"));
        Account a = s.account;
        if (ns.equals(NS_ROSTER)) {
            if (get) {
                Element q = new Element("query", NS_ROSTER);
                for (Item it : a.roster.values()) {
                    q.add(it.toElement());
                }
                s.send(reply(e, q));
            } else {
                rosterSet(s, e, p);
            }
        } else if (ns.equals("urn:xmpp:ping") || ns.equals(NS_SESSION)
                || ns.equals("http://jabber.org/protocol/offline") && get) {
            s.send(reply(e, null));
        } else if (ns.equals(NS_BIND)) {
            s.send(reply(e, new Element("bind", NS_BIND).add(new Element("jid").text(s.fullJid))));
        } else if (ns.equals("vcard-temp")) {
            if (get) {
                s.send(reply(e, vcardOf(a)));
            } else {
                a.vcard = p.copy();
                String fn = p.childText("FN");
                if (fn != null && fn.trim().length() > 0) {
                    a.display = fn.trim();
                }
                s.send(reply(e, null));
            }
        } else if (ns.equals("jabber:iq:version") && get) {
            s.send(reply(e, new Element("query", ns).add(new Element("name").text("stand-in chat server"))
                    .add(new Element("version").text("1.0")).add(new Element("os").text("Java"))));
        } else if (ns.equals("http://jabber.org/protocol/disco#info") && get) {
            Element q = new Element("query", ns).add(new Element("identity").attr("category", "server")
                    .attr("type", "im").attr("name", domain));
            String[] features = {NS_ROSTER, "urn:xmpp:ping", "vcard-temp", "jabber:iq:version", "jabber:iq:private",
                "jabber:iq:last", NS_MUC, NS_OWN_MUC, NS_OWN_LANG, NS_OWN_SMS};
            for (String f : features) {
                q.add(new Element("feature").attr("var", f));
            }
            s.send(reply(e, q));
        } else if (ns.equals("jabber:iq:last") && get) {
            s.send(reply(e, new Element("query", ns).attr("seconds",
                    String.valueOf((System.currentTimeMillis() - startTime) / 1000))));
        } else if (ns.equals("jabber:iq:private") && p.first() != null) {
            Element item = p.first();
            String key = item.name + " " + item.ns();
            if (get) {
                Element stored = a.privateData.get(key);
                s.send(reply(e, new Element("query", ns).add(stored != null ? stored.copy() : item.copy())));
            } else {
                a.privateData.put(key, item.copy());
                s.send(reply(e, null));
            }
        } else if (ns.equals(NS_OWN_CLIENT) && !get) {
            s.clientInfo = p.copy();
            s.send(reply(e, null));
        } else if (ns.equals(NS_OWN_LANG) && get) {
            Element q = new Element(p.name, ns);
            for (String[] l : languages) {
                q.add(new Element("item").attr("code", l[0]).attr("name", l[1]));
            }
            s.send(reply(e, q));
        } else if (ns.equals(NS_OWN_SMS) && !get) {
            smsInvite(s, e, p);
        } else if (ns.equals("jabber:iq:search") && get && p.attr("kind") != null) {
            // media: which of the listed contacts can take a picture or voice message now (online)
            Element q = new Element("query", ns);
            for (Element item : p.children) {
                Account to = accountOf(item.attr("jid"));
                if (to != null && !available(to.user).isEmpty()) {
                    q.add(new Element("item").attr("jid", to.user + "@" + domain).add(new Element("nick").text(to.display)));
                }
            }
            s.send(reply(e, q));
        } else {
            s.send(iqError(e, "feature-not-implemented", "Not supported: " + (p == null ? "empty iq" : p.name + " " + ns)));
        }
    }

    Element vcardOf(Account a) {
        Element v = a.vcard != null ? a.vcard.copy() : new Element("vCard", "vcard-temp")
                .add(new Element("FN").text(a.display)).add(new Element("NICKNAME").text(a.user));
        if (a.photo != null && v.child("PHOTO") == null) {
            v.add(new Element("PHOTO").add(new Element("TYPE").text("image/png"))
                    .add(new Element("BINVAL").text(a.photo)));
        }
        return v;
    }

    void smsInvite(Session s, Element e, Element p) {
        String nick = p.attr("nick");
        String lang = p.attr("lang");
        if (nick == null || nick.trim().length() == 0) {
            s.send(iqError(e, "bad-request", "A nickname is required"));
            return;
        }
        if (lang != null && lang.length() > 0) {
            boolean known = false;
            for (String[] l : languages) {
                known |= l[0].equals(lang);
            }
            if (!known) {
                s.send(iqError(e, "bad-request", "Unknown language: " + lang));
                return;
            }
        }
        int n = 0;
        for (Element c : p.children) {
            if (!c.name.equals("number")) {
                continue;
            }
            String num = c.text.toString().trim();
            if (!num.matches("\\+?[0-9]{6,15}")) {
                s.send(iqError(e, "bad-request", "Invalid phone number: " + num));
                return;
            }
            n++;
        }
        if (n == 0) {
            s.send(iqError(e, "bad-request", "No phone number given"));
            return;
        }
        s.account.smsInvites.add(p.copy());
        s.send(reply(e, new Element("invite", NS_OWN_SMS).attr("sent", String.valueOf(n))));
    }

    // ------------------------------------------------------------------ roster

    void rosterSet(Session s, Element e, Element q) {
        Account a = s.account;
        for (Element x : q.children) {
            String jid = bareOf(x.attr("jid"));
            if (!x.name.equals("item") || jid == null || jid.equals(s.bare())) {
                continue;
            }
            if ("remove".equals(x.attr("subscription"))) {
                Item it = a.roster.get(jid);
                if (it == null) {
                    continue;
                }
                if (it.hasTo() || it.ask != null) {
                    subscription(s, "unsubscribe", jid);
                }
                if (it.hasFrom() || a.pendingIn.contains(jid)) {
                    subscription(s, "unsubscribed", jid);
                }
                a.roster.remove(jid);
            } else {
                Item it = a.roster.get(jid);
                if (it == null) {
                    it = new Item(jid);
                    a.roster.put(jid, it);
                }
                it.name = x.attr("name");
                it.groups.clear();
                for (Element g : x.children) {
                    if (g.name.equals("group") && g.text.toString().trim().length() > 0) {
                        it.groups.add(g.text.toString().trim());
                    }
                }
            }
        }
        s.send(reply(e, null));
    }

    /** Applies and routes a subscription presence from s's user to the bare jid to. */
    void subscription(Session s, String type, String to) {
        Account me = s.account;
        String myBare = s.bare();
        Account c = accountOf(to);
        Item mine = me.roster.get(to);
        Item theirs = c == null ? null : c.roster.get(myBare);
        if (type.equals("subscribe")) {
            if (mine == null) {
                mine = new Item(to);
                me.roster.put(to, mine);
            }
            if (c == null) {
                return;
            }
            if (theirs != null && theirs.hasFrom()) {
                mine.set(true, mine.hasFrom());
                mine.ask = null;
                deliverFromServer(me, new Element("presence").attr("type", "subscribed").attr("from", to));
                sendPresencesOf(c, available(me.user));
                return;
            }
            mine.ask = "subscribe";
            c.pendingIn.add(myBare);
        } else if (type.equals("subscribed")) {
            if (mine == null) {
                mine = new Item(to);
                me.roster.put(to, mine);
            }
            mine.set(mine.hasTo(), true);
            me.pendingIn.remove(to);
            if (c == null) {
                return;
            }
            if (theirs == null) {
                theirs = new Item(myBare);
                c.roster.put(myBare, theirs);
            }
            theirs.set(true, theirs.hasFrom());
            theirs.ask = null;
        } else if (type.equals("unsubscribe")) {
            if (mine != null) {
                mine.set(false, mine.hasFrom());
                mine.ask = null;
            }
            if (c == null) {
                return;
            }
            c.pendingIn.remove(myBare);
            if (theirs != null) {
                theirs.set(theirs.hasTo(), false);
            }
        } else {
            if (mine != null) {
                mine.set(mine.hasTo(), false);
            }
            me.pendingIn.remove(to);
            if (c == null) {
                return;
            }
            if (theirs != null) {
                theirs.set(false, theirs.hasFrom());
                theirs.ask = null;
            }
        }
        Element p = new Element("presence").attr("type", type).attr("from", myBare);
        if (type.equals("subscribe")) {
            for (Session t : available(c.user)) {
                sendTo(t, p); // offline users get it from pendingIn at their next initial presence
            }
        } else {
            deliverFromServer(c, p);
        }
        if (type.equals("subscribed")) {
            sendPresencesOf(me, available(c.user));
        } else if (type.equals("unsubscribed")) {
            for (Session mySession : available(me.user)) {
                for (Session t : available(c.user)) {
                    sendTo(t, new Element("presence").attr("type", "unavailable").attr("from", mySession.fullJid));
                }
            }
        } else if (type.equals("unsubscribe")) {
            for (Session t : available(c.user)) {
                for (Session mySession : available(me.user)) {
                    sendTo(mySession, new Element("presence").attr("type", "unavailable").attr("from", t.fullJid));
                }
            }
        }
    }

    /** Sends a stanza to every available session of the account, or keeps it for later. */
    void deliverFromServer(Account a, Element e) {
        List<Session> av = available(a.user);
        if (av.isEmpty()) {
            a.offline.add(e.copy().attr("to", a.user + "@" + domain));
        }
        for (Session t : av) {
            sendTo(t, e);
        }
    }

    /** Sends the current presence of every available session of a to each of the receivers. */
    void sendPresencesOf(Account a, List<Session> receivers) {
        for (Session src : available(a.user)) {
            for (Session r : receivers) {
                if (r != src) {
                    sendTo(r, src.presence);
                }
            }
        }
    }

    // ------------------------------------------------------------------ presence

    void presence(Session s, Element e) {
        String to = e.attr("to");
        String type = e.attr("type");
        if (to != null && domainOf(to).equals(conf)) {
            roomPresence(s, e);
            return;
        }
        if ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribe".equals(type)
                || "unsubscribed".equals(type)) {
            if (to != null) {
                subscription(s, type, bareOf(to));
            }
            return;
        }
        if ("error".equals(type)) {
            return;
        }
        if ("probe".equals(type)) {
            if (to == null) {
                return;
            }
            Account c = accountOf(to);
            Item it = s.account.roster.get(bareOf(to));
            if (c != null && (c == s.account || it != null && it.hasTo())) {
                List<Session> av = available(c.user);
                for (Session src : av) {
                    if (src != s) {
                        sendTo(s, src.presence);
                    }
                }
                if (av.isEmpty() && c != s.account) {
                    sendTo(s, new Element("presence").attr("type", "unavailable").attr("from", bareOf(to)));
                }
            }
            return;
        }
        if (to != null) { // directed presence
            Account c = accountOf(to);
            if (c == null) {
                bounce(s, e, "item-not-found", null);
                return;
            }
            for (Session t : resourceOf(to) == null ? available(c.user) : listOf(byFull(to))) {
                sendTo(t, e);
            }
            return;
        }
        if ("unavailable".equals(type)) {
            if (s.available) {
                goUnavailable(s, e);
            }
            return;
        }
        boolean initial = !s.available;
        s.available = true;
        s.presence = e.copy();
        s.presence.attrs.remove("to");
        String prio = e.childText("priority");
        try {
            s.priority = prio == null ? 0 : Integer.parseInt(prio.trim());
        } catch (NumberFormatException ex) {
            s.priority = 0;
        }
        broadcast(s, s.presence);
        if (initial) {
            Account a = s.account;
            for (Element m : a.offline) {
                s.send(m);
            }
            a.offline.clear();
            for (String from : a.pendingIn) {
                sendTo(s, new Element("presence").attr("type", "subscribe").attr("from", from));
            }
            for (Item it : a.roster.values()) {
                Account c = accountOf(it.jid);
                if (c != null && it.hasTo()) {
                    for (Session src : available(c.user)) {
                        sendTo(s, src.presence);
                    }
                }
            }
            for (Session other : available(a.user)) {
                if (other != s) {
                    sendTo(s, other.presence);
                }
            }
        }
    }

    static List<Session> listOf(Session s) {
        List<Session> l = new ArrayList<Session>();
        if (s != null) {
            l.add(s);
        }
        return l;
    }

    /** Sends a presence of s to the subscribers of its user and to the user's other resources. */
    void broadcast(Session s, Element p) {
        Account a = s.account;
        for (Item it : a.roster.values()) {
            Account c = accountOf(it.jid);
            if (c != null && it.hasFrom()) {
                for (Session t : available(c.user)) {
                    sendTo(t, p);
                }
            }
        }
        for (Session t : available(a.user)) {
            if (t != s) {
                sendTo(t, p);
            }
        }
    }

    void goUnavailable(Session s, Element e) {
        Element p = new Element("presence").attr("type", "unavailable").attr("from", s.fullJid);
        if (e != null && e.child("status") != null) {
            p.add(e.child("status").copy());
        }
        broadcast(s, p);
        s.available = false;
        s.presence = null;
        for (Room r : new ArrayList<Room>(rooms.values())) {
            Occupant o = r.bySession(s);
            if (o != null) {
                leave(r, o, null);
            }
        }
    }

    // ------------------------------------------------------------------ messages

    static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

    static {
        STAMP.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    void message(Session s, Element e) {
        String to = e.attr("to");
        String type = e.attr("type") == null ? "normal" : e.attr("type");
        if (to == null) {
            bounce(s, e, "bad-request", "Message without recipient");
            return;
        }
        if (domainOf(to).equals(conf)) {
            roomMessage(s, e);
            return;
        }
        Element multicast = to.equals(domain) ? e.child("addresses", NS_ADDRESS) : null;
        if (multicast != null) { // XEP-0033: a copy to each listed address of this domain
            for (Element x : multicast.children) {
                Account b = accountOf(x.attr("jid"));
                if (b != null) {
                    deliverMessage(b, x.attr("jid"), e.copy().attr("to", x.attr("jid")));
                }
            }
            return;
        }
        Account a = accountOf(to);
        if (a == null) {
            if (!type.equals("error")) {
                s.send(iqError(e, domainOf(to).equals(domain) ? "item-not-found" : "remote-server-not-found",
                        "No such user: " + bareOf(to)));
            }
            return;
        }
        deliverMessage(a, to, e);
    }

    /** Routes a message to the full address, else to all available resources, else stores it. */
    void deliverMessage(Account a, String to, Element e) {
        String type = e.attr("type") == null ? "normal" : e.attr("type");
        Session exact = resourceOf(to) == null ? null : byFull(to);
        if (exact != null) {
            exact.send(e);
            return;
        }
        List<Session> av = available(a.user);
        if (!av.isEmpty()) {
            for (Session t : av) {
                t.send(e);
            }
            return;
        }
        if (type.equals("error") || type.equals("groupchat")) {
            return;
        }
        Element stored = e.copy();
        stored.add(new Element("x", "jabber:x:delay").attr("from", domain).attr("stamp", STAMP.format(new Date())));
        a.offline.add(stored);
    }

    // ------------------------------------------------------------------ rooms

    String roomJid(Room r) {
        return r.name + "@" + conf;
    }

    void roomIq(Session s, Element e, Element p) {
        String to = e.attr("to");
        String type = e.attr("type");
        boolean request = "get".equals(type) || "set".equals(type);
        String ns = p == null || p.ns() == null ? "" : p.ns();
        String node = nodeOf(to);
        if (node != null && resourceOf(to) != null) { // to an occupant: relay
            Room r = rooms.get(node);
            Occupant me = r == null ? null : r.bySession(s);
            Occupant target = r == null ? null : r.occupants.get(resourceOf(to));
            if (me == null || target == null) {
                if (request) {
                    s.send(iqError(e, me == null ? "not-acceptable" : "item-not-found", null));
                }
                return;
            }
            Element c = e.copy().attr("from", roomJid(r) + "/" + me.nick);
            sendTo(target.session, c);
            return;
        }
        if (!request) {
            return;
        }
        if (ns.equals(NS_OWN_SEARCH) && "get".equals(type)) {
            roomSearch(s, e, p);
            return;
        }
        if (ns.equals(NS_OWN_MUC) && "set".equals(type)) {
            String name = p.attr("room") != null ? p.attr("room").toLowerCase() : node;
            if (name == null || name.length() == 0 || name.indexOf('@') >= 0 || name.indexOf('/') >= 0
                    || name.indexOf(' ') >= 0) {
                s.send(iqError(e, "bad-request", "Missing or bad room name"));
            } else if (p.name.equals("enter")) {
                roomEnter(s, e, p, name);
            } else if (p.name.equals("configure")) {
                roomConfigure(s, e, p, name);
            } else {
                s.send(iqError(e, "feature-not-implemented", null));
            }
            return;
        }
        Room r = node == null ? null : rooms.get(node);
        if (node != null && r == null) {
            s.send(iqError(e, "item-not-found", "No such room: " + node));
        } else if (r != null && ns.equals(NS_OWN_LISTS) && "get".equals(type)) {
            roomList(s, e, p, r);
        } else if (r != null && ns.equals(NS_MUC_ADMIN) && "set".equals(type)) {
            roomAdmin(s, e, p, r);
        } else {
            s.send(iqError(e, "feature-not-implemented", "Not supported: " + (p == null ? "empty iq" : p.name + " " + ns)));
        }
    }

    void roomSearch(Session s, Element e, Element q) {
        String text = q.attr("text") == null ? "" : q.attr("text").trim().toLowerCase();
        boolean hideEmpty = "true".equals(q.attr("flag"));
        int max = 10;
        int index = 0;
        Element set = q.child("set", NS_RSM);
        try {
            if (set != null && set.childText("max") != null) {
                max = Integer.parseInt(set.childText("max").trim());
            }
            if (set != null && set.childText("index") != null) {
                index = Integer.parseInt(set.childText("index").trim());
            }
        } catch (NumberFormatException ex) {
            s.send(iqError(e, "bad-request", "Bad max or index"));
            return;
        }
        List<Room> hits = new ArrayList<Room>();
        for (Room r : rooms.values()) {
            if (!r.locked && r.name.indexOf(text) >= 0 && !(hideEmpty && r.occupants.isEmpty())) {
                hits.add(r);
            }
        }
        Element res = new Element("query", NS_OWN_SEARCH);
        for (int i = index; i < hits.size() && i < index + max; i++) {
            Room r = hits.get(i);
            res.add(new Element("item").attr("room", r.name).attr("occupants", String.valueOf(r.occupants.size()))
                    .attr("max", String.valueOf(MAX_OCCUPANTS)).attr("locked", String.valueOf(r.password != null)));
        }
        Element rsm = new Element("set", NS_RSM);
        if (index < hits.size()) {
            rsm.add(new Element("first").attr("index", String.valueOf(index)).text(hits.get(index).name));
        }
        res.add(rsm.add(new Element("count").text(String.valueOf(hits.size()))));
        s.send(reply(e, res));
    }

    /** Why s may not enter r under nick (condition, text), or null. */
    String[] entryRefusal(Session s, Room r, String nick, String password) {
        String bare = s.bare();
        String aff = r.aff(bare);
        Occupant holder = r.occupants.get(nick);
        if (aff.equals("outcast")) {
            return new String[] {"forbidden", "You are banned from this room"};
        }
        if (r.locked && !aff.equals("owner")) {
            return new String[] {"item-not-found", "The room is still being set up"};
        }
        if (r.password != null && rank(aff) < 2 && !r.invited.contains(bare) && !r.password.equals(password)) {
            return new String[] {"not-authorized", password == null ? "This room needs a password" : "Wrong password"};
        }
        if (holder != null && !holder.session.bare().equals(bare)) {
            return new String[] {"conflict", "The nickname " + nick + " is in use"};
        }
        if (holder == null && r.bySession(s) == null && r.occupants.size() >= MAX_OCCUPANTS) {
            return new String[] {"service-unavailable", "The room is full"};
        }
        return null;
    }

    void roomEnter(Session s, Element e, Element p, String name) {
        String nick = p.attr("nick") == null || p.attr("nick").length() == 0 ? s.account.user : p.attr("nick");
        Room r = rooms.get(name);
        boolean created = r == null;
        if (created) {
            r = new Room(name);
            r.affiliations.put(s.bare(), "owner");
            rooms.put(name, r);
        } else if (r.bySession(s) == null || !r.bySession(s).nick.equals(nick)) {
            String[] no = entryRefusal(s, r, nick, p.childText("password"));
            if (no != null) {
                s.send(iqError(e, no[0], no[1]));
                return;
            }
        }
        int code = r.locked ? 1 : 2;
        s.send(reply(e, new Element("enter", NS_OWN_MUC).attr("room", name).attr("nick", nick)
                .attr("code", String.valueOf(code))));
        join(r, s, nick, null, created);
    }

    void roomConfigure(Session s, Element e, Element p, String name) {
        Room r = rooms.get(name);
        if (r == null) {
            s.send(iqError(e, "item-not-found", "No such room: " + name));
            return;
        }
        if (!r.aff(s.bare()).equals("owner")) {
            s.send(iqError(e, "forbidden", "Only the owner may configure the room"));
            return;
        }
        String pw = p.childText("password");
        r.password = pw == null || pw.length() == 0 ? null : pw;
        r.persistent = r.password != null;
        r.locked = false;
        s.send(reply(e, new Element("configure", NS_OWN_MUC).attr("room", name).attr("code", "2")));
    }

    /** Adds s to r as nick (or updates its presence) and sends the room presences. */
    void join(Room r, Session s, String nick, Element pres, boolean created) {
        Occupant o = r.bySession(s);
        if (o != null && !o.nick.equals(nick)) {
            leave(r, o, null);
            o = null;
        }
        boolean fresh = o == null;
        if (fresh) {
            o = new Occupant(nick, s);
            o.role = roleFor(r.aff(s.bare()));
            for (Occupant other : r.occupants.values()) {
                s.send(occupantPresence(r, other, s, null, null));
            }
            r.occupants.put(nick, o);
        }
        o.presence = new Element("presence");
        if (pres != null) {
            for (Element c : pres.children) {
                if (c.name.equals("show") || c.name.equals("status")) {
                    o.presence.add(c.copy());
                }
            }
        }
        for (Occupant t : r.occupants.values()) {
            String[] codes = t != o ? null : created ? new String[] {"110", "201"} : new String[] {"110"};
            t.session.send(occupantPresence(r, o, t.session, null, codes));
        }
    }

    Element occupantPresence(Room r, Occupant o, Session to, String type, String[] codes) {
        Element p = (o.presence == null ? new Element("presence") : o.presence.copy())
                .attr("from", roomJid(r) + "/" + o.nick).attr("to", to.fullJid).attr("type", type);
        Element x = new Element("x", NS_MUC_USER).add(new Element("item")
                .attr("affiliation", r.aff(o.session.bare())).attr("role", type == null ? o.role : "none")
                .attr("jid", o.session.fullJid));
        if (codes != null) {
            for (String c : codes) {
                x.add(new Element("status").attr("code", c));
            }
        }
        return p.add(x);
    }

    /** Removes o from r, telling everyone (and o) with the given status code. */
    void leave(Room r, Occupant o, String code) {
        o.presence = null;
        for (Occupant t : r.occupants.values()) {
            String[] codes = t == o ? (code == null ? new String[] {"110"} : new String[] {"110", code})
                    : code == null ? null : new String[] {code};
            t.session.send(occupantPresence(r, o, t.session, "unavailable", codes));
        }
        r.occupants.remove(o.nick);
        if (r.occupants.isEmpty() && !r.persistent && r.password == null) {
            rooms.remove(r.name);
        }
    }

    void roomPresence(Session s, Element e) {
        String to = e.attr("to");
        String type = e.attr("type");
        Room r = rooms.get(nodeOf(to) == null ? "" : nodeOf(to));
        if ("unavailable".equals(type)) {
            Occupant o = r == null ? null : r.bySession(s);
            if (o != null) {
                leave(r, o, null);
            }
            return;
        }
        if (type != null && !"available".equals(type)) {
            return;
        }
        String nick = resourceOf(to);
        if (nodeOf(to) == null || nick == null || nick.length() == 0) {
            bounce(s, e, "bad-request", "Join with room@" + conf + "/nick");
            return;
        }
        boolean created = r == null;
        if (created) {
            r = new Room(nodeOf(to));
            r.locked = false;
            r.affiliations.put(s.bare(), "owner");
            rooms.put(r.name, r);
        } else if (r.bySession(s) == null || !r.bySession(s).nick.equals(nick)) {
            Element x = e.child("x", NS_MUC);
            String[] no = entryRefusal(s, r, nick, x == null ? null : x.childText("password"));
            if (no != null) {
                bounce(s, e, no[0], no[1]);
                return;
            }
        }
        join(r, s, nick, e, created);
    }

    void roomMessage(Session s, Element e) {
        String to = e.attr("to");
        String type = e.attr("type");
        if ("error".equals(type)) {
            return;
        }
        Room r = nodeOf(to) == null ? null : rooms.get(nodeOf(to));
        if (r == null) {
            s.send(iqError(e, "item-not-found", "No such room"));
            return;
        }
        Occupant me = r.bySession(s);
        if (me == null) {
            s.send(iqError(e, "not-acceptable", "You are not in this room"));
            return;
        }
        String from = roomJid(r) + "/" + me.nick;
        String nick = resourceOf(to);
        if (nick != null) { // private message to one occupant
            Occupant t = r.occupants.get(nick);
            if (t == null) {
                s.send(iqError(e, "item-not-found", nick + " is not in this room"));
                return;
            }
            sendTo(t.session, e.copy().attr("from", from).attr("type", type == null ? "chat" : type));
            return;
        }
        Element x = e.child("x", NS_MUC_USER);
        if (x != null && x.child("invite") != null) {
            for (Element inv : x.children) {
                if (!inv.name.equals("invite")) {
                    continue;
                }
                Account a = accountOf(inv.attr("to"));
                if (a == null) {
                    s.send(iqError(e, "item-not-found", "No such user: " + inv.attr("to")));
                    continue;
                }
                r.invited.add(a.user + "@" + domain);
                Element ix = new Element("x", NS_MUC_USER).add(new Element("invite").attr("from", s.bare())
                        .add(inv.child("reason") == null ? null : inv.child("reason").copy()));
                if (r.password != null) {
                    ix.add(new Element("password").text(r.password));
                }
                Element m = new Element("message").attr("from", roomJid(r)).attr("to", a.user + "@" + domain).add(ix);
                deliverMessage(a, a.user + "@" + domain, m);
            }
            return;
        }
        Element g = e.copy().attr("from", from).attr("type", "groupchat");
        for (Occupant t : r.occupants.values()) {
            sendTo(t.session, g);
        }
    }

    void roomList(Session s, Element e, Element q, Room r) {
        Occupant me = r.bySession(s);
        String kind = q.attr("kind") == null ? "occupants" : q.attr("kind");
        if (me == null) {
            s.send(iqError(e, "not-acceptable", "You are not in this room"));
            return;
        }
        int myRank = rank(r.aff(s.bare()));
        int need = kind.equals("admin") ? 3 : kind.equals("occupants") ? 0 : 2;
        if (myRank < need) {
            s.send(iqError(e, "forbidden", "You may not do this in this room"));
            return;
        }
        if (!kind.equals("occupants") && !kind.equals("kick") && !kind.equals("ban") && !kind.equals("member")
                && !kind.equals("admin")) {
            s.send(iqError(e, "bad-request", "Unknown list: " + kind));
            return;
        }
        Element res = new Element("query", NS_OWN_LISTS).attr("kind", kind);
        for (Occupant o : r.occupants.values()) {
            int rk = rank(r.aff(o.session.bare()));
            boolean in = kind.equals("occupants")
                    || o != me && (kind.equals("kick") || kind.equals("ban")) && rk < myRank
                    || kind.equals("member") && rk == 0
                    || kind.equals("admin") && rk < 2;
            if (in) {
                res.add(new Element("item").attr("nick", o.nick).attr("jid", o.session.bare())
                        .attr("affiliation", r.aff(o.session.bare())).attr("role", o.role));
            }
        }
        s.send(reply(e, res));
    }

    void roomAdmin(Session s, Element e, Element q, Room r) {
        String myAff = r.aff(s.bare());
        int myRank = rank(myAff);
        if (q.child("item") == null) {
            s.send(iqError(e, "bad-request", "No item"));
            return;
        }
        for (Element it : q.children) {
            if (!it.name.equals("item")) {
                continue;
            }
            String nick = it.attr("nick");
            Occupant target = nick == null ? null : r.occupants.get(nick);
            if (it.attr("role") != null) {
                if (target == null) {
                    s.send(iqError(e, "item-not-found", "No occupant " + nick));
                    return;
                }
                if (myRank < 2 || rank(r.aff(target.session.bare())) >= myRank) {
                    s.send(iqError(e, "forbidden", "You may not change the role of " + nick));
                    return;
                }
                if (it.attr("role").equals("none")) {
                    leave(r, target, "307");
                } else {
                    target.role = it.attr("role");
                    for (Occupant t : r.occupants.values()) {
                        t.session.send(occupantPresence(r, target, t.session, null,
                                t == target ? new String[] {"110"} : null));
                    }
                }
                continue;
            }
            String aff = it.attr("affiliation");
            String jid = it.attr("jid") != null ? bareOf(it.attr("jid"))
                    : target != null ? target.session.bare() : null;
            if (aff == null || jid == null || rank(aff) == 0 && !aff.equals("none")) {
                s.send(iqError(e, "bad-request", "Need a jid and a known affiliation"));
                return;
            }
            boolean ok = myAff.equals("owner") || myRank == 2 && rank(r.aff(jid)) < 2 && rank(aff) < 2;
            if (!ok || jid.equals(s.bare())) {
                s.send(iqError(e, "forbidden", "You may not change the affiliation of " + jid));
                return;
            }
            if (aff.equals("none")) {
                r.affiliations.remove(jid);
            } else {
                r.affiliations.put(jid, aff);
            }
            for (Occupant o : new ArrayList<Occupant>(r.occupants.values())) {
                if (!o.session.bare().equals(jid)) {
                    continue;
                }
                if (aff.equals("outcast")) {
                    leave(r, o, "301");
                } else {
                    o.role = roleFor(aff);
                    for (Occupant t : r.occupants.values()) {
                        t.session.send(occupantPresence(r, o, t.session, null,
                                t == o ? new String[] {"110"} : null));
                    }
                }
            }
            if (aff.equals("outcast")) {
                r.invited.remove(jid);
            }
        }
        s.send(reply(e, null));
    }
}
