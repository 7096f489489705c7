package unnamed;

/**
 * Repaints the host's canvas in a tight loop on a background thread. start creates a thread only
 * when not already running. The loop ends once stop clears running, or when a newer thread has
 * replaced the stored one.
 */
public class RepaintThread implements Runnable {
    private volatile Thread thread;
    private volatile boolean running;
    private MainController host;

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public RepaintThread(MainController controller) {
        host = controller;
    }

    public void run() {
        Thread thread = Thread.currentThread();
        while (running && this.thread == thread)
            host.getCanvas().repaint();
    }

    public void start() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }
}
