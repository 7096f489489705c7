/*
 * SessionManager's reconnect timer: schedule arms a retry of the connection (connectTask) after a
 * link was lost while connecting, and check runs an armed retry now.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class ReconnectTimer {

    /** Milliseconds between a lost attempt and the retry. */
    static long delay = 10000;

    private final SessionManager session;
    private Timer timer;

    /**
     * The marker is not used (callers pass null).
     */
    public ReconnectTimer(SessionManager session, AccessMarker marker) {
        this.session = session;
    }

    /** Arms the retry after the delay, replacing one already armed. */
    public synchronized void schedule() {
        cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                retry();
            }
        }, delay);
    }

    /** Runs an armed retry now. */
    public void check() {
        retry();
    }

    private void retry() {
        synchronized (this) {
            if (timer == null) {
                return;
            }
            cancel();
        }
        if (!SessionManager.isConnectedStatic() && !SessionManager.isConnecting()) {
            SessionManager.connectTask(session);
        }
    }

    private void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
