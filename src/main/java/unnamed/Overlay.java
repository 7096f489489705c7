/*
 * The conversation view of ChatScreen, one row filling the view. It holds the open conversations
 * (Buddy, ChatRoom or TextItem objects) in opening order, one of them current, and a log of lines
 * per conversation; each line carries a tag ("CHATSTATE", "STATUS", "GROUP", the own-message tag
 * or what the caller passes) so lines of one kind can be cleared. On top sits the prompt, an
 * orange bar naming the current conversation; below it the current log is drawn word-wrapped and
 * scrolls on up/down. Left/right switch between conversations.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.nimbuzz.model.roster.Buddy;

public class Overlay extends ListRow {

    /**
     * The orange bar at the top of the conversation view naming the current conversation, with
     * its position when more than one is open.
     */
    public static class Prompt extends ListRow {

        private Overlay view;

        Prompt(MenuScreen screen, Overlay view) {
            super(0, Graphics.TOP | Graphics.LEFT, 2, 4, 4, 2, screen);
            this.view = view;
            layout();
        }

        /**
         * Takes the height of one line of the screen's font plus the paddings.
         */
        public void layout() {
            itemHeight = paddingTop + parentScreen.font.getHeight() + paddingBottom;
        }

        public void paint(Graphics g) {
            Font font = parentScreen.font;
            g.setColor(16750848);
            g.fillRect(0, originY, maxOffset, itemHeight);
            g.setColor(13448192);
            g.drawLine(0, originY + itemHeight - 1, maxOffset, originY + itemHeight - 1);
            Object current = view.getCurrent();
            if (current == null) {
                return;
            }
            int count = view.entries.size();
            String title = titleOf(current);
            if (count > 1) {
                title = new StringBuffer(title).append(" (").append(view.currentIndex + 1)
                        .append("/").append(count).append(")").toString();
            }
            int arrow = font.stringWidth("<") + 4;
            g.setFont(font);
            g.setColor(16777215);
            g.drawString(RosterView.ellipsize(font, maxOffset - 2 * arrow - paddingLeft - paddingRight, title),
                    maxOffset / 2, originY + paddingTop, Graphics.TOP | Graphics.HCENTER);
            if (count > 1) {
                g.drawString("<", paddingLeft, originY + paddingTop, Graphics.TOP | Graphics.LEFT);
                g.drawString(">", maxOffset - paddingRight, originY + paddingTop, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Tag of the lines the user sent (setSubject).
     */
    private static final String OWN = "ME";

    private static Prompt activePrompt;

    private Vector entries = new Vector();

    /**
     * Conversation -> Vector of String[] {tag, text}, oldest first.
     */
    private Hashtable logs = new Hashtable();

    /**
     * ChatRoom -> Vector of the Buddy members that joined while the view was open.
     */
    private Hashtable members = new Hashtable();

    private int currentIndex = -1;

    /**
     * The current log wrapped to the row width, and the colour of each line.
     */
    private Vector lines = new Vector();

    private Vector lineColors = new Vector();

    private int logHeight;

    private int scrollPos;

    public Overlay(int width, int height, ChatScreen screen) {
        super(0, Graphics.TOP | Graphics.LEFT, 0, 2, 2, 0, screen);
        this.itemHeight = height;
        activePrompt = new Prompt(screen, this);
    }

    /**
     * The prompt bar of the conversation view, or null while no view exists.
     */
    public static Prompt getActivePrompt() {
        return activePrompt;
    }

    public static ListRow getTopItem() {
        return activePrompt;
    }

    static String titleOf(Object conversation) {
        String title;
        if (conversation instanceof Buddy) {
            title = ((Buddy) conversation).getDisplayName();
        } else if (conversation instanceof TextItem) {
            title = ((TextItem) conversation).jid;
        } else if (conversation instanceof Contact) {
            title = ((Contact) conversation).name;
        } else {
            title = String.valueOf(conversation);
        }
        return title != null ? title : "";
    }

    public boolean isFocusable() {
        return true;
    }

    public void setListener(ChatScreen screen) {
        setParentScreen(screen);
    }

    public void setHeight(int height) {
        this.itemHeight = height;
    }

    public Object getCurrent() {
        if (currentIndex >= 0 && currentIndex < entries.size()) {
            return entries.elementAt(currentIndex);
        }
        return null;
    }

    public Vector getEntries() {
        return entries;
    }

    /**
     * Makes the conversation current, opening it when it is not open yet. True when it was newly
     * opened: leaving the chat then selects it in the roster.
     */
    public boolean toggle(Object conversation) {
        int index = entries.indexOf(conversation);
        boolean opened = index == -1;
        if (opened) {
            entries.addElement(conversation);
            index = entries.size() - 1;
        }
        currentIndex = index;
        layout();
        updateLayout();
        refreshDisplay();
        return opened;
    }

    /**
     * Opens the conversation without changing the current one (unless none is current).
     */
    public void open(Object conversation) {
        if (entries.indexOf(conversation) == -1) {
            entries.addElement(conversation);
            if (currentIndex == -1) {
                currentIndex = 0;
            }
        }
    }

    public void remove(Object conversation) {
        int index = entries.indexOf(conversation);
        if (index == -1) {
            return;
        }
        entries.removeElementAt(index);
        logs.remove(conversation);
        members.remove(conversation);
        if (index < currentIndex || currentIndex >= entries.size()) {
            currentIndex--;
        }
        layout();
        updateLayout();
        refreshDisplay();
    }

    public void removeCurrent() {
        Object current = getCurrent();
        if (current != null) {
            remove(current);
        }
    }

    public void clear() {
        entries.removeAllElements();
        logs.clear();
        members.clear();
        currentIndex = -1;
        layout();
        updateLayout();
    }

    private Vector logOf(Object conversation) {
        Vector log = (Vector) logs.get(conversation);
        if (log == null) {
            log = new Vector();
            logs.put(conversation, log);
        }
        return log;
    }

    /**
     * Appends a line to the conversation's log, whether or not the conversation is open.
     */
    public void addMessage(Object conversation, String tag, String text) {
        if (conversation == null || text == null) {
            return;
        }
        logOf(conversation).addElement(new String[] { tag, text });
        if (conversation == getCurrent()) {
            layout();
            updateLayout();
            refreshDisplay();
        }
    }

    /**
     * A typed, time-stamped entry, kept as the line "<timeStamp> <type>" (plus the text when
     * there is one) under the type as its tag.
     */
    public void addEntry(Object conversation, String timeStamp, String type, String text) {
        StringBuffer line = new StringBuffer();
        if (timeStamp != null) {
            line.append(timeStamp).append(' ');
        }
        line.append(type);
        if (text != null) {
            line.append(' ').append(text);
        }
        addMessage(conversation, type, line.toString());
    }

    /**
     * Removes the conversation's lines that carry the tag.
     */
    public void clearTag(Object conversation, String tag) {
        Vector log = (Vector) logs.get(conversation);
        if (log == null) {
            return;
        }
        for (int i = log.size() - 1; i >= 0; i--) {
            String[] line = (String[]) log.elementAt(i);
            if (tag.equals(line[0])) {
                log.removeElementAt(i);
            }
        }
        if (conversation == getCurrent()) {
            layout();
            updateLayout();
            refreshDisplay();
        }
    }

    /**
     * The user's own text, added to the current conversation.
     */
    public void setSubject(String text) {
        addMessage(getCurrent(), OWN, text);
    }

    public void addMember(ChatRoom room, Buddy member) {
        Vector list = (Vector) members.get(room);
        if (list == null) {
            list = new Vector();
            members.put(room, list);
        }
        if (list.indexOf(member) == -1) {
            list.addElement(member);
        }
    }

    public void removeMember(Object room, Buddy member) {
        Vector list = (Vector) members.get(room);
        if (list != null) {
            list.removeElement(member);
        }
    }

    /**
     * The text of the conversation's last line, or "" when it has none.
     */
    public String getDisplayText(Object conversation) {
        Vector log = (Vector) logs.get(conversation);
        if (log == null || log.size() == 0) {
            return "";
        }
        return ((String[]) log.lastElement())[1];
    }

    /**
     * A changed conversation (e.g. a new name or status) is redrawn when it is open.
     */
    public void update(Object conversation) {
        if (entries.indexOf(conversation) != -1) {
            refreshDisplay();
        }
    }

    private int logTop() {
        return activePrompt != null ? activePrompt.itemHeight + 2 : 0;
    }

    private int visibleHeight() {
        return itemHeight - logTop();
    }

    /**
     * Wraps the current log to the row width and sums its height.
     */
    public synchronized void layout() {
        lines.removeAllElements();
        lineColors.removeAllElements();
        Font font = parentScreen.font;
        Object current = getCurrent();
        Vector log = current != null ? (Vector) logs.get(current) : null;
        if (log != null) {
            int width = maxOffset - paddingLeft - paddingRight;
            for (int i = 0; i < log.size(); i++) {
                String[] line = (String[]) log.elementAt(i);
                Integer color;
                if (OWN.equals(line[0])) {
                    color = new Integer(0x336699);
                } else if ("CHATSTATE".equals(line[0]) || "STATUS".equals(line[0]) || "GROUP".equals(line[0])) {
                    color = new Integer(0x999999);
                } else {
                    color = new Integer(0);
                }
                String[] wrapped = RosterView.wrapText(line[1], font, width, width, true);
                for (int j = 0; j < wrapped.length; j++) {
                    lines.addElement(wrapped[j]);
                    lineColors.addElement(color);
                }
            }
        }
        logHeight = lines.size() * font.getHeight();
    }

    /**
     * Scrolls to the newest line.
     */
    public void updateLayout() {
        scrollPos = logHeight - visibleHeight();
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }

    public void refresh() {
        updateMaxOffset();
        if (activePrompt != null) {
            activePrompt.updateMaxOffset();
            activePrompt.layout();
        }
        layout();
        updateLayout();
        refreshDisplay();
    }

    public void reload() {
        refresh();
    }

    public int getContentHeight() {
        return logHeight;
    }

    public int getScrollOffset() {
        return scrollPos;
    }

    /**
     * Left/right (not the digit keys 4 and 6) switch conversations when several are open;
     * up/down (not 2 and 8) scroll the log by one line. FIRE is left to the screen, which opens
     * the message input.
     */
    public boolean handleKey(int keyCode, int type) {
        int count = entries.size();
        if (((type == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || (type == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6)) && count > 1) {
            currentIndex = (currentIndex + (type == Canvas.LEFT ? count - 1 : 1)) % count;
            layout();
            updateLayout();
            return true;
        }
        if ((type == Canvas.UP && keyCode != Canvas.KEY_NUM2) || (type == Canvas.DOWN && keyCode != Canvas.KEY_NUM8)) {
            int step = parentScreen.font.getHeight();
            scrollPos += type == Canvas.UP ? -step : step;
            int max = logHeight - visibleHeight();
            if (scrollPos > max) {
                scrollPos = max;
            }
            if (scrollPos < 0) {
                scrollPos = 0;
            }
            return true;
        }
        return false;
    }

    public synchronized void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setColor(16777215);
        g.fillRect(originX, originY, maxOffset, itemHeight);
        if (activePrompt != null) {
            activePrompt.setOriginY(originY);
            activePrompt.paint(g);
        }
        int top = originY + logTop();
        g.clipRect(originX, top, maxOffset, itemHeight - logTop());
        Font font = parentScreen.font;
        g.setFont(font);
        int y = top - scrollPos;
        for (int i = 0; i < lines.size(); i++, y += font.getHeight()) {
            if (y + font.getHeight() <= top) {
                continue;
            }
            if (y >= originY + itemHeight) {
                break;
            }
            g.setColor(((Integer) lineColors.elementAt(i)).intValue());
            g.drawString((String) lines.elementAt(i), originX + paddingLeft, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
