/*
 * A Hashtable that also records key insertion order in a Vector, so keys() enumerates the oldest
 * key first. putLimited evicts the oldest key once the cap is reached, and the overridden remove
 * keeps both structures in step.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BoundedHashtable extends Hashtable {

    Vector insertionOrder;

    int maxSize;

    public BoundedHashtable(int size) {
        super(size);
        this.insertionOrder = new Vector();
        // The cap is fixed at 25; the constructor argument only sets the initial hashtable
        // capacity.
        this.maxSize = 25;
    }

    public Enumeration keys() {
        return insertionOrder.elements();
    }

    public Object remove(Object key) {

        Object result = super.remove(key);
        insertionOrder.removeElement(key);
        return result;

    }

    public void putLimited(Object key, Object value) {
        if (!containsKey(key)) {
            if (size() >= maxSize) {
                try {
                    // The oldest key is cast to String. Any exception during eviction is
                    // swallowed, and the put still happens.
                    String tempString = (String) insertionOrder.elementAt(0);

                    if (tempString != null) {
                        this.remove(tempString);
                    }

                } catch (Exception e) {
                }
            }
            this.put(key, value);
            insertionOrder.addElement(key);
        }
    }

}
