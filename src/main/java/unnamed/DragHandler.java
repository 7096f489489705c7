package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Long-press detector for a RosterView row: begin() arms a one-shot timer when a row is pressed,
 * and cancel() disarms it when the pointer leaves the row or is released. If the pointer is
 * still held when the timer fires, the view's openPressedRowMenu opens the pressed contact's menu.
 */
public class DragHandler {

    private static final long HOLD_DELAY = 800;

    private final RosterView view;
    private Timer timer;
    private boolean active;

    public DragHandler(RosterView view) {
        this.view = view;
    }

    public synchronized void begin(final int x, final int y) {
        cancel();
        active = true;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                fire(x, y);
            }
        }, HOLD_DELAY);
    }

    private void fire(int x, int y) {
        synchronized (this) {
            if (!active) {
                return;
            }
            active = false;
            timer = null;
        }
        // The held row is selected first, as a release there would, so its own menu opens.
        view.onPointerReleased(x, y);
        view.openPressedRowMenu(x, y);
    }

    public synchronized void cancel() {
        active = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isActive() {
        return active;
    }
}
