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

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainController implements ItemListener, ItemListener2 {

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

    public static boolean blinkState;

    public static boolean online;

    public static boolean showAlertIcons;

    public static boolean shutdownRequested;

    /**
     * Transport choice of the connection test: 1 and 4 socket, 2 BOSH.
     */
    public int queueSize = 1;

    public boolean offlineMode;

    public boolean soundEnabled;

    public int failCount;

    public String pendingJid;

    public boolean audioRequested;

    public String messageType;

    /**
     * Dialog id used for the notice of showText; negative, so it never meets a caller's id.
     */
    private static final int TEXT_NOTICE = -1;

    private static MainController instance;

    private static final AudioPlayer silentPlayer = new AudioPlayer();

    private static final Launcher launcher = new Launcher();

    private static final AccountStore accountStore = new AccountStore();

    private final Nimbuzz midlet;

    private GameCanvas canvas;

    private MenuScreen activeScreen;

    private MenuScreen previousScreen;

    private MainScreen mainScreen;

    private ChatScreen chatScreen;

    private Timer timer;

    /**
     * True from start() while the first-run language screen is up, until its notice is closed.
     */
    private boolean choosingLanguage;

    private MenuItem dialog;

    private int dialogId;

    private ItemListener2 dialogListener;

    private boolean dialogCanConfirm;

    private boolean dialogCanCancel;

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
        Display.getDisplay(midlet).setCurrent(canvas);
        MenuScreen.setScreenSize(canvas.getScreenWidth(), canvas.getScreenHeight());
        if (Assets.getSelectedLanguage() == null) {
            choosingLanguage = true;
            setActiveScreen(new LanguageScreen(1));
        } else {
            startSession();
        }
    }

    /**
     * Next step once a language is known: at start, or after the first-run language notice.
     */
    private void startSession() {
        // GAP [login]: show the sign-in screen (or sign in with the saved account).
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
     * The canvas width (MenuScreen and MenuItem read the screen width through this name).
     */
    public int getKeyCodeLsk() {
        return canvas.getScreenWidth();
    }

    /**
     * The canvas height (MenuScreen and MenuItem read the screen height through this name).
     */
    public int getSoftKeyCount() {
        return canvas.getScreenHeight();
    }

    public String getPhoneModel() {
        return System.getProperty("microedition.platform");
    }

    public boolean isRunning() {
        return canvas != null;
    }

    public void repaintCanvas() {
        if (canvas != null) {
            canvas.repaint();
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
        // GAP [chat]: drop cached conversations and images before collecting.
        System.gc();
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
        // GAP [chat]: stop the incoming-message alert and reset the idle timer on any key.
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
    public boolean isAvatarState(int key) {
        if (canvas == null) {
            return false;
        }
        return key == canvas.upKeyCode || key == canvas.downKeyCode
                || key == canvas.leftKeyCode || key == canvas.rightKeyCode;
    }

    // ------------------------------------------------------------------------------------------
    // The controller dialog
    //
    // A dialog opened by the show/notify methods answers its ItemListener2 with the dialog's id:
    //   select key on a dialog with an OK label       -> onCountChanged(id)  (confirmed)
    //   cancel key on a dialog with a Cancel label    -> onCaretMoved(id)    (cancelled)
    //   cancel key on a notice without a Cancel label -> onFocusChanged(id)  (closed, no choice)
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

    private void openDialog(int id, String title, String text, ItemListener2 listener) {
        boolean canConfirm = id != 1;
        boolean canCancel = id != 2 && id != 3;
        if (listener == null) {
            canCancel = false;
        }
        openDialog(id, title, text, listener, canConfirm, canCancel);
    }

    private void openDialog(int id, String title, String text, ItemListener2 listener,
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
     * Menu choices: the controller has no menu of its own.
     */
    public void showDialog(MenuItem item) {
    }

    /**
     * The select key on the controller dialog.
     */
    public void onSlotChanged(int slot) {
        if (dialog == null || !dialogCanConfirm) {
            return;
        }
        int id = dialogId;
        ItemListener2 listener = dialogListener;
        closeDialogs();
        if (listener != null) {
            listener.onCountChanged(id);
        }
    }

    /**
     * The cancel key on the controller dialog.
     */
    public void onDelayChanged(int slot) {
        if (dialog == null) {
            return;
        }
        int id = dialogId;
        boolean cancelled = dialogCanCancel;
        ItemListener2 listener = dialogListener;
        closeDialogs();
        if (listener != null) {
            if (cancelled) {
                listener.onCaretMoved(id);
            } else {
                listener.onFocusChanged(id);
            }
        }
    }

    public void onCaretMoved(int id) {
        onOwnDialogDone(id);
    }

    public void onFocusChanged(int id) {
        onOwnDialogDone(id);
    }

    public void onCountChanged(int id) {
        onOwnDialogDone(id);
    }

    /**
     * Answers of the dialogs the controller opens for itself (any key closes them).
     */
    private void onOwnDialogDone(int id) {
        if (id == TEXT_NOTICE && choosingLanguage) {
            choosingLanguage = false;
            startSession();
        }
        // GAP [server]: dialog 33 (connection not allowed) should offer the retry/exit choice.
    }

    public void showDialog(int id, Object title, Object subtitle, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showProgress(int id, Object title, Object subtitle, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void notify(int id, Object title, Object subtitle, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showPrompt(int id, Object title, Object subtitle, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showMessage(int id, Object title, Object subtitle, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showMessage(int id, Object title, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showAlert(int id, Object title, String text, ItemListener2 listener) {
        openDialog(id, (String) title, text, listener);
    }

    public void showConfirm(int id, Object title, String text, ItemListener2 listener) {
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
     * Shows the fixed text id as a notice.
     */
    public void showNotice(int id, int kind) {
        showPlainNotice(AppController.getString((short) id));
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

    public void showPrompt(int id, ItemListener2 listener) {
        // GAP [chat]: 2 = quick texts for the chat, 76 = go-offline question.
    }

    public void showTextInput(String title, AlertListener listener, String label, String text,
            int maxSize, int constraints, boolean flag, Object a, Object b, boolean c) {
        // GAP [chat]: native text box, result to listener.
    }

    public void showInputDialog(String title, AlertListener listener, String label, String text,
            int maxSize, int constraints, boolean flag, Object a, Object b, int inputMode) {
        // GAP [chat]: native text box, result to listener.
    }

    public void dismissTextInput() {
        // GAP [chat]
    }

    public void dismissInput(AlertListener listener) {
        // GAP [chat]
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

    public static int getTotalCountExceptSome() {
        // GAP [chat]: unread conversations shown next to the chats entry.
        return 0;
    }

    public void refreshMenuCounts() {
        // GAP [chat]: fill counts from the unread counts of the model.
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

    public void alert(int kind) {
        // GAP [chat]: vibrate / tone on incoming messages.
    }

    public void stopAlert() {
        // GAP [chat]
    }

    public void handlePoll(Object target) {
        // GAP [chat]
    }

    // ------------------------------------------------------------------------------------------
    // Session, roster and chats (later jobs)

    public boolean isConnected() {
        // GAP [server]
        return false;
    }

    public void updateState(int attempt, int result) {
        // GAP [server]: result of the connection test.
    }

    public boolean handleExtensionQuery(Message msg, int type) {
        // GAP [login]
        return false;
    }

    public void handleSessionQuery(Message msg, int type) {
        // GAP [login]
    }

    public void logOff() {
        // GAP [login]
    }

    public void showMainMenu() {
        // GAP [login]: show the main screen.
    }

    public void showScreen(int page) {
        // GAP [extras]: numbered pages (27 settings, 8 ...).
    }

    public void openPage(int page) {
        // GAP [extras]
    }

    public void navigate(int page) {
        // GAP [extras]
    }

    public void openExtras() {
        // GAP [extras]
    }

    public void openSettings(int page) {
        // GAP [rooms]
    }

    public void showTab(int tab) {
        // GAP [contacts]
    }

    public int avatarHeight() {
        // GAP [contacts]: 0 = no avatars.
        return 0;
    }

    public static AccountStore getAccount() {
        // GAP [contacts]
        return accountStore;
    }

    public MainScreen getContactView() {
        // GAP [contacts]
        return mainScreen;
    }

    public Launcher getContactScreen() {
        // GAP [chat]
        return launcher;
    }

    public Launcher getCipher() {
        // GAP [chat]
        return launcher;
    }

    public void notifyChanged(boolean changed) {
        // GAP [contacts]
    }

    public void updateStatus() {
        // GAP [contacts]
    }

    public void onResult(int code, int index) {
        // GAP [contacts]
    }

    public void onContactsOffered(int mode, Contact from, Contact[] contacts) {
        // GAP [contacts]
    }

    public void openContact(int mode, Contact contact, boolean closing) {
        // GAP [contacts]
    }

    public void openContactScreen(int mode, Contact contact) {
        // GAP [contacts]
    }

    public void openGroupEditor(int mode, ChatRoom group) {
        // GAP [contacts]
    }

    public void openScreen(int mode, int resultCode) {
        // GAP [contacts]
    }

    public void openScreen(int mode) {
        // GAP [contacts]
    }

    public void showAction(int mode, Contact account, Contact[] contacts) {
        // GAP [contacts]
    }

    public void processEntries(AppController[] entries, boolean flag) {
        // GAP [contacts]
    }

    public void openChat(Object item) {
        // GAP [chat]
    }

    public void openChat(String jid) {
        // GAP [chat]
    }

    public void openEntry(int group, AppController entry, boolean markRead) {
        // GAP [chat]
    }

    public boolean hasPendingRequests() {
        // GAP [chat]
        return false;
    }

    public void showPendingRequests() {
        // GAP [chat]
    }

    public void showChatList(boolean keep) {
        // GAP [chat]
    }

    public static void hideChatScreen() {
        // GAP [chat]
    }

    public static void clearAllChats() {
        // GAP [chat]
    }

    public static void setChatting(boolean chatting) {
        // GAP [chat]
    }

    public void setActiveItem(Object conversation) {
        // GAP [chat]
    }

    public void onChatMessage(Contact contact, String text, String thread, int receiptId) {
        // GAP [chat]
    }

    public void handleSystemNotice(MessageStanza msg) {
        // GAP [chat]
    }

    public void handleServiceNotice(MessageStanza msg) {
        // GAP [chat]
    }

    public ChatScreen getRoomRegistry() {
        // GAP [rooms]
        return chatScreen;
    }

    public void onRoomInvitation(ChatRoom room, Contact inviter) {
        // GAP [rooms]
    }

    public void onRoomMessage(Object room, Contact contact, String text, String thread) {
        // GAP [rooms]
    }

    public void onRoomNotice(Object room, String text) {
        // GAP [rooms]
    }

    public String getSortKey() {
        // GAP [rooms]
        return null;
    }

    public String getSortOrder() {
        // GAP [rooms]
        return null;
    }

    public void openComposer(String jid, int mode) {
        // GAP [profile]
    }

    public void openContact(String jid, int mode) {
        // GAP [profile]
    }

    public void showNotification(String jid, int mode) {
        // GAP [profile]
    }

    public void openProfile(int mode) {
        // GAP [profile]
    }

    public void openEntry(EntryData data, int viewMode) {
        // GAP [profile]
    }

    public void processMessage(Message msg) {
        // GAP [profile]
    }

    public void closeViewer() {
        // GAP [profile]
    }

    public void closeEditor() {
        // GAP [profile]
    }

    public void openList(int list, boolean flag) {
        // GAP [lists]
    }

    public void openUnread(int list) {
        // GAP [lists]
    }

    public void showEntryList(int list, AppController[] entries) {
        // GAP [lists]
    }

    public void showDefaultList() {
        // GAP [lists]
    }

    public void showScreen(int page, AppController entry) {
        // GAP [lists]
    }

    public AudioPlayer getAudioPlayer() {
        // GAP [media]: the real player once media exists.
        return silentPlayer;
    }

    public boolean canSendFiles() {
        // GAP [media]
        return false;
    }

    public boolean supportsFileSending() {
        // GAP [media]
        return false;
    }

    public boolean checkFileSupport(boolean multi) {
        // GAP [media]
        return false;
    }

    public boolean isFileSendingReady(boolean multi) {
        // GAP [media]
        return false;
    }

    public void prepareTransfer(Contact[] contacts) {
        // GAP [media]
    }

    public void setFileRecipients(Contact[] contacts) {
        // GAP [media]
    }

    public void sendFiles(Contact[] contacts) {
        // GAP [media]
    }

    public void startFileTransfer(Contact[] contacts) {
        // GAP [media]
    }

    public void sendAccounts(Contact[] contacts) {
        // GAP [media]
    }

    public void setSelectedContacts(Contact[] contacts) {
        // GAP [media]
    }

    public void openSendScreen(int kind, Vector items, boolean flag, Contact[] to, Object extra,
            long size) {
        // GAP [media]
    }

    public void showMultiAction(int kind, Vector items, boolean flag, Contact[] to, Object extra,
            long size) {
        // GAP [media]
    }

    public void openContactChooser(int kind, Vector items, boolean multi, Contact[] to,
            int resultCode) {
        // GAP [media]
    }

    public void showAccounts(int kind, Vector items, boolean added, Contact[] to, int resultCode) {
        // GAP [media]
    }

    public void openContactMenu(Buddy[] to) {
        // GAP [media]
    }

    public void showMenuScreen() {
        // GAP [media]
    }

    public void openPicker() {
        // GAP [media]
    }

    public void clearMediaScreen() {
        // GAP [media]
    }

    public void setListener(ItemListener2 listener) {
        // GAP [media]
    }

    public static void setTransferPending(boolean pending) {
        // GAP [media]
    }

    // ------------------------------------------------------------------------------------------
    // Stanza factories (all GAP [stream])

    public static DataEvent createEncodedMessage(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRawMessage(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createStatusMessage(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createInfoMessage(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createQueryMessage(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createContactsTo(Contact[] items, Contact target) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createContactsByName(Contact[] items, String name) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRosterItem(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createGroupItem(String to, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createMultiValue(String[] items, String key) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createNamedPresence(String from, String value, String key) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createMemberAction(String key, String from, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRoomAction(String key, String from, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createFlagAction(String from, String flag, boolean value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createFlagActionAlt(String from, String flag, boolean value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createChatState(String from, ChatState state, int code) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createBooleanQuery(String from, String key, boolean value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createAttachedRequest(String from, String extra, int size) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createCountedRequest(String from, String to, boolean self, int count) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createIndexedRequest(String to, String id, int index, String[] content) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createFlaggedRequest(String key, String id, boolean value,
            String payload) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createCountedTextRequest(String to, String from, String id, int size,
            String text) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createSharedRequest(String from, Contact[] items, String to, String muc,
            String content, String displayName, boolean isPrivate, long time) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createQuadRequest(String from, String a, String b, String c, String d) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createSizedQuery(String key, String value, String from, int size) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createTargetQuery(String target, String from) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createOwnerQuery(String from, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createOwnerUpdate(String from, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createNickQuery(String nickname, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRoomPresence(String room, String nickname) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createLookup(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createFetch(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createProbe(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRemoval(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createApproval(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createDenial(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createSubscribe(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createUnsubscribe(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createBlock(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createUnblock(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createSearch(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createStatusText(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createAvatarQuery(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createVcardQuery(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createVcardUpdate(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createActivityQuery(String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createCodeRequest(int code) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createProfileUpdate(String from, String first, String second,
            String third) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRegistration(String first, String second, String third) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createTable(String[] keys, String[] values, String[][] rows) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createBroadcast(String key, String[] recipients, String value) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createOwnerProbe(String from) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createOwnerFetch(String from) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createResourceBind(String resource) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRosterRequest() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createSettingsRequest() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createSessionRequest() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createGroupsRequest() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createPresenceAnnouncement() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createCapabilitiesRequest() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createOfflineRequest() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createLogout() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createKeepAlive() {
        // GAP [stream]
        return null;
    }

    public static DataEvent createClientInfo(String version, String kind, String platform,
            String device) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createPingReply(String to, String id) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createVersionReply(String to, String id, String version) {
        // GAP [stream]
        return null;
    }

    public static DataEvent buildCapabilityTable(String name, String jid, String key) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createRangeRequest(String domain, int from, int to, String sortKey,
            String sortOrder) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createItemRequest(int queryType, String key, String value,
            int typeValue, String itemKey, String itemValue, String displayName) {
        // GAP [stream]
        return null;
    }

    public static DataEvent createStatusRequest(String key, int seconds, int status,
            boolean pending) {
        // GAP [stream]
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Stanza readers (all GAP [stream])

    public static boolean isExtensionQuery(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isPingRequest(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isVersionRequest(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isRosterResult(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isRosterPush(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isRosterStanza(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isSessionQuery(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isErrorStanza(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isResponse(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isPlatformInfo(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean hasContacts(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isRoomOccupants(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isKickList(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isBanList(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isMemberList(Message msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isAdminList(Message msg) {
        // GAP [stream]
        return false;
    }

    public static String[] getRoomOccupants(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String[] getKickList(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String[] getBanList(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String[] getMemberList(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String[] getAdminList(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String getErrorText(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String getPlatform(Message msg) {
        // GAP [stream]
        return null;
    }

    public static String getReason(Message msg) {
        // GAP [stream]
        return null;
    }

    public static int getResultCode(Message msg) {
        // GAP [stream]
        return 0;
    }

    public static int hashCount(Message msg) {
        // GAP [stream]
        return 0;
    }

    public static Vector getContacts(Message msg) {
        // GAP [stream]
        return null;
    }

    public static Vector parseRooms(Message msg, int max) {
        // GAP [stream]
        return new Vector();
    }

    public static Buddy[] parseRoster(Message msg) {
        // GAP [stream]
        return null;
    }

    public static Vector parseRosterPush(Message msg) {
        // GAP [stream]
        return null;
    }

    /**
     * Roster items of an iq result or of a message (both are DataEvents).
     */
    public static Vector getRosterItems(DataEvent stanza) {
        // GAP [stream]
        return new Vector();
    }

    public static Buddy[] filterItems(Vector items, String subscription) {
        // GAP [stream]
        return null;
    }

    public static boolean isNicknameUpdate(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static String getNickname(MessageStanza msg) {
        // GAP [stream]
        return null;
    }

    public static boolean hasRosterItems(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isInvitation(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static String getInviter(MessageStanza msg) {
        // GAP [stream]
        return null;
    }

    public static String getRoomJid(MessageStanza msg) {
        // GAP [stream]
        return null;
    }

    public static boolean isSystemNotice(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isServiceNotice(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isIgnored(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static boolean isInformational(MessageStanza msg) {
        // GAP [stream]
        return false;
    }

    public static int getErrorType(MessageStanza msg) {
        // GAP [stream]
        return 0;
    }

    public static int getErrorCondition(MessageStanza msg) {
        // GAP [stream]
        return 0;
    }

    public static boolean isStreamFeatures(DataEvent stanza) {
        // GAP [stream]
        return false;
    }

    public static String[] getMechanisms(DataEvent stanza) {
        // GAP [stream]
        return null;
    }

    public static boolean isAuthSuccess(DataEvent stanza) {
        // GAP [stream]
        return false;
    }

    public static boolean isAuthStanza(DataEvent stanza) {
        // GAP [stream]
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Placeholders returned by getters whose real objects come with later jobs

    /**
     * Audio player seen by the screens; nothing plays yet. GAP [media]
     */
    public static class AudioPlayer {
        public boolean isPlaying() {
            return false;
        }

        public void stop() {
            // GAP [media]
        }
    }

    /**
     * Conversation launcher behind getContactScreen() and getCipher(); does nothing yet. GAP [chat]
     */
    public static class Launcher {
        public void show() {
        }

        public void prepare() {
        }

        public void refresh() {
        }

        public void setPage(int page) {
        }

        public void setSubject(Object subject) {
        }

        public void addItem(Object item) {
        }

        public void addRoom(ChatRoom room) {
        }

        public void removeRoom(ChatRoom room) {
        }

        public void setTarget(Object target) {
        }

        public void clearTarget() {
        }
    }

    /**
     * The signed-in account's contact and avatar store behind getAccount(); empty yet.
     * GAP [contacts]
     */
    public static class AccountStore {
        public Buddy findContact(String jid) {
            return null;
        }

        public Buddy getContact(String jid) {
            return null;
        }

        public Image getAvatar(String key) {
            return null;
        }
    }
}
