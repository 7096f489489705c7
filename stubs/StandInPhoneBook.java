/*
 * Stand-in phone book for the messenger (these machines have no phone address book): three fixed
 * entries {name, number}.
 */
public class StandInPhoneBook implements unnamed.PhoneBook {

    public String[][] read() {
        return new String[][] {
            { "Erin Example", "+4915112345678" },
            { "Frank Sample", "+447700900123" },
            { "Grace Test", "+12025550143" },
        };
    }
}
