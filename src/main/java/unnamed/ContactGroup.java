/*
 * A section of the roster that holds chat rooms (TextItem): a title and the rooms under it, and
 * the recent chat partners while they are shown. expanded: the rows are shown (fire on the header
 * flips it).
 */
package unnamed;

import java.util.Vector;

public class ContactGroup extends Contact {

    private Vector rooms = new Vector();

    public ContactGroup(String title) {
        super(title);
        expanded = true;
    }

    /**
     * The rooms, live; never null.
     */
    public Vector getRooms() {
        return rooms;
    }

    public int getMemberCount() {
        return rooms.size() + AppController.getRecents().size();
    }
}
