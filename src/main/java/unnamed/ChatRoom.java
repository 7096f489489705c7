package unnamed;

import com.nimbuzz.model.roster.Buddy;

import java.util.Vector;

/**
 * This class represents a list of contacts.
 */
public class ChatRoom extends Contact {
	/**
	 * List of contacts
	 */
	private Vector items;

	/**
	 * Constructs a new contactList object
	 */
	public ChatRoom(String name) {
		// Constructs an empty list; items stays null until the first addItem or setItems.
		super(name);
	}

	/**
	 * Gets the list of items in this contactList.
	 */
	public Vector getItems() {
		return items;
	}

	/**
	 * Gets the number of items in this list.
	 */
	public int getCount() {
		// Returns 0 while no item has ever been added, since items starts out null.
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	/**
	 * Removes the specified item from this contactList.
	 */
	public void removeItem(Object o) {
		if (items != null)
			this.items.removeElement(o);
	}

	/**
	 * Adds an item to this contactList.
	 */
	public void addItem(Object item) {
		if (this.items == null)
			this.items = new Vector(50);
		// Each item must be a Buddy, or the cast throws ClassCastException.
		insertSorted((Buddy) item);
	}

	/**
	 * Sets the items of this contactList, which are passed in the form of an array
	 * of objects.
	 */
	public void setItems(Object[] items) {
		if (this.items != null) {
			this.items.removeAllElements();
		}
		// Each element is sorted in, so the input order does not matter. A null array throws
		// NullPointerException.
		this.items = new Vector(items.length);
		for (int i = 0; i < items.length; i++) {
			insertSorted((Buddy) items[i]);
		}
	}

	/**
	 * Finds an item in this contactList returning it if found or null if not
	 * found.
	 */
	public Buddy findItem(Buddy item) {
		if (this.items != null) {
			int length = this.items.size();
			for (int i = 0; i < length; i++) {
				final Buddy o = (Buddy) this.items.elementAt(i);
				if (o.isSameAs(item)) {
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * Inserts an item into the item list, keeping it in case-insensitive
	 * alphabetical order.
	 */
	private void insertSorted(Buddy item) {
		int length = this.items.size();
		boolean added = false;
		if (length == 0) {
			this.items.addElement(item);
		} else {
			for (int i = 0; i < length; i++) {
				final String next = ((Buddy) this.items.elementAt(i)).getSortKey().toLowerCase();
				// The item goes before the first entry whose lower-cased key is equal or greater,
				// so it lands ahead of equal keys. For example, "bob" into ["Alice", "Carl"] lands
				// at index 1.
				if (item.getSortKey().toLowerCase().compareTo(next) <= 0) {
					added = true;
					this.items.insertElementAt(item, i);
					break;
				}
			}
			if (!added) {
				this.items.addElement(item);
			}
		}
	}

	/**
	 * The name of the conference room that holds the group's conversation; null until it opens.
	 */
	public String jid;

	/**
	 * Who invited us to the group conversation.
	 */
	public String inviter;

	/**
	 * user@domain of the group's owner, set by setOwner.
	 */
	public String ownerJid;

	/**
	 * Set when the user made this the active group.
	 */
	public boolean active;

	/**
	 * The members, never null: an empty Vector while there are none.
	 */
	public Vector getMembers() {
		Vector v = getItems();
		return v != null ? v : new Vector();
	}

	/**
	 * A copy of the members.
	 */
	public Buddy[] getMembersArray() {
		Vector v = getMembers();
		Buddy[] result = new Buddy[v.size()];
		v.copyInto(result);
		return result;
	}

	/**
	 * The members that are online, in list order.
	 */
	public Vector getOnlineMembers() {
		Vector v = getMembers();
		Vector result = new Vector();
		for (int i = 0; i < v.size(); i++) {
			Buddy b = (Buddy) v.elementAt(i);
			if (b.isOnline()) {
				result.addElement(b);
			}
		}
		return result;
	}

	public int getOnlineCount() {
		return getOnlineMembers().size();
	}

	public boolean hasMembers() {
		return getCount() > 0;
	}

	/**
	 * The group of all contacts, which carries the name of string 328.
	 */
	public boolean isAllGroup() {
		return name != null && name.equals(AppController.getString((short) 328));
	}

	/**
	 * A group named after a service key holds that service's contacts.
	 */
	public boolean isProtocolGroup() {
		return name != null && Assets.getServiceNames().contains(name);
	}

	/**
	 * The header row shows even when the group is empty: the all-contacts group (so the groups
	 * screen can be reached with an empty roster).
	 */
	public boolean isPinned() {
		return isAllGroup();
	}

	/**
	 * Set when a group message arrives while its conversation is not on screen.
	 */
	public boolean unread;

	/**
	 * An unread group message is waiting.
	 */
	public boolean isUnread() {
		return unread;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Picture, voice and file rows enabled for the group: it has members to send to.
	 */
	public boolean isEditable() {
		return hasMembers();
	}

	/**
	 * A message can go to the group: it has members.
	 */
	public boolean canMessage() {
		return hasMembers();
	}

	/**
	 * A group chat can start: some member is online.
	 */
	public boolean canOpenChat() {
		return getOnlineCount() > 0;
	}

	/**
	 * canMessage and canOpenChat read the members when asked, so there is nothing to cache.
	 */
	public void updateFlags() {
	}

	/**
	 * Orders groups by name, ignoring case, with the all-contacts group last.
	 */
	public int compareTo(ChatRoom other) {
		boolean all = isAllGroup();
		boolean otherAll = other.isAllGroup();
		if (all != otherAll) {
			return all ? 1 : -1;
		}
		String a = name != null ? name.toLowerCase() : "";
		String b = other.name != null ? other.name.toLowerCase() : "";
		return a.compareTo(b);
	}

	public void setOwner(String user, String domain) {
		ownerJid = user + "@" + domain;
	}

}
