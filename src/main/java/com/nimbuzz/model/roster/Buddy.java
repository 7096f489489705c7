/*
 * A roster contact: its bare jid (or the occupant jid room@conference.domain/nick for someone met
 * in a chat room), roster name and groups, service and account, subscription, and the presence
 * last seen (status code, status message, resources). The ChatRoom groups hold these, sorted by
 * getSortKey.
 */
package com.nimbuzz.model.roster;

import java.util.Vector;

import unnamed.AppController;
import unnamed.Contact;
import unnamed.Navigation;
import unnamed.SessionManager;

public class Buddy extends Contact {

    public String jid;

    /** Names of the roster groups the contact is in; null for none. */
    public String[] groups;

    /** Set when the contact sent a chat state, so chat states are sent back to it. */
    public boolean chatStatesEnabled;

    /**
     * Key of the network the contact is on; compared with the native key by the callers. Set
     * from the jid: the native key for contacts of the own domain, else "".
     */
    public String service = "";

    /**
     * The key of the program's own network: the prefix its own capability names carry
     * (SessionManager.midpNamespace is that key, '-', "midp").
     */
    public static final String NATIVE_SERVICE = SessionManager.midpNamespace.substring(0,
            SessionManager.midpNamespace.indexOf('-'));

    /**
     * The contact's name on its network, shown as "Name (account)": the jid, or for a jid such
     * as name%host@service.domain the part before '@' with '%' folded back to '@'.
     */
    public String accountName = "";

    /** The contact's own nickname; "" for none. */
    public String nickname = "";

    /** Subscription: 0 none, 1 to (we see them), 2 from (they see us), 3 both. */
    public int presenceType;

    /** Kind of contact; 2 is a regular contact of the native service. */
    public int type;

    /** Resource of the last message or presence, without the '/'; null for none. */
    public String resource;

    /** Presence: 0 unknown, 1 online, 2 away, 3 extended away, 4 busy, 5 offline. */
    public int statusCode;

    /** Custom status text; "" for none. */
    public String statusMessage = "";

    /** The contact's resources (Navigation objects), or null while unknown. */
    public Vector resources;

    /** An unread chat message is waiting. */
    public boolean unread;

    /** Key of the contact's avatar in the avatar store; null for none. */
    public String avatarKey;

    /**
     * The 3rd, 4th and 6th arguments are null at every call site; status is the presence code.
     * The contact is visible (shown in the contact lists).
     */
    public Buddy(String jid, String name, Object a, Object b, int status, Object c) {
        this(jid, name, a, b, status, c, true);
    }

    /**
     * visible false is given for contacts made up on the fly (a chat-room occupant, a jid typed
     * in), which are kept but not listed. An occupant carries its nick as its nickname.
     */
    public Buddy(String jid, String name, Object a, Object b, int status, Object c, boolean visible) {
        super(name);
        this.jid = jid;
        this.statusCode = status;
        setVisible(visible);
        if (getRoomName() != null) {
            nickname = extractResource(jid);
        }
        if (jid != null && jid.endsWith("@" + AppController.getDomain())) {
            type = 2;
            service = NATIVE_SERVICE;
            avatarKey = jid;
        }
        if (jid != null) {
            accountName = jid.indexOf('%') != -1 && jid.indexOf('@') != -1
                    ? jid.substring(0, jid.indexOf('@')).replace('%', '@') : jid;
        }
    }

    /**
     * The roster item name is the inherited Contact.name (null when the roster gives none).
     */
    public String getRosterName() {
        return name;
    }

    public String getName() {
        return getRosterName();
    }

    public void setRosterName(String rosterName) {
        name = rosterName;
    }

    /**
     * The roster name, else the nickname, else the part of the jid before '@'.
     */
    public String getDisplayName() {
        if (name != null && name.length() > 0) {
            return name;
        }
        if (nickname != null && nickname.length() > 0) {
            return nickname;
        }
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at != -1 ? jid.substring(0, at) : jid;
    }

