/*
 * Saves a screenshot on its own thread: encodes the image and writes it to the path from the
 * settings, then tells the canvas how it went.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageSaveThread extends Thread {

    private final GameCanvas canvas;
    private final String path;
    private final Image image;
    private final int amount;
    private final boolean notify;

    public ImageSaveThread(GameCanvas canvas, String path, Image image, int amount, boolean notify) {
        this.canvas = canvas;
        this.path = path;
        this.image = image;
        this.amount = amount;
        this.notify = notify;
    }

    /** GAP [media] */
    public void run() {
    }
}
