package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.waitFor;

import com.nimbuzz.model.roster.Buddy;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.StandIn.RawClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Files, pictures, voice messages, audio and screen capture: alice signed in through the MIDlet
 * with the JSR-75 file system (a temporary root1/ holding a text file and a picture), bob a raw
 * client of the stand-in server, the stand-in capture device from stubs/.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {

    private static MainController controller;
    private static RawClient bob;
    private static File root;

    @BeforeClass
    public static void signIn() throws Exception {
        File home = File.createTempFile("media", "");
        home.delete();
        root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        write("hello.txt", "hello bob".getBytes());
        write("blank.png", MediaScreen.capture("picture"));
        System.setProperty("user.home", home.getPath());
        StandIn.startServer();
        StandIn.properties("alice", "alice1");
        bob = new RawClient("bob", "bob1");
        bob.send("<presence/>");
        controller = StandIn.launch("--impl", "org.microemu.cldc.file.FileSystem");
        waitFor(() -> {
            Buddy b = AppController.findContact("bob@messenger.example");
            return b != null && b.isOnline() && controller.getDialog() == null;
        });
    }

    private static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
        StandIn.stop();
    }

    private static Buddy contact(String user) {
        return AppController.findContact(user + "@messenger.example");
    }

    /** Opens the picker row whose file URL ends with name (left key). */
    private static void open(String name) throws Exception {
        java.util.Vector rows = (java.util.Vector) StandIn.get(controller.getActiveScreen(), "rows");
        int index = 0;
        while (!((String) rows.elementAt(index)).endsWith(name)) {
            index++;
        }
        for (int i = 0; i < index; i++) {
            controller.dispatchCommand(-2, javax.microedition.lcdui.Canvas.DOWN);
        }
        controller.dispatchKeyPressed(MainController.leftSoftKey);
    }

    /** The file bob's client receives: its payload, after checking kind, name and bytes. */
    private static void expectFile(String kind, String name, byte[] bytes) throws Exception {
        DataEvent iq = bob.next("iq");
        DataEvent f = iq.findChild("file");
        assertEquals(MediaScreen.NS_FILE, f.getAttribute("xmlns"));
        assertEquals(kind, f.getAttribute("kind"));
        assertEquals(name, f.getAttribute("name"));
        assertArrayEquals(bytes, Base64.decode(f.getText()));
        assertNotNull(controller.getDialog()); // "sent"
        controller.closeDialogs();
        bob.send("<iq type='result' to='" + iq.getAttribute("from") + "' id='" + iq.getAttribute("id") + "'/>");
    }

    /** Contact menu 92 on bob, the picker over the file system, Send: bob gets the bytes. */
    @Test
    public void a_sendFilePickedFromTheFileSystem() throws Exception {
        assertTrue(controller.canSendFiles());
        MainScreen main = MainScreen.getInstance();
        main.setSelectedObject(contact("bob"));
        main.onCommand(new MenuItem(92, "Send file"));
        open("root1/");
        open("hello.txt");
        controller.dispatchKeyPressed(MainController.leftSoftKey); // Send
        expectFile("file", "hello.txt", "hello bob".getBytes());
    }

    /** An offline contact cannot take a file: the notice, no picker. */
    @Test
    public void b_fileToOfflineContactShowsNotice() throws Exception {
        controller.showMainMenu();
        controller.prepareTransfer(new Contact[] {contact("carol")});
        assertFalse(controller.checkFileSupport(false));
        assertNotNull(controller.getDialog());
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
        controller.closeDialogs();
    }

    /** Contact menu 76: the picture picked, the server says bob can take it, Send. */
    @Test
    public void c_sendPicture() throws Exception {
        controller.showMainMenu();
        MainScreen main = MainScreen.getInstance();
        main.setSelectedObject(contact("bob"));
        main.onCommand(new MenuItem(76, "Send picture"));
        open("root1/");
        open("blank.png"); // the capable-contacts request goes out
        waitFor(() -> controller.getActiveScreen() instanceof MediaScreen && MediaScreen.recipients.length == 1
                && "picture".equals(controller.messageType));
        Thread.sleep(300);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        expectFile("picture", "blank.png", MediaScreen.capture("picture"));
    }

    /** Voice message to bob: asked, recorded by the stand-in, sent; carol alone: the notice. */
    @Test
    public void d_sendVoiceMessage() throws Exception {
        controller.openSendScreen(30, null, false, new Contact[] {contact("bob")}, null, 0L);
        waitFor(() -> controller.getActiveScreen() instanceof MediaScreen
                && controller.getActiveScreen().leftLabel != null);
        controller.dispatchKeyPressed(MainController.leftSoftKey); // stop recording
        controller.dispatchKeyPressed(MainController.leftSoftKey); // send
        expectFile("voicemessage", "voice.wav", MediaScreen.capture("voicemessage"));
    }

    /** On the receiving side: bob's file and picture land in box 6, his voice message in 7. */
    @Test
    public void e_receivedFilePictureAndVoiceMessage() throws Exception {
        String data = Base64.encode("a file".getBytes());
        bob.send("<iq type='set' id='f1' to='alice@messenger.example'><file xmlns='urn:messenger:file' kind='file'"
                + " name='notes.txt' size='6'>" + data + "</file></iq>");
        bob.send("<iq type='set' id='f2' to='alice@messenger.example'><file xmlns='urn:messenger:file'"
                + " kind='voicemessage' name='voice.wav'>" + Base64.encode(MediaScreen.capture("voicemessage"))
                + "</file></iq>");
        // each file is answered once it is kept, so both answers mean both files can be opened
        assertEquals("result", bob.next("iq").getAttribute("type"));
        assertEquals("result", bob.next("iq").getAttribute("type"));
        waitFor(() -> AppController.getUnreadCount(6) == 1 && AppController.getUnreadCount(7) == 1);
        AppController file = (AppController) AppController.getEntries(6, false).elementAt(0);
        assertEquals("notes.txt", file.description);
        AppController voice = (AppController) AppController.getEntries(7, false).elementAt(0);
        controller.openEntry(7, voice, true);
        assertTrue(controller.getActiveScreen() instanceof MediaScreen);
        assertTrue(controller.getAudioPlayer().isPlaying());
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertFalse(controller.getAudioPlayer().isPlaying());
        // a square picture is scaled to fit between the name above it and the soft-key bar
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(150, 150, 1), "png", png);
        bob.send("<iq type='set' id='f3' to='alice@messenger.example'><file xmlns='urn:messenger:file'"
                + " kind='picture' name='square.png'>" + Base64.encode(png.toByteArray()) + "</file></iq>");
        waitFor(() -> AppController.getUnreadCount(6) == 2);
        java.util.Vector box = AppController.getEntries(6, false);
        controller.openEntry(6, (AppController) box.elementAt(file == box.elementAt(0) ? 1 : 0), true);
        MediaScreen viewer = (MediaScreen) controller.getActiveScreen();
        Player picture = (Player) StandIn.get(viewer, "viewer");
        waitFor(() -> picture.getImage() != null);
        int bottom = viewer.headerHeight + 40 + picture.getImage().getHeight();
        assertTrue(bottom <= MenuScreen.screenHeight - viewer.footerHeight);
        controller.dispatchKeyPressed(MainController.rightSoftKey);
    }

    /** The one unread file (bob's, e) opens by the notifications key, readable. */
    @Test
    public void f_receivedFileOpensByTheNotificationsKey() throws Exception {
        controller.showMainMenu();
        waitFor(() -> MainController.lastKey != -1);
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertEquals("notes.txt", StandIn.get(controller.getActiveScreen().items[0], "text"));
        controller.showMainMenu();
    }

    /** Audio -> Record plays the recording; Stop ends it. */
    @Test
    public void g_recordAndStopAudio() throws Exception {
        MainScreen main = MainScreen.getInstance();
        main.onCommand(new MenuItem(111, "Record"));
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(controller.getAudioPlayer().isPlaying());
        main.onCommand(new MenuItem(112, "Stop"));
        assertFalse(controller.getAudioPlayer().isPlaying());
    }

    /** With settings[1]=1, key 9 saves the next frame as a PNG file. */
    @Test
    public void h_screenCaptureWritesAFile() throws Exception {
        AppConfig.settings[1] = "1";
        controller.getCanvas().keyPressed(57);
        waitFor(() -> new File(root, "capture1.png").length() > 0);
        AppConfig.settings[1] = "0";
        assertNotNull(javax.imageio.ImageIO.read(new File(root, "capture1.png")));
    }
}
