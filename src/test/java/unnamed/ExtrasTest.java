package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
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

    private static Object server;
    private static MainController app;

    @BeforeClass
    public static void signIn() throws Exception {
        server = Class.forName("ChatServer").getConstructor(int.class, String.class)
                .newInstance(0, "stubs/accounts.txt");
        int port = ((Integer) server.getClass().getMethod("getPort").invoke(server)).intValue();
        System.setProperty("messenger.host", "127.0.0.1");
        System.setProperty("messenger.port", String.valueOf(port));
        System.setProperty("messenger.user", "alice");
        System.setProperty("messenger.password", "alice1");
        System.setProperty("messenger.extras", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "com.nimbuzz.Nimbuzz"});
        waitFor(new Condition() {
            boolean met() {
                return MainController.getInstance() != null
                        && MainController.getInstance().getActiveScreen() instanceof LanguageScreen;
            }
        });
        app = MainController.getInstance();
        app.dispatchKeyPressed(MainController.leftSoftKey);
        app.dispatchKeyPressed(MainController.leftSoftKey);
        waitFor(new Condition() {
            boolean met() {
                return AppController.getContacts().length == 2 && app.getDialog() == null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.getClass().getMethod("close").invoke(server);
    }

    /** J37, J86: Settings -> Language: another language, Ok saves it; the profile editor comes back. */
    @Test
    public void a_settingsPageLanguageAndProfile() throws Exception {
        // Only English ships: a second language stands in for another shipped table.
        Assets.languages.addElement(new String[] {"Other", "xx"});
        main().onDialogShown(new MenuItem(3, "Settings"));
        assertTrue(app.getActiveScreen() instanceof PageScreen);
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(app.getActiveScreen() instanceof LanguageScreen);
        app.dispatchKeyPressed(MainController.leftSoftKey); // Ok is hidden on the saved language
        assertEquals(null, app.getDialog());
        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchCommand(-5, Canvas.FIRE);
        app.dispatchKeyPressed(MainController.leftSoftKey); // Ok
        assertEquals("xx", Assets.getSelectedLanguage());
        set(Assets.class, null, "languageRead", Boolean.FALSE); // read again from the record store
        assertEquals("xx", Assets.getSelectedLanguage());
        app.dispatchKeyPressed(MainController.leftSoftKey); // the notice
        app.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(app.getActiveScreen() instanceof PageScreen);
        Assets.saveLanguage(0);

        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchKeyPressed(MainController.leftSoftKey); // My profile: fetched, then edited
        waitFor(new Condition() {
            boolean met() {
                return app.getActiveScreen() instanceof EntryEditScreen;
            }
        });
        assertEquals(Integer.valueOf(10), get(app.getActiveScreen(), "mode"));
        app.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(app.getActiveScreen() instanceof PageScreen);
    }

    /** J30, J83, J15: invite friends: phone book -> two entries -> German -> the invitation. */
    @Test
    public void b_inviteFromPhoneBook() throws Exception {
        app.showMainMenu();
        main().onDialogShown(new MenuItem(9, "Invite friends"));
        app.dispatchKeyPressed(MainController.leftSoftKey); // yes, search the phone book
        waitFor(new Condition() {
            boolean met() {
                return app.getActiveScreen() instanceof EntryListScreen && app.getDialog() == null;
            }
        });
        app.dispatchCommand(-5, Canvas.FIRE);
        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchCommand(-5, Canvas.FIRE);
        app.getActiveScreen().onDialogShown(new MenuItem(1, "Done"));
        final ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        assertEquals(Integer.valueOf(14), get(form, "mode"));
        while (form.getSelectedItem() != get(form, "confirmButton")) {
            app.dispatchCommand(-2, Canvas.DOWN);
        }
        app.dispatchCommand(-5, Canvas.FIRE); // change language: the server's list
        waitFor(new Condition() {
            boolean met() {
                return get(form, "mode").equals(Integer.valueOf(15)) && app.getDialog() == null;
            }
        });
        app.dispatchCommand(-2, Canvas.DOWN);
        app.dispatchCommand(-5, Canvas.FIRE); // Deutsch
        assertEquals(Integer.valueOf(14), get(form, "mode"));
        app.dispatchKeyPressed(MainController.leftSoftKey); // Invite
        String sent = invite(1);
        assertTrue(sent, sent.indexOf("lang='deu'") > 0 && sent.indexOf("nick='alice@messenger.ex'") > 0);
        assertTrue(sent, sent.indexOf("<number>+4915112345678</number><number>+447700900123</number>") > 0);
        waitFor(new Condition() {
            boolean met() {
                return dialogShows(253);
            }
        });
        app.dispatchKeyPressed(MainController.leftSoftKey);
    }

    /** J82: imported: one number; an empty number is refused with the form's message. */
    @Test
    public void c_inviteOneNumber() throws Exception {
        app.showMainMenu();
        main().onDialogShown(new MenuItem(9, "Invite friends"));
        ContactOptionsForm form = (ContactOptionsForm) app.getActiveScreen();
        assertEquals(Integer.valueOf(12), get(form, "mode"));
        ((TextField) get(form, "jidField")).setText("");
        app.dispatchKeyPressed(MainController.leftSoftKey);
        assertTrue(dialogShows(273));
        assertEquals(1, invites().size());
        app.dispatchKeyPressed(MainController.leftSoftKey);
        ((TextField) get(form, "jidField")).setText("+4930123456");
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
        Map accounts = (Map) get(server, "accounts");
        return (List) get(accounts.get("alice"), "smsInvites");
    }

    /** The n-th invitation recorded, waited for. */
    private static String invite(final int n) throws Exception {
        waitFor(new Condition() {
            boolean met() {
                return invites().size() >= n;
            }
        });
        return invites().get(n - 1).toString();
    }

    static Object get(Object o, String name) {
        try {
            Field f = field(o.getClass(), name);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class c, Object o, String name, Object value) throws Exception {
        field(c, name).set(o, value);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
                c = c.getSuperclass();
            }
        }
    }

    abstract static class Condition {
        abstract boolean met();
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
