/*
 * A full-screen MIDP canvas that forwards key and pointer events to MainController and lets it do
 * all painting. The screen size is kept in static fields, set on construction and on size changes.
 * A capture key press flags the next paint to render into an off-screen image. That image is then
 * shown and handed to an ImageSaveThread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements InputHandler {

    protected static int screenWidth;

    protected static int screenHeight;

    protected MainController listener;

    public int upKeyCode;

    public int rightKeyCode;

    public int downKeyCode;

    public int leftKeyCode;

    public static boolean repaintPending = false;

    public static boolean captureRequested = false;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public GameCanvas(MainController controller) {
        super();
        // Canvas.getKeyCode maps game actions to device-specific key codes, so the arrow codes are
        // looked up once here.
        this.upKeyCode = super.getKeyCode(Canvas.UP);
        this.downKeyCode = super.getKeyCode(Canvas.DOWN);
        this.leftKeyCode = super.getKeyCode(Canvas.LEFT);
        this.rightKeyCode = super.getKeyCode(Canvas.RIGHT);
        // Full-screen mode is switched on before the size is read.
        super.setFullScreenMode(true);
        this.listener = controller;
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
    }

    public void onMessage(String message, String descr) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyPressed(int keyCode) {
        // Either key code requests a capture, but only when settings[1] parses to a non-zero
        // integer, so that setting must hold an integer string.
        if ((keyCode == -10) || (keyCode == Canvas.KEY_NUM9)) {
            if (Integer.parseInt(AppConfig.settings[1]) != 0) {
                captureRequested = true;
                super.repaint();
            }
        }

        if (this.listener != null) {
            this.listener.dispatchKeyPressed(keyCode);
            this.listener.dispatchKeyAction(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        if (this.listener != null) {
            this.listener.dispatchKeyRepeated(keyCode);
        }
    }

    public void paint(Graphics canvasGfx) {
        Graphics screenGfx = null;
        Image capturedImage = null;
        if (repaintPending) {
            repaintPending = false;
        }

        super.setFullScreenMode(true);
        // If creating the off-screen image throws an Error, the capture is dropped and this frame
        // is painted straight to the screen.
        if (captureRequested) {
            try {
                capturedImage = Image.createImage(super.getWidth(), super.getHeight());
                screenGfx = canvasGfx;
                canvasGfx = capturedImage.getGraphics();
            } catch (Error err) {
                captureRequested = false;
            }
        }
        if (this.listener != null) {
            listener.paint(canvasGfx);
        }
        if (capturedImage != null) {
            // The frame painted into the image is copied to the real Graphics at its top-left
            // corner so the display still updates. It is then saved with settings[1] as the
            // amount, and the flag is cleared so only one frame is captured.
            screenGfx.drawImage(capturedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            saveScreenshot(capturedImage,
                    Integer.parseInt(AppConfig.settings[1]));
            captureRequested = false;
        }
    }

    protected void sizeChanged(int newW, int newH) {
        // The new size is applied when the width differs or the height did not shrink, so a pure
        // height reduction at the same width is ignored.
        if (GameCanvas.screenWidth != newW || newH >= GameCanvas.screenHeight) {
            GameCanvas.screenWidth = newW;
            GameCanvas.screenHeight = newH;

            MenuScreen.setScreenSize(newW, newH);

            MenuScreen currentScreen = MainController.getInstance().getActiveScreen();
            if (currentScreen != null) {
                currentScreen.setActive(false);
            }
            MainController.getInstance().repaintCanvas();
            super.repaint();
        }
    }

    protected void pointerDragged(int newX, int newY) {
        if (this.listener != null) {
            this.listener.handlePointerDragged(newX, newY);
        }
    }

    protected void pointerPressed(int newX, int newY) {
        if (this.listener != null) {
            this.listener.handlePointerPressed(newX, newY);
        }
    }

    protected void pointerReleased(int newX, int newY) {
        if (this.listener != null) {
            this.listener.handlePointerReleased(newX, newY);
        }
    }

    /**
     * Saving runs on a newly started ImageSaveThread with the path setting in settings[2], so
     * paint returns without waiting for it.
     */
    public final void saveScreenshot(Image imageSnapshot, int amount) {
        ImageSaveThread saver = new ImageSaveThread(this,
                AppConfig.settings[2],
                imageSnapshot, amount, true);
        saver.start();
        System.gc();
    }
}
