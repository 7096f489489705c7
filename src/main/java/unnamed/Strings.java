/*
 * Short name for the parts of AppController the row and menu classes use: the string table, the
 * controller and the profile entry's remembered name and note. Every member forwards.
 */
package unnamed;

public class Strings {

    public static String get(short id) {
        return AppController.getString(id);
    }

    public static MainController getController() {
        return AppController.getController();
    }

    public static void rememberName(String name) {
        AppController.rememberName(name);
    }

    public static void rememberNote(String note) {
        AppController.rememberNote(note);
    }
}