    public String getLabel() {
        return getDisplayName();
    }

    public String getSortKey() {
        return getDisplayName();
    }

    /**
     * The text after the first '/', or null when there is none.
     */
    public static String extractResource(String fullJid) {
        if (fullJid == null) {
            return null;
        }
        int slash = fullJid.indexOf('/');
        return slash != -1 ? fullJid.substring(slash + 1) : null;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * "/resource", or "" when there is none: callers append it straight to the jid.
     */
    public String getResource() {
        if (resource == null || resource.length() == 0) {
            return "";
        }
        return "/" + resource;
    }

    /**
     * The jid to send a chat to: the jid with the current resource, if any.
     */
    public String getAddress() {
        return jid + getResource();
    }

    /**
     * For a chat-room occupant (jid room@conference...), the room name; null otherwise.
     */
    public String getRoomName() {
        if (jid == null || jid.toLowerCase().indexOf("@conference") == -1) {
            return null;
        }
        return jid.substring(0, jid.indexOf('@'));
    }

    /**
     * The occupant jid, where a private message inside a room goes.
     */
    public String getRoomAddress() {
        return jid;
    }

    public int getStatus() {
        return statusCode;
    }

    /**
     * The name of a presence code, as the contact screens show it.
     */
    public String getPresenceText(int code) {
        switch (code) {
        case 1:
            return AppController.getString((short) 272);
        case 2:
            return AppController.getString((short) 232);
        case 3:
            return AppController.getString((short) 250);
        case 4:
            return AppController.getString((short) 249);
        case 5:
            return AppController.getString((short) 271);
        default:
            return AppController.getString((short) 287);
        }
    }

    public String getStatusMessage() {
        return statusMessage != null ? statusMessage : "";
    }

    public boolean isOnline() {
        return statusCode != 0 && statusCode != 5;
    }

    public boolean hasMessages() {
        return unread;
    }

    public boolean isEmphasized() {
        return hasMessages();
    }

    /**
     * Same bare jid, ignoring case and any resource.
     */
    public boolean matchesJid(String other) {
        if (jid == null || other == null) {
            return false;
        }
        return AppController.bareJid(jid).toLowerCase().equals(AppController.bareJid(other).toLowerCase());
    }

    public boolean isSameAs(String other) {
        return matchesJid(other);
    }

    public boolean isSameAs(Buddy other) {
        return other != null && matchesJid(other.jid);
    }

    public Vector getResources() {
        return resources;
    }

    /**
     * True when one of the resources advertises the feature.
     */
    public boolean hasFeature(String namespace) {
        if (resources != null) {
            for (int i = 0; i < resources.size(); i++) {
                if (((Navigation) resources.elementAt(i)).hasNamespace(namespace)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    /**
     * The avatar store key for an avatar key, or null when there is no avatar.
     */
    public static String avatarPath(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        return key;
    }

    /** Open-chat row enabled: any roster contact can be written to. */
    public boolean canChat(boolean inChat) {
        return true;
    }

    /** Contact-info row enabled; an offline contact gets the server's error as the answer. */
    public boolean canMessage() {
        return true;
    }

    /** One-off message and send-file rows enabled. */
    public boolean canInvite() {
        return true;
    }

    /**
     * A contact of the own server: it has a profile (vCard), so the view-profile row is added, and
     * the picture and voice-message rows are enabled (whether it can take them now is asked of the
     * server when sending).
     */
    public boolean isOnOwnServer() {
        return jid != null && jid.toLowerCase().endsWith("@" + AppController.getDomain().toLowerCase());
    }

    /** Contacts kept only on the phone: none, the roster is the server's. */
    public boolean isLocal() {
        return false;
    }

    /** Disables the remove row: no contact is protected from removal. */
    public boolean isProtected() {
        return false;
    }

    /** Disables the recommend row: every contact can be recommended. */
    public boolean isLocked() {
        return false;
    }
}
