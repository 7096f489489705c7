package unnamed;

import com.nimbuzz.model.roster.Buddy;

/**
 * Told by SessionManager how a connection attempt goes: connected, failed, disconnected, progress
 * steps, and the roster once it has been received.
 */
public interface ConnectionListener {
    void onConnected();

    void onConnectionFailed();

    void onDisconnected(boolean clean);

    void onProgress(int step);

    void onContactsReceived(Buddy[] contacts);
}
