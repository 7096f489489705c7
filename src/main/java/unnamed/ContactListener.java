package unnamed;

/**
 * Receives the iq stanzas and the other stanzas that SessionManager hands on to the open screen.
 */
public interface ContactListener {
    void handleQuery(Message msg, int messageType);

    void handleStanza(DataEvent stanza);
}
