/*
 * The media viewer: shows an image scaled to the screen (ImageScaleThread) or plays a sound with
 * progress bars (ProgressTracker). Its state is read and set through static accessors that take
 * the player, as those two threads call them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Player {

    /** A player is playing; ProgressTracker runs while this is set. */
    private static boolean active;

    private MenuScreen owner;
    private boolean busy;
    private Image sourceImage;
    private Image scaledImage;
    private int position;
    private long bufferedBytes;
    private int bufferedLength;
    private final Object lock = new Object();
    private final Meter meter = new Meter();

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

        /** Shows the bar full. GAP [media] */
        public void finish() {
            value = maxValue;
        }
    }

    // ---- image role (ImageScaleThread)

    public static void setBusy(Player p, boolean busy) {
        p.busy = busy;
    }

    /** The space the image may take. GAP [media] */
    public static int getMaxHeight() {
        return MenuScreen.screenWidth;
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

    /** Shows the scaled image. GAP [media] */
    public void reset() {
        busy = false;
    }

    // ---- sound role (ProgressTracker)

    public static boolean isActive() {
        return active;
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

    /** Reads more of the sound into the buffer. GAP [media] */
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
