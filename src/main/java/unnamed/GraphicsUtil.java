package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static delegate to Assets under the names MainScreen uses: images and the title bar.
 */
public class GraphicsUtil {

    public static Image loadImage(String name) {
        return Assets.loadImage(name);
    }

    public static void fillHeader(Graphics g, int x, int y, int w, int h) {
        Assets.fillHeader(g, x, y, w, h);
    }
}
