/*
 * A chat room (multi-user chat): its name (jid, the local part of the room jid), whether it is
 * joined, locked or active, the own affiliation and role in it, its password and the occupant
 * counts a room search reports.
 */
package unnamed;

public class TextItem extends Contact {

    /** The room name, the local part of room@conference.domain. */
    public String jid;

    public boolean joined;

    /** The room needs a password. */
    public boolean locked;

    /** The room's conversation is open. */
    public boolean active;

    /** Own affiliation: "none", "member", "admin" or "owner". */
    public String affiliation = "none";

    /** Own role: "none", "visitor", "participant" or "moderator". */
    public String role = "none";

    /** Occupants now and at most, as a room search reports them. */
    public int occupants;
    public int maxOccupants;

    /** An unread room message is waiting. */
    public boolean unread;

    private String password;

    public TextItem() {
        super(null);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getOccupants() {
        return occupants;
    }

    public int getMaxOccupants() {
        return maxOccupants;
    }

    public boolean hasMessages() {
        return unread;
    }

    public boolean isEmphasized() {
        return hasMessages();
    }
}
