/*
 * The state PollingTask drives on each timer tick: an active/paused toggle, the tick delay, a
 * refresh request, and a pending poll target handed to MainController.handlePoll unless busy.
 * Nothing creates one.
 */
package unnamed;

public class PollController {

    public boolean active;
    public boolean paused;
    public long delay;
    public boolean refresh;
    public boolean busy;

    /** The object to hand to MainController.handlePoll; null when nothing is pending. */
    public Object target;

    public static boolean isActive(PollController pc) {
        return pc.active;
    }

    public static boolean isPaused(PollController pc) {
        return pc.paused;
    }

    public static void setPaused(PollController pc, boolean paused) {
        pc.paused = paused;
    }

    public static void setDelay(PollController pc, long delay) {
        pc.delay = delay;
    }

    public static boolean needsRefresh(PollController pc) {
        return pc.refresh;
    }

    /** The refresh was done: clears the request. */
    public static void clearRefresh(PollController pc) {
        pc.refresh = false;
    }

    public static boolean hasPending(PollController pc) {
        return pc.target != null;
    }

    public static boolean isBusy(PollController pc) {
        return pc.busy;
    }

    public static Object pollTarget(PollController pc) {
        return pc.target;
    }

    /** A tick with nothing of its own to poll: the pending target went to handlePoll. */
    public static void pollNow(PollController pc) {
    }
}
