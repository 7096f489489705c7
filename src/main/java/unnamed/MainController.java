/*
 * The application controller. One instance exists per run: it owns the GameCanvas, keeps the active
 * MenuScreen, routes the canvas's key and pointer events to it, and shows the controller-level
 * dialog (a MenuItem that MenuScreen paints over everything and sends the soft keys to). It is
 * also the static factory and reader of the protocol stanzas that SessionManager sends and
 * receives, and holds the unread counters that the main screen shows.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.model.roster.Buddy;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainController implements ItemListener, DialogListener, ConnectionListener {

    /**
     * Device codes of the left and right soft keys. MenuScreen copies them into selectKey and
     * cancelKey when its class loads.
     */
    public static int leftSoftKey = -6;

    public static int rightSoftKey = -7;

    /**
     * Unread counters, one per notification category (1-based categories 1..7 in lastKey).
     */
    public static int[] counts = new int[7];

    /**
     * 1-based position in counts of the notification shown in the footer, or -1 for none.
     */
    public static short lastKey = -1;

    /**
     * Set while the connection is lost; the blink phase then toggles on every tick.
     */
    public static boolean paused;

    /** The connection icon shows while this is true (it blinks while paused). */
    public static boolean blinkState;

    public static boolean shutdownRequested;

    /**
     * Transport choice of the connection test: 1 and 4 socket, 2 BOSH (-Dmessenger.transport,
     * default 1). A socket attempt that fails falls back to BOSH.
     */
    public int transport = transportSetting();

    private static int transportSetting() {
        try {
            return Integer.parseInt(System.getProperty("messenger.transport"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public boolean offlineMode;

    /** Voice rows: the platform can play sound (recording comes from the capture device). */
    public boolean soundEnabled = Player.canPlay();

    public int failCount;

    public String pendingJid;

    public boolean audioRequested;

    public String messageType = "";

    /**
     * Dialog id used for the notice of showText; negative, so it never meets a caller's id.
     */
    private static final int TEXT_NOTICE = -1;

    /** Sign-in steps: features before SASL, SASL answer, features after the restart, bind. */
    private static final int STEP_AUTH = 0;
    private static final int STEP_SASL = 1;
    private static final int STEP_BIND = 2;
    private static final int STEP_SESSION = 3;
    private static final int STEP_ROSTER = 4;
    private static final int STEP_SIGNED_IN = 5;

    /** Texts of the sign-in: connecting, wrong account, no connection, link lost, no memory. */
    private static final short TEXT_CONNECTING = 900;
    private static final short TEXT_NOT_AUTHORIZED = 901;
    private static final short TEXT_NO_CONNECTION = 902;
    private static final short TEXT_CONNECTION_LOST = 903;
    private static final short TEXT_OUT_OF_MEMORY = 904;
    private static final short TEXT_GO_OFFLINE = 905;
    private static final short TEXT_NOT_TO_ALL = 906;

    /** The chat's quick texts: string ids 910 to 915. */
    private static final int QUICK_TEXT_FIRST = 910;
    private static final int QUICK_TEXTS = 6;

    private static final int ALERT_MILLIS = 300;

    private static MainController instance;

    private final Player audioPlayer = Player.createAudioPlayer();

    private static final Launcher launcher = new Launcher();

    private static final AccountStore accountStore = new AccountStore();

    private final Nimbuzz midlet;

    private GameCanvas canvas;

    private Display display;

    private final Runnable repainter = new Runnable() {
        public void run() {
            canvas.repaint();
        }
    };

    private MenuScreen activeScreen;

    private MenuScreen previousScreen;

    private MainScreen mainScreen;

    /** The groups screen (ChatListScreen), made once. */
    private ChatListScreen groupScreen;

    /** The requester whose authorization request is on screen (openContact mode 1). */
    private Buddy answering;

    private ChatScreen chatScreen;

    private Timer timer;

    /**
     * True from start() while the first-run language screen is up, until its notice is closed.
     */
    private boolean choosingLanguage;

    private MenuItem dialog;

    private SessionManager session;

    private int loginStep;

    private boolean loggingOff;

    /** True from an incoming-message alert until a key stops it. */
    private boolean alerting;

    private int dialogId;

    private DialogListener dialogListener;

    /** The chat waiting for a quick text (showPrompt 2). */
    private DialogListener quickTextListener;

    private boolean dialogCanConfirm;

    private boolean dialogCanCancel;

    /** 1 while a confirmed answer of the controller's own dialog is handled. */
    private int dialogAnswer;

    public MainController(Nimbuzz midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public static MainController getInstance() {
        return instance;
    }

    /**
     * Called from the MIDlet's startApp. The first call creates the canvas and shows the first
     * screen; a later call (resume after pauseApp) only puts the canvas back on the display.
     */
    public void start() {
        if (canvas != null) {
            Display.getDisplay(midlet).setCurrent(canvas);
            repaintCanvas();
            return;
        }
        canvas = new GameCanvas(this);
        display = Display.getDisplay(midlet);
        display.setCurrent(canvas);
        MenuScreen.setScreenSize(canvas.getScreenWidth(), canvas.getScreenHeight());
        if (Assets.getSelectedLanguage() == null) {
            choosingLanguage = true;
            setActiveScreen(new LanguageScreen(1));
        } else {
            startSession();
        }
    }

    /**
     * Next step once a language is known (at start, or after the first-run language notice), and
     * again after a log off when a status is chosen: signs in with the account of the settings.
     * The connection test (ListRow) runs first; updateState then starts the real sign-in.
     */
    private void startSession() {
        session = new SessionManager(this, this);
        AppController.setSession(session);
        loginStep = STEP_AUTH;
        loggingOff = false;
        showMainMenu();
        openDialog(1, null, AppController.getString(TEXT_CONNECTING), this);
        session.startConnection();
    }

    /**
     * The connection test's answer: result 0 reached the server on transport attempt 1, result 1
     * on the second transport, result 2 failed; attempt 2 with result 0 only says that the second
     * transport is being tried.
     */
    public void updateState(int attempt, int result) {
        if (session == null || loggingOff || (attempt == 2 && result == 0)) {
            return;
        }
        if (result == 2) {
            session.disconnect();
            showPlainNotice(AppController.getString(TEXT_NO_CONNECTION));
            return;
        }
        if (result == 1) {
            // the second transport (BOSH) reached the server: sign in over it
            session.setTransport(2);
        }
        loginStep = STEP_AUTH;
        new Thread(new Runnable() {
            public void run() {
                SessionManager.connectTask(session);
            }
        }).start();
    }

    public boolean isConnected() {
        return session != null && !loggingOff;
    }

    /**
     * Stream features, then the SASL success: PLAIN authentication, then (the transport has
     * restarted the stream) the resource bind.
     */
    public void onConnected() {
        switch (loginStep) {
        case STEP_AUTH:
            AppConfig user = AppController.getCurrentUser();
            DataEvent auth = new DataEvent("auth");
            auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
            auth.setAttribute("mechanism", "PLAIN");
            auth.setText(Base64.encode(utf8("\0" + user.userName + "\0" + user.password)));
            loginStep = STEP_SASL;
            try {
                if (session.getTransportType() == 2) {
                    SessionManager.currentBosh().send(auth);
                } else {
                    SessionManager.currentSocket().send(auth);
                }
            } catch (Exception e) {
                onConnectionFailed();
            }
            break;
        case STEP_SASL:
            loginStep = STEP_BIND;
            break;
        case STEP_BIND:
            loginStep = STEP_SESSION;
            session.sendResourceBind();
            break;
        }
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public void onConnectionFailed() {
        if (session != null && !loggingOff && paused) {
            // the link was lost: the reconnect timer tries again
            session.retryConnection();
        } else if (session != null && !loggingOff) {
            session.disconnect();
            showPlainNotice(AppController.getString(TEXT_NO_CONNECTION));
        }
    }

    /**
     * A closed link: while the authentication is answered it means the account was refused, which
     * leaves the program as log off does; once signed in, the link was lost: the roster is kept,
     * its contacts show offline and the reconnect timer tries again until it signs in.
     */
    public void onDisconnected(boolean clean) {
        if (session == null || loggingOff) {
            return;
        }
        int step = loginStep;
        if (step == STEP_SASL) {
            signedOff();
            showPlainNotice(AppController.getString(TEXT_NOT_AUTHORIZED));
            return;
        }
        if (step != STEP_SIGNED_IN) {
            // Not signed in yet: what was sent waits in the queue, the sign-in goes on.
            return;
        }
        loginStep = STEP_AUTH;
        paused = true;
        contactsOffline();
        scheduleRefresh(500);
        showPlainNotice(AppController.getString(TEXT_CONNECTION_LOST));
        session.retryConnection();
    }

    public void onProgress(int step) {
    }

    /**
     * The roster: the first one completes the sign-in (presence, queued stanzas, keep-alive);
     * each one replaces the contacts.
     */
    public void onContactsReceived(Buddy[] contacts) {
        Buddy[] old = AppController.getContacts();
        Hashtable kept = new Hashtable();
        for (int i = 0; i < contacts.length; i++) {
            AppController.addContact(contacts[i]);
            kept.put(AppController.findContact(contacts[i].jid), contacts[i]);
        }
        for (int i = 0; i < old.length; i++) {
            if (!kept.containsKey(old[i])) {
                AppController.removeContact(old[i]);
            }
        }
        if (loginStep == STEP_ROSTER) {
            loginStep = STEP_SIGNED_IN;
            paused = false;
            session.sendPresenceAnnouncement();
            session.flushPendingStanzas();
            IdleTimer.restart();
            if (dialog != null && dialogId == 1) {
                closeDialogs();
            }
        }
        if (mainScreen != null) {
            // the next paint points the avatar loader at the selection (the Me row at sign-in)
            mainScreen.markDirty();
            mainScreen.refreshScreen();
        }
        repaintCanvas();
    }

    // ------------------------------------------------------------------------------------------
    // Screens and canvas

    /**
     * Makes screen the active one: the old screen is deactivated, the new one activated (which
     * rebuilds it), then the canvas repaints.
     */
    public void setActiveScreen(MenuScreen screen) {
        MenuScreen old = activeScreen;
        if (old != null && old != screen) {
            old.setActive(false);
        }
        activeScreen = screen;
        if (screen != null) {
            screen.setActive(true);
        }
        if (screen instanceof MainScreen) {
            // Back on the roster: what arrived or was read meanwhile is counted, the timer runs.
            ((MainScreen) screen).onReturn();
        }
        repaintCanvas();
    }

    public MenuScreen getActiveScreen() {
        return activeScreen;
    }

    public static MenuScreen getActiveScreenStatic() {
        return instance == null ? null : instance.activeScreen;
    }

    public static MenuScreen getCurrentScreen() {
        return getActiveScreenStatic();
    }

    /**
     * Remembers the screen goBack returns to.
     */
    public void setPreviousScreen(MenuScreen screen) {
        previousScreen = screen;
    }

    public void goBack() {
        if (previousScreen != null) {
            setActiveScreen(previousScreen);
        }
    }

    public void refreshScreen() {
        if (activeScreen != null) {
            activeScreen.reset();
        }
    }

    public GameCanvas getCanvas() {
        return canvas;
    }

    /**
     * The canvas width.
     */
    public int getScreenWidth() {
        return canvas.getScreenWidth();
    }

    /**
     * The canvas height.
     */
    public int getScreenHeight() {
        return canvas.getScreenHeight();
    }

    public String getPhoneModel() {
        return System.getProperty("microedition.platform");
    }

    public boolean isRunning() {
        return canvas != null;
    }

    /**
     * The repaint is asked for on the display's event thread (callSerially): the network and
     * timer threads call this too, and the emulator's repaint queue is not safe across threads.
     */
    public void repaintCanvas() {
        if (canvas != null) {
            display.callSerially(repainter);
        }
    }

    public void paint(Graphics g) {
        MenuScreen screen = activeScreen;
        if (screen == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            return;
        }
        // reset() hides the scrollbar by setting the thumb length to -1; it is measured again here.
        if (screen.getThumbLength() < 0) {
            screen.setThumbLength(screen.computeThumbHeight());
        }
        screen.paint(g);
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    public ChatScreen getChatScreen() {
        return chatScreen;
    }

    public static void handleOutOfMemory() {
        Assets.clearCache();
        System.gc();
        if (instance != null) {
            instance.showPlainNotice(AppController.getString(TEXT_OUT_OF_MEMORY));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Input

    /**
     * The game action of key, or 0 for the soft keys and codes the canvas does not map.
     */
    private int gameActionOf(int key) {
        if (key == leftSoftKey || key == rightSoftKey || canvas == null) {
            return 0;
        }
        try {
            return canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * The one path by which a key press reaches the active screen.
     */
    public void dispatchKeyPressed(int key) {
        MenuScreen screen = activeScreen;
        if (screen != null) {
            screen.onKeyPressed(key, gameActionOf(key));
            repaintCanvas();
        }
    }

    /**
     * Hands a key of the given game action to the active screen, as if it had been pressed.
     */
    public void dispatchCommand(int key, int type) {
        MenuScreen screen = activeScreen;
        if (screen != null) {
            screen.onKeyPressed(key, type);
            repaintCanvas();
        }
    }

    /**
     * Called by the canvas right after dispatchKeyPressed for the same press; the key has already
     * reached the screen, so this only holds the side effects of a key press.
     */
    public void dispatchKeyAction(int key) {
        stopAlert();
    }

    /**
     * A held navigation key repeats its step; other keys do not repeat.
     */
    public void dispatchKeyRepeated(int key) {
        MenuScreen screen = activeScreen;
        int action = gameActionOf(key);
        if (screen != null && (action == Canvas.UP || action == Canvas.DOWN
                || action == Canvas.LEFT || action == Canvas.RIGHT)) {
            screen.onKeyPressed(key, action);
            repaintCanvas();
        }
    }

    public void handlePointerPressed(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerPressed(x, y);
        }
    }

    public void handlePointerReleased(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerReleased(x, y);
        }
    }

    public void handlePointerDragged(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerDragged(x, y);
        }
    }

    /**
     * True when key is one of the device's arrow keys, so MenuScreen never takes it for a soft
     * key (some devices give arrows codes such as -1 or -4 that are also soft-key codes elsewhere).
     */
    public boolean isArrowKey(int key) {
        if (canvas == null) {
            return false;
        }
        return key == canvas.upKeyCode || key == canvas.downKeyCode
                || key == canvas.leftKeyCode || key == canvas.rightKeyCode;
    }

    // ------------------------------------------------------------------------------------------
    // The controller dialog
    //
    // A dialog opened by the show/notify methods answers its DialogListener with the dialog's id:
    //   select key on a dialog with an OK label       -> onDialogConfirmed(id)
    //   cancel key on a dialog with a Cancel label    -> onDialogCancelled(id)
    //   cancel key on a notice without a Cancel label -> onDialogClosed(id) (no choice)
    // The dialog is closed before the listener hears of it, so the listener may open another.
    // Ids: 1 = please wait (Cancel only, above the footer), 2 and 3 = information (OK only),
    // any other id = question (OK and Cancel).

    public MenuItem getDialog() {
        return dialog;
    }

    public Object getPopup() {
        return null;
    }

    public void closeDialogs() {
        dialog = null;
        dialogListener = null;
        repaintCanvas();
    }

    private void openDialog(int id, String title, String text, DialogListener listener) {
        // 16 (exiting) has no keys: it closes itself once the shutdown has run.
        boolean canConfirm = id != 1 && id != 16;
        boolean canCancel = id != 2 && id != 3 && id != 16;
        if (listener == null) {
            canCancel = false;
        }
        openDialog(id, title, text, listener, canConfirm, canCancel);
    }

    private void openDialog(int id, String title, String text, DialogListener listener,
            boolean canConfirm, boolean canCancel) {
        MenuScreen screen = activeScreen;
        if (screen == null) {
            // A dialog is laid out on a screen; before the first screen there is nothing to show.
            return;
        }
        String left = canConfirm ? AppController.getString((short) 60) : null;
        String right = canCancel ? AppController.getString((short) 14) : null;
        dialog = MenuItem.createItem(id == 1 ? 1 : 2, text, this, screen, title, left, right, null);
        dialogId = id;
        dialogListener = listener;
        dialogCanConfirm = canConfirm;
        dialogCanCancel = canCancel;
        repaintCanvas();
    }

    private void showPlainNotice(String text) {
        openDialog(0, null, text, null, true, false);
    }

    /**
     * Menu choices: the controller's only list is the quick texts (showPrompt 2).
     */
    public void onItemChosen(MenuItem item) {
        DialogListener listener = quickTextListener;
        quickTextListener = null;
        if (activeScreen != null) {
            activeScreen.clearDialogs();
        }
        if (listener instanceof ChatScreen) {
            AppController entry = new AppController((Contact) null);
            entry.selectedText = AppController.getString((short) item.scrollIndex);
            ((ChatScreen) listener).onTextChosen(entry);
        }
        repaintCanvas();
    }

    /**
     * The select key on the controller dialog.
     */
    public void onSelectKey(int slot) {
        if (dialog == null || !dialogCanConfirm) {
            return;
        }
        int id = dialogId;
        DialogListener listener = dialogListener;
        closeDialogs();
        if (listener != null) {
            listener.onDialogConfirmed(id);
        }
    }

    /**
     * The cancel key on the controller dialog.
     */
    public void onCancelKey(int slot) {
        if (dialog == null) {
            return;
        }
        int id = dialogId;
        boolean cancelled = dialogCanCancel;
        DialogListener listener = dialogListener;
        closeDialogs();
        if (listener != null) {
            if (cancelled) {
                listener.onDialogCancelled(id);
            } else {
                listener.onDialogClosed(id);
            }
        }
    }

    public void onDialogCancelled(int id) {
        onOwnDialogDone(id);
    }

    public void onDialogClosed(int id) {
        onOwnDialogDone(id);
    }

    public void onDialogConfirmed(int id) {
        dialogAnswer = 1;
        onOwnDialogDone(id);
        dialogAnswer = 0;
    }

    /**
     * Answers of the dialogs the controller opens for itself (any key closes them).
     */
    private void onOwnDialogDone(int id) {
        if (id == TEXT_NOTICE && choosingLanguage) {
            choosingLanguage = false;
            startSession();
        } else if (id == 1 && loginStep != STEP_SIGNED_IN && session != null) {
            // The sign-in was cancelled.
            loggingOff = true;
            session.disconnect();
        } else if (id == 1) {
            // The profile fetch was cancelled: its answer is dropped.
            profileMode = 0;
        } else if (id == 33 && dialogAnswer == 1) {
            // Network access refused: asked again.
            startSession();
        }
    }

    public void showDialog(int id, Object title, Object subtitle, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showProgress(int id, Object title, Object subtitle, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void notify(int id, Object title, Object subtitle, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showPrompt(int id, Object title, Object subtitle, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showMessage(int id, Object title, Object subtitle, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showMessage(int id, Object title, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showAlert(int id, Object title, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showConfirm(int id, Object title, String text, DialogListener listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showMessage(String text, boolean error, boolean modal) {
        showPlainNotice(text);
    }

    public void showAlert(String text, boolean error, boolean modal) {
        showPlainNotice(text);
    }

    public void showNotice(String text, boolean error, boolean modal) {
        showPlainNotice(text);
    }

    public void showError(String text, boolean error, boolean modal) {
        showPlainNotice(text);
    }

    public void showInfo(String text) {
        showPlainNotice(text);
    }

    /**
     * Shows notice id: 17, 18 and 19 say that a picture, a voice message or a file is not sent
     * to the group of all contacts.
     */
    public void showNotice(int id, int kind) {
        showPlainNotice(AppController.getString((short) (TEXT_NOT_TO_ALL + id - 17)));
    }

    /**
     * Shows the fixed text id with arg filled in.
     */
    public void showError(int id, String arg) {
        showPlainNotice(AppController.getString((short) id, arg));
    }

    /**
     * Shows text id as a notice; at first start (language just chosen) closing it goes on to the
     * session.
     */
    public void showText(short id) {
        openDialog(TEXT_NOTICE, null, AppController.getString(id), this, true, false);
    }

    public void showPrompt(int id, DialogListener listener) {
        if (id == 76) {
            openDialog(76, null, AppController.getString(TEXT_GO_OFFLINE), listener);
        }
        if (id == 2 && activeScreen != null) {
            // The quick texts as a list on the chat screen; the chosen row comes back through
            // onItemChosen(MenuItem) and goes to the chat's onTextChosen.
            MenuItem[] rows = new MenuItem[QUICK_TEXTS];
            for (int i = 0; i < QUICK_TEXTS; i++) {
                rows[i] = new MenuItem(QUICK_TEXT_FIRST + i, AppController.getString((short) (QUICK_TEXT_FIRST + i)));
            }
            quickTextListener = listener;
            activeScreen.pushDialog(MenuItem.createList(rows, this, activeScreen, AppController.getString((short) 77)));
            repaintCanvas();
        }
    }

    /**
     * The platform text box (title, else label, as its title); Ok hands the text to the listener.
     */
    public void showTextInput(String title, AlertListener listener, String label, String text,
            int maxSize, int constraints, boolean flag, Object a, Object b, boolean c) {
        Display.getDisplay(midlet).setCurrent(new TextInput(title != null ? title : label, text, maxSize,
                constraints, listener));
    }

    public void showInputDialog(String title, AlertListener listener, String label, String text,
            int maxSize, int constraints, boolean flag, Object a, Object b, int inputMode) {
        showTextInput(title, listener, label, text, maxSize, constraints, flag, a, b, false);
    }

    /**
     * Back from the text box to the canvas.
     */
    public void dismissTextInput() {
        if (canvas != null) {
            Display.getDisplay(midlet).setCurrent(canvas);
            repaintCanvas();
        }
    }

    public void dismissInput(AlertListener listener) {
        dismissTextInput();
    }

    // ------------------------------------------------------------------------------------------
    // Counters and alerts

    public static int getTotalCount() {
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += counts[i];
        }
        return total;
    }

    /**
     * The open conversations with unread lines (the chats entry and the chat icon).
     */
    public static int getUnreadChatCount() {
        ChatScreen chat = instance == null ? null : instance.chatScreen;
        if (chat == null) {
            return 0;
        }
        int n = 0;
        Vector items = chat.getItems();
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if ((o instanceof Buddy && ((Buddy) o).hasMessages())
                    || (o instanceof TextItem && ((TextItem) o).hasMessages())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Fills the counters the footer icon cycles over: 1 messages, 4 authorization requests,
     * 5 chats, 6 files, 7 voicemail.
     */
    public void refreshMenuCounts() {
        counts[0] = AppController.getUnreadCount(1);
        counts[3] = AppController.getPendingRequestCount();
        counts[4] = getUnreadChatCount();
        counts[5] = AppController.getUnreadCount(6);
        counts[6] = AppController.getUnreadCount(7);
    }

    /**
     * Starts the tick timer (footer notification cycling and connection blink) unless it runs.
     */
    public void scheduleRefresh(long delay) {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TickTask(this), delay, delay);
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Incoming chat (2) or offline message (3): a short vibration.
     */
    public void alert(int kind) {
        if (midlet != null) {
            alerting = true;
            Display.getDisplay(midlet).vibrate(ALERT_MILLIS);
        }
    }

    public void stopAlert() {
        if (alerting) {
            alerting = false;
            Display.getDisplay(midlet).vibrate(0);
        }
    }

    /**
     * PollingTask's target; no PollController is created (nothing starts a PollingTask), so
     * nothing arrives here.
     */
    public void handlePoll(Object target) {
    }

    // ------------------------------------------------------------------------------------------
    // Session, roster, chats, contacts, rooms, profiles, lists and media

    /**
     * Requests in the program's own namespaces ahead of the dispatch: a file sent to us
     * (urn:messenger:file) or the error for one of ours is taken here; the rest goes on to the
     * normal dispatch.
     */
    public boolean handleExtensionQuery(Message msg, int type) {
        return (type == 2 || type == 4) && MediaScreen.receive(msg, type);
    }

    /**
     * Answers of the sign-in: the bind result asks for the session and the roster. vCard answers
     * (isSessionQuery lets them through) belong to the profiles; their photo goes to the avatar
     * store under the jid that answered (none: the own).
     */
    public void handleSessionQuery(Message msg, int type) {
        if (isProfile(msg)) {
            String from = msg.getFrom();
            accountStore.putAvatar(from != null ? AppController.bareJid(from) : AppController.getOwnJid(),
                    parsePhoto(msg));
            repaintCanvas();
            onProfileAnswer(msg, type);
            return;
        }
        if (loginStep == STEP_SESSION && type == 3) {
            loginStep = STEP_ROSTER;
            session.sendSessionRequest();
            session.sendRosterRequest();
        }
    }

    /**
     * Unavailable presence, stream closed; the contacts show offline until the next sign-in,
     * which choosing a status starts (updateStatus).
     */
    public void logOff() {
        if (session == null) {
            return;
        }
        loggingOff = true;
        session.sendLogout();
        signedOff();
    }

    /** Logged off (own status offline, contacts offline): choosing a status signs in again. */
    private void signedOff() {
        loggingOff = true;
        session.disconnect();
        loginStep = STEP_AUTH;
        paused = false;
        AppController.getSelf().status = 5;
        contactsOffline();
        if (mainScreen != null) {
            mainScreen.refreshScreen();
        }
    }

    /** Each contact offline, its row updated as an unavailable presence does. */
    private void contactsOffline() {
        Buddy[] contacts = AppController.getContacts();
        for (int i = 0; i < contacts.length; i++) {
            contacts[i].statusCode = 5;
            contacts[i].resources = null;
            if (mainScreen != null) {
                mainScreen.updateContact(contacts[i]);
            }
        }
    }

    public void showMainMenu() {
        listener = null;
        if (mainScreen == null) {
            mainScreen = MainScreen.getInstance();
        }
        setActiveScreen(mainScreen);
    }

    /** A numbered page (PageScreen): 27 the settings, 24 the platform the server reported. */
    public void showScreen(int page) {
        setActiveScreen(new PageScreen(page));
    }

    public void openPage(int page) {
        showScreen(page);
    }

    /**
     * Main menu row 122 (Extras). Nothing in the code says what it holds, so the main screen
     * stays.
     */
    public void openExtras() {
        showMainMenu();
    }

    /**
     * The chat-room screen on that page (1 browse, 2 and 3 create, 5 search, 9 my rooms).
     */
    public void openChatRooms(int page) {
        setActiveScreen(new ChatRoomScreen(page));
    }

    /**
     * Height of the avatar column of roster rows, the size the avatars are asked for.
     */
    public int avatarHeight() {
        return 48;
    }

    public static AccountStore getAccount() {
        return accountStore;
    }

    /**
     * The conversation launcher, for roster contacts and contact groups.
     */
    public Launcher getLauncher() {
        return launcher;
    }

    /**
     * Something waiting changed (a message, an authorization request): the footer counters are
     * counted again, the tick timer runs while something waits, and the canvas repaints.
     */
    public void notifyChanged(boolean changed) {
        refreshMenuCounts();
        if (getTotalCount() > 0) {
            scheduleRefresh(500);
        }
        repaintCanvas();
    }

    /**
     * After a status was chosen: signs in again when logged off (the presence itself goes out in
     * AppController.setStatus).
     */
    public void updateStatus() {
        if (loggingOff && AppController.getSelf().status != 5) {
            startSession();
        }
    }

    /**
     * An authorization request was answered (code 1, from ContactOptionsForm mode 1): it leaves
     * the waiting ones, and the next one opens, or the main screen when none is left.
     */
    public void onResult(int code, int index) {
        if (code != 1) {
            return;
        }
        if (answering != null) {
            AppController.removePendingRequest(answering.jid);
            answering = null;
        }
        notifyChanged(true);
        Vector waiting = AppController.getPendingRequests();
        if (waiting.size() > 0) {
            openContact(1, (Contact) waiting.elementAt(0), true);
        } else {
            showMainMenu();
        }
    }

    /**
     * A contact offered contacts (a roster exchange): the form to accept some of them.
     */
    public void onContactsOffered(int mode, Contact from, Contact[] contacts) {
        setActiveScreen(new ContactOptionsForm(mode, (Buddy) from, toBuddies(contacts), this));
    }

    /**
     * Mode 1: the authorization request of contact; its answer comes back to onResult.
     */
    public void openContact(int mode, Contact contact, boolean closing) {
        answering = (Buddy) contact;
        setActiveScreen(new ContactOptionsForm(mode, (Buddy) contact, this, closing));
    }

    /**
     * The contact form in that mode: 2 add contact, 4 properties, 5 recommend, 12 SMS invite.
     */
    public void openContactScreen(int mode, Contact contact) {
        setActiveScreen(new ContactOptionsForm(mode, (Buddy) contact, (MainController) null));
    }

    /**
     * The groups screen in that mode (1: the members of group), the same screen when it is open
     * (its pending action picks the confirmation text).
     */
    public void openGroupEditor(int mode, ChatRoom group) {
        if (groupScreen == null) {
            groupScreen = new ChatListScreen(mode, group);
        } else {
            groupScreen.setMode(mode);
            groupScreen.setCurrentItem(group);
        }
        if (activeScreen == groupScreen) {
            groupScreen.reset();
        } else {
            setActiveScreen(groupScreen);
        }
    }

    /**
     * The contact pickers (modes 17 to 19); resultCode 1 leaves them for the main menu.
     */
    public void openScreen(int mode, int resultCode) {
        setActiveScreen(new ContactOptionsForm(mode, resultCode));
    }

    /**
     * The groups screen (mode 2: the list of groups).
     */
    public void openScreen(int mode) {
        openGroupEditor(mode, null);
    }

    /**
     * Modes 10 (members online) and 11 (invite to the group chat) over the chat screen, which
     * goBack returns to.
     */
    public void showAction(int mode, Contact account, Contact[] contacts) {
        setPreviousScreen(activeScreen);
        setActiveScreen(new ContactOptionsForm(mode, (Buddy) account, toBuddies(contacts), this));
    }

    private static Buddy[] toBuddies(Contact[] contacts) {
        if (contacts == null) {
            return null;
        }
        Buddy[] result = new Buddy[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            result[i] = (Buddy) contacts[i];
        }
        return result;
    }

    /**
     * The phone-book entries chosen for an invitation: their numbers go to the SMS invite of
     * many numbers (ContactOptionsForm mode 14). imported marks the phone book as imported, so
     * the next invite asks for one number instead. No entry chosen: nothing happens.
     */
    public void processEntries(AppController[] entries, boolean imported) {
        if (entries == null || entries.length == 0) {
            return;
        }
        String[] numbers = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            numbers[i] = entries[i].description;
        }
        if (imported) {
            AppController.getSettings().contactsImported = true;
        }
        setActiveScreen(new ContactOptionsForm(14, numbers));
    }

    /**
     * Shows the chat screen on the conversation with item (a Buddy, ChatRoom or TextItem),
     * opening the conversation (and the screen) when needed.
     */
    public void openChat(Object item) {
        if (item == null) {
            return;
        }
        if (chatScreen == null) {
            chatScreen = new ChatScreen();
        }
        chatScreen.addItem(item);
        setActiveScreen(chatScreen);
    }

    public void openChat(String jid) {
        Buddy contact = AppController.findContact(jid);
        openChat(contact != null ? contact : new Buddy(jid, null, null, null, 0, null));
    }

    /**
     * An inbox entry in its viewer over the current screen (files and voice messages in theirs,
     * showScreen 12 and 15), marked read first when markRead.
     */
    public void openEntry(int group, AppController entry, boolean markRead) {
        if (entry == null) {
            return;
        }
        if (markRead) {
            AppController.markRead(group, entry.id, true);
        }
        AppController shown = AppController.copyOf(entry);
        if (group == 6) {
            shown.code = entry.id;
        }
        if (group == 6 || group == 7) {
            showScreen(group == 6 ? 12 : 15, shown);
        } else {
            setActiveScreen(new EntryListScreen(group, shown, activeScreen));
        }
    }

    /**
     * True while an open conversation has unread lines.
     */
    public boolean hasUnreadChats() {
        return getUnreadChatCount() > 0;
    }

    /**
     * The chat screen, on the first conversation with unread lines if there is one.
     */
    public void showUnreadChat() {
        if (chatScreen == null) {
            return;
        }
        Vector items = chatScreen.getItems();
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if ((o instanceof Buddy && ((Buddy) o).hasMessages())
                    || (o instanceof TextItem && ((TextItem) o).hasMessages())) {
                chatScreen.addItem(o);
                break;
            }
        }
        setActiveScreen(chatScreen);
    }

    /**
     * Leaves the chat screen for the roster, which lists the open conversations.
     */
    public void showChatList(boolean keep) {
        showMainMenu();
        if (mainScreen != null) {
            mainScreen.refreshScreen();
        }
    }

    /**
     * Drops the chat screen once no conversation is open.
     */
    public static void hideChatScreen() {
        if (instance != null && instance.chatScreen != null && instance.chatScreen.getItems().size() == 0) {
            instance.chatScreen = null;
        }
    }

    /**
     * Closes every conversation as Close all does (each partner told 'gone', each room left); the
     * roster's chats section follows.
     */
    public static void clearAllChats() {
        ChatScreen chat = instance == null ? null : instance.chatScreen;
        while (chat != null && chat.getCurrentItem() != null) {
            chat.close(false);
        }
    }

    /**
     * false after the conversations were cleared: the chat screen goes.
     */
    public static void setChatting(boolean chatting) {
        if (!chatting) {
            hideChatScreen();
        }
    }

    /**
     * The chat sends to its current conversation, which is already current there.
     */
    public void setActiveItem(Object conversation) {
    }

    /**
     * A chat message or chat state from contact; stamp is an offline message's delay stamp,
     * formatted as date and time. A line opens the conversation (unread unless it is on screen); a
     * state alone only shows in an open one.
     */
    public void onChatMessage(Contact contact, String text, String stamp, int state) {
        if (!(contact instanceof Buddy)) {
            return;
        }
        boolean hasText = text != null && text.length() > 0;
        if (chatScreen == null) {
            if (!hasText) {
                return;
            }
            chatScreen = new ChatScreen();
        }
        chatScreen.onChatMessage((Buddy) contact, text, stamp, state);
        if (hasText) {
            // The partner's last line, as the newest entry.
            AppController.getHistory().remove(((Buddy) contact).jid);
            AppController.getHistory().putLimited(((Buddy) contact).jid, text);
            if (mainScreen != null && activeScreen == mainScreen) {
                mainScreen.refreshScreen();
            }
        }
        repaintCanvas();
    }

    /**
     * Notices of the service: their text is shown.
     */
    public void handleSystemNotice(MessageStanza msg) {
        showPlainNotice(msg.getBody());
    }

    public void handleServiceNotice(MessageStanza msg) {
        showPlainNotice(msg.getBody());
    }

    /**
     * The open room conversations (found by room name), or null while no chat screen exists.
     */
    public ChatScreen getRoomRegistry() {
        return chatScreen;
    }

    /**
     * A contact invited us to a group conversation (room.jid = room name), which SessionManager
     * has already entered: it is shown (the one open already when we are invited again).
     */
    public void onRoomInvitation(ChatRoom room, Contact inviter) {
        Object open = chatScreen != null ? chatScreen.findByName(room.jid) : null;
        openChat(open != null ? open : room);
    }

    /**
     * A group message of an occupant: a line "nick: text" in the room's conversation, unread
     * unless it is on screen.
     */
    public void onRoomMessage(Object room, Contact contact, String text, String thread) {
        if (chatScreen == null || text == null || text.length() == 0) {
            return;
        }
        String nick = contact instanceof Buddy ? ((Buddy) contact).getDisplayName() : contact.name;
        String line = nick + ": " + text;
        if (thread != null) {
            line = "[" + thread + "] " + line;
        }
        chatScreen.addMessage(room, "IN", line);
        if (activeScreen != chatScreen || chatScreen.getCurrentItem() != room) {
            if (room instanceof TextItem) {
                ((TextItem) room).unread = true;
            } else if (room instanceof ChatRoom) {
                ((ChatRoom) room).unread = true;
            }
        }
        if (mainScreen != null && activeScreen == mainScreen) {
            mainScreen.refreshScreen();
        }
        repaintCanvas();
    }

    /**
     * A message of the room itself (subject, notices): a line in the room's conversation.
     */
    public void onRoomNotice(Object room, String text) {
        if (chatScreen != null && text != null && text.length() > 0) {
            chatScreen.addMessage(room, "GROUP", text);
            repaintCanvas();
        }
    }

    /** The user directory is listed unsorted. */
    public String getSortKey() {
        return null;
    }

    public String getSortOrder() {
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Profiles: the vCard of the own account or of a contact, shown and edited by EntryEditScreen

    /** The progress text while a profile is fetched, and the notice of the contact-info answer. */
    private static final short TEXT_GETTING_PROFILE = 970;
    private static final short TEXT_CLIENT_INFO = 971;

    /** EntryEditScreen's read-only page of a contact's profile (left opens a chat). */
    private static final int MODE_CONTACT_PROFILE = 8;

    /** The EntryEditScreen mode to open when the asked vCard arrives; 0 while none is asked. */
    private int profileMode;

    /** The bare jid whose vCard is asked; null for the own one. */
    private String profileJid;

    /** The screen a profile was opened from; closeViewer and closeEditor return to it. */
    private MenuScreen profileReturn;

    /** Whose profile is on screen; a saved entry keeps it. */
    private Buddy profileContact;

    /**
     * Own profile (jid null; mode 5 view, 9 edit) or a contact's profile (jid; read-only page):
     * the vCard is fetched first, then the screen opens (handleSessionQuery).
     */
    public void openProfile(String jid, int mode) {
        fetchProfile(jid, jid == null ? mode : MODE_CONTACT_PROFILE);
    }

    /** A room occupant's profile, read-only. */
    public void openContact(String jid, int mode) {
        fetchProfile(jid, MODE_CONTACT_PROFILE);
    }

    /** The profile link of an authorisation request, read-only. */
    public void showNotification(String jid, int mode) {
        fetchProfile(jid, MODE_CONTACT_PROFILE);
    }

    /** The own profile in an editing mode (main menu: mode 2). */
    public void openProfile(int mode) {
        fetchProfile(null, mode);
    }

    private void fetchProfile(String jid, int mode) {
        if (session == null) {
            return;
        }
        if (!(activeScreen instanceof EntryEditScreen)) {
            profileReturn = activeScreen;
            setPreviousScreen(activeScreen);
        }
        profileJid = jid != null ? AppController.bareJid(jid) : null;
        profileMode = mode;
        String name = AppController.getString(TEXT_GETTING_PROFILE);
        openDialog(1, null, name, this);
        session.sendVcardQuery(profileJid);
    }

    /**
     * The vCard answer (result or error) to fetchProfile opens the screen; an error of a fetch or
     * of a save is shown. Answers nobody waits for are dropped.
     */
    private void onProfileAnswer(Message msg, int type) {
        String from = msg.getFrom();
        boolean own = from == null || AppController.bareJid(from).equalsIgnoreCase(AppController.getOwnJid());
        boolean asked = profileMode != 0 && (profileJid == null ? own
                : from != null && AppController.bareJid(from).equalsIgnoreCase(profileJid));
        if (type == 4) {
            if (asked || msg.findChild("error") != null && profileMode == 0) {
                if (asked && dialog != null && dialogId == 1) {
                    closeDialogs();
                }
                profileMode = 0;
                String reason = getErrorText(msg);
                showPlainNotice(AppController.getString((short) 295,
                        reason != null ? reason : String.valueOf(getReason(msg))));
            }
            return;
        }
        if (!asked) {
            return;
        }
        int mode = profileMode;
        profileMode = 0;
        if (dialog != null && dialogId == 1) {
            closeDialogs();
        }
        EntryData data = parseProfile(msg);
        if (profileJid == null) {
            AppController.rememberName(data.name);
            AppController.rememberNote(data.note);
            data.contact = ownContact(data.name);
        } else {
            data.contact = AppController.findContact(profileJid);
            if (data.contact == null) {
                data.contact = new Buddy(profileJid, null, null, null, 0, null, false);
            }
        }
        profileContact = data.contact;
        setActiveScreen(new EntryEditScreen(mode, data));
    }

    /** The own account as the contact of its profile, titled with the profile name. */
    private static Buddy ownContact(String name) {
        return new Buddy(AppController.getOwnJid(), RosterView.isBlank(name) ? null : name.trim(),
                null, null, 0, null, false);
    }

    /**
     * A saved entry: the own profile is sent to the server (the whole vCard), then the entry is
     * shown in viewMode.
     */
    public void openEntry(EntryData data, int viewMode) {
        Buddy contact = profileContact;
        if (contact == null || AppController.getOwnJid().equalsIgnoreCase(contact.jid)) {
            contact = ownContact(data.name);
            if (session != null) {
                session.sendProfileUpdate(data);
            }
        }
        data.contact = contact;
        profileContact = contact;
        setActiveScreen(new EntryEditScreen(viewMode, data));
    }

    /**
     * The answer to the contact-info request (MainScreen, a version query to pendingJid): the
     * contact's software as a notice.
     */
    public void processMessage(Message msg) {
        Buddy b = AppController.findContact(pendingJid);
        String[] args = { b != null ? b.getDisplayName() : pendingJid, getSoftware(msg) };
        showPlainNotice(AppController.getString(TEXT_CLIENT_INFO, args));
    }

    /** Leaves a profile page for the screen it was opened from (the main screen if none). */
    public void closeViewer() {
        MenuScreen back = profileReturn;
        profileReturn = null;
        profileContact = null;
        if (back != null && back != activeScreen) {
            setActiveScreen(back);
        } else {
            showMainMenu();
        }
    }

    public void closeEditor() {
        closeViewer();
    }

    /**
     * All entries of a box (1 messages, 2 sent, 5 authorisation requests, 6 files, 7 voice
     * messages, 8 the received ones) in a list over the current screen. Every caller passes true.
     */
    public void openList(int list, boolean flag) {
        setActiveScreen(new EntryListScreen(EntryListScreen.MODE_ALL, list, null, activeScreen));
    }

    /** The unread entries of a box, in a list over the current screen. */
    public void openUnread(int list) {
        setActiveScreen(new EntryListScreen(EntryListScreen.MODE_UNREAD, list, null, activeScreen));
    }

    /** A chooser of entries; Done hands the checked ones to MainScreen.onEntriesChosen. */
    public void showEntryList(int list, AppController[] entries) {
        setActiveScreen(new EntryListScreen(EntryListScreen.MODE_CHOOSER, list, entries, activeScreen));
    }

    /** The roster (the main screen), with its counters brought up to date. */
    public void showDefaultList() {
        showMainMenu();
    }

    /**
     * 12: a received file entry (its inbox id in code, as MainScreen.openFirstEntry builds it),
     * 15: a voice message entry (their viewer); 30: the recorder; 51: a new message (the roster
     * contacts to write to).
     */
    public void showScreen(int page, AppController entry) {
        switch (page) {
        case 12:
            entry.id = entry.code;
            // fall through
        case 15:
            MediaScreen.view(entry);
            break;
        case 30:
            MediaScreen.kind = audioRequested ? "audio" : "voicemessage";
            MediaScreen.record();
            break;
        case 51:
            setActiveScreen(new EntryListScreen(EntryListScreen.MODE_NEW, 2, null, activeScreen));
            break;
        default:
            break;
        }
    }

    public Player getAudioPlayer() {
        return audioPlayer;
    }

    /** Files can be sent where the phone has a file system (JSR-75 FileConnection). */
    public boolean canSendFiles() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public boolean supportsFileSending() {
        return canSendFiles();
    }

    /**
     * The recipients can take a file: one contact must be online (the file goes to it at once);
     * the several-contacts chooser lists only who is. Otherwise a notice says who cannot.
     */
    public boolean checkFileSupport(boolean multi) {
        if (!canSendFiles()) {
            return false;
        }
        Contact[] to = MediaScreen.recipients;
        for (int i = 0; !multi && to != null && i < to.length; i++) {
            if (to[i] instanceof Buddy && !((Buddy) to[i]).isOnline()) {
                showNotice(AppController.getString((short) 1069, ((Buddy) to[i]).getDisplayName()), true, false);
                return false;
            }
        }
        return true;
    }

    public boolean isFileSendingReady(boolean multi) {
        return checkFileSupport(multi);
    }

    public void prepareTransfer(Contact[] contacts) {
        MediaScreen.recipients = contacts;
    }

    public void setFileRecipients(Contact[] contacts) {
        prepareTransfer(contacts);
    }

    /** The picker of the file to send to contacts. */
    public void sendFiles(Contact[] contacts) {
        MediaScreen.recipients = contacts;
        MediaScreen.kind = "file";
        MediaScreen.pick();
    }

    public void startFileTransfer(Contact[] contacts) {
        sendFiles(contacts);
    }

    public void setSelectedContacts(Contact[] contacts) {
        MediaScreen.recipients = contacts;
    }

    /**
     * The media send screen. kind 0: a picture for to, chosen from items (files found) or the
     * picker; 30 and 32: a voice message for to (the server says who can take it); 20 and 21: the
     * contacts that can (items) get the picture or, once recorded, the voice message.
     */
    public void openSendScreen(int kind, Vector items, boolean flag, Contact[] to, Object extra,
            long size) {
        if (kind == 20 || kind == 21) {
            Contact[] capable = new Contact[items.size()];
            for (int i = 0; i < capable.length; i++) {
                Buddy b = (Buddy) items.elementAt(i);
                Buddy known = AppController.findContact(b.jid);
                capable[i] = known != null ? known : b;
            }
            MediaScreen.recipients = capable;
            if (kind == 21) {
                MediaScreen.record();
            } else {
                MediaScreen.showSend();
            }
            return;
        }
        MediaScreen.recipients = to;
        if (kind == 0) {
            MediaScreen.kind = "picture";
            if (items != null && items.size() > 0) {
                MediaScreen.pickFrom(items);
            } else {
                MediaScreen.pick();
            }
        } else {
            MediaScreen.kind = "voicemessage";
            MediaScreen.askCapable();
        }
    }

    public void showMultiAction(int kind, Vector items, boolean flag, Contact[] to, Object extra,
            long size) {
        openSendScreen(kind, items, flag, to, extra, size);
    }

    public void openContactChooser(int kind, Vector items, boolean multi, Contact[] to,
            int resultCode) {
        openSendScreen(kind, items, multi, to, null, 0L);
    }

    public void showAccounts(int kind, Vector items, boolean added, Contact[] to, int resultCode) {
        openSendScreen(kind, items, added, to, null, 0L);
    }

    /** The picture for these contacts (showMenuScreen opens its picker). */
    public void openContactMenu(Buddy[] to) {
        MediaScreen.recipients = to;
    }

    public void showMenuScreen() {
        openPicker();
    }

    /**
     * The file picker: an audio file to play (audioRequested), else a picture for the chosen
     * recipients (those of the roster when none were set).
     */
    public void openPicker() {
        if (audioRequested) {
            MediaScreen.kind = "audio";
        } else {
            MediaScreen.kind = "picture";
            if (MediaScreen.recipients == null) {
                MediaScreen.recipients = mainScreen.getSelectedContacts();
            }
        }
        MediaScreen.pick();
    }

    /** A conversation closed: no media screen stays open over it. */
    public void clearMediaScreen() {
        if (activeScreen instanceof MediaScreen) {
            showMainMenu();
        }
    }

    /**
     * The conversation (ChatScreen) a picture (row 9), voice message (10) or occupant's profile
     * (14) was opened from; showing the roster forgets it.
     */
    private MenuScreen listener;

    public void setListener(DialogListener listener) {
        this.listener = (MenuScreen) listener;
    }

    /** That screen ended: true when it went back to the conversation, still open. */
    public boolean returnToListener() {
        MenuScreen back = listener;
        listener = null;
        if (back == null || back != chatScreen) {
            return false;
        }
        setActiveScreen(back);
        return true;
    }

    /** The transfer is one stanza, sent at once: nothing stays pending. */
    public static void setTransferPending(boolean pending) {
    }

    // ------------------------------------------------------------------------------------------
    // Stanza factories. Standard XMPP where there is one; the program's own urn:messenger:*
    // namespaces for rooms, lists, languages and SMS invites.

    private static final String NS_ROSTER = "jabber:iq:roster";
    private static final String NS_ROSTERX = "http://jabber.org/protocol/rosterx";
    private static final String NS_ADDRESS = "http://jabber.org/protocol/address";
    private static final String NS_MUC = "http://jabber.org/protocol/muc";
    private static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
    private static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    private static final String NS_RSM = "http://jabber.org/protocol/rsm";
    private static final String NS_PRIVATE = "jabber:iq:private";
    private static final String NS_VCARD = "vcard-temp";
    private static final String NS_VERSION = "jabber:iq:version";
    private static final String NS_SEARCH = "jabber:iq:search";
    private static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private static final String NS_OFFLINE = "http://jabber.org/protocol/offline";
    private static final String NS_OWN_MUC = "urn:messenger:muc";
    private static final String NS_OWN_SEARCH = "urn:messenger:muc#search";
    private static final String NS_OWN_LISTS = "urn:messenger:muc#lists";
    private static final String NS_OWN_LANG = "urn:messenger:lang";
    private static final String NS_OWN_SMS = "urn:messenger:sms";
    private static final String NS_OWN_CLIENT = "urn:messenger:client";
    private static final String NS_OWN_SETTINGS = "urn:messenger:settings";

    /** Error conditions in the order of the codes getErrorCondition gives (1-based). */
    private static final String[] CONDITIONS = { "bad-request", "conflict",
            "feature-not-implemented", "forbidden", "not-acceptable", "item-not-found",
            "not-allowed", "not-authorized", "service-unavailable", "recipient-unavailable",
            "registration-required", "remote-server-not-found", "internal-server-error",
            "resource-constraint", "undefined-condition", "gone", "jid-malformed",
            "payment-required", "redirect", "remote-server-timeout", "subscription-required",
            "unexpected-request" };

    /** Error types in the order of the codes getErrorType gives (1-based). */
    private static final String[] ERROR_TYPES = { "cancel", "continue", "modify", "auth", "wait" };

    private static String domain() {
        SessionManager sm = AppController.getSession();
        return sm != null ? sm.getDomain() : AppController.getDomain();
    }

    /** room@conference.D for a room name; a value that already holds '@' is kept. */
    private static String roomAddress(String room) {
        return room.indexOf('@') != -1 ? room : room + "@conference." + domain();
    }

    private static String localPart(String jid) {
        int at = jid.indexOf('@');
        return at != -1 ? jid.substring(0, at) : AppController.bareJid(jid);
    }

    /** An iq with a fresh id; a null to is left out. */
    static Message iq(String type, String to) {
        Message m = new Message();
        m.setAttribute("type", type);
        m.setAttribute("to", to);
        m.setAttribute("id", String.valueOf(SessionManager.nextId()));
        return m;
    }

    /** Adds a child element with that xmlns (null: none) and returns it. */
    private static DataEvent add(DataEvent parent, String name, String xmlns) {
        DataEvent e = new DataEvent(name);
        e.setAttribute("xmlns", xmlns);
        parent.addChild(e);
        return e;
    }

    /** Adds a child element with that text, unless the text is null. */
    private static void addText(DataEvent parent, String name, String text) {
        if (text != null) {
            add(parent, name, null).setText(text);
        }
    }

    /** An iq of the given type whose payload is one element; returns the iq. */
    private static Message query(String type, String to, String name, String xmlns) {
        Message m = iq(type, to);
        add(m, name, xmlns);
        return m;
    }

    /** The payload (first child) of a stanza, or null. */
    private static DataEvent payload(DataEvent stanza) {
        Vector v = stanza.getChildren();
        return v != null && v.size() > 0 ? (DataEvent) v.elementAt(0) : null;
    }

    private static boolean payloadIs(DataEvent stanza, String xmlns) {
        DataEvent p = payload(stanza);
        return p != null && xmlns.equals(p.getAttribute("xmlns"));
    }

    /** The first child of e with that name and xmlns, or null. */
    private static DataEvent findNs(DataEvent e, String name, String xmlns) {
        Vector v = e.getChildren();
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                DataEvent c = (DataEvent) v.elementAt(i);
                if (name.equals(c.getName()) && xmlns.equals(c.getAttribute("xmlns"))) {
                    return c;
                }
            }
        }
        return null;
    }

    private static int toInt(String s) {
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    private static MessageStanza message(String to, int type, String body) {
        MessageStanza m = new MessageStanza(to, body);
        m.setType(type);
        return m;
    }

    private static Presence presence(int typeCode, String to) {
        Presence p = new Presence();
        p.setTypeCode(typeCode);
        p.setTo(to);
        return p;
    }

    /** A roster set with one item; remove writes subscription='remove'. */
    private static Message rosterSet(String jid, String name, String[] groups, boolean remove) {
        Message m = iq("set", null);
        rosterItem(add(m, "query", NS_ROSTER), jid, name, groups, remove);
        return m;
    }

    private static void rosterItem(DataEvent query, String jid, String name, String[] groups,
            boolean remove) {
        DataEvent item = add(query, "item", null);
        item.setAttribute("jid", jid);
        item.setAttribute("name", name);
        if (remove) {
            item.setAttribute("subscription", "remove");
        }
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                addText(item, "group", groups[i]);
            }
        }
    }

    /** A message carrying a rosterx offer (action add) of the items. */
    private static DataEvent contactsOffer(Contact[] items, String to) {
        MessageStanza m = new MessageStanza(to);
        DataEvent x = add(m, "x", NS_ROSTERX);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                DataEvent item = add(x, "item", null);
                item.setAttribute("action", "add");
                if (items[i] instanceof Buddy) {
                    Buddy b = (Buddy) items[i];
                    item.setAttribute("jid", b.jid);
                    item.setAttribute("name", b.getName());
                    if (b.groups != null) {
                        for (int g = 0; g < b.groups.length; g++) {
                            addText(item, "group", b.groups[g]);
                        }
                    }
                } else if (items[i] != null) {
                    item.setAttribute("jid", items[i].name);
                }
            }
        }
        return m;
    }

    /** A muc#admin set with one item carrying the given attributes. */
    private static DataEvent mucAdmin(String room, String nick, String jid, String attr,
            String value) {
        Message m = iq("set", roomAddress(room));
        DataEvent item = add(add(m, "query", NS_MUC_ADMIN), "item", null);
        item.setAttribute("nick", nick);
        item.setAttribute("jid", jid);
        item.setAttribute(attr, value);
        return m;
    }

    /** A private-storage set of one flag of the own settings. */
    private static DataEvent settingsFlag(String flag, boolean value) {
        Message m = iq("set", null);
        DataEvent settings = add(add(m, "query", NS_PRIVATE), "settings", NS_OWN_SETTINGS);
        DataEvent f = add(settings, "flag", null);
        f.setAttribute("name", flag);
        f.setAttribute("value", value ? "true" : "false");
        return m;
    }

    /** A vCard get (to null: the own one) asking for the photo at that size. */
    private static DataEvent vcardGet(String to, int size) {
        Message m = iq("get", to);
        DataEvent v = add(m, "vCard", NS_VCARD);
        if (size > 0) {
            v.setAttribute("size", String.valueOf(size));
        }
        return m;
    }

    /** A vCard set of the non-null fields. */
    private static DataEvent vcardSet(String[] fields, String[] values) {
        Message m = iq("set", null);
        DataEvent v = add(m, "vCard", NS_VCARD);
        for (int i = 0; i < fields.length; i++) {
            addText(v, fields[i], values[i]);
        }
        return m;
    }

    public static DataEvent createEncodedMessage(String to, String body) {
        return message(to, 1, body);
    }

    /** A message without a type attribute (read as normal). */
    public static DataEvent createRawMessage(String to, String body) {
        return new MessageStanza(to, body);
    }

    /**
     * Room configure (owner): sets or clears the password and unlocks a room just created.
     * Answered with code 2 like the enter request.
     */
    public static DataEvent createRoomConfig(String room, String password) {
        Message m = iq("set", "conference." + domain());
        DataEvent c = add(m, "configure", NS_OWN_MUC);
        c.setAttribute("room", room);
        if (password != null && password.length() > 0) {
            addText(c, "password", password);
        }
        return m;
    }

    public static DataEvent createInfoMessage(String to, String body) {
        return message(to, 4, body);
    }

    /** A normal message with that subject and no body. */
    public static DataEvent createQueryMessage(String to, String subject) {
        MessageStanza m = message(to, 1, null);
        addText(m, "subject", subject);
        return m;
    }

    /**
     * The offer of target to each of items: one message to the server, which hands a copy to
     * every address listed (XEP-0033).
     */
    public static DataEvent createContactsTo(Contact[] items, Contact target) {
        DataEvent m = contactsOffer(new Contact[] { target }, domain());
        DataEvent addresses = add(m, "addresses", NS_ADDRESS);
        for (int i = 0; i < items.length; i++) {
            DataEvent a = add(addresses, "address", null);
            a.setAttribute("type", "to");
            a.setAttribute("jid", items[i] instanceof Buddy ? ((Buddy) items[i]).jid : items[i].name);
        }
        return m;
    }

    public static DataEvent createContactsByName(Contact[] items, String to) {
        return contactsOffer(items, to);
    }

    public static DataEvent createRosterItem(String jid, String name) {
        return rosterSet(jid, name, null, false);
    }

    public static DataEvent createGroupItem(String jid, String group) {
        return rosterSet(jid, null, new String[] { group }, false);
    }

    /** Mediated invitations of the jids to the room (a room name or jid). */
    public static DataEvent createRoomInvites(String[] jids, String room) {
        MessageStanza m = new MessageStanza(roomAddress(room));
        DataEvent x = add(m, "x", NS_MUC_USER);
        for (int i = 0; jids != null && i < jids.length; i++) {
            add(x, "invite", null).setAttribute("to", jids[i]);
        }
        return m;
    }

    /** Directed presence to the jid to, carrying the nickname nick. */
    public static DataEvent createNamedPresence(String from, String nick, String to) {
        Presence p = presence(2, to);
        p.setNick(nick);
        return p;
    }

    /** Ban: the jid becomes an outcast of the room. */
    public static DataEvent createMemberAction(String room, String from, String jid) {
        return mucAdmin(room, null, jid, "affiliation", "outcast");
    }

    /** Membership: the user jid becomes a member of the room. */
    public static DataEvent createMembership(String room, String jid) {
        return mucAdmin(room, null, jid, "affiliation", "member");
    }

    /** The occupants of the room, or the candidates for kick, ban, member or admin (kind). */
    public static DataEvent createListRequest(String room, String kind) {
        Message m = iq("get", roomAddress(room));
        add(m, "query", NS_OWN_LISTS).setAttribute("kind", kind);
        return m;
    }

    /** Kick: the occupant with that nick leaves the room. */
    public static DataEvent createRoomAction(String room, String from, String nick) {
        return mucAdmin(room, nick, null, "role", "none");
    }

    public static DataEvent createFlagAction(String from, String flag, boolean value) {
        return settingsFlag(flag, value);
    }

    public static DataEvent createFlagActionAlt(String from, String flag, boolean value) {
        return settingsFlag(flag, value);
    }

    /** A chat message carrying only the chat state code (11..15). */
    public static DataEvent createChatState(String from, ChatState state, int code) {
        MessageStanza m = message(null, 2, null);
        m.setChatState(code);
        return m;
    }

    public static DataEvent createBooleanQuery(String from, String flag, boolean value) {
        return settingsFlag(flag, value);
    }

    /** The photo of jid at that size. */
    public static DataEvent createPhotoQuery(String from, String jid, int size) {
        return vcardGet(jid, size);
    }

    /** The vCard of to (the own one when self) with the photo at that size. */
    public static DataEvent createCountedRequest(String from, String to, boolean self, int size) {
        return vcardGet(self ? null : to, size);
    }

    /**
     * Roster set of one contact: action 0 adds or updates (name and groups when non-null), 4
     * removes it.
     */
    public static DataEvent createRosterSet(String jid, String name, int action, String[] groups) {
        return rosterSet(jid, name, groups, action == 4);
    }

    /**
     * Joins (join true) the room as nick, with the password if any, or leaves it.
     */
    public static DataEvent createFlaggedRequest(String room, String nick, boolean join,
            String password) {
        Presence p = presence(join ? 2 : 3, roomAddress(room) + "/" + nick);
        if (join) {
            DataEvent x = add(p, "x", NS_MUC);
            if (password != null && password.length() > 0) {
                addText(x, "password", password);
            }
        }
        return p;
    }

    /** File offer (stream initiation) of the file fileName of that size, session id id. */
    public static DataEvent createCountedTextRequest(String to, String from, String id, int size,
            String fileName) {
        Message m = iq("set", to);
        DataEvent si = add(m, "si", "http://jabber.org/protocol/si");
        si.setAttribute("id", id);
        si.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");
        DataEvent file = add(si, "file", "http://jabber.org/protocol/si/profile/file-transfer");
        file.setAttribute("name", fileName);
        file.setAttribute("size", String.valueOf(size));
        return m;
    }

    /**
     * Shares content (and contacts) with to, or with the room muc: privately with the occupant
     * to when isPrivate, else with the whole room.
     */
    public static DataEvent createSharedRequest(String from, Contact[] items, String to, String muc,
            String content, String displayName, boolean isPrivate, long time) {
        MessageStanza m;
        if (muc != null) {
            m = isPrivate ? message(roomAddress(muc) + "/" + to, 2, content)
                    : message(roomAddress(muc), 3, content);
        } else {
            m = message(to, 1, content);
        }
        if (displayName != null) {
            add(m, "nick", "http://jabber.org/protocol/nick").setText(displayName);
        }
        if (items != null && items.length > 0) {
            m.addChild(findNs(contactsOffer(items, null), "x", NS_ROSTERX));
        }
        return m;
    }

    public static DataEvent createQuadRequest(String from, String name, String nickname,
            String email, String description) {
        return vcardSet(new String[] { "FN", "NICKNAME", "EMAIL", "DESC" },
                new String[] { name, nickname, email, description });
    }

    /** The photo of jid at that size; hash is the photo hash known so far. */
    public static DataEvent createSizedQuery(String hash, String jid, String from, int size) {
        DataEvent m = vcardGet(jid, size);
        payload(m).setAttribute("hash", hash);
        return m;
    }

    /** Version query to a full jid; the answer comes back through isVersionAnswer. */
    public static DataEvent createVersionQuery(String target, String from) {
        return query("get", target, "query", NS_VERSION);
    }

    private static DataEvent ownSettings(String type, String key, String text) {
        Message m = iq(type, null);
        DataEvent s = add(add(m, "query", NS_PRIVATE), "settings", NS_OWN_SETTINGS);
        s.setAttribute("key", key);
        s.setText(text);
        return m;
    }

    public static DataEvent createOwnerQuery(String from, String key) {
        return ownSettings("get", key, null);
    }

    public static DataEvent createOwnerUpdate(String from, String text) {
        return ownSettings("set", null, text);
    }

    /**
     * Enter (or create) the room roomName as nickname. The password of the room being joined
     * (AppController.getCurrentRoom) goes along. Answer: code 1 created (locked, we own it) or
     * code 2 entered.
     */
    public static DataEvent createNickQuery(String nickname, String roomName) {
        Message m = iq("set", "conference." + domain());
        DataEvent e = add(m, "enter", NS_OWN_MUC);
        e.setAttribute("room", roomName);
        e.setAttribute("nick", nickname);
        TextItem room = AppController.getCurrentRoom();
        if (room != null && room.jid != null && room.jid.equalsIgnoreCase(roomName)) {
            String pw = room.getPassword();
            if (pw != null && pw.length() > 0) {
                addText(e, "password", pw);
            }
        }
        return m;
    }

    /** Leave the room. */
    public static DataEvent createRoomPresence(String room, String nickname) {
        return presence(3, roomAddress(room) + "/" + nickname);
    }

    public static DataEvent createLookup(String jid) {
        return query("get", jid, "query", NS_DISCO_INFO);
    }

    public static DataEvent createFetch(String key) {
        return ownSettings("get", key, null);
    }

    public static DataEvent createProbe(String jid) {
        return presence(4, jid);
    }

    public static DataEvent createRemoval(String jid) {
        return rosterSet(jid, null, null, true);
    }

    public static DataEvent createApproval(String jid) {
        return presence(7, jid);
    }

    public static DataEvent createDenial(String jid) {
        return presence(8, jid);
    }

    public static DataEvent createSubscribe(String jid) {
        return presence(5, jid);
    }

    public static DataEvent createUnsubscribe(String jid) {
        return presence(6, jid);
    }

    private static DataEvent blocking(String name, String jid) {
        Message m = iq("set", null);
        add(add(m, name, "urn:xmpp:blocking"), "item", null).setAttribute("jid", jid);
        return m;
    }

    public static DataEvent createBlock(String jid) {
        return blocking("block", jid);
    }

    public static DataEvent createUnblock(String jid) {
        return blocking("unblock", jid);
    }

    /** User search by text; the result's items (jid, nick) come back through getContacts. */
    public static DataEvent createSearch(String text) {
        Message m = iq("set", "search." + domain());
        addText(add(m, "query", NS_SEARCH), "nick", text);
        return m;
    }

    /** Own presence with that status text. */
    public static DataEvent createStatusText(String status) {
        Presence p = presence(2, null);
        p.setShow(AppController.getSelf().status);
        p.setStatus(status);
        return p;
    }

    public static DataEvent createAvatarQuery(String jid) {
        return vcardGet(jid, 0);
    }

    public static DataEvent createVcardQuery(String jid) {
        return vcardGet(jid, 0);
    }

    public static DataEvent createVcardUpdate(String description) {
        return vcardSet(new String[] { "DESC" }, new String[] { description });
    }

    public static DataEvent createActivityQuery(String jid) {
        return query("get", jid, "query", "jabber:iq:last");
    }

    /**
     * Language list: 12 NILang (UI languages), 14 NILangPL (invite languages). The id is the
     * element name too: ContactOptionsForm tells the two answers apart by Message.getTag().
     */
    public static DataEvent createLanguageListQuery(int code) {
        String name = code == 14 ? "NILangPL" : "NILang";
        Message m = query("get", domain(), name, NS_OWN_LANG);
        m.setAttribute("id", name);
        return m;
    }

    /**
     * The own profile as a vCard set replacing the whole vCard (parseProfile reads it back);
     * empty fields are left out, the date (BDAY YYYY-MM-DD) unless all its parts are given.
     */
    public static DataEvent createProfileUpdate(EntryData entry) {
        String bday = null;
        if (!RosterView.isBlank(entry.day) && !RosterView.isBlank(entry.month)
                && !RosterView.isBlank(entry.year)) {
            bday = entry.year.trim() + "-" + twoDigits(entry.month) + "-" + twoDigits(entry.day);
        }
        DataEvent m = vcardSet(new String[] { "FN", "DESC", "BDAY", "GENDER" },
                new String[] { orNull(entry.name), orNull(entry.note), bday, orNull(entry.gender) });
        if (orNull(entry.address) != null || orNull(entry.city) != null
                || orNull(entry.country) != null) {
            DataEvent adr = add(payload(m), "ADR", null);
            add(adr, "HOME", null);
            addText(adr, "STREET", orNull(entry.address));
            addText(adr, "LOCALITY", orNull(entry.city));
            addText(adr, "CTRY", orNull(entry.country));
        }
        return m;
    }

    /** The trimmed text, or null when blank. */
    private static String orNull(String text) {
        return RosterView.isBlank(text) ? null : text.trim();
    }

    private static String twoDigits(String number) {
        int n = toInt(number);
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public static DataEvent createRegistration(String username, String password, String email) {
        Message m = iq("set", domain());
        DataEvent q = add(m, "query", "jabber:iq:register");
        addText(q, "username", username);
        addText(q, "password", password);
        addText(q, "email", email);
        return m;
    }

    /** One roster set with an item per index (names and groups where non-null). */
    public static DataEvent createRosterItems(String[] jids, String[] names, String[][] groups) {
        Message m = iq("set", null);
        DataEvent q = add(m, "query", NS_ROSTER);
        for (int i = 0; i < jids.length; i++) {
            rosterItem(q, jids[i], names != null ? names[i] : null,
                    groups != null ? groups[i] : null, false);
        }
        return m;
    }

    /** SMS invitation of the numbers, signed with nick, in language lang. */
    public static DataEvent createSmsInvite(String nick, String[] numbers, String lang) {
        Message m = iq("set", domain());
        DataEvent inv = add(m, "invite", NS_OWN_SMS);
        inv.setAttribute("nick", nick);
        inv.setAttribute("lang", lang);
        for (int i = 0; numbers != null && i < numbers.length; i++) {
            addText(inv, "number", numbers[i]);
        }
        return m;
    }

    public static DataEvent createOwnerProbe(String from) {
        return presence(4, AppController.bareJid(from));
    }

    public static DataEvent createOwnerFetch(String from) {
        return vcardGet(null, 0);
    }

    public static DataEvent createResourceBind(String resource) {
        Message m = iq("set", null);
        addText(add(m, "bind", "urn:ietf:params:xml:ns:xmpp-bind"), "resource", resource);
        return m;
    }

    public static DataEvent createRosterRequest() {
        return query("get", null, "query", NS_ROSTER);
    }

    public static DataEvent createSettingsRequest() {
        Message m = iq("get", null);
        add(add(m, "query", NS_PRIVATE), "settings", NS_OWN_SETTINGS);
        return m;
    }

    public static DataEvent createSessionRequest() {
        return query("set", null, "session", "urn:ietf:params:xml:ns:xmpp-session");
    }

    public static DataEvent createGroupsRequest() {
        Message m = iq("get", null);
        add(add(m, "query", NS_PRIVATE), "roster", "roster:delimiter");
        return m;
    }

    /**
     * The own presence: show from the own status, priority 0, caps; status 5 (offline) shows as
     * unavailable to the contacts.
     */
    public static DataEvent createPresenceAnnouncement() {
        if (AppController.getSelf().status == 5) {
            return createLogout();
        }
        Presence p = new Presence();
        p.setShow(AppController.getSelf().status);
        p.setPriority("0");
        p.setCaps(Nimbuzz.getVersion(), SessionManager.capsNamespace);
        return p;
    }

    public static DataEvent createCapabilitiesRequest() {
        return query("get", domain(), "query", NS_DISCO_INFO);
    }

    public static DataEvent createOfflineRequest() {
        Message m = query("get", null, "offline", NS_OFFLINE);
        add(payload(m), "fetch", null);
        return m;
    }

    public static DataEvent createLogout() {
        return presence(3, null);
    }

    public static DataEvent createKeepAlive() {
        return query("get", domain(), "ping", "urn:xmpp:ping");
    }

    public static DataEvent createClientInfo(String version, String kind, String platform,
            String device) {
        Message m = iq("set", domain());
        DataEvent q = add(m, "query", NS_OWN_CLIENT);
        q.setAttribute("version", version);
        q.setAttribute("channel", kind);
        q.setAttribute("platform", platform);
        q.setAttribute("device", device);
        return m;
    }

    public static DataEvent createPingReply(String to, String id) {
        Message m = new Message();
        m.setAttribute("type", "result");
        m.setAttribute("to", to);
        m.setAttribute("id", id);
        return m;
    }

    public static DataEvent createVersionReply(String to, String id, String version) {
        DataEvent m = createPingReply(to, id);
        DataEvent q = add(m, "query", NS_VERSION);
        addText(q, "name", "messenger");
        addText(q, "version", version);
        addText(q, "os", Nimbuzz.getPlatformName());
        return m;
    }

    /** Grant admin: the jid (nick) becomes an admin of the room. */
    public static DataEvent createAdminGrant(String room, String jid, String nick) {
        return mucAdmin(room, nick, jid, "affiliation", "admin");
    }

    /** A page (count entries from index) of the user directory of domain. */
    public static DataEvent createRangeRequest(String domain, int index, int count, String sortKey,
            String sortOrder) {
        Message m = iq("get", "search." + domain);
        DataEvent q = add(m, "query", NS_SEARCH);
        q.setAttribute("sort", sortKey);
        q.setAttribute("order", sortOrder);
        rsm(q, count, index);
        return m;
    }

    private static void rsm(DataEvent parent, int max, int index) {
        DataEvent set = add(parent, "set", NS_RSM);
        addText(set, "max", String.valueOf(max));
        addText(set, "index", String.valueOf(index));
    }

    /**
     * Presence of type code typeCode (Presence.setTypeCode: 5 subscribe, 6 unsubscribe, 7
     * subscribed, 8 unsubscribed; 2 available) to the jid to, with show, priority,
     * capsVer/capsExt as caps ver/ext and displayName as nick, each when non-null.
     */
    public static DataEvent createItemRequest(int typeCode, String to, String priority,
            int show, String capsVer, String capsExt, String displayName) {
        Presence p = presence(typeCode, to);
        p.setShow(show);
        if (priority != null) {
            p.setPriority(priority);
        }
        if (capsVer != null) {
            p.setCaps(capsVer, capsExt);
        }
        if (displayName != null) {
            p.setNick(displayName);
        }
        return p;
    }

    /**
     * Room search: text ("" lists all), pages of max rooms from index; searchToggle is the
     * screen's search toggle. Answer: items and an RSM count, no code (0).
     */
    public static DataEvent createRoomSearch(String text, int max, int index,
            boolean searchToggle) {
        Message m = iq("get", "conference." + domain());
        DataEvent q = add(m, "query", NS_OWN_SEARCH);
        q.setAttribute("text", text != null ? text : "");
        q.setAttribute("flag", searchToggle ? "true" : "false");
        rsm(q, max, index);
        return m;
    }

    // ------------------------------------------------------------------------------------------
    // Stanza readers

    /** A get/set, or an error echoing one, in one of the program's own namespaces. */
    public static boolean isExtensionQuery(Message msg) {
        int t = msg.getQueryType();
        DataEvent p = payload(msg);
        String ns = p != null ? p.getAttribute("xmlns") : null;
        return (t == 1 || t == 2 || t == 4) && ns != null && ns.startsWith("urn:messenger:");
    }

    public static boolean isPingRequest(Message msg) {
        return msg.getQueryType() == 1 && findNs(msg, "ping", "urn:xmpp:ping") != null;
    }

    public static boolean isVersionRequest(Message msg) {
        return msg.getQueryType() == 1 && findNs(msg, "query", NS_VERSION) != null;
    }

    /** The answer to the roster request (getQueryType gives 2 for it). */
    public static boolean isRosterResult(Message msg) {
        return "result".equals(msg.getAttribute("type")) && findNs(msg, "query", NS_ROSTER) != null;
    }

    /** A set carrying a rosterx offer (jabber:iq:roster pushes are not answered). */
    public static boolean isRosterPush(Message msg) {
        return "set".equals(msg.getAttribute("type")) && rosterx(msg) != null;
    }

    private static DataEvent rosterx(DataEvent stanza) {
        DataEvent x = findNs(stanza, "x", NS_ROSTERX);
        return x != null ? x : findNs(stanza, "query", NS_ROSTERX);
    }

    /** The payload carries item children (a list answer such as the language list). */
    public static boolean hasItemList(Message msg) {
        return itemHolder(msg) != null;
    }

    /** An answer of the login sequence (bind, session, settings, disco of D, offline). */
    public static boolean isSessionQuery(Message msg) {
        DataEvent p = payload(msg);
        if (p == null) {
            return false;
        }
        String ns = p.getAttribute("xmlns");
        if (NS_DISCO_INFO.equals(ns)) {
            String from = msg.getFrom();
            return from == null || from.equals(domain());
        }
        return "urn:ietf:params:xml:ns:xmpp-bind".equals(ns)
                || "urn:ietf:params:xml:ns:xmpp-session".equals(ns) || NS_PRIVATE.equals(ns)
                || NS_OFFLINE.equals(ns) || NS_VCARD.equals(ns);
    }

    /** A vCard answer (result or error; errors echo the vCard). */
    public static boolean isProfile(Message msg) {
        return payloadIs(msg, NS_VCARD);
    }

    /** The PHOTO (BINVAL, base64) of a vCard answer as an image; FALSE when it has none. */
    static Object parsePhoto(Message msg) {
        DataEvent photo = payload(msg).findChild("PHOTO");
        DataEvent bin = photo != null ? photo.findChild("BINVAL") : null;
        if (bin == null || bin.getText() == null) {
            return Boolean.FALSE;
        }
        byte[] data = Base64.decode(bin.getText());
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The profile of a vCard answer (contact not set): FN name, DESC note, BDAY YYYY-MM-DD as
     * day, month and year without leading zeros, GENDER M/F, ADR STREET/LOCALITY/CTRY.
     */
    public static EntryData parseProfile(Message msg) {
        DataEvent v = payload(msg);
        DataEvent adr = v.findChild("ADR");
        String day = "";
        String month = "";
        String year = "";
        String bday = childText(v, "BDAY");
        int dash1 = bday.indexOf('-');
        int dash2 = bday.indexOf('-', dash1 + 1);
        if (dash1 > 0 && dash2 > dash1 && toInt(bday.substring(dash1 + 1, dash2)) > 0
                && toInt(bday.substring(dash2 + 1)) > 0) {
            year = bday.substring(0, dash1).trim();
            month = String.valueOf(toInt(bday.substring(dash1 + 1, dash2)));
            day = String.valueOf(toInt(bday.substring(dash2 + 1)));
        }
        return new EntryData(day, month, year, childText(v, "GENDER"),
                childText(adr, "STREET"), childText(adr, "LOCALITY"), childText(adr, "CTRY"),
                childText(v, "FN"), childText(v, "DESC"));
    }

    /** The text of e's child of that name; "" when e or the child is missing. */
    private static String childText(DataEvent e, String name) {
        DataEvent c = e != null ? e.findChild(name) : null;
        String text = c != null ? c.getText() : null;
        return text != null ? text : "";
    }

    /** The software of a version answer: "name version (os)", the parts it has. */
    public static String getSoftware(Message msg) {
        DataEvent q = payload(msg);
        StringBuffer out = new StringBuffer(childText(q, "name"));
        String version = childText(q, "version");
        String os = childText(q, "os");
        if (version.length() > 0) {
            out.append(' ').append(version);
        }
        if (os.length() > 0) {
            out.append(" (").append(os).append(')');
        }
        return out.toString().trim();
    }

    /** The answer to the SMS invitation. */
    public static boolean isSmsInviteAnswer(Message msg) {
        return payloadIs(msg, NS_OWN_SMS);
    }

    /** The answer to a version query (createVersionQuery), result or error. */
    public static boolean isVersionAnswer(Message msg) {
        return payloadIs(msg, NS_VERSION);
    }

    public static boolean isPlatformInfo(Message msg) {
        return payloadIs(msg, NS_OWN_CLIENT);
    }

    /** A user search answer. */
    public static boolean isUserSearchAnswer(Message msg) {
        return payloadIs(msg, NS_SEARCH);
    }

    private static boolean isList(Message msg, String kind) {
        DataEvent p = payload(msg);
        return p != null && NS_OWN_LISTS.equals(p.getAttribute("xmlns"))
                && kind.equals(p.getAttribute("kind"));
    }

    /** The nicks of the list answer, or null when it has none. */
    private static String[] listNicks(Message msg) {
        Vector v = payload(msg).getChildren();
        if (v == null || v.size() == 0) {
            return null;
        }
        String[] nicks = new String[v.size()];
        for (int i = 0; i < nicks.length; i++) {
            nicks[i] = ((DataEvent) v.elementAt(i)).getAttribute("nick");
        }
        return nicks;
    }

    public static boolean isRoomOccupants(Message msg) {
        return isList(msg, "occupants");
    }

    public static boolean isKickList(Message msg) {
        return isList(msg, "kick");
    }

    public static boolean isBanList(Message msg) {
        return isList(msg, "ban");
    }

    public static boolean isMemberList(Message msg) {
        return isList(msg, "member");
    }

    public static boolean isAdminList(Message msg) {
        return isList(msg, "admin");
    }

    public static String[] getRoomOccupants(Message msg) {
        return listNicks(msg);
    }

    public static String[] getKickList(Message msg) {
        return listNicks(msg);
    }

    public static String[] getBanList(Message msg) {
        return listNicks(msg);
    }

    public static String[] getMemberList(Message msg) {
        return listNicks(msg);
    }

    public static String[] getAdminList(Message msg) {
        return listNicks(msg);
    }

    /** The text of error/text, or null. */
    public static String getErrorText(Message msg) {
        DataEvent error = msg.findChild("error");
        DataEvent text = error != null ? error.findChild("text") : null;
        return text != null ? text.getText() : null;
    }

    public static String getPlatform(Message msg) {
        DataEvent p = payload(msg);
        return p != null ? p.getAttribute("platform") : null;
    }

    /** The name of the error condition, or null. */
    public static String getReason(Message msg) {
        return condition(msg);
    }

    private static String condition(DataEvent stanza) {
        DataEvent error = stanza.findChild("error");
        Vector v = error != null ? error.getChildren() : null;
        for (int i = 0; v != null && i < v.size(); i++) {
            String n = ((DataEvent) v.elementAt(i)).getName();
            if (!"text".equals(n)) {
                return n;
            }
        }
        return null;
    }

    /** The code attribute of the payload (room enter/configure: 1 created, 2 entered), else 0. */
    public static int getResultCode(Message msg) {
        DataEvent p = payload(msg);
        return p != null ? toInt(p.getAttribute("code")) : 0;
    }

    /** The total of a room search (RSM count); the number of items when it is missing. */
    public static int getRoomTotal(Message msg) {
        DataEvent p = payload(msg);
        if (p == null) {
            return 0;
        }
        DataEvent set = findNs(p, "set", NS_RSM);
        DataEvent count = set != null ? set.findChild("count") : null;
        if (count != null) {
            return toInt(count.getText());
        }
        return parseRooms(msg, Integer.MAX_VALUE).size();
    }

    /** Buddies (jid, nick) of a user search answer. */
    public static Vector getContacts(Message msg) {
        Vector out = new Vector();
        DataEvent p = payload(msg);
        Vector v = p != null ? p.getChildren() : null;
        for (int i = 0; v != null && i < v.size(); i++) {
            DataEvent item = (DataEvent) v.elementAt(i);
            if ("item".equals(item.getName()) && item.getAttribute("jid") != null) {
                DataEvent nick = item.findChild("nick");
                out.addElement(new Buddy(item.getAttribute("jid"),
                        nick != null ? nick.getText() : item.getAttribute("name"), null, null, 5,
                        null));
            }
        }
        return out;
    }

    /** TextItems (jid = room name, occupants, max, locked) of a room search answer, at most max. */
    public static Vector parseRooms(Message msg, int max) {
        Vector rooms = new Vector();
        DataEvent p = payload(msg);
        Vector v = p != null ? p.getChildren() : null;
        for (int i = 0; v != null && i < v.size() && rooms.size() < max; i++) {
            DataEvent item = (DataEvent) v.elementAt(i);
            if ("item".equals(item.getName()) && item.getAttribute("room") != null) {
                TextItem t = new TextItem();
                t.jid = item.getAttribute("room");
                t.name = t.jid;
                t.occupants = toInt(item.getAttribute("occupants"));
                t.maxOccupants = toInt(item.getAttribute("max"));
                t.locked = "true".equals(item.getAttribute("locked"));
                rooms.addElement(t);
            }
        }
        return rooms;
    }

    /**
     * One Buddy per roster item: jid, name, groups, subscription as presenceType (0 none, 1 to,
     * 2 from, 3 both), offline until a presence comes; Buddy sets type and service from the jid.
     */
    public static Buddy[] parseRoster(Message msg) {
        DataEvent q = findNs(msg, "query", NS_ROSTER);
        Vector v = q != null ? q.getChildren() : null;
        Vector out = new Vector();
        for (int i = 0; v != null && i < v.size(); i++) {
            DataEvent item = (DataEvent) v.elementAt(i);
            String jid = item.getAttribute("jid");
            if (!"item".equals(item.getName()) || jid == null) {
                continue;
            }
            Buddy b = new Buddy(jid, item.getAttribute("name"), null, null, 5, null);
            b.groups = groups(item);
            String sub = item.getAttribute("subscription");
            b.presenceType = "both".equals(sub) ? 3 : "from".equals(sub) ? 2
                    : "to".equals(sub) ? 1 : 0;
            out.addElement(b);
        }
        Buddy[] result = new Buddy[out.size()];
        out.copyInto(result);
        return result;
    }

    private static String[] groups(DataEvent item) {
        Vector v = item.getChildren();
        Vector g = new Vector();
        for (int i = 0; v != null && i < v.size(); i++) {
            DataEvent c = (DataEvent) v.elementAt(i);
            if ("group".equals(c.getName()) && c.getText() != null) {
                g.addElement(c.getText());
            }
        }
        if (g.size() == 0) {
            return null;
        }
        String[] out = new String[g.size()];
        g.copyInto(out);
        return out;
    }

    /** The rosterx items of an iq set (as getRosterItems), or null when there are none. */
    public static Vector parseRosterPush(Message msg) {
        DataEvent x = rosterx(msg);
        Vector items = x != null ? items(x) : null;
        return items != null && items.size() > 0 ? items : null;
    }

    /** The first child of the stanza that holds item children (rosterx x, list payload). */
    private static DataEvent itemHolder(DataEvent stanza) {
        Vector v = stanza.getChildren();
        for (int i = 0; v != null && i < v.size(); i++) {
            DataEvent c = (DataEvent) v.elementAt(i);
            if (c.findChild("item") != null) {
                return c;
            }
        }
        return null;
    }

    /** String[] {jid or code, name, action (default add), group...} per item child. */
    private static Vector items(DataEvent holder) {
        Vector out = new Vector();
        Vector v = holder.getChildren();
        for (int i = 0; v != null && i < v.size(); i++) {
            DataEvent item = (DataEvent) v.elementAt(i);
            if (!"item".equals(item.getName())) {
                continue;
            }
            String[] g = groups(item);
            String[] entry = new String[3 + (g != null ? g.length : 0)];
            entry[0] = item.getAttribute("jid") != null ? item.getAttribute("jid")
                    : item.getAttribute("code");
            entry[1] = item.getAttribute("name");
            entry[2] = item.getAttribute("action") != null ? item.getAttribute("action") : "add";
            for (int j = 3; j < entry.length; j++) {
                entry[j] = g[j - 3];
            }
            out.addElement(entry);
        }
        return out;
    }

    /**
     * Items of an iq result or of a message (both are DataEvents): a Vector of String[] {jid or
     * code, name, action, groups...}, so the language list reads {code, name} and filterItems
     * makes Buddies of rosterx offers. Empty, never null.
     */
    public static Vector getRosterItems(DataEvent stanza) {
        DataEvent holder = itemHolder(stanza);
        return holder != null ? items(holder) : new Vector();
    }

    /** Buddies (jid, name, groups) of the getRosterItems entries with that action; null if none. */
    public static Buddy[] filterItems(Vector items, String subscription) {
        Vector out = new Vector();
        for (int i = 0; items != null && i < items.size(); i++) {
            String[] e = (String[]) items.elementAt(i);
            if (subscription.equals(e[2]) && e[0] != null) {
                Buddy b = new Buddy(e[0], e[1], null, null, 5, null);
                if (e.length > 3) {
                    b.groups = new String[e.length - 3];
                    for (int j = 3; j < e.length; j++) {
                        b.groups[j - 3] = e[j];
                    }
                }
                out.addElement(b);
            }
        }
        if (out.size() == 0) {
            return null;
        }
        Buddy[] result = new Buddy[out.size()];
        out.copyInto(result);
        return result;
    }

    /** A nick (XEP-0172) without a body: the contact renamed itself. */
    public static boolean isNicknameUpdate(MessageStanza msg) {
        String body = msg.getBody();
        return findNs(msg, "nick", "http://jabber.org/protocol/nick") != null
                && (body == null || body.length() == 0);
    }

    public static String getNickname(MessageStanza msg) {
        DataEvent nick = findNs(msg, "nick", "http://jabber.org/protocol/nick");
        return nick != null ? nick.getText() : null;
    }

    public static boolean hasRosterItems(MessageStanza msg) {
        return rosterx(msg) != null;
    }

    private static DataEvent invite(MessageStanza msg) {
        DataEvent x = findNs(msg, "x", NS_MUC_USER);
        return x != null ? x.findChild("invite") : null;
    }

    /** A mediated room invitation (muc#user invite with from). */
    public static boolean isInvitation(MessageStanza msg) {
        DataEvent inv = invite(msg);
        return inv != null && inv.getAttribute("from") != null;
    }

    /** Bare jid of the inviter. */
    public static String getInviter(MessageStanza msg) {
        DataEvent inv = invite(msg);
        String from = inv != null ? inv.getAttribute("from") : null;
        return from != null ? AppController.bareJid(from) : null;
    }

    /** The room name: the local part of the room jid the message comes from. */
    public static String getRoomJid(MessageStanza msg) {
        String from = msg.getFrom();
        return from != null ? localPart(from) : null;
    }

    /** From the server itself (D). */
    public static boolean isSystemNotice(MessageStanza msg) {
        String from = msg.getFrom();
        return from != null && from.equals(domain());
    }

    /** From a service of the server (x.D, no '@'). */
    public static boolean isServiceNotice(MessageStanza msg) {
        String from = msg.getFrom();
        return from != null && from.indexOf('@') == -1 && AppController.bareJid(from).endsWith("." + domain());
    }

    /** A headline that is neither notice. */
    public static boolean isIgnored(MessageStanza msg) {
        return msg.getType() == 4 && !isSystemNotice(msg) && !isServiceNotice(msg);
    }

    /** An error of type wait or continue (shown as information). */
    public static boolean isInformational(MessageStanza msg) {
        int t = getErrorType(msg);
        return t == 2 || t == 5;
    }

    /** cancel 1, continue 2, modify 3, auth 4, wait 5, else 0. */
    public static int getErrorType(MessageStanza msg) {
        DataEvent error = msg.findChild("error");
        String type = error != null ? error.getAttribute("type") : null;
        return indexOf(ERROR_TYPES, type);
    }

    /** Code of the condition (1-based in CONDITIONS; not-acceptable 5), else 0. */
    public static int getErrorCondition(MessageStanza msg) {
        return indexOf(CONDITIONS, condition(msg));
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; name != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static boolean isStreamFeatures(DataEvent stanza) {
        return "stream:features".equals(stanza.getName());
    }

    /** The SASL mechanism names offered, or null. */
    public static String[] getMechanisms(DataEvent stanza) {
        DataEvent mechs = stanza.findChild("mechanisms");
        Vector v = mechs != null ? mechs.getChildren() : null;
        if (v == null || v.size() == 0) {
            return null;
        }
        String[] out = new String[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((DataEvent) v.elementAt(i)).getText();
        }
        return out;
    }

    public static boolean isAuthSuccess(DataEvent stanza) {
        return "success".equals(stanza.getName());
    }

    /** SASL elements, which may go out before authentication. */
    public static boolean isAuthStanza(DataEvent stanza) {
        String n = stanza.getName();
        return "auth".equals(n) || "response".equals(n) || "abort".equals(n);
    }

    // ------------------------------------------------------------------------------------------
    // The conversation launcher and the account store the screens reach through getters

    /**
     * Conversation launcher behind getLauncher(). It keeps the target chosen in the roster
     * (setTarget) and a group picked apart from it (setSubject), which clearSubject drops and
     * which goes first. show() acts on Navigation.mode: 1 opens the chat with it (a group's
     * conversation is held in a conference room, entered when it opens, with the online members
     * invited); 2 asks for a one-off text and sends it as a normal message to the contact, or to
     * every member of the group (with neither: of the active group).
     */
    public static class Launcher implements AlertListener {

        private Object target;
        private Object subject;

        public void show() {
            MainController c = getInstance();
            if (Navigation.mode == 2) {
                c.showTextInput(null, this, AppController.getString((short) 578, Overlay.titleOf(recipientsOwner())),
                        null, 560, 0, true, null, null, false);
            } else if (subject != null || target != null) {
                Object owner = recipientsOwner();
                if (owner instanceof ChatRoom) {
                    enterGroupChat((ChatRoom) owner);
                }
                c.openChat(owner);
            }
        }

        /**
         * Names the group's room after the group (ChatListScreen finds its conversation by that
         * name); unless its chat is open already, enters the room and invites the online members.
         */
        private static void enterGroupChat(ChatRoom group) {
            ChatScreen chat = getInstance().chatScreen;
            SessionManager session = AppController.getSession();
            if (group.jid == null) {
                group.jid = group.name;
            }
            if (session == null || chat != null && chat.containsItem(group)) {
                return;
            }
            session.sendFlaggedRequest(group.jid, AppController.getCurrentUser().nickname, true, null);
            Vector online = group.getOnlineMembers();
            String[] jids = new String[online.size()];
            for (int i = 0; i < jids.length; i++) {
                jids[i] = ((Buddy) online.elementAt(i)).jid;
            }
            if (jids.length > 0) {
                session.sendRoomInvites(group.jid, jids);
            }
        }

        private Object recipientsOwner() {
            return subject != null ? subject : target != null ? target : AppController.getActiveGroup();
        }

        /**
         * The one-off message: empty text sends nothing.
         */
        public void onTextEntered(String text) {
            SessionManager session = AppController.getSession();
            Object to = recipientsOwner();
            if (text != null && text.length() > 0 && session != null) {
                if (to instanceof Buddy) {
                    session.sendChatMessage(((Buddy) to).jid, text);
                } else if (to instanceof ChatRoom) {
                    Vector members = ((ChatRoom) to).getItems();
                    for (int i = 0; members != null && i < members.size(); i++) {
                        session.sendChatMessage(((Buddy) members.elementAt(i)).jid, text);
                    }
                }
            }
            getInstance().dismissTextInput();
        }

        /** Nothing to prepare: the subject is all show() needs. */
        public void prepare() {
        }

        /**
         * Fire on a roster row (Navigation.mode 1): a group's conversation row (setSubject) opens;
         * a contact's row, whose group was dropped (clearSubject), repaints.
         */
        public void refresh() {
            if (subject != null) {
                show();
            }
            getInstance().repaintCanvas();
        }

        /** Page 1 (message to the group) is chosen by Navigation.mode 2 already. */
        public void setPage(int page) {
        }

        public void setSubject(Object subject) {
            this.subject = subject;
        }

        public void setTarget(Object target) {
            this.target = target;
        }

        /** Drops the group picked apart from the roster's target. */
        public void clearSubject() {
            subject = null;
        }
    }

    /**
     * The signed-in account's contacts (the roster) and avatars behind getAccount(). Avatars are
     * kept by lower-case bare jid: the Image, TRUE while asked for, FALSE when there is none.
     */
    public static class AccountStore {
        private final Hashtable avatars = new Hashtable();

        public Buddy findContact(String jid) {
            return AppController.findContact(jid);
        }

        public Buddy getContact(String jid) {
            return AppController.findContact(jid);
        }

        public Image getAvatar(String key) {
            Object avatar = getAvatarState(key);
            return avatar instanceof Image ? (Image) avatar : null;
        }

        /** The Image, TRUE or FALSE kept for key; null when it was never asked for. */
        public Object getAvatarState(String key) {
            return key != null ? avatars.get(key.toLowerCase()) : null;
        }

        public void putAvatar(String key, Object avatar) {
            avatars.put(key.toLowerCase(), avatar);
        }
    }
}
