/*
 * The HTTP transport (BOSH): the stanzas go to the server's HTTP binding url wrapped in <body/>
 * elements sent by POST (MIDP HttpConnection). One request always waits at the server for incoming
 * elements (the poll) while another carries what is sent; the elements of every answer are handed
 * to SessionManager.dispatchStanza. After <success/> the stream is restarted here, as the socket
 * transport does, so the login code only waits for the new features.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class BoshConnection {

    static final String NS_HTTPBIND = "http://jabber.org/protocol/httpbind";

    static final String NS_XBOSH = "urn:xmpp:xbosh";

    /** Seconds the server may keep the poll waiting for incoming elements. */
    static final int WAIT = 30;

    private final String url;

    private SessionManager session;

    private String sid;

    private long rid;

    /** Stanzas waiting for the sending thread. */
    private final Vector outgoing = new Vector();

    /** The elements of the session's first answer, handed over by the first poll. */
    private Vector firstElements;

    /** A <success/> came: the next request restarts the stream. */
    private boolean restartPending;

    private boolean started;

    /** Set by shutdown or a failure: nothing more is sent or reported. */
    private volatile boolean closed;

    private final Object dispatchLock = new Object();

    private BoshConnection(String url, SessionManager session) {
        this.url = url;
        this.session = session;
        this.rid = (new Random().nextInt() & 0x3fffffff) + 1;
    }

    /**
     * Starts a BOSH session with the domain at the url: one request, answered with the session id
     * and the first stream features. Throws when the server cannot be reached or refuses.
     * Nothing is sent or dispatched until poll.
     */
    public static BoshConnection open(String domain, String url, SessionManager session)
            throws IOException {
        BoshConnection link = new BoshConnection(url, session);
        DataEvent body = link.newBody();
        body.setAttribute("to", domain);
        body.setAttribute("content", "text/xml; charset=utf-8");
        body.setAttribute("hold", "1");
        body.setAttribute("wait", String.valueOf(WAIT));
        body.setAttribute("ver", "1.6");
        body.setAttribute("xml:lang", "en");
        body.setAttribute("xmlns:xmpp", NS_XBOSH);
        body.setAttribute("xmpp:version", "1.0");
        DataEvent answer = link.post(body);
        link.sid = answer.getAttribute("sid");
        if (link.sid == null || "terminate".equals(answer.getAttribute("type"))) {
            throw new IOException("no BOSH session: " + answer.getAttribute("condition"));
        }
        link.firstElements = answer.getChildren();
        return link;
    }

    /** Sends the element in the next request. */
    public void send(DataEvent stanza) {
        synchronized (this) {
            if (!closed) {
                outgoing.addElement(stanza);
                notifyAll();
            }
        }
    }

    /**
     * Keeps a request waiting at the server for incoming elements: the first call hands the
     * elements of the session's first answer to the session, then starts the poll and the
     * sending. Later calls (the keep-alive of SessionManager.requestRefresh) find the poll
     * running and do nothing.
     */
    public void poll() {
        Vector first;
        synchronized (this) {
            if (started || closed) {
                return;
            }
            started = true;
            first = firstElements;
            firstElements = null;
        }
        dispatch(first);
        new Thread(new Runnable() {
            public void run() {
                sendLoop();
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                pollLoop();
            }
        }).start();
    }

    /**
     * The session told about incoming elements and the end of the link; null for none.
     */
    public void setSession(SessionManager session) {
        this.session = session;
    }

    /** Ends the BOSH session: a last request carries what is still queued and the terminate. */
    public void shutdown() {
        final DataEvent body;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
            if (sid == null) {
                return;
            }
            body = newBody();
            body.setAttribute("type", "terminate");
            takeOutgoing(body);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    post(body);
                } catch (IOException e) {
                }
            }
        }).start();
    }

    /** The sending thread: one request for all the stanzas queued, or for the restart. */
    private void sendLoop() {
        try {
            while (true) {
                DataEvent body;
                synchronized (this) {
                    while (!closed && !restartPending && outgoing.size() == 0) {
                        wait();
                    }
                    if (closed) {
                        return;
                    }
                    body = newBody();
                    if (restartPending) {
                        restartPending = false;
                        body.setAttribute("xmlns:xmpp", NS_XBOSH);
                        body.setAttribute("xmpp:restart", "true");
                    } else {
                        takeOutgoing(body);
                    }
                }
                received(post(body));
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /** The polling thread: an empty request, kept by the server until it has something. */
    private void pollLoop() {
        try {
            while (!closed) {
                DataEvent body;
                synchronized (this) {
                    body = newBody();
                }
                received(post(body));
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /** An answer: its elements to the session; a terminate from the server ends the link. */
    private void received(DataEvent answer) {
        if (closed) {
            return;
        }
        IdleTimer.touchReceived();
        Vector elements = answer.getChildren();
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                DataEvent e = (DataEvent) elements.elementAt(i);
                if ("success".equals(e.getName())
                        && "urn:ietf:params:xml:ns:xmpp-sasl".equals(e.getAttribute("xmlns"))) {
                    synchronized (this) {
                        restartPending = true;
                        notifyAll();
                    }
                }
            }
        }
        dispatch(elements);
        if ("terminate".equals(answer.getAttribute("type"))) {
            fail(null);
        }
    }

    private void dispatch(Vector elements) {
        if (elements == null) {
            return;
        }
        synchronized (dispatchLock) {
            for (int i = 0; i < elements.size(); i++) {
                SessionManager s = session;
                if (s == null || closed) {
                    return;
                }
                s.dispatchStanza((DataEvent) elements.elementAt(i));
            }
        }
    }

    /** Ends the link once and tells the session (null for a clean end by the server). */
    private void fail(Exception e) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
        }
        SessionManager s = session;
        if (s != null) {
            s.onConnectionClosed(e);
        }
    }

    private DataEvent newBody() {
        DataEvent body = new DataEvent("body");
        body.setAttribute("xmlns", NS_HTTPBIND);
        body.setAttribute("rid", String.valueOf(rid++));
        if (sid != null) {
            body.setAttribute("sid", sid);
        }
        return body;
    }

    private void takeOutgoing(DataEvent body) {
        for (int i = 0; i < outgoing.size(); i++) {
            body.addChild((DataEvent) outgoing.elementAt(i));
        }
        outgoing.removeAllElements();
    }

    /**
     * One request: the body by POST, the answer read whole. The answer comes back as the <body/>
     * element (its attributes) with the received elements, read by StanzaReader, as its children.
     */
    private DataEvent post(DataEvent body) throws IOException {
        byte[] data = body.toXml().getBytes("UTF-8");
        HttpConnection c = (HttpConnection) Connector.open(url);
        byte[] answer;
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            OutputStream out = c.openOutputStream();
            out.write(data);
            out.close();
            int code = c.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            answer = buf.toByteArray();
        } finally {
            c.close();
        }
        return parse(new String(answer, "UTF-8"));
    }

    private static DataEvent parse(String xml) throws IOException {
        int start = xml.indexOf("<body");
        int end = start < 0 ? -1 : xml.indexOf('>', start);
        if (end < 0) {
            throw new IOException("not a BOSH answer");
        }
        boolean empty = xml.charAt(end - 1) == '/';
        String head = xml.substring(start, empty ? end - 1 : end) + "/>";
        DataEvent answer = reader(head).next();
        if (!empty) {
            int close = xml.lastIndexOf('<');
            StanzaReader r = reader(xml.substring(end + 1, close > end ? close : xml.length()));
            DataEvent e;
            while ((e = r.next()) != null) {
                answer.addChild(e);
            }
        }
        return answer;
    }

    private static StanzaReader reader(String xml) throws IOException {
        return new StanzaReader(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }
}
