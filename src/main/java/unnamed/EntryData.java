/*
 * One profile entry as EntryEditScreen edits and shows it: the texts of its fields, the gender
 * check boxes encoded in one string (repeat), and the contact it belongs to. MainController reads
 * it from a vCard (parseProfile) and writes it as one (createProfileUpdate).
 */
package unnamed;

import com.nimbuzz.model.roster.Buddy;

public class EntryData {

    public String day;
    public String month;
    public String year;

    /** The gender as the vCard's GENDER holds it: "M" (male), "F" (female), "" not specified. */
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
     * Male (first) or female (second) checked; the first wins when both are set.
     */
    public static String encodeRepeat(boolean first, boolean second) {
        if (first) {
            return "M";
        }
        if (second) {
            return "F";
        }
        return "";
    }

    /**
     * Whether the value is male (first true) or female (first false); case is ignored.
     */
    public static boolean hasFlag(String repeat, boolean first) {
        return (first ? "M" : "F").equalsIgnoreCase(repeat);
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
