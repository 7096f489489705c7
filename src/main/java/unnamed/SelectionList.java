/*
 * A list row that fills the view of its MenuScreen and scrolls its own content: an optional
 * word-wrapped header, then one line per entry. Up/down move the focus (the orange bar) and keep
 * it visible. kind 1 lists are multi-select check boxes, kind 2 single-choice radio marks (FIRE
 * checks the focused entry); kind 3 lists and lists built with icons only have a focus, and FIRE
 * is left to the screen's onFireKey. With icons, every entry shows the icon and checked entries
 * show the checked icon at the right edge. The screen feeds getContentHeight and getScrollOffset
 * to its scrollbar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectionList extends ListRow {

    private Font font;

    /**
     * Left and right margin of the text, and the extra height of each entry line.
     */
    private int pad;

    private boolean checkable;

    private boolean multiSelect;

    private Image icon;

    private Image checkedIcon;

    private boolean showIcons;

    private String[] entries = new String[0];

    private boolean[] checked = new boolean[0];

    private Font headerFont;

    private String header;

    private String[] headerLines;

    private int focusIndex = -1;

    /**
     * How many pixels of content are scrolled above the top of the row.
     */
    private int scrollPos;

    private int pressY;

    private int lastY;

    private int pressedIndex = -1;

    private boolean dragged;

    /**
     * width is the screen width; the list is drawn over the usable width (maxOffset), which
     * leaves room for the scrollbar. height is the height of the row (the screen's view).
     */
    public SelectionList(int width, int height, int pad, MenuScreen screen, int kind, Font font) {
        super(0, Graphics.TOP | Graphics.LEFT, 0, pad, pad, 0, screen);
        this.itemHeight = height;
        this.pad = pad;
        this.font = font;
        this.checkable = kind == 1 || kind == 2;
        this.multiSelect = kind == 1;
    }

    public SelectionList(int width, int height, int pad, MenuScreen screen, Image icon,
            Image checkedIcon, boolean showIcons, Font font) {
        this(width, height, pad, screen, 3, font);
        this.icon = icon;
        this.checkedIcon = checkedIcon;
        this.showIcons = showIcons;
    }

    public boolean isFocusable() {
        return true;
    }

    public void setEntries(String[] entries) {
        if (entries == null) {
            entries = new String[0];
        }
        this.entries = entries;
        this.checked = new boolean[entries.length];
        this.focusIndex = entries.length > 0 ? 0 : -1;
        this.scrollPos = 0;
    }

    public void setItems(String[] entries) {
        setEntries(entries);
    }

    public void setHeaderText(String text, Font font) {
        this.header = text;
        this.headerFont = font;
        wrapHeader();
    }

    public void setHeader(String text, Font font) {
        setHeaderText(text, font);
    }

    private void wrapHeader() {
        if (header == null || headerFont == null) {
            headerLines = null;
        } else {
            int width = maxOffset - paddingLeft - paddingRight;
            headerLines = RosterView.wrapText(header, headerFont, width, width, true);
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        if (multiSelect) {
            this.checkable = true;
        }
    }

    /**
     * The focused entry, or -1 when the list is empty.
     */
    public int getSelectedIndex() {
        return focusIndex;
    }

    public void setFocusIndex(int index) {
        if (index >= 0 && index < entries.length) {
            focusIndex = index;
            showFocus();
        }
    }

    /**
     * In a single-choice list, checking an entry unchecks the others.
     */
    public void setChecked(int index, boolean check) {
        if (index < 0 || index >= checked.length) {
            return;
        }
        if (check && checkable && !multiSelect) {
            for (int i = 0; i < checked.length; i++) {
                checked[i] = false;
            }
        }
        checked[index] = check;
    }

    /**
     * The first checked entry, or -1.
     */
    public int getCheckedIndex() {
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                return i;
            }
        }
        return -1;
    }

    public int getCheckedCount() {
        int count = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                count++;
            }
        }
        return count;
    }

    public int getSelectedCount() {
        return getCheckedCount();
    }

    /**
     * A copy of the check state of every entry, in entry order.
     */
    public boolean[] getCheckedStates() {
        boolean[] copy = new boolean[checked.length];
        System.arraycopy(checked, 0, copy, 0, checked.length);
        return copy;
    }

    public boolean[] getSelection() {
        return getCheckedStates();
    }

    /**
     * Shows or hides the focus bar, like the screen's row focus.
     */
    public void setActive(boolean active) {
        setConnected(active);
    }

    /**
     * Wraps the header again, keeps the focus in range and visible, and repaints.
     */
    public void refresh() {
        updateMaxOffset();
        wrapHeader();
        if (focusIndex >= entries.length) {
            focusIndex = entries.length - 1;
        }
        showFocus();
        refreshDisplay();
    }

    private int rowHeight() {
        int h = font.getHeight();
        if (showIcons) {
            if (icon != null && icon.getHeight() > h) {
                h = icon.getHeight();
            }
            if (checkedIcon != null && checkedIcon.getHeight() > h) {
                h = checkedIcon.getHeight();
            }
        }
        return h + pad;
    }

    private int headerBlockHeight() {
        if (headerLines == null) {
            return 0;
        }
        return headerLines.length * headerFont.getHeight() + pad + 1;
    }

    public int getContentHeight() {
        return headerBlockHeight() + entries.length * rowHeight() + pad;
    }

    public int getPreferredHeight() {
        return getContentHeight();
    }

    public int getScrollOffset() {
        return scrollPos;
    }

    public int getScrollPos() {
        return scrollPos;
    }

    private void clampScroll() {
        int max = getContentHeight() - itemHeight;
        if (scrollPos > max) {
            scrollPos = max;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
        }
    }

    /**
     * Scrolls just enough to show the focused entry; the first entry also brings the header back.
     */
    private void showFocus() {
        if (focusIndex >= 0) {
            int rowH = rowHeight();
            int top = headerBlockHeight() + focusIndex * rowH;
            if (focusIndex == 0) {
                top = 0;
            }
            int bottom = headerBlockHeight() + (focusIndex + 1) * rowH;
            if (focusIndex == entries.length - 1) {
                bottom += pad;
            }
            if (top < scrollPos) {
                scrollPos = top;
            } else if (bottom > scrollPos + itemHeight) {
                scrollPos = bottom - itemHeight;
            }
        }
        clampScroll();
    }

    /**
     * Up and down (except the digit keys 2 and 8) move the focus and are consumed. FIRE checks
     * the focused entry of a check list; the screen's onFireKey still runs after it.
     */
    public boolean handleKey(int keyCode, int type) {
        if (entries.length == 0) {
            return false;
        }
        if (type == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if (focusIndex > 0) {
                focusIndex--;
            }
            showFocus();
            return true;
        }
        if (type == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
            if (focusIndex < entries.length - 1) {
                focusIndex++;
            }
            showFocus();
            return true;
        }
        if (type == Canvas.FIRE && checkable && focusIndex != -1) {
            if (multiSelect) {
                checked[focusIndex] = !checked[focusIndex];
            } else {
                setChecked(focusIndex, true);
            }
            return true;
        }
        return false;
    }

    private int indexAt(int y) {
        if (y < originY || y >= originY + itemHeight) {
            return -1;
        }
        int contentY = y - originY + scrollPos - headerBlockHeight();
        if (contentY < 0) {
            return -1;
        }
        int index = contentY / rowHeight();
        return index < entries.length ? index : -1;
    }

    /**
     * A press focuses the entry under the pointer.
     */
    public boolean onPointerPressed(int x, int y) {
        pressY = y;
        lastY = y;
        dragged = false;
        pressedIndex = indexAt(y);
        if (pressedIndex != -1) {
            focusIndex = pressedIndex;
        }
        refreshDisplay();
        return true;
    }

    /**
     * Moving the pointer by more than half a line scrolls the content with it.
     */
    public boolean onPointerDragged(int x, int y) {
        if (!dragged && Math.abs(y - pressY) > rowHeight() / 2) {
            dragged = true;
        }
        if (dragged) {
            scrollPos += lastY - y;
            clampScroll();
            lastY = y;
            refreshDisplay();
        }
        return true;
    }

    /**
     * A release on the pressed entry without dragging acts as FIRE on the screen, so the entry is
     * checked and the screen's onFireKey runs, as for a tapped row.
     */
    public boolean onPointerReleased(int x, int y) {
        if (!dragged && pressedIndex != -1 && indexAt(y) == pressedIndex) {
            pressedIndex = -1;
            parentScreen.onKeyPressed(-1, Canvas.FIRE);
            return true;
        }
        pressedIndex = -1;
        return true;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int width = maxOffset;
        g.clipRect(originX, originY, width, itemHeight);
        g.setColor(16777215);
        g.fillRect(originX, originY, width, itemHeight);
        int y = originY - scrollPos;
        if (headerLines != null) {
            g.setFont(headerFont);
            g.setColor(0);
            int lineY = y + pad / 2;
            for (int i = 0; i < headerLines.length; i++) {
                g.drawString(headerLines[i], originX + paddingLeft, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += headerFont.getHeight();
            }
            y += headerBlockHeight();
            g.setColor(13448192);
            g.drawLine(originX, y - 1, originX + width, y - 1);
        }
        int rowH = rowHeight();
        int bottom = originY + itemHeight;
        g.setFont(font);
        for (int i = 0; i < entries.length && y < bottom; i++, y += rowH) {
            if (y + rowH <= originY) {
                continue;
            }
            int fg = 0;
            if (i == focusIndex && connected) {
                g.setColor(16750848);
                g.fillRect(originX, y, width, rowH);
                fg = 16777215;
            }
            int x = originX + paddingLeft;
            if (checkable) {
                int size = font.getHeight() - 4;
                ListEntry.drawMark(g, x, y + (rowH - size) / 2, size, !multiSelect, checked[i], fg);
                x += size + 4;
            }
            if (showIcons && icon != null) {
                g.drawImage(icon, x, y + rowH / 2, Graphics.LEFT | Graphics.VCENTER);
                x += icon.getWidth() + 2;
            }
            int right = originX + width - paddingRight;
            if (showIcons && checked[i] && checkedIcon != null) {
                g.drawImage(checkedIcon, right, y + rowH / 2, Graphics.RIGHT | Graphics.VCENTER);
                right -= checkedIcon.getWidth() + 2;
            }
            g.setColor(fg);
            g.drawString(RosterView.ellipsize(font, right - x, entries[i]), x,
                    y + (rowH - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
