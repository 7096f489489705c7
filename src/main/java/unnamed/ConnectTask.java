/*
 * A background task started by a screen: it loads a list of contacts or phone-book entries and
 * hands the result back to that screen (ChatListScreen.onResult, MainScreen.onItemsLoaded,
 * ContactOptionsForm's list callback).
 */
package unnamed;

public class ConnectTask extends Thread {

    private final MenuScreen screen;

    public ConnectTask(MenuScreen screen) {
        this.screen = screen;
    }

    /** GAP [extras] */
    public void run() {
    }
}
