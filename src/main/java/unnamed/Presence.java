/*
 * Builds and reads presence stanzas as a DataEvent element tree. Setters append a newly created
 * child element (status, priority, nick, show, caps, ghost marker) or set the type attribute, and
 * getters look up children by name or read attributes. Show and type are passed as small integer
 * codes, which the setters and getTypeCode translate to and from the protocol's strings.
 */
package unnamed;

import java.util.Hashtable;

/**
 * This class represents the xml <code>&lt;presence&gt;</code> element.
 */
public class Presence extends DataEvent {

	public void setStatus(String text) {
		DataEvent e = new DataEvent("status");
		e.setValue(text);
		addChild(e);
	}
	
	public void setPriority(String priority) {
		DataEvent e = new DataEvent("priority");
		e.setValue(priority);
		this.addChild(e);
	}

	public void setNick(String nick) {
		DataEvent e = new DataEvent("nick");
		e.setAttribute("xmlns", "http://jabber.org/protocol/nick");
		e.setValue(nick);
		addChild(e);
	}

	public void setGhost(String val) {
		DataEvent e = new DataEvent("x");
		e.setAttribute("xmlns", "examplechat:ghost");
		e.setValue(val);
		this.addChild(e);
	}

	public void setCaps(String nodeVer, String nodeExt) {
		DataEvent e = new DataEvent("c");
		e.setAttribute("xmlns", "http://jabber.org/protocol/caps");
		e.setAttribute("node", "examplechat:caps");
		e.setAttribute("ver", nodeVer);
		e.setAttribute("ext", nodeExt);
		this.addChild(e);
	}

	/**
	 * Codes 1 to 4 give chat, away, xa and dnd; any other code, such as 0, adds no show child at
	 * all.
	 */
	public void setShow(int value) {
		String valText = null;

		switch (value) {
		case 1:
			valText = "chat";
			break;
		case 2:
			valText = "away";
			break;
		case 3:
			valText = "xa";
			break;
		case 4:
			valText = "dnd";
			break;
		}

		if (valText != null) {
			DataEvent e = new DataEvent("show");
			e.setValue(valText);
			addChild(e);
		}
	}

	/**
	 * Only codes 3 to 8 write a type; any other code, including 2, which getTypeCode uses for
	 * available, leaves the attribute as it was.
	 */
	public void setTypeCode(int type) {
		String valText = null;

		switch (type) {
		case 3:
			valText = "unavailable";
			break;
		case 4:
			valText = "probe";
			break;
		case 5:
			valText = "subscribe";
			break;
		case 6:
			valText = "unsubscribe";
			break;
		case 7:
			valText = "subscribed";
			break;
		case 8:
			valText = "unsubscribed";
			break;
		}

		if (valText != null) {
			setAttribute("type", valText);
		}
	}

	/**
	 * An absent type, "available" and any unrecognised string all give 2, and "error" gives 1.
	 */
	public int getTypeCode() {
		String type = getAttribute("type");
		if (type == null || type.equals("available")) {
			return 2;
		} else if (type.equals("unavailable")) {
			return 3;
		} else if (type.equals("probe")) {
			return 4;
		} else if (type.equals("subscribe")) {
			return 5;
		} else if (type.equals("unsubscribe")) {
			return 6;
		} else if (type.equals("subscribed")) {
			return 7;
		} else if (type.equals("unsubscribed")) {
			return 8;
		} else if (type.equals("error")) {
			return 1;
		}

		return 2;
	}

	/**
	 * A missing priority child makes findValue return "" and so gives 0; a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int getPriority() {
		String temp = findValue("priority");
		int result = 0;
		if (temp != null && temp.length() > 0)
			result = Integer.valueOf(temp).intValue();
		return result;
	}

	public String getCapsExt() {
		DataEvent capsExtChild = findChild("c");
		if (capsExtChild != null)
			return capsExtChild.getAttribute("ext");
		else
			return null;
	}

	/**
	 * Returns null when there is no status child but "" when the child has no value, so callers
	 * can tell absent from empty.
	 */
	public String getStatus() {
		DataEvent statusChild = findChild("status");
		if (statusChild != null) {
			String status = statusChild.getValue();
			if (status == null)
				return "";
			else
				return status;
		}
		return null;
	}

	/**
	 * Follows the same null-versus-empty rule as getStatus.
	 */
	public String getNick() {
		DataEvent nickChild = findChild("nick");
		if (nickChild != null) {
			String nick = nickChild.getValue();
			if (nick == null)
				return "";
			else
				return nick;
		}
		return null;
	}

	/**
	 * Returns the value of the first child with the given name, or "" when none matches.
	 */
	private String findValue(String name) {
		if (children != null) {
			for (int x = 0; x < children.size(); x++) {
				DataEvent e = (DataEvent) children.elementAt(x);
				if (e.getName().equals(name)) {
					return e.getValue();
				}
			}
		}
		return "";
	}

	/**
	 * Creates a new presence xml element.
	 */
	public Presence(DataEvent parent, Hashtable attrs) {
		super(parent, attrs);
	}

	/**
	 * Creates a new presence object.
	 */
	public Presence() {
		this(null, null);
	}

	public String getShow() {
		return findValue("show");
	}

	/**
	 * Gets the sender of the presence event.
	 */
	public String getFrom() {
		return getAttribute("from");
	}

	/**
	 * Returns the XML element's name.
	 * 
	 * @see DataEvent#getName
	 */
	public String getName() {
		return "presence";
	}

	/**
	 * Sets the target of this presence event.
	 */
	public void setTo(String to) {
		setAttribute("to", to);
	}
}
