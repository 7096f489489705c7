/*
 * Serves two roles. As a list row, it stores its position, size and padding inside a MenuScreen,
 * with maxOffset as the usable width and no focus or input handling of its own. As a Runnable and
 * TaskCallback built through the SessionManager constructors, it tests a connection. run picks a
 * transport type, saves the current connection listener in callback, installs itself and starts a
 * session. Timeouts, cancels and results later restore the saved listener, and a failed first
 * attempt is retried once with transport type 2 through retryConnection.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Buddy;

import javax.microedition.lcdui.Graphics;

public class ListRow implements DialogListener, ConnectionListener, Runnable {

    protected MenuScreen parentScreen;

    protected int originX;

    protected int originY;

    protected int itemWidth;

    protected int itemHeight;

    protected int contentWidth;

    protected int contentHeight;

    protected int paddingTop;

    protected int paddingLeft;

    protected int paddingRight;

    protected int paddingBottom;

    protected int maxOffset;

    protected int scrollOffset;

    protected boolean connected;

    /**
     * Set only by the SessionManager constructors; the connection methods dereference it, so they
     * need a row built that way.
     */
    private SessionManager owner;

    protected int state;

    protected int retryCount;

    /**
     * 0 during the first attempt, as set by run, and 2 once retryConnection has switched
     * transport; the callbacks pass it to updateState.
     */
    private int attemptState;

    protected boolean finished;

    protected MainController connectionInfo;

    /**
     * The listener that was active before this row installed itself; it is put back when an
     * attempt ends.
     */
    ConnectionListener callback;

    public int getTop() {
        return originY;
    }

    public int getOriginY() {
        return originY;
    }

    public int getAttemptState() {
        return attemptState;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public boolean isConnected() {
        return connected;
    }

    public MenuScreen getParentScreen() {
        return parentScreen;
    }

    /**
     * Recalculates the usable row width from the parent screen, leaving room
     * for the scrollbar when one is shown.
     */
    public void updateMaxOffset() {
        // On a 240-pixel screen with a visible thumb, maxOffset becomes 234; without a thumb it is
        // 240.
        if (parentScreen.getThumbLength() > 0) {
            this.maxOffset = parentScreen.getScreenWidth() - 5 - 1;
        } else {
            this.maxOffset = parentScreen.getScreenWidth();
        }
    }

    public void run() {
        SessionManager.sessionActive = true;
        this.attemptState = 0;
        // The controller's transport setting picks the type: 1 and 4 give type 1, 2 gives type 2,
        // and any other value throws. With a null controller the transport type is left as it was.
        MainController controller = Strings.getController();
        if (controller != null) {
            switch (controller.transport) {
            case 1:
                SessionManager.setTransportType(owner, 1);
                break;
            case 2:
                SessionManager.setTransportType(owner, 2);
                break;
            case 4:
                SessionManager.setTransportType(owner, 1);
                break;
            default:
                throw new RuntimeException(
                        new StringBuffer().append("TestConnectionThread: connection type unknown! ").append(controller.transport).toString());
            }
        }
        try {
            this.callback = SessionManager.currentListener();
            SessionManager.setConnectionListener(this);
            SessionManager.connectTask(owner);
        } catch (SecurityException se) {
            SessionManager
                    .currentHandler()
                    .notify(33, null, null,
                            Strings.get((short) 383),
                            SessionManager.currentHandler());
        } catch (OutOfMemoryError oome) {
            MainController.handleOutOfMemory();
        }
    }

    private void retryConnection() {
        this.owner.disconnect();
        // Marking attempt 2 before restarting means a later timeout or cancel reports failure
        // instead of retrying again.
        this.attemptState = 2;
        SessionManager.setConnecting(false);
        SessionManager.setConnected(false);
        SessionManager.setConnectionListener(this.callback);
        SessionManager.currentHandler().updateState(2, 0);
        try {
            this.callback = SessionManager.currentListener();
            if (this.attemptState != 1) {
                SessionManager.setTransportType(this.owner, 2);
                SessionManager.setConnectionListener(this);
                SessionManager
                        .currentHandler()
                        .notify(1, null, null,
                                Strings.get((short) 403),
                                this);
                SessionManager.connectTask(this.owner);
            }
        } catch (OutOfMemoryError ome) {
            MainController.handleOutOfMemory();
        }
    }

    public void onProgress(int step) {
        if (SessionManager.currentHandler().isConnected()) {
            if (this.attemptState != 0) {
                // paddingRight also acts as a once-only flag here: while it is 0 the failure is
                // reported and the flag becomes 2, so later timeouts do nothing.
                if (this.paddingRight == 0) {
                    this.paddingRight = 2;
                    SessionManager.setConnectionListener(this.callback);
                    SessionManager.currentHandler().updateState(this.attemptState, this.paddingRight);
                    this.owner.disconnect();
                }
            } else {
                retryConnection();
            }
        }
    }

    public void onConnected() {
        // The first attempt reports state 1; later ones report their attemptState with 1, and only
        // while no failure has been reported yet.
        this.owner.disconnect();
        SessionManager.setIdCounter(1);
        SessionManager.setConnectionListener(this.callback);
        if (this.attemptState != 0) {
            if (this.paddingRight == 0) {
                SessionManager.currentHandler().updateState(this.attemptState, 1);
            }
        } else {
            SessionManager.currentHandler().updateState(1, 0);
        }
    }

    public void onConnectionFailed() {
        // A cancel during the first attempt falls back to the second transport. Afterwards it
        // reports failure like onProgress, but without setting the flag or disconnecting.
        if (this.attemptState == 0) {
            retryConnection();
        } else if (this.paddingRight == 0) {
            SessionManager.setConnectionListener(this.callback);
            SessionManager.currentHandler().updateState(this.attemptState, 2);
        }
    }

    public void onDisconnected(boolean clean) {
        SessionManager.setConnectionListener(this.callback);
    }

    public void saveScrollOffset() {
        this.scrollOffset = this.maxOffset;
    }

    /**
     * Only the owner is stored, so the layout fields stay 0 and parentScreen stays null for rows
     * built this way.
     */
    ListRow(SessionManager check, ConnectionRequest r) {
        this(check);
    }

    public void setParentScreen(MenuScreen parent) {
        this.parentScreen = parent;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public void setAttemptState(int state) {
        this.attemptState = state;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        refreshDisplay();
    }

    private ListRow(SessionManager check) {
        this.owner = check;
    }

    public int getBottom() {
        return originY + itemHeight;
    }

    public int getScrollOffset() {
        return 0;
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    public int getHeight() {
        return itemHeight;
    }

    public boolean handleKey(int keyCode, int type) {
        return false;
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onKeyRepeated(int keyCode, int state) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, int gameAction) {
        return false;
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public boolean containsPoint(int x, int y) {
        // Hit testing uses maxOffset as the width and includes both edges. In this class
        // isFocusable is false, so every point misses unless a subclass overrides it.
        if (isFocusable() && (x >= originX && x <= originX + maxOffset)
                && (y >= originY && y <= originY + itemHeight)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * screen must be non-null, because updateMaxOffset reads its width and scrollbar state.
     */
    public ListRow(int x, int width, int contentTop, int contentLeft,
            int contentRight, int contentBottom, MenuScreen screen) {
        this.originX = x;
        this.itemWidth = width;
        this.paddingRight = contentRight;
        this.paddingBottom = contentBottom;
        this.paddingTop = contentTop;
        this.paddingLeft = contentLeft;
        this.parentScreen = screen;
        this.connectionInfo = MainController.getInstance();
        updateMaxOffset();
    }

    public void onDialogCancelled(int id) {
        Nimbuzz.cancelSignIn();
    }

    public void onDialogClosed(int id) {
    }

    public void onDialogConfirmed(int id) {
    }

    public void onContactsReceived(Buddy[] contacts) {
    }

    protected void refreshDisplay() {
        MainController.getInstance().repaintCanvas();
    }

    public void paint(Graphics gfx) {
    }

}
