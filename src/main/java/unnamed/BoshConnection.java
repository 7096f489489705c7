/*
 * The HTTP transport (BOSH): a session of HTTP requests to the server's BOSH url carrying the
 * stanzas, and the elements received handed to SessionManager.dispatchStanza.
 */
package unnamed;

public class BoshConnection {

    private SessionManager session;

    private BoshConnection(SessionManager session) {
        this.session = session;
    }

    /**
     * Starts a BOSH session with the domain at the url. GAP [bosh]
     */
    public static BoshConnection open(String domain, String url, SessionManager session) {
        return new BoshConnection(session);
    }

    /** Sends the element in the next request. GAP [bosh] */
    public void send(DataEvent stanza) {
    }

    /** An empty request, as keep-alive. GAP [bosh] */
    public void poll() {
    }

    /**
     * The session told about incoming elements; null for none.
     */
    public void setSession(SessionManager session) {
        this.session = session;
    }

    /** Ends the BOSH session. GAP [bosh] */
    public void shutdown() {
    }
}
