package unnamed;

/**
 * Told by SessionManager that something came in that the user should notice (1 to 3).
 */
public interface ResultListener {
    void notifyIncoming(int kind);
}
