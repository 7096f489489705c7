/*
 * Configuration and the own account. The static settings are developer options: settings[1] is
 * the screen capture switch ("0" off, any other number on) and settings[2] the folder the captures
 * go to. One instance is the signed-in account with its settings, returned by
 * AppController.getCurrentUser(), getAccount() and getSettings().
 */
package unnamed;

public class AppConfig {

    public static String[] settings = { "", "0", "" };

    /** Own jid (user@domain), from the messenger.user setting. */
    public String jid = "";

    public String userName = "";

    public String password = "";

    public String domain = "messenger.example";

    /** Nickname used in chat rooms. */
    public String nickname = "";

    public boolean contactsImported;

    public boolean offlineAllowed;

    public boolean platformSet;

    public String platformName;

    private String port = "5222";

    public String getJid() {
        return jid;
    }

    public String getPort() {
        return port;
    }
}
