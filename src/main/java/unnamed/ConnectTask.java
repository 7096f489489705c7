/*
 * A background task started by a screen: it loads a list of contacts or phone-book entries and
 * hands the result back to that screen (ChatListScreen.onResult, MainScreen.onItemsLoaded,
 * ContactOptionsForm's list callback). For the picture senders (ChatListScreen, ContactOptionsForm)
 * the list is the pictures on the phone's file system: the file URLs in the roots and one folder
 * level below.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class ConnectTask extends Thread {

    /** Result code: the pictures were listed. */
    public static final int LISTED = 1;

    private final MenuScreen screen;

    public ConnectTask(MenuScreen screen) {
        this.screen = screen;
    }

    public void run() {
        if (screen instanceof MainScreen) {
            readPhoneBook((MainScreen) screen);
            return;
        }
        Vector pictures = new Vector();
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                String root = "file:///" + (String) roots.nextElement();
                Enumeration names = list(root);
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    if (name.endsWith("/")) {
                        Enumeration inner = list(root + name);
                        while (inner.hasMoreElements()) {
                            addPicture(pictures, root + name + (String) inner.nextElement());
                        }
                    } else {
                        addPicture(pictures, root + name);
                    }
                }
            }
        } catch (Exception ex) {
            if (screen instanceof ChatListScreen) {
                ((ChatListScreen) screen).onException(ex);
            } else if (screen instanceof ContactOptionsForm) {
                ((ContactOptionsForm) screen).onException(ex);
            }
            return;
        }
        if (screen instanceof ChatListScreen) {
            ((ChatListScreen) screen).onResult(LISTED, pictures);
        } else if (screen instanceof ContactOptionsForm) {
            ((ContactOptionsForm) screen).onAccountsChanged(LISTED, pictures);
        }
    }

    /**
     * The phone book for the invitation (MainScreen): entries {name, number} of the reader named
     * by messenger.phonebook (the stand-in by default), kept for AppController.getImportEntries.
     */
    private static void readPhoneBook(MainScreen main) {
        Vector entries = new Vector();
        try {
            String name = System.getProperty("messenger.phonebook");
            PhoneBook book = (PhoneBook) Class.forName(name != null ? name : "StandInPhoneBook")
                    .newInstance();
            String[][] rows = book.read();
            for (int i = 0; rows != null && i < rows.length; i++) {
                entries.addElement(new AppController(rows[i][1], true, rows[i][0], null, rows[i][1]));
            }
        } catch (Exception ex) {
            main.onException(ex);
            return;
        }
        AppController[] kept = new AppController[entries.size()];
        entries.copyInto(kept);
        AppController.setImportEntries(kept);
        main.onItemsLoaded(LISTED, entries);
    }

    private static Enumeration list(String url) throws java.io.IOException {
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            return fc.list();
        } finally {
            fc.close();
        }
    }

    private static void addPicture(Vector pictures, String url) {
        String u = url.toLowerCase();
        if (u.endsWith(".png") || u.endsWith(".jpg") || u.endsWith(".jpeg") || u.endsWith(".gif")) {
            pictures.addElement(url);
        }
    }
}
