/*
 * Watches the socket for silence: notes when a stanza was last sent and received, sends a
 * keep-alive after a quiet spell and treats a long silence as a lost connection.
 */
package unnamed;

public class IdleTimer {

    /** (Re)starts the watch after login. GAP [login] */
    public static void restart() {
    }

    /** GAP [login] */
    public static void stop() {
    }

    /** GAP [login] */
    public static void touchReceived() {
    }

    /** GAP [login] */
    public static void touchSent() {
    }
}
