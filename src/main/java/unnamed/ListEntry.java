/*
 * One focusable line of a MenuScreen: an optional icon, the text, and an optional overlay icon
 * drawn at the right edge while the entry is locked. Built with a kind it is a check item: kind 1
 * draws a check box, kind 2 a radio mark, and FIRE toggles the check. Entries built with icons
 * keep their check state as set by the screen (FIRE is left to the screen's onFireKey).
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListEntry extends ListRow {

    private Font font;

    private Image icon;

    private Image overlay;

    private String text;

    /**
     * 0 for an icon entry, 1 check box, 2 radio mark.
     */
    private int kind;

    private boolean checked;

    private boolean locked;

    private boolean highlighted;

    public ListEntry(int x, int anchor, int contentTop, int contentLeft, int contentRight,
            int contentBottom, MenuScreen screen, Font font, Image icon, Image overlay, Object extra,
            String text) {
        super(x, anchor, contentTop, contentLeft, contentRight, contentBottom, screen);
        this.font = font;
        this.icon = icon;
        this.overlay = overlay;
        this.text = text != null ? text : "";
        this.kind = 0;
        layout();
    }

    public ListEntry(int x, int anchor, int contentTop, int contentLeft, int contentRight,
            int contentBottom, MenuScreen screen, Font font, int kind, String text) {
        super(x, anchor, contentTop, contentLeft, contentRight, contentBottom, screen);
        this.font = font;
        this.kind = kind;
        this.text = text != null ? text : "";
        layout();
    }

    private void layout() {
        int lineHeight = font.getHeight();
        if (icon != null && icon.getHeight() > lineHeight) {
            lineHeight = icon.getHeight();
        }
        if (overlay != null && overlay.getHeight() > lineHeight) {
            lineHeight = overlay.getHeight();
        }
        itemHeight = paddingTop + lineHeight + 2 + paddingBottom;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * A highlighted entry gets a light separator line under it.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * FIRE toggles a check item and is consumed; every other key, and FIRE on an icon entry, is
     * left to the screen.
     */
    public boolean handleKey(int keyCode, int type) {
        if (type == Canvas.FIRE && kind != 0) {
            checked = !checked;
            refreshDisplay();
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        int top = originY + paddingTop;
        int lineHeight = itemHeight - paddingTop - paddingBottom;
        if (connected) {
            g.setColor(16750848);
            g.fillRect(0, originY, maxOffset, itemHeight);
        }
        int fg = connected ? 16777215 : 0;
        int x = originX + paddingLeft + 2;
        if (kind != 0) {
            int size = font.getHeight() - 4;
            drawMark(g, x, top + (lineHeight - size) / 2, size, kind == 2, checked, fg);
            x += size + 4;
        }
        if (icon != null) {
            g.drawImage(icon, x, top + lineHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            x += icon.getWidth() + 4;
        }
        int right = maxOffset - paddingRight - 2;
        if (locked && overlay != null) {
            g.drawImage(overlay, right, top + lineHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
            right -= overlay.getWidth() + 2;
        }
        g.setFont(font);
        g.setColor(fg);
        g.drawString(RosterView.ellipsize(font, right - x, text), x,
                top + (lineHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (highlighted && !connected) {
            g.setColor(0xCECECE);
            g.drawLine(0, originY + itemHeight - 1, maxOffset, originY + itemHeight - 1);
        }
    }

    /**
     * Draws a check box (square) or radio mark (circle) of the given size, filled inside while
     * checked. SelectionList draws its markers with it too.
     */
    static void drawMark(Graphics g, int x, int y, int size, boolean radio, boolean checked, int color) {
        g.setColor(color);
        if (radio) {
            g.drawArc(x, y, size, size, 0, 360);
            if (checked) {
                g.fillArc(x + 3, y + 3, size - 5, size - 5, 0, 360);
            }
        } else {
            g.drawRect(x, y, size, size);
            if (checked) {
                g.fillRect(x + 3, y + 3, size - 5, size - 5);
            }
        }
    }
}
