/*
 * The TCP transport: a socket to the server address, the XML stream in both directions, and the
 * elements read handed to SessionManager.dispatchStanza by a reader thread. After <success/> the
 * stream is restarted here (reconnect), so the login code only waits for the new features.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketConnection implements Runnable {

    /**
     * Milliseconds to wait for the server's first element before telling the session
     * (onConnectionProgress(TIMEOUT_STEP)).
     */
    static final int CONNECT_TIMEOUT = 30000;

    static final int TIMEOUT_STEP = 1;

    private SessionManager session;

    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;
    private StanzaReader reader;
    private Timer timeout;

    /**
     * Set by close/shutdown: the end of the link is then not reported.
     */
    private volatile boolean closed;

    /**
     * A restart header was sent and the server's new header has not come yet.
     */
    private volatile boolean restartPending;

    /**
     * Opens the socket to the address and sends the stream header; start() then reads. Throws
     * when the socket cannot be opened (SecurityException when the user refuses it).
     */
    public SocketConnection(AppController address, SessionManager session) throws IOException {
        this.session = session;
        String url = "socket://" + address.host + ":" + address.port
                + (address.path == null ? "" : address.path);
        socket = (StreamConnection) Connector.open(url);
        try {
            in = socket.openInputStream();
            out = socket.openOutputStream();
            reader = new StanzaReader(in);
            writeHeader();
        } catch (IOException e) {
            closeLink();
            throw e;
        }
    }

    /**
     * Starts the reader thread and the connect timeout, once the session holds this link, so
     * that what the first stanza sets off (the authentication) finds it.
     */
    public void start() {
        timeout = new Timer();
        timeout.schedule(new TimerTask() {
            public void run() {
                SessionManager s = session;
                if (!closed && s != null) {
                    s.onConnectionProgress(TIMEOUT_STEP);
                }
            }
        }, CONNECT_TIMEOUT);
        new Thread(this).start();
    }

    /** Writes the element (DataEvent.toXml) and flushes. */
    public synchronized void send(DataEvent stanza) throws IOException {
        write(stanza.toXml());
    }

    /**
     * Restarts the stream on the same socket: a new stream header; the reader goes on with the
     * server's new stream. Does nothing while a restart is already under way; a write failure
     * closes the socket, which the reader reports.
     */
    public synchronized void restartStream() {
        if (restartPending) {
            return;
        }
        restartPending = true;
        try {
            writeHeader();
        } catch (IOException e) {
            closeLink();
        }
    }

    /** Closes the socket without telling the session. */
    public void close() {
        closed = true;
        closeLink();
    }

    /**
     * The session told about incoming elements and the end of the connection; null for none.
     */
    public void setSession(SessionManager session) {
        this.session = session;
    }

    /** Ends the stream and closes the socket. */
    public void shutdown() {
        synchronized (this) {
            try {
                write("</stream:stream>");
            } catch (IOException e) {
            }
        }
        close();
    }

    /**
     * The reader thread: each element to the session until the stream or the socket ends, then
     * onConnectionClosed (null for a clean end, the exception otherwise) unless closed here.
     */
    public void run() {
        Exception failure = null;
        try {
            DataEvent e;
            while ((e = reader.next()) != null) {
                timeout.cancel();
                String name = e.getName();
                if (name.equals("stream:stream")) {
                    restartPending = false;
                    continue;
                }
                if (name.equals("success")
                        && "urn:ietf:params:xml:ns:xmpp-sasl".equals(e.getAttribute("xmlns"))) {
                    restartStream();
                }
                SessionManager s = session;
                if (s != null) {
                    s.dispatchStanza(e);
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        boolean report = !closed;
        close();
        SessionManager s = session;
        if (report && s != null) {
            s.onConnectionClosed(failure);
        }
    }

    private void writeHeader() throws IOException {
        String domain = session != null ? session.getDomain() : AppController.getDomain();
        write("<stream:stream to='" + domain + "' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    private void write(String xml) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    private void closeLink() {
        if (timeout != null) {
            timeout.cancel();
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
