package unnamed;

/**
 * Receives a text message for the canvas.
 */
public interface InputHandler {
    void onMessage(String message, String descr);
}
