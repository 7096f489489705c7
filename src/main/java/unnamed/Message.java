/*
 * The iq stanza: a request (get, set) or its answer (result, error). getQueryType gives the codes
 * SessionManager.dispatchStanza switches on and the screens' handleQuery receives: 1 get, 2 set,
 * 3 result, 4 error.
 */
package unnamed;

import java.util.Hashtable;

public class Message extends DataEvent {

    public Message() {
        this(null, null);
    }

    public Message(DataEvent parent, Hashtable attrs) {
        super(parent, attrs);
    }

    public String getTagName() {
        return "iq";
    }

    /**
     * 1 get, 2 set, 3 result, 4 error, 0 for a missing or unknown type. A result carrying the
     * roster (a jabber:iq:roster query) also gives 2: dispatchStanza looks for the roster answer
     * only in case 2, next to roster pushes.
     */
    public int getQueryType() {
        String type = getAttribute("type");
        if (type == null) {
            return 0;
        }
        if (type.equals("get")) {
            return 1;
        }
        if (type.equals("set")) {
            return 2;
        }
        if (type.equals("result")) {
            DataEvent query = findChild("query");
            if (query != null && "jabber:iq:roster".equals(query.getAttribute("xmlns"))) {
                return 2;
            }
            return 3;
        }
        if (type.equals("error")) {
            return 4;
        }
        return 0;
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public String getSender() {
        return getFrom();
    }

    public String getId() {
        return getAttribute("id");
    }

    /**
     * The id under another name: ContactOptionsForm matches it against the request it sent.
     */
    public String getTag() {
        return getId();
    }

    /**
     * True when the iq carries at least one child element.
     */
    public boolean hasPayload() {
        return children != null && children.size() > 0;
    }

    /**
     * True when the iq has an id, so it can be paired with the request it answers.
     */
    public boolean hasId() {
        return getId() != null;
    }
}
