package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Three roles under one name:
 * - the kinetic scroller of a list (MenuScreen, RosterView): a press starts tracking, each drag
 *   records the last movement as the velocity, a release starts a fling: a timer adds the
 *   decaying velocity to a pending movement and repaints, and each paint takes that movement
 *   (getDelta/takeDelta);
 * - a contact's resource (a connected client): kind, subtype, presence, displayName and the
 *   space-separated capability tokens it advertises;
 * - a static mode flag set before the contact screen is shown.
 */
public class Navigation {

    /** Repaint period while a fling runs, in ms. */
    private static final long TICK = 50;

    /** Share of the velocity kept after each fling step. */
    private static final float FRICTION = 0.85F;

    /**
     * Set by setMode/setSource/markChanged before the conversation launcher is shown; the
     * launcher reads it: 1 a chat (group chat), 2 a one-off message (message to the group).
     */
    public static int mode;

    // ---- resource role

    /** 2 = client resource; 3 and 7 other kinds. */
    public int kind;
    public int subtype;
    /** Presence show code of the resource: 2 away, 3 extended away, 4 do not disturb. */
    public int presence;
    public String displayName;
    /** Capability tokens advertised by the resource, separated by spaces. */
    public String features;

    // ---- scroller role

    private MainController controller;
    private int lastY;
    private float velocity;
    private int moves;
    private boolean flinging;
    private float pending;
    private Timer timer;

    /** An empty resource; its builder sets the public fields. */
    public Navigation() {
    }

    /** A scroller that repaints through the controller while flinging. */
    public Navigation(MainController controller) {
        this.controller = controller;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static void setSource(int m) {
        setMode(m);
    }

    public static void markChanged(int m) {
        setMode(m);
    }

    /**
     * True when token is one of the resource's capability tokens.
     */
    public boolean hasNamespace(String token) {
        if (features == null || token == null || token.length() == 0) {
            return false;
        }
        int start = 0;
        int len = features.length();
        while (start < len) {
            int end = features.indexOf(' ', start);
            if (end == -1) {
                end = len;
            }
            if (end - start == token.length() && features.startsWith(token, start)) {
                return true;
            }
            start = end + 1;
        }
        return false;
    }

    public boolean supports(String token) {
        return hasNamespace(token);
    }

    // ---- scroller

    /** Pointer pressed at y: stops any fling and starts tracking. */
    public synchronized void start(int y) {
        stop();
        lastY = y;
        moves = 0;
    }

    public void pressAt(int y) {
        start(y);
    }

    /** Pointer dragged to y: the velocity becomes the movement since the last position. */
    public synchronized void update(int y) {
        velocity = y - lastY;
        lastY = y;
        moves++;
    }

    public void dragTo(int y) {
        update(y);
    }

    /** Last drag movement in pixels (positive when dragging down). */
    public synchronized float getVelocity() {
        return velocity;
    }

    /** Number of drag movements since the last press. */
    public synchronized int moveCount() {
        return moves;
    }

    /**
     * Pointer released: carries on moving with the last velocity, slowing down each step.
     */
    public synchronized void reverse() {
        if (flinging || (int) velocity == 0) {
            return;
        }
        flinging = true;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, TICK, TICK);
    }

    public void fling() {
        reverse();
    }

    /**
     * The fling movement not yet applied, taken by the paint that applies it; 0 when none.
     */
    public synchronized int getDelta() {
        int delta = (int) pending;
        pending -= delta;
        return delta;
    }

    public int takeDelta() {
        return getDelta();
    }

    public synchronized boolean isActive() {
        return flinging;
    }

    public boolean isMoving() {
        return isActive();
    }

    /** Ends any fling and clears the velocity. */
    public synchronized void stop() {
        flinging = false;
        velocity = 0;
        pending = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void resetScroll() {
        stop();
    }

    /**
     * One fling step: adds the velocity to the pending movement, slows down, ends the fling once
     * the step falls below one pixel, and repaints so the movement gets applied.
     */
    private void tick() {
        synchronized (this) {
            if (!flinging) {
                return;
            }
            pending += velocity;
            velocity = velocity * FRICTION;
            if (velocity < 1.0F && velocity > -1.0F) {
                flinging = false;
                velocity = 0;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
        MainController c = controller;
        if (c == null) {
            c = MainController.getInstance();
        }
        if (c != null) {
            c.repaintCanvas();
        }
    }
}
