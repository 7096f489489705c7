/*
 * Files, pictures and voice messages: the file picker over the phone's file system (JSR-75), the
 * recorder, the media send screen (recipients, the file, Send) and the viewer of a received
 * picture or voice message. The transfer goes in-band through the server: one iq set to the
 * contact carrying <file xmlns='urn:messenger:file' kind name size> with the bytes in base64.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen class serves four modes fixed at construction. The static fields kind, recipients,
 * fileName and fileData carry the pending transfer from the picker or recorder to the
 * capable-query and send steps, so each step sets them before the next screen or call reads them.
 */
public class MediaScreen extends MenuScreen {

    /**
     * The mode decides what the constructor loads and which branch rebuild, onLeftSoftKey and
     * onFireKey take. Any value other than pick, record or send falls to the default branches,
     * which act as the viewer.
     */
    public static final int MODE_PICK = 1;
    public static final int MODE_RECORD = 2;
    public static final int MODE_SEND = 3;
    public static final int MODE_VIEW = 4;

    /**
     * send writes this namespace and receive checks it; an iq whose first child lacks it makes
     * receive return false, leaving the stanza to other handlers.
     */
    public static final String NS_FILE = "urn:messenger:file";

    private static final short TEXT_SEND = 1060;
    private static final short TEXT_TO = 1061;
    private static final short TEXT_RECORDING = 1062;
    private static final short TEXT_STOP = 1063;
    private static final short TEXT_SENT = 1064;
    private static final short TEXT_NO_FILES = 1065;
    private static final short TEXT_PLAY = 1066;
    private static final short TEXT_UNREADABLE = 1067;
    private static final short TEXT_OPEN = 1068;
    private static final short TEXT_BACK = 6;

    /** What is being sent: "file", "picture", "voicemessage" (or "audio": played here). */
    public static String kind = "file";
    /**
     * Only entries that are Buddy instances get a query item in askCapable or a file iq in send.
     * The send screen still lists every entry by name.
     */
    public static Contact[] recipients;
    public static String fileName;
    /**
     * Must be non-null before showSend or send: send encodes it and reads its length, and the send
     * screen prints its length.
     */
    public static byte[] fileData;

    /** Received files by inbox entry id: {kind, name, bytes}. */
    private static final Hashtable received = new Hashtable();

    private final int mode;
    /** MODE_PICK: the folder URL shown (entries sorted by name), or null: the roots or the items. */
    private final String folder;
    /**
     * File URLs for the picker, with folder URLs ending in '/'. listFolder keeps them in ascending
     * string order; items given to the constructor keep the caller's order.
     */
    private final Vector rows = new Vector();
    /**
     * Null whenever the picker has no rows or the mode is not pick; rebuild clears it first, so
     * getContentHeight and getScrollOffset fall back to the superclass.
     */
    private SelectionList list;
    private final AppController entry;
    /**
     * Set only in view mode, for a received picture whose bytes decode; otherwise paintContent
     * draws no image.
     */
    private Player viewer;

