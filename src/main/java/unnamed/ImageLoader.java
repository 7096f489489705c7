package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static delegate to Assets under the names MenuItem and EntryEditScreen use: menu fonts, menu
 * title bars and month names.
 */
public class ImageLoader {

    public static int defaultFontKind() {
        return Assets.defaultFontKind();
    }

    public static Font loadFont(int sizeIndex) {
        return Assets.loadFont(sizeIndex);
    }

    public static Font loadLabelFont(int sizeIndex) {
        return Assets.loadLabelFont(sizeIndex);
    }

    public static int baselineOf(Font f) {
        return Assets.baselineOf(f);
    }

    public static void drawListBar(Graphics g, int x, int y, int w, int h) {
        Assets.drawListBar(g, x, y, w, h);
    }

    public static void drawHeaderBar(Graphics g, int x, int y, int w, int h) {
        Assets.drawHeaderBar(g, x, y, w, h);
    }

    public static String getMonthName(int month) {
        return Assets.getMonthName(month);
    }
}
