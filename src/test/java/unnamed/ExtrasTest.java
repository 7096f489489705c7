package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.get;
import static unnamed.StandIn.waitFor;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The extra rows through the MIDlet signed in as alice (messenger.extras on) against the stand-in
 * server: the settings page (27) with the language change and the own profile, invite friends
 * from the phone-book stand-in (SMS invitation of two numbers, language from the server's list),
 * then one number, and the empty number refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {

    private static MainController app;

    @BeforeClass
    public static void signIn() throws Exception {
        app = StandIn.start("alice", "alice1", "extras", "true");
        StandIn.waitForRoster();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    /** Settings -> Language: another language, Ok saves it; the profile editor comes back. */
    @Test
    public void a_settingsPageLanguageAndProfile() throws Exception {
        main().onCommand(new MenuItem(3, "Settings"));
        assertTrue(app.getActiveScreen() instanceof PageScreen);
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(app.getActiveScreen() instanceof LanguageScreen);
        app.dispatchKeyPressed(MainController.leftSoftKey); // Ok is hidden on the saved language
        assertEquals(null, app.getDialog());
        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchCommand(-5, Canvas.FIRE);
        app.dispatchKeyPressed(MainController.leftSoftKey); // Ok
        assertEquals("de", Assets.getSelectedLanguage());
        assertEquals("Abbrechen", AppController.getString((short) 14)); // its table is used
        StandIn.set(Assets.class, "languageRead", Boolean.FALSE); // read again from the record store
        assertEquals("de", Assets.getSelectedLanguage());
        app.dispatchKeyPressed(MainController.leftSoftKey); // the notice
        app.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(app.getActiveScreen() instanceof PageScreen);
        Assets.saveLanguage(0);

        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchKeyPressed(MainController.leftSoftKey); // My profile: fetched, then edited
        waitFor(() -> app.getActiveScreen() instanceof EntryEditScreen);
        assertEquals(Integer.valueOf(10), get(app.getActiveScreen(), "mode"));
        app.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(app.getActiveScreen() instanceof PageScreen);
    }

    /** Invite friends: phone book -> two entries -> German -> the invitation. */
    @Test
    public void b_inviteFromPhoneBook() throws Exception {
        app.showMainMenu();
        main().onCommand(new MenuItem(9, "Invite friends"));
        app.dispatchKeyPressed(MainController.leftSoftKey); // yes, search the phone book
        waitFor(() -> app.getActiveScreen() instanceof EntryListScreen && app.getDialog() == null
                && app.getActiveScreen().leftLabel != null);
        app.dispatchCommand(-5, Canvas.FIRE);
        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchCommand(-5, Canvas.FIRE);
        app.getActiveScreen().onCommand(new MenuItem(1, "Done"));
        final ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        assertEquals(Integer.valueOf(14), get(form, "mode"));
        while (form.getSelectedItem() != get(form, "confirmButton")) {
            app.dispatchCommand(-2, Canvas.DOWN);
        }
        app.dispatchCommand(-5, Canvas.FIRE); // change language: the server's list
        waitFor(() -> get(form, "mode").equals(Integer.valueOf(15)) && app.getDialog() == null);
        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchCommand(-5, Canvas.FIRE); // Deutsch
        assertEquals(Integer.valueOf(14), get(form, "mode"));
        app.dispatchKeyPressed(MainController.leftSoftKey); // Invite
        String sent = invite(1);
        assertTrue(sent, sent.indexOf("lang='deu'") > 0 && sent.indexOf("nick='alice@messenger.ex'") > 0);
        assertTrue(sent, sent.indexOf("<number>+4915112345678</number><number>+447700900123</number>") > 0);
        waitFor(() -> dialogShows(253));
        app.dispatchKeyPressed(MainController.leftSoftKey);
    }

    /** Imported: one number; an empty number is refused with the form's message. */
    @Test
    public void c_inviteOneNumber() throws Exception {
        app.showMainMenu();
        main().onCommand(new MenuItem(9, "Invite friends"));
        ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        assertEquals(Integer.valueOf(12), get(form, "mode"));
        ((TextField) get(form, "numberField")).setText("");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(dialogShows(273));
        assertEquals(1, invites().size());
        app.dispatchKeyPressed(MainController.leftSoftKey);
        ((TextField) get(form, "numberField")).setText("+4930123456");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        String sent = invite(2);
        assertTrue(sent, sent.indexOf("lang='eng'") > 0 && sent.indexOf("<number>+4930123456</number></invite>") > 0);
    }

    private static MainScreen main() {
        return (MainScreen) app.getActiveScreen();
    }

    private static boolean dialogShows(int id) {
        MenuItem d = app.getDialog();
        return d != null && d.lines != null && AppController.getString((short) id).startsWith(d.lines[0]);
    }

    /** The invitations the server recorded for alice. */
    private static List invites() {
        Map accounts = (Map) get(StandIn.server, "accounts");
        return (List) get(accounts.get("alice"), "smsInvites");
    }

    /** The n-th invitation recorded, waited for. */
    private static String invite(final int n) throws Exception {
        waitFor(() -> invites().size() >= n);
        return invites().get(n - 1).toString();
    }

}
