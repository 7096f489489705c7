package unnamed;

import java.util.Vector;

/**
 * A growable list of strings that can be copied into a String array.
 */
public class StringList {

    private final Vector items = new Vector();

    public StringList() {
    }

    public void add(String s) {
        items.addElement(s);
    }

    public int size() {
        return items.size();
    }

    /**
     * Copies the strings into a, which must hold size() elements, and returns it.
     */
    public String[] toArray(String[] a) {
        items.copyInto(a);
        return a;
    }
}
