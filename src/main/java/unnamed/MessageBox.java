/*
 * A static text row in a MenuScreen: the text is word-wrapped over the usable row width and
 * drawn black on the white list background. It never takes focus. With anchor 65
 * (HCENTER | BASELINE) each line is centred on x; otherwise lines start at x plus the left padding.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox extends ListRow {

    /**
     * The Graphics anchor of the text (20 = TOP | LEFT, 65 = HCENTER | BASELINE).
     */
    private int anchor;

    private String text;

    private Font font;

    private String[] lines;

    /**
     * The width the lines were wrapped for, so a new usable width wraps them again.
     */
    private int wrappedWidth = -1;

    public MessageBox(int x, int anchor, int contentTop, int contentLeft,
            int contentRight, int contentBottom, MenuScreen screen, String text, Font font) {
        super(x, anchor, contentTop, contentLeft, contentRight, contentBottom, screen);
        this.anchor = anchor;
        this.text = text != null ? text : "";
        this.font = font;
        layout();
    }

    private boolean isCentred() {
        return (anchor & Graphics.HCENTER) != 0;
    }

    /**
     * Wraps the text and sets itemHeight to the paddings plus one font height per line.
     */
    private void layout() {
        int width;
        if (isCentred()) {
            width = maxOffset - paddingLeft - paddingRight;
        } else {
            width = maxOffset - originX - paddingLeft - paddingRight;
        }
        lines = RosterView.wrapText(text, font, width, width, true);
        wrappedWidth = maxOffset;
        itemHeight = paddingTop + lines.length * font.getHeight() + paddingBottom;
    }

    public void updateMaxOffset() {
        super.updateMaxOffset();
        // The ListRow constructor calls this before the text is set.
        if (font != null && wrappedWidth != maxOffset) {
            layout();
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        int y = originY + paddingTop;
        for (int i = 0; i < lines.length; i++) {
            if (isCentred()) {
                g.drawString(lines[i], originX, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[i], originX + paddingLeft, y, Graphics.TOP | Graphics.LEFT);
            }
            y += font.getHeight();
        }
    }
}
