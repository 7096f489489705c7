package unnamed;

import java.util.Vector;

/**
 * This class represents a list of contacts.
 */
public class ContactList extends Contact {
	/**
	 * List of contacts
	 */
	private Vector items;

	/**
	 * Constructs a new contactList object
	 */
	public ContactList(String name) {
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
		// Each item must be an AppController, or the cast throws ClassCastException.
		insertSorted((AppController) item);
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
			insertSorted((AppController) items[i]);
		}
	}

	/**
	 * Finds an item in this contactList returning it if found or null if not
	 * found.
	 */
	public AppController findItem(AppController item) {
		if (this.items != null) {
			int length = this.items.size();
			for (int i = 0; i < length; i++) {
				final AppController o = (AppController) this.items.elementAt(i);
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
	private void insertSorted(AppController item) {
		int length = this.items.size();
		boolean added = false;
		if (length == 0) {
			this.items.addElement(item);
		} else {
			for (int i = 0; i < length; i++) {
				final String next = ((AppController) this.items.elementAt(i)).getSortKey().toLowerCase();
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

}