    private MediaScreen(int mode, String folder, Vector items, AppController entry) {
        this.mode = mode;
        this.folder = folder;
        this.entry = entry;
        // Given items are added one by one to rows; the caller's Vector itself is not kept.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                rows.addElement(items.elementAt(i));
            }
        } else if (mode == MODE_PICK) {
            listFolder();
        }
        // The picture is decoded once, here. A decode failure leaves viewer null, and rebuild
        // still shows the stored name.
        if (mode == MODE_VIEW) {
            // entry must be non-null in view mode; its id keys the table that receive fills.
            Object[] file = (Object[]) received.get(new Integer(entry.id));
            if (file != null && "picture".equals(file[0])) {
                try {
                    byte[] bytes = (byte[]) file[2];
                    viewer = new Player(this, Image.createImage(bytes, 0, bytes.length));
                } catch (Throwable e) {
                    viewer = null;
                }
            }
        }
    }

    /**
     * Inserts each URL by scanning back from the end past larger strings. Example: rows [a/,
     * c.png] and new b.jpg: c.png is greater, so i becomes 1; a/ is smaller, so the scan stops and
     * b.jpg goes to index 1. Any error keeps what was added so far.
     */
    private void listFolder() {
        try {
            Enumeration e;
            if (folder == null) {
                e = FileSystemRegistry.listRoots();
            } else {
                // The connection is closed right after list(), before the enumeration is read.
                FileConnection fc = (FileConnection) Connector.open(folder);
                e = fc.list();
                fc.close();
            }
            while (e.hasMoreElements()) {
                String url = (folder == null ? "file:///" : folder) + (String) e.nextElement();
                int i = rows.size();
                // compareTo orders by character code, so upper-case names come before lower-case
                // ones, and folders mix with files.
                while (i > 0 && ((String) rows.elementAt(i - 1)).compareTo(url) > 0) {
                    i--;
                }
                rows.insertElementAt(url, i);
            }
        } catch (Throwable t) {
        }
    }

    // ---- what the controller calls

    /** The picker of a file of the current kind, from the file system roots. */
    public static void pick() {
        show(new MediaScreen(MODE_PICK, null, null, null));
    }

    /** The picker over the given file URLs (pictures found by ConnectTask). */
    public static void pickFrom(Vector items) {
        show(new MediaScreen(MODE_PICK, null, items, null));
    }

    public static void record() {
        show(new MediaScreen(MODE_RECORD, null, null, null));
    }

    public static void showSend() {
        show(new MediaScreen(MODE_SEND, null, null, null));
    }

    /** The viewer of a received file or voice message entry. */
    public static void view(AppController entry) {
        // The screen is shown before playback starts, so paintContent draws the meter while the
        // voice message plays.
        MediaScreen screen = new MediaScreen(MODE_VIEW, null, null, entry);
        show(screen);
        Object[] file = (Object[]) received.get(new Integer(entry.id));
        if (file != null && "voicemessage".equals(file[0])) {
            // Voice messages always play as audio/x-wav, whatever their name.
            MainController.getInstance().getAudioPlayer().play((byte[]) file[2], "audio/x-wav");
        }
    }

    private static void show(MediaScreen screen) {
        MainController.getInstance().setActiveScreen(screen);
    }

    /**
     * Asks the server which recipients can take a picture or voice message now; the answer
     * (MainScreen.handleQuery) opens send screen 20 or 21, or says none can.
     */
    public static void askCapable() {
        MainController app = MainController.getInstance();
        // The kind goes on the controller as well as into the query's kind attribute.
        app.messageType = kind;
        // The get is addressed to the account's domain, the server, not to any contact.
        Message m = MainController.iq("get", AppController.getAccount().domain);
        DataEvent query = new DataEvent("query");
        query.setAttribute("xmlns", "jabber:iq:search");
        query.setAttribute("kind", kind);
        // A null recipients array sends a query with no items.
        for (int i = 0; recipients != null && i < recipients.length; i++) {
            if (recipients[i] instanceof com.nimbuzz.model.roster.Buddy) {
                DataEvent item = new DataEvent("item");
                item.setAttribute("jid", ((com.nimbuzz.model.roster.Buddy) recipients[i]).jid);
                query.addChild(item);
            }
        }
        m.addChild(query);
        // The listener is set before sending, so the answer reaches MainScreen.
        AppController.getSession().setChatListener(MainScreen.getInstance());
        AppController.getSession().send(m);
    }

    /** Sends the file to every recipient, then back to the conversation or roster with a notice. */
    public static void send() {
        MainController app = MainController.getInstance();
        // Encoded once and shared by every recipient's iq. A null fileData fails here, before
        // anything is sent.
        String data = Base64.encode(fileData);
        // One iq set goes to each Buddy. No answer is awaited here; a refusal arrives later
        // through receive with type 4.
        for (int i = 0; recipients != null && i < recipients.length; i++) {
            if (!(recipients[i] instanceof com.nimbuzz.model.roster.Buddy)) {
                continue;
            }
            Message m = MainController.iq("set", ((com.nimbuzz.model.roster.Buddy) recipients[i]).jid);
            DataEvent file = new DataEvent("file");
            file.setAttribute("xmlns", NS_FILE);
            file.setAttribute("kind", kind);
            file.setAttribute("name", fileName);
            // size is the raw byte count, not the encoded length. For example, 3000 bytes give
            // size 3000 and 4000 base64 characters.
            file.setAttribute("size", String.valueOf(fileData.length));
            file.setText(data);
            m.addChild(file);
            AppController.getSession().send(m);
        }
        // The notice is shown after switching screens, so it appears over the conversation or the
        // main menu.
        if (!app.returnToListener()) {
            app.showMainMenu();
        }
        app.showNotice(AppController.getString(TEXT_SENT, fileName), false, false);
    }

    /**
     * A file offered to us (type 2): kept as a received-file entry (voice messages: voicemail, 7).
     * One of ours that the server refused (type 4, the contact is offline): the notice that the
     * single-contact path shows (MainController.checkFileSupport).
     */
    public static boolean receive(Message m, int type) {
        Vector v = m.getChildren();
        // Only the first child is examined; a file element in any other position makes receive
        // return false.
        DataEvent file = v != null && v.size() > 0 ? (DataEvent) v.elementAt(0) : null;
        if (file == null || !"file".equals(file.getName()) || !NS_FILE.equals(file.getAttribute("xmlns"))) {
            return false;
        }
        String from = m.getFrom();
        String bare = AppController.bareJid(from);
        com.nimbuzz.model.roster.Buddy c = AppController.findContact(bare);
        String name = c != null ? c.getDisplayName() : bare;
        // 4 is the error code from Message.getQueryType. No entry is stored and no result is sent
        // for it.
        if (type == 4) {
            MainController.getInstance().showNotice(AppController.getString((short) 1069, name), true, false);
            return true;
        }
        String fileKind = file.getAttribute("kind");
        // Voice messages go to box 7; pictures, plain files and a missing kind go to box 6.
        int box = "voicemessage".equals(fileKind) ? 7 : 6;
        AppController inboxEntry = new AppController(0, bare, name, null, false);
        AppController.storeMessage(box, inboxEntry, file.getAttribute("name"));
        // The entry's id, read after storeMessage, keys the stored {kind, name, bytes}; view and
        // rebuild look it up the same way.
        received.put(new Integer(inboxEntry.id), new Object[] { fileKind, file.getAttribute("name"),
                Base64.decode(file.getText() != null ? file.getText() : "") });
        // The result echoes the request id and goes to the full from address, so the sender can
        // pair it with its set.
        Message result = new Message();
        result.setAttribute("type", "result");
        result.setAttribute("to", from);
        result.setAttribute("id", m.getId());
        AppController.getSession().send(result);
        MainScreen.getInstance().notifyIncoming(1);
        MainController.getInstance().alert(3);
        return true;
    }

    /** The capture device: the stand-in named by messenger.capture.device (these machines have none). */
    public static byte[] capture(String what) {
        // The property names a class implementing Capture, loaded by name through its no-argument
        // constructor. A missing class, a failed cast or a capture error all give null, which
        // onLeftSoftKey reports as unreadable.
        String name = System.getProperty("messenger.capture.device");
        try {
            Capture c = (Capture) Class.forName(name != null ? name : "StandInCapture").newInstance();
            return c.capture(what);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The bytes of a file URL. */
    public static byte[] read(String url) throws java.io.IOException {
        // Opened read-only. The finally block closes the connection even when reading fails.
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        try {
            InputStream in = fc.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies 4096-byte chunks until read returns no more bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            fc.close();
        }
    }

    /** A file was chosen (or captured): sent on, or played when it is audio. */
    private void picked(String name, byte[] data) {
        // The statics are set before branching, because askCapable, showSend and send read them.
        fileName = name;
        fileData = data;
        MainController app = MainController.getInstance();
        // Audio is played locally and never sent: .mp3 names play as audio/mpeg, everything else
        // as audio/x-wav.
        if ("audio".equals(kind)) {
            app.audioRequested = false;
            app.getAudioPlayer().play(data, name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
            app.showMainMenu();
        } else if ("picture".equals(kind)) {
            askCapable();
        } else {
            showSend();
        }
    }

    // ---- the screen

    public void rebuild() {
        list = null;
        switch (mode) {
        case MODE_PICK:
            setTitle(folder != null ? folder.substring(7) : AppController.getString(titleId()));
            if (rows.isEmpty()) {
                addText(AppController.getString(TEXT_NO_FILES));
            } else {
                list = new SelectionList(MenuScreen.screenWidth, viewHeight, 4, this, 3, font);
                String[] labels = new String[rows.size()];
                for (int i = 0; i < labels.length; i++) {
                    String url = (String) rows.elementAt(i);
                    String trimmed = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
                    labels[i] = url.substring(trimmed.lastIndexOf('/') + 1);
                }
                list.setEntries(labels);
                list.setFocusIndex(0);
                addItem(list);
            }
            // Open is offered only when there is a list to choose from.
            setLeftLabel(list != null ? AppController.getString(TEXT_OPEN) : null);
            break;
        case MODE_RECORD:
            setTitle(AppController.getString("audio".equals(kind) ? (short) 451 : (short) 481));
            addText(AppController.getString(TEXT_RECORDING));
            setLeftLabel(AppController.getString(TEXT_STOP));
            break;
        case MODE_SEND:
            setTitle(AppController.getString(TEXT_SEND));
            StringBuffer to = new StringBuffer();
            for (int i = 0; recipients != null && i < recipients.length; i++) {
                // Recipients are joined with ", " in array order, including non-Buddy entries.
                to.append(i > 0 ? ", " : "").append(Overlay.titleOf(recipients[i]));
            }
            addText(AppController.getString(TEXT_TO, to.toString()));
            // The file name is followed by its byte count in parentheses.
            addText(fileName + " (" + fileData.length + ")");
            setLeftLabel(AppController.getString(TEXT_SEND));
            break;
        default:
            // The title is the entry's summary, or its sender when the summary is null.
            setTitle(entry.summary != null ? entry.summary : entry.sender);
            Object[] file = (Object[]) received.get(new Integer(entry.id));
            // With no stored file for this entry, the unreadable text is shown and no Play label
            // appears.
            addText(file != null ? (String) file[1] : AppController.getString(TEXT_UNREADABLE));
            boolean voice = file != null && "voicemessage".equals(file[0]);
            setLeftLabel(voice ? AppController.getString(TEXT_PLAY) : null);
            break;
        }
        setRightLabel(AppController.getString(TEXT_BACK));
    }

    /** The picker's title: what the file is for. */
    private static short titleId() {
        // The picker title depends on kind: picture, audio, or any other kind.
        if ("picture".equals(kind)) {
            return 753;
        }
        return "audio".equals(kind) ? (short) 452 : (short) 482;
    }

    private void addText(String text) {
        addItem(new MessageBox(0, Graphics.TOP | Graphics.LEFT, 2, 4, 4, 2, this, text, font));
    }

    public void onAfterClose() {
    }

    public void onLeftSoftKey() {
        switch (mode) {
        case MODE_PICK:
            onFireKey();
            break;
        case MODE_RECORD:
            // A recording is always named voice.wav, so when kind is audio, picked plays it as
            // wav.
            byte[] recording = capture("voicemessage");
            if (recording != null) {
                picked("voice.wav", recording);
            } else {
                MainController.getInstance().showNotice(AppController.getString(TEXT_UNREADABLE), true, false);
            }
            break;
        case MODE_SEND:
            send();
            break;
        default:
            // Re-runs view, which opens a fresh viewer and replays a voice message. The key is
            // handled even when no Play label is shown.
            view(entry);
            break;
        }
    }

    public void onFireKey() {
        // Acts only in pick mode with a selected entry.
        if (mode != MODE_PICK || list == null || list.getSelectedIndex() < 0) {
            return;
        }
        String url = (String) rows.elementAt(list.getSelectedIndex());
        // A folder opens a new picker screen for it. The current screen is not kept, so Back
        // leaves through returnToListener.
        if (url.endsWith("/")) {
            show(new MediaScreen(MODE_PICK, url, null, null));
            return;
        }
        try {
            // The file name is the text after the last slash. Read errors and errors thrown from
            // picked are both reported as unreadable.
            picked(url.substring(url.lastIndexOf('/') + 1), read(url));
        } catch (Throwable e) {
            MainController.getInstance().showNotice(AppController.getString(TEXT_UNREADABLE), true, false);
        }
    }

    public void onRightSoftKey() {
        // Playback is stopped only when leaving the viewer.
        if (mode == MODE_VIEW) {
            MainController.getInstance().getAudioPlayer().stop();
        }
        // The audio request is cleared on every Back, as picked does for audio.
        app.audioRequested = false;
        if (!MainController.getInstance().returnToListener()) {
            MainController.getInstance().showDefaultList();
        }
    }

    public void onCommand(MenuItem item) {
    }

    /** The viewer's picture, or the playback bar while the sound plays, under the name. */
    public void paintContent(Graphics g) {
        Image img = viewer != null ? viewer.getImage() : null;
        if (img != null) {
            // Left-anchored at the width ImageScaleThread gives (Player.getMaxHeight() less 22):
            // the host's immutable copy of a drawn image throws when asked for its size before it
            // is drawn.
            g.drawImage(img, 11, headerHeight + 40, Graphics.TOP | Graphics.LEFT);
        }
        Player p = app.getAudioPlayer();
        // The bar width is (screenWidth - 21) * value / max, with the multiplication done first so
        // integer division keeps precision. For example, width 176 and value 30 of 120 give 155 *
        // 30 / 120 = 38 pixels.
        if (mode == MODE_VIEW && p.isPlaying()) {
            Player.Meter m = p.getMeter();
            g.setColor(0x808080);
            g.drawRect(10, headerHeight + 40, screenWidth - 21, 8);
            g.fillRect(10, headerHeight + 40, (screenWidth - 21) * m.getValue() / m.getMaxValue(), 8);
        }
    }

    /**
     * The pointer and unhandled-key hooks all return false; the screen acts on none of these
     * events itself.
     */
    public boolean onPointerAt(int x, int y) {
        return false;
    }

    public boolean onPointerTapped(int x, int y) {
        return false;
    }

    public boolean onPointerHeld(int x, int y) {
        return false;
    }

    public boolean onKeyUnhandled(int key, int type) {
        return false;
    }

    /**
     * While a list exists, scrolling follows the list's own height and offset.
     */
    protected int getContentHeight() {
        return list != null ? list.getContentHeight() : super.getContentHeight();
    }

    protected int getScrollOffset() {
        return list != null ? list.getScrollOffset() : super.getScrollOffset();
    }
}
