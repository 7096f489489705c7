/*
 * A focusable row showing a service icon followed by its label. The focused row is drawn on the
 * orange focus bar with white text; otherwise the label is black on the white list background.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ServiceItem extends ListRow {

    private Image icon;

    private String label;

    private Font font;

    public ServiceItem(int x, int anchor, int contentTop, int contentLeft,
            int contentRight, int contentBottom, MenuScreen screen, Image icon, String label, Font font) {
        super(x, anchor, contentTop, contentLeft, contentRight, contentBottom, screen);
        this.icon = icon;
        this.label = label != null ? label : "";
        this.font = font;
        int lineHeight = font.getHeight();
        if (icon != null && icon.getHeight() > lineHeight) {
            lineHeight = icon.getHeight();
        }
        itemHeight = paddingTop + lineHeight + paddingBottom;
    }

    public boolean isFocusable() {
        return true;
    }

    public void paint(Graphics g) {
        int contentHeight = itemHeight - paddingTop - paddingBottom;
        int top = originY + paddingTop;
        if (connected) {
            g.setColor(16750848);
            g.fillRect(0, originY, maxOffset, itemHeight);
        }
        int x = originX + paddingLeft;
        if (icon != null) {
            g.drawImage(icon, x, top + contentHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            x += icon.getWidth() + 4;
        }
        g.setFont(font);
        g.setColor(connected ? 16777215 : 0);
        String shown = RosterView.ellipsize(font, maxOffset - x - paddingRight, label);
        g.drawString(shown, x, top + (contentHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
