/*
 * One profile entry as EntryEditScreen edits and shows it: the texts of its fields, the two
 * check-box choices encoded in one string (repeat), and the contact it belongs to.
 */
package unnamed;

import com.nimbuzz.model.roster.Buddy;

public class EntryData {

    public String day;
    public String month;
    public String year;

    /** The two choices, as encodeRepeat writes them: "1" the first, "2" the second, "" neither. */
    public String repeat;

    public String address;
    public String city;
    public String country;
    public String name;
    public String note;

    /** Whose entry it is; the view modes need it. */
    public Buddy contact;

    public EntryData(String day, String month, String year, String repeat, String address,
            String city, String country, String name, String note) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.repeat = repeat;
        this.address = address;
        this.city = city;
        this.country = country;
        this.name = name;
        this.note = note;
    }

    /**
     * The first choice wins when both are set. GAP [profile]: the encoding the server uses.
     */
    public static String encodeRepeat(boolean first, boolean second) {
        if (first) {
            return "1";
        }
        if (second) {
            return "2";
        }
        return "";
    }

    /**
     * Whether the value holds the first (true) or the second (false) choice.
     */
    public static boolean hasFlag(String repeat, boolean first) {
        return (first ? "1" : "2").equals(repeat);
    }

    /**
     * True when neither choice is made (the third check box of the form).
     */
    public static boolean isEnabled(String repeat) {
        return !hasFlag(repeat, true) && !hasFlag(repeat, false);
    }

    /**
     * The label of the chosen check box, as the form shows it; "-" when neither.
     */
    public static String describeRepeat(String repeat) {
        if (hasFlag(repeat, true)) {
            return Strings.get((short) 562);
        }
        if (hasFlag(repeat, false)) {
            return Strings.get((short) 559);
        }
        return "-";
    }
}
