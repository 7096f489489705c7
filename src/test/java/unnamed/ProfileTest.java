package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StandIn.get;
import static unnamed.StandIn.waitFor;

import com.nimbuzz.model.roster.Buddy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Profiles through the MIDlet signed in as alice against the stand-in server: edit and save the
 * own profile, see it again after signing in anew, view a contact's profile, and the form's rules
 * (the date, the exclusive gender checks).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

    private static MainController controller;

    @BeforeClass
    public static void signIn() throws Exception {
        controller = StandIn.start("alice", "alice1");
        waitForRoster();
    }

    @AfterClass
    public static void stop() throws Exception {
        StandIn.stop();
    }

    /** Me -> Name (49): the own vCard is fetched, edited, saved; the view shows it. */
    @Test
    public void a_editOwnProfile() throws Exception {
        EntryEditScreen form = choose(49, 9);
        assertEquals("Alice Archer", data(form).name); // the server's default vCard
        text(form, "nameField", "Alice Liddell");
        text(form, "cityField", "Oxford");
        text(form, "dayField", "4");
        text(form, "monthField", "7");
        text(form, "yearField", "1952");
        check(form, 8); // Male
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        EntryEditScreen view = (EntryEditScreen) controller.getActiveScreen();
        assertEquals(7, mode(view));
        assertEquals("Alice Liddell", data(view).contact.getDisplayName());
        assertEquals("Alice Liddell", AppController.getSelf().getTitle());
    }

    /** Signed out and in again, Me -> About me (48) shows the saved profile. */
    @Test
    public void b_viewOwnProfileAfterSigningInAgain() throws Exception {
        controller.showMainMenu();
        controller.logOff();
        MenuItem online = new MenuItem(84, "Online");
        online.index = 0;
        ((MainScreen) controller.getActiveScreen()).onCommand(online);
        waitForRoster();
        EntryEditScreen view = choose(48, 5);
        EntryData d = data(view);
        assertEquals("Alice Liddell", d.name);
        assertEquals("Oxford", d.city);
        assertEquals("4", d.day);
        assertEquals("7", d.month);
        assertEquals("1952", d.year);
        assertTrue(EntryData.isGender(d.gender, true));
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(controller.getActiveScreen() instanceof MainScreen);
    }

    /** Mode 8: contact menu -> View profile (15): read-only, right closes, left chats. */
    @Test
    public void c_viewContactProfile() throws Exception {
        Buddy bob = AppController.findContact("bob@messenger.example");
        assertTrue(bob.isOnOwnServer());
        MainScreen main = (MainScreen) controller.getActiveScreen();
        main.setSelectedObject(bob);
        EntryEditScreen view = choose(15, 8);
        assertEquals("Bob Baker", data(view).name);
        assertEquals(bob, data(view).contact);
        controller.dispatchKeyPressed(MainController.rightSoftKey);
        assertTrue(controller.getActiveScreen() == main);

        choose(15, 8);
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertFalse(controller.getActiveScreen() instanceof EntryEditScreen);
        controller.showMainMenu();
    }

    /** Main menu -> Edit profile (115), a date that is not all empty or valid is refused. */
    @Test
    public void d_invalidDateIsRefused() throws Exception {
        EntryEditScreen form = choose(115, 2);
        String refused = AppController.getString((short) 556);
        String[][] dates = { { "31", "2", "1990" }, { "5", "", "" } };
        for (int i = 0; i < dates.length; i++) {
            text(form, "dayField", dates[i][0]);
            text(form, "monthField", dates[i][1]);
            text(form, "yearField", dates[i][2]);
            controller.dispatchKeyPressed(MainController.leftSoftKey);
            assertEquals(refused, join(controller.getDialog().lines));
            assertTrue(controller.getActiveScreen() == form);
            controller.closeDialogs();
        }
        text(form, "dayField", " ");
        text(form, "monthField", "");
        text(form, "yearField", "");
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals(5, mode((EntryEditScreen) controller.getActiveScreen()));
        assertEquals("", data((EntryEditScreen) controller.getActiveScreen()).day.trim());
    }

    /** The gender checks: at most one stays checked, Male before Female before Not specified. */
    @Test
    public void e_genderChecksAreExclusive() throws Exception {
        controller.showMainMenu();
        EntryEditScreen form = choose(49, 9);
        assertTrue(entry(form, "maleCheck").isChecked()); // Male, as saved
        check(form, 9); // Female: Male keeps priority
        assertTrue(entry(form, "maleCheck").isChecked());
        assertFalse(entry(form, "femaleCheck").isChecked());
        check(form, 8); // Male off: nothing checked
        check(form, 9); // Female
        assertTrue(entry(form, "femaleCheck").isChecked());
        check(form, 7); // Not specified: Female keeps priority
        assertFalse(entry(form, "unspecifiedCheck").isChecked());
        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals("F", data((EntryEditScreen) controller.getActiveScreen()).gender);
    }

    /** Avatars: the selection rests on Carol's row; her vCard photo is asked for and kept for her. */
    @Test
    public void f_contactPhotoAskedForAndKept() throws Exception {
        controller.showMainMenu();
        final Buddy carol = AppController.findContact("carol@messenger.example");
        MainScreen main = (MainScreen) controller.getActiveScreen();
        main.contentList.selectItem(carol);
        main.markDirty();
        controller.repaintCanvas(); // the paint points the loader at the selection
        waitFor(() -> MainController.getAccount().getAvatar(carol.getAvatarKey()) != null);
        int[] pixel = new int[1];
        MainController.getAccount().getAvatar(carol.getAvatarKey()).getRGB(pixel, 0, 1, 24, 24, 1, 1);
        assertEquals(0x27ae60, pixel[0] & 0xffffff); // stubs/carol.png
    }

    /** A menu choice on the main screen, then the profile screen of that mode once it opens. */
    private static EntryEditScreen choose(int command, final int mode) throws Exception {
        ((MainScreen) controller.getActiveScreen()).onCommand(new MenuItem(command, "x"));
        waitFor(() -> {
            MenuScreen s = controller.getActiveScreen();
            // built: rebuild ends with the soft-key labels
            return s instanceof EntryEditScreen && mode((EntryEditScreen) s) == mode
                    && s.rightLabel != null && controller.getDialog() == null;
        });
        return (EntryEditScreen) controller.getActiveScreen();
    }

    /** Fire on the row at index (the check entries are rows 7, 8 and 9 of the form). */
    private static void check(EntryEditScreen form, int index) {
        form.selectIndex(index);
        controller.dispatchCommand(-5, 8);
    }

    private static void text(EntryEditScreen form, String field, String text) throws Exception {
        ((TextField) get(form, field)).setText(text);
    }

    private static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i > 0 ? " " : "").append(lines[i]);
        }
        return b.toString();
    }

    private static ListEntry entry(EntryEditScreen form, String field) throws Exception {
        return (ListEntry) get(form, field);
    }

    private static EntryData data(EntryEditScreen s) throws Exception {
        return (EntryData) get(s, "data");
    }

    private static int mode(EntryEditScreen s) {
        return ((Integer) get(s, "mode")).intValue();
    }

    private static void waitForRoster() throws Exception {
        waitFor(() -> {
            Buddy bob = AppController.findContact("bob@messenger.example");
            return bob != null && controller.getDialog() == null
                    && controller.getActiveScreen() instanceof MainScreen && controller.isConnected();
        });
        Thread.sleep(200);
    }
}
