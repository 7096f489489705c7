/*
 * A focusable one-line text field of a MenuScreen: a caption in the label font above a framed box
 * that shows the text (as stars for PASSWORD fields). constraints are lcdui TextField constants
 * and maxSize the longest text allowed; both are meant for the platform text editor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextField extends ListRow implements AlertListener {

    private Font font;

    private Font labelFont;

    private int constraints;

    private int maxSize;

    private String label;

    private String text = "";

    public TextField(int x, int anchor, int contentTop, int contentLeft, int contentRight,
            int contentBottom, MenuScreen screen, Font font, int constraints, int maxSize,
            String label, Font labelFont) {
        super(x, anchor, contentTop, contentLeft, contentRight, contentBottom, screen);
        this.font = font;
        this.labelFont = labelFont;
        this.constraints = constraints;
        this.maxSize = maxSize;
        this.label = label != null ? label : "";
        // caption, 1 px gap, then the box: the text with 2 px inside on each side and the frame
        itemHeight = paddingTop + labelFont.getHeight() + 1 + font.getHeight() + 6 + paddingBottom;
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * Never null; an empty field gives "".
     */
    public String getText() {
        return text;
    }

    /**
     * null clears the field; longer text is cut to maxSize.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (maxSize > 0 && text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }
        this.text = text;
    }

    /**
     * FIRE opens the platform text editor on the field's text.
     */
    public boolean handleKey(int keyCode, int type) {
        if (type != Canvas.FIRE) {
            return false;
        }
        MainController.getInstance().showTextInput(null, this, label, text, maxSize, constraints, false,
                null, null, false);
        return true;
    }

    public void onTextEntered(String entered) {
        setText(entered);
        MainController.getInstance().dismissTextInput();
    }

    public void paint(Graphics g) {
        int x = originX + paddingLeft + 2;
        int width = maxOffset - x - paddingRight - 2;
        int y = originY + paddingTop;
        g.setFont(labelFont);
        g.setColor(0);
        g.drawString(RosterView.ellipsize(labelFont, width, label), x, y, Graphics.TOP | Graphics.LEFT);
        y += labelFont.getHeight() + 1;
        int boxHeight = font.getHeight() + 5;
        g.setColor(16777215);
        g.fillRect(x, y, width, boxHeight);
        g.setColor(connected ? 16750848 : 0xCECECE);
        g.drawRect(x, y, width, boxHeight);
        if (connected) {
            g.drawRect(x + 1, y + 1, width - 2, boxHeight - 2);
        }
        String shown = text;
        if ((constraints & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer(text.length());
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        g.setFont(font);
        g.setColor(0);
        g.drawString(RosterView.ellipsize(font, width - 6, shown), x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
    }
}
