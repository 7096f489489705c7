/*
 * One XML element: a name, attributes, text and ordered child elements. Every stanza and stream
 * element is one; Presence, MessageStanza and Message (iq) extend it. "xmlns" is kept as an
 * ordinary attribute. toXml writes the element with attribute values and text escaped; reading the
 * stream into DataEvents is the transport's job.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DataEvent {

    /**
     * Child elements in document order; null while there are none.
     */
    protected Vector children;

    /**
     * Attribute values by name; null while there are none.
     */
    protected Hashtable attributes;

    /**
     * The element that contained this one when it was read; null for elements built here.
     */
    public DataEvent parent;

    private String name;
    private String text;

    public DataEvent() {
    }

    public DataEvent(String name) {
        this.name = name;
    }

    public DataEvent(String name, DataEvent parent, Hashtable attrs) {
        this(parent, attrs);
        this.name = name;
    }

    /**
     * Used by the stanza subclasses, whose name is fixed by their getName/getTagName override.
     */
    public DataEvent(DataEvent parent, Hashtable attrs) {
        this.parent = parent;
        this.attributes = attrs;
    }

    /**
     * The element name. Subclasses override either this or getTagName; each calls the other's
     * default, so both overrides are seen by every caller.
     */
    public String getName() {
        return getTagName();
    }

    public String getTagName() {
        return name;
    }

    public String getAttribute(String key) {
        if (attributes == null) {
            return null;
        }
        return (String) attributes.get(key);
    }

    /**
     * A null value sets nothing (Presence.setCaps passes an optional ext through).
     */
    public void setAttribute(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (attributes == null) {
            attributes = new Hashtable();
        }
        attributes.put(key, value);
    }

    public void addChild(DataEvent child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /**
     * The children, or null when there are none.
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * The first child with that name, or null.
     */
    public DataEvent findChild(String childName) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                DataEvent e = (DataEvent) children.elementAt(i);
                String n = e.getName();
                if (n != null && n.equals(childName)) {
                    return e;
                }
            }
        }
        return null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value);
    }

    /**
     * Writes the element: attributes in table order, then the text, then the children; an element
     * with neither text nor children is written as an empty tag.
     */
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        appendXml(sb);
        return sb.toString();
    }

    private void appendXml(StringBuffer sb) {
        String n = getName();
        sb.append('<').append(n);
        if (attributes != null) {
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                sb.append(' ').append(key).append("=\"");
                appendEscaped(sb, (String) attributes.get(key));
                sb.append('"');
            }
        }
        String t = getText();
        boolean hasText = t != null && t.length() > 0;
        boolean hasChildren = children != null && children.size() > 0;
        if (!hasText && !hasChildren) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (hasText) {
            appendEscaped(sb, t);
        }
        if (hasChildren) {
            for (int i = 0; i < children.size(); i++) {
                ((DataEvent) children.elementAt(i)).appendXml(sb);
            }
        }
        sb.append("</").append(n).append('>');
    }

    private static void appendEscaped(StringBuffer sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
                break;
            }
        }
    }
}
