/*
 * While the main screen is active and getTotalCount is positive, cycles MainController.lastKey
 * through the non-zero entries of MainController.counts every other tick. It notifies the active
 * screen after each advance and toggles blinkState while paused. If neither condition applies, it
 * cancels the application timer instead of repainting.
 */
package unnamed;

import java.util.TimerTask;

public class TickTask extends TimerTask {

    private final MainController application;

    private int tickCounter;

    public TickTask(MainController application) {
        this.application = application;
        this.tickCounter = 0;
    }

    /**
     * lastKey holds a 1-based position in counts. For example, with counts {0,3,0,5} and lastKey
     * 2, the search starts at index 2, skips the zero and sets lastKey to 4. The next call wraps
     * to index 0 and lands on 2 again.
     */
    private void advanceSelection(int count, int i) {
        int enabledCount = 0;

        // Count the non-zero counters
        for (int c = 0; c < MainController.counts.length; c++) {
            if (MainController.counts[c] > 0) {
                enabledCount++;
            }
        }

        // With a single non-zero counter the selection is reset
        if ((enabledCount == 1) && (MainController.lastKey != 0) && (MainController.lastKey != -1)) {
            // With exactly one non-zero counter, lastKey alternates between 0 and that counter's
            // position on successive advances.
            MainController.lastKey = 0;
        } else {
            if (i == MainController.counts.length) {
                i = 0;
            }

            // Find the next non-zero counter, wrapping around at the end
            while ((count == 0) && (i < MainController.counts.length) && (i != -1)) {

                count = MainController.counts[i];
                if (count == 0) {
                    if ((i == (MainController.counts.length - 1)) && (count == 0)) {
                        i = 0;

                    } else {
                        i++;
                    }

                } else {
                    MainController.lastKey = (short) (i + 1);
                }
            }
        }
    }

    public void run() {
        try {
            boolean updated = false;

            if ((MainController.getActiveScreenStatic() instanceof MainScreen)
                    && (MainController.getTotalCount() > 0)) {

                // Advance the selected counter every other tick
                if (tickCounter == 0) {
                    // A lastKey of -1 starts the search at index 0; any other value starts just
                    // after the current entry, because it is 1-based.
                    if (MainController.lastKey == -1) {
                        advanceSelection(0, 0);
                    } else {
                        advanceSelection(0, MainController.lastKey);
                    }

                    if (MainController.getActiveScreenStatic() != null) {
                        MainController.getActiveScreenStatic().repaint();
                    }
                    tickCounter++;
                } else {
                    tickCounter = 0;
                }

                updated = true;
            }

            if (MainController.paused) {
                updated = true;
                MainController.blinkState = (!MainController.blinkState);
            }

            if (updated) {
                application.repaintCanvas();
            } else {
                application.cancelTimer();
            }

        } catch (OutOfMemoryError oome) {
            MainController.handleOutOfMemory();
        }
    }
}
