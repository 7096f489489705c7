/*
 * Wraps a message element on top of DataEvent. The type attribute maps to codes 1 to 5, and
 * chat-state child elements map to codes 11 to 15, in both directions. Readers scan the children
 * for the body, delay stamp, error and named child elements. Constructors either build a new
 * outgoing message with an optional recipient and body, or wrap an element that has already been
 * parsed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends DataEvent {

    public String getTagName(){
        return "message";
    }

    public String getFrom(){
        return getAttribute("from");
    }

    /**
     * Reads the code only for type 5, using the first child tagged "error", and returns 0
     * otherwise. Integer.parseInt throws NumberFormatException when the code attribute is missing
     * or not numeric.
     */
    public int getErrorCode(){
        DataEvent dataevent;
        if(getType() == 5){
            Vector vector = getChildren();
            if(vector != null){
                int i = vector.size();
                int j = 0;
                do{
                    if(j >= i){
                        dataevent = null;
                        break;
                    }
                    dataevent = (DataEvent)vector.elementAt(j);
                    if(dataevent.getTagName().equals("error"))
                        break;
                    j++;
                } while(true);
            } else{
                dataevent = null;
            }
        } else{
            dataevent = null;
        }
        if(dataevent != null)
            return Integer.parseInt(dataevent.getAttribute("code"));
        else
            return 0;
    }

    /**
     * Returns the stamp of the first "x" child whose xmlns is "jabber:x:delay", or null when there
     * is none.
     */
    public String getDelayStamp(){
        Vector vector = getChildren();
        if(vector != null){
            int i = vector.size();
            for(int j = 0; j < i; j++){
                DataEvent dataevent = (DataEvent)vector.elementAt(j);
                if(dataevent.getTagName().equals("x")){
                    String s = dataevent.getAttribute("xmlns");
                    if(s != null && s.equals("jabber:x:delay"))
                        return dataevent.getAttribute("stamp");
                }
            }

        }
        return null;
    }

    /**
     * Returns the text of the first "body" child, or an empty string, not null, when there is
     * none.
     */
    public String getBody(){
        if(children != null){
            for(int i = 0; i < children.size(); i++){
                DataEvent dataevent = (DataEvent)children.elementAt(i);
                if(dataevent.getTagName().equals("body"))
                    return dataevent.getText();
            }

        }
        return "";
    }

    public DataEvent getChild(String s){
        if(children != null){
            for(int i = 0; i < children.size(); i++){
                DataEvent dataevent = (DataEvent)children.elementAt(i);
                if(dataevent.getTagName().equals(s))
                    return dataevent;
            }

        }
        return null;
    }

    /**
     * Checks the children in the fixed order active, composing, paused, inactive, gone, giving 11
     * to 15. The first one present wins, and -1 means none was found.
     */
    public int getChatState(){
        if(getChild("active") == null){
            if(getChild("composing") == null){
                if(getChild("paused") == null){
                    if(getChild("inactive") == null){
                        if(getChild("gone") != null)
                            return 15;
                    } else{
                        return 14;
                    }
                } else{
                    return 13;
                }
            } else{
                return 12;
            }
        } else{
            return 11;
        }
        return -1;
    }

    /**
     * A missing attribute, "normal" and any unknown value all give 1. Only "error" gives 5.
     */
    public int getType(){
        String s = getAttribute("type");
        if(s == null || s.equals("normal"))
            return 1;
        if(s.equals("chat"))
            return 2;
        if(s.equals("groupchat"))
            return 3;
        if(s.equals("headline"))
            return 4;
        return !s.equals("error") ? 1 : 5;
    }

    /**
     * Values outside 1 to 5 leave the existing type attribute unchanged.
     */
    public void setType(int i){
        String s = null;
        switch(i){
            case 1: // '\001'
                s = "normal";
                break;

            case 2: // '\002'
                s = "chat";
                break;

            case 3: // '\003'
                s = "groupchat";
                break;

            case 4: // '\004'
                s = "headline";
                break;

            case 5: // '\005'
                s = "error";
                break;

            default:
                s = null;
                break;
        }
        if(s != null)
            setAttribute("type", s);
    }

    /**
     * Each call adds a new chat-state child without removing earlier ones, and values outside 11
     * to 15 add nothing.
     */
    public void setChatState(int i){
        String s = null;
        switch(i){
            case 11: // '\013'
                s = "active";
                break;

            case 12: // '\f'
                s = "composing";
                break;

            case 13: // '\r'
                s = "paused";
                break;

            case 14: // '\016'
                s = "inactive";
                break;

            case 15: // '\017'
                s = "gone";
                break;

            default:
                s = null;
                break;
        }
        if(s != null){
            DataEvent dataevent = new DataEvent(s, null, null);
            dataevent.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(dataevent);
        }
    }

    /**
     * A null recipient sets no "to" attribute, and a null text adds no body child.
     */
    public MessageStanza(String to, String text){
        if(to != null)
            setAttribute("to", to);
        if(text != null){
            DataEvent dataevent = new DataEvent("body", null, null);
            dataevent.setText(text);
            addChild(dataevent);
        }
    }

    public void setFrom(String s){
        setAttribute("from", s);
    }

    /**
     * Chains to the two-argument constructor with no recipient and no body.
     */
    public MessageStanza(){
        this(null);
    }

    public MessageStanza(String s){
        this(s, null);
    }

    public MessageStanza(DataEvent dataevent, Hashtable hashtable){
        super(dataevent, hashtable);
    }
}
