/*
 * One profile entry as EntryEditScreen edits and shows it: the texts of its fields, the gender
 * check boxes encoded in one string (gender), and the contact it belongs to. MainController reads
 * it from a vCard (parseProfile) and writes it as one (createProfileUpdate).
 */
package unnamed;

import com.nimbuzz.model.roster.Buddy;

public class EntryData {

    public String day;
    public String month;
    public String year;

    /** The gender as the vCard's GENDER holds it: "M" (male), "F" (female), "" not specified. */
    public String gender;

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
        this.gender = gender;
        this.address = address;
        this.city = city;
        this.country = country;
        this.name = name;
        this.note = note;
    }

    /**
     * Male or female checked; male wins when both are set.
     */
    public static String encodeGender(boolean male, boolean female) {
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
    public static boolean isGender(String gender, boolean male) {
        return (male ? "M" : "F").equalsIgnoreCase(gender);
    }

    /**
     * True when neither choice is made (the third check box of the form).
     */
    public static boolean isGenderUnspecified(String gender) {
        return !isGender(gender, true) && !isGender(gender, false);
    }

    /**
     * The label of the chosen check box, as the form shows it; "-" when neither.
     */
    public static String describeGender(String gender) {
        if (isGender(gender, true)) {
            return Strings.get((short) 562);
        }
        if (isGender(gender, false)) {
            return Strings.get((short) 559);
        }
        return "-";
    }
}
