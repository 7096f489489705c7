/*
 * Runs on each timer tick to drive a PollController. It toggles the paused flag while the
 * controller is active, resets the delay to 500, refreshes when needed, hands the poll target to
 * the main controller when work is pending, and then polls.
 */
package unnamed;

import java.util.TimerTask;

class PollingTask extends TimerTask {

    /**
     * The poll controller that owns this task
     */
    private final PollController controller;

    /**
     * Creates a new timer task for the specified poll controller
     * @param controller The poll controller that owns this task
     */
    PollingTask(PollController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (PollController.isActive(controller)) {
            PollController.setPaused(controller,
                    !PollController.isPaused(controller));
        }
        PollController.setDelay(controller, 500);
        if (PollController.needsRefresh(controller)) {
            PollController.clearRefresh(controller);
        }
        // A pending poll is skipped while the controller is busy, but pollNow still runs on every
        // tick.
        if (PollController.hasPending(controller)) {
            if (!PollController.isBusy(controller)) {
                MainController.getInstance().handlePoll(
                        PollController.pollTarget(controller));
            }
        }
        PollController.pollNow(controller);
    }
}
