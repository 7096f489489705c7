/*
 * The media player: shows an image scaled to the screen (ImageScaleThread) or plays a sound with
 * a progress bar (ProgressTracker). MainController.getAudioPlayer() is the one sound player; a
 * picture viewer makes its own. The two threads read and set the state through the static
 * accessors that take the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class Player {

    /** Bytes of sound per progress step. */
    private static final int BLOCK = 4096;

    /** A player is playing; ProgressTracker runs while this is set. */
    private static boolean active;

    private MenuScreen owner;
    private boolean busy;
    private Image sourceImage;
    private Image scaledImage;
    private int position;
    private long bufferedBytes;
    /** The sound's length in progress steps (at least 1). */
    private int bufferedLength;
    private byte[] sound;
    private javax.microedition.media.Player device;
    private final Object lock = new Object();
    private final Meter meter = new Meter();

    /** The sound player. */
    public Player() {
    }

    /** A viewer of image for owner: the image is scaled on its own thread. */
    public Player(MenuScreen owner, Image image) {
        this.owner = owner;
        this.sourceImage = image;
        new ImageScaleThread(this).start();
    }

    /**
     * The sound player, made once by MainController. The screen capture switches come from the
     * start settings here too: messenger.capture (settings[1], "0" off) and messenger.capture.dir
     * (settings[2]).
     */
    public static Player createAudioPlayer() {
        String on = System.getProperty("messenger.capture");
        if (on != null) {
            AppConfig.settings[1] = on;
        }
        String dir = System.getProperty("messenger.capture.dir");
        if (dir != null) {
            AppConfig.settings[2] = dir;
        }
        return new Player();
    }

    /** The platform plays sound (the MIDP media API is there). */
    public static boolean canPlay() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * A progress bar of the player. The seven get...Gauge accessors all give the one bar, and
     * getGauge returns the bar itself.
     */
    public static class Meter {
        private int maxValue = 100;
        private int value;

        public Meter getGauge() {
            return this;
        }

        public int getMaxValue() {
            return maxValue;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Shows the bar full. */
        public void finish() {
            value = maxValue;
        }
    }

    // ---- image role (ImageScaleThread)

    public static void setBusy(Player p, boolean busy) {
        p.busy = busy;
    }

    /**
     * The height the viewer has for the picture: the screen less the title and soft-key bars (1.5
     * font heights each, MenuScreen.layoutFonts) and the 40 px of the name above the picture
     * (MediaScreen.paintContent), at most the screen's width.
     */
    public static int getMaxHeight() {
        int bar = Assets.getFont(Assets.getFontSizeIndex()).getHeight() * 3 / 2;
        return Math.min(MenuScreen.screenHeight - 2 * bar - 40, MenuScreen.screenWidth);
    }

    public static Image getSourceImage(Player p) {
        return p.sourceImage;
    }

    public static void setScaledImage(Player p, Image image) {
        p.scaledImage = image;
    }

    public static MenuScreen getOwner(Player p) {
        return p.owner;
    }

    /** The scaling is done: the owner repaints with the scaled image. */
    public void reset() {
        busy = false;
        MainController.getInstance().repaintCanvas();
    }

    /** The picture to draw: the scaled one once ready, null while scaling. */
    public Image getImage() {
        return busy ? null : scaledImage;
    }

    // ---- sound role (ProgressTracker)

    public static boolean isActive() {
        return active;
    }

    public boolean isPlaying() {
        return active;
    }

    /** The playback bar. */
    public Meter getMeter() {
        return meter;
    }

    /**
     * Plays data (a sound of MIME type type) through the platform where it can, while a
     * ProgressTracker steps the bar one block at a time.
     */
    public synchronized void play(byte[] data, String type) {
        stop();
        sound = data;
        bufferedBytes = 0;
        bufferedLength = Math.max(1, (data.length + BLOCK - 1) / BLOCK);
        meter.setValue(0);
        active = true;
        try {
            device = Manager.createPlayer(new ByteArrayInputStream(data), type);
            device.start();
        } catch (Throwable e) {
            device = null;
        }
        new ProgressTracker(this).start();
        final byte[] playing = data;
        new Thread() {
            public void run() {
                for (int i = 0; i < bufferedLength && active && sound == playing; i++) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                    synchronized (lock) {
                        bufferedBytes += BLOCK;
                        lock.notify();
                    }
                    MainController.getInstance().repaintCanvas();
                }
                if (sound == playing) {
                    stop();
                }
            }
        }.start();
    }

    /** Stops the sound; the progress thread ends. */
    public synchronized void stop() {
        active = false;
        if (device != null) {
            try {
                device.close();
            } catch (Throwable e) {
            }
            device = null;
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        MainController.getInstance().repaintCanvas();
    }

    public static void setPosition(Player p, int position) {
        p.position = position;
    }

    public static long getBufferedBytes(Player p) {
        return p.bufferedBytes;
    }

    public static int getBufferedLength(Player p) {
        return p.bufferedLength;
    }

    /** The whole sound is held in memory: there is nothing more to read. */
    public static void fillBuffer(Player p) {
    }

    /** Notified once per step of the playback. */
    public static Object getLock(Player p) {
        return p.lock;
    }

    public static Meter getTotalGauge(Player p) {
        return p.meter;
    }

    public static Meter getBufferGauge(Player p) {
        return p.meter;
    }

    public static Meter getPlayGauge(Player p) {
        return p.meter;
    }

    public static Meter getPositionGauge(Player p) {
        return p.meter;
    }

    public static Meter getTimeGauge(Player p) {
        return p.meter;
    }

    public static Meter getEndGauge(Player p) {
        return p.meter;
    }

    public static Meter getDoneGauge(Player p) {
        return p.meter;
    }
}
