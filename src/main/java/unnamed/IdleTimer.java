/*
 * Watches the socket for silence: notes when a stanza was last sent and received, sends a
 * keep-alive (SessionManager.requestRefresh) after a quiet spell and treats a long silence as a
 * lost connection (onConnectionClosed).
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class IdleTimer {

    /** Milliseconds without sending after which a keep-alive goes out. */
    static long sendIdle = 60000;

    /** Milliseconds without receiving after which the link counts as lost. */
    static long receiveIdle = 180000;

    private static Timer timer;
    private static long lastSent;
    private static long lastReceived;

    /** (Re)starts the watch after login. */
    public static synchronized void restart() {
        stop();
        lastSent = System.currentTimeMillis();
        lastReceived = lastSent;
        timer = new Timer();
        long period = sendIdle < 5000 ? sendIdle : 5000;
        timer.schedule(new TimerTask() {
            public void run() {
                check();
            }
        }, period, period);
    }

    public static synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void touchReceived() {
        lastReceived = System.currentTimeMillis();
    }

    public static void touchSent() {
        lastSent = System.currentTimeMillis();
    }

    private static void check() {
        SessionManager session = AppController.getSession();
        long now = System.currentTimeMillis();
        if (now - lastReceived >= receiveIdle) {
            stop();
            if (session != null) {
                session.onConnectionClosed(null);
            }
        } else if (now - lastSent >= sendIdle && session != null) {
            touchSent();
            session.requestRefresh();
        }
    }
}
