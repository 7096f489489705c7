/*
 * The TCP transport: a socket to the server address, the XML stream in both directions, and the
 * elements read handed to SessionManager.dispatchStanza.
 */
package unnamed;

import java.io.IOException;

public class SocketConnection {

    private final AppController address;
    private SessionManager session;

    /**
     * Opens the socket to the address and starts the stream. GAP [stream]
     */
    public SocketConnection(AppController address, SessionManager session) throws IOException {
        this.address = address;
        this.session = session;
    }

    /** Writes the element (DataEvent.toXml). GAP [stream] */
    public void send(DataEvent stanza) throws IOException {
    }

    /** Restarts the stream on the same socket. GAP [stream] */
    public void reconnect() {
    }

    /** Closes the socket without telling the session. GAP [stream] */
    public void close() {
    }

    /**
     * The session told about incoming elements and the end of the connection; null for none.
     */
    public void setSession(SessionManager session) {
        this.session = session;
    }

    /** Ends the stream and closes the socket. GAP [stream] */
    public void shutdown() {
    }
}
