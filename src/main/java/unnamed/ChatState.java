/*
 * A chat state (XEP-0085) handed to SessionManager.sendChatState; no caller reads anything from it
 * yet.
 */
package unnamed;

public class ChatState {
}
