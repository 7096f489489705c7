/*
 * SessionManager's reconnect timer: schedule arms a retry of the connection after a failed
 * attempt, and check runs a due retry now.
 */
package unnamed;

public class ReconnectTimer {

    private final SessionManager session;

    /**
     * The marker is not used (callers pass null).
     */
    public ReconnectTimer(SessionManager session, AccessMarker marker) {
        this.session = session;
    }

    /** GAP [login] */
    public void schedule() {
    }

    /** GAP [login] */
    public void check() {
    }
}
