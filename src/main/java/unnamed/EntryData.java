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

    public EntryData(String day, String month, String year, String gender, String address,
            String city, String country, String name, String note) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.repeat = gender;
        this.address = address;
        this.city = city;
        this.country = country;
        this.name = name;
        this.note = note;
    }

    /**
     * Male or female checked; male wins when both are set.
     */
    public static String encodeRepeat(boolean male, boolean female) {
        if (male) {
            return "M";
        }
        if (female) {
            return "F";
        }
        return "";
    }

    /**
     * Whether the value is male (when male is true) or female (when it is false); case is ignored.
     */
    public static boolean hasFlag(String gender, boolean male) {
        return (male ? "M" : "F").equalsIgnoreCase(gender);
    }

    /**
     * True when neither choice is made (the third check box of the form).
     */
    public static boolean isEnabled(String gender) {
        return !hasFlag(gender, true) && !hasFlag(gender, false);
    }

    /**
     * The label of the chosen check box, as the form shows it; "-" when neither.
     */
    public static String describeRepeat(String gender) {
        if (hasFlag(gender, true)) {
            return Strings.get((short) 562);
        }
        if (hasFlag(gender, false)) {
            return Strings.get((short) 559);
        }
        return "-";
    }
}
