/*
 * A roster row that is only a title.
 */
package unnamed;

public class PlainContact extends Contact {

    public PlainContact(String title) {
        super(title);
    }
}
