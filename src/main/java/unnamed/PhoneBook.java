/*
 * The phone's address book (JSR-75 PIM on a phone). Neither MicroEmulator 2.0.4 nor the build
 * has the PIM API, so ConnectTask loads the reader named by the messenger.phonebook setting
 * (stubs/StandInPhoneBook by default).
 */
package unnamed;

public interface PhoneBook {

    /** The entries, each {name, phone number}; a SecurityException when access is refused. */
    String[][] read() throws Exception;
}
