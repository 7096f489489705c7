package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator without a window and drives the first screen the way a user
 * does, through the controller's key dispatch.
 */
public class StartTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        StandIn.startMidlet();
    }

    @Test
    public void firstStartChoosesTheLanguage() throws Exception {
        MainController controller = MainController.getInstance();
        LanguageScreen screen = (LanguageScreen) controller.getActiveScreen();
        assertNotNull("language screen active", screen);
        String[] shown = (String[]) StandIn.get(screen.items[0], "entries");
        assertEquals(Assets.languages.size(), shown.length);
        assertEquals("English", shown[0]);
        assertEquals("Ok", screen.leftLabel);
        assertEquals("Exit", screen.rightLabel);

        controller.dispatchKeyPressed(MainController.leftSoftKey);
        assertEquals("en", Assets.getSelectedLanguage());
        assertTrue("the saved-language notice is shown", controller.getDialog() != null);
    }
}
