package unnamed;

/**
 * A screen that asks the controller for text (showTextInput / showInputDialog): the text is
 * handed back when the user confirms it; the screen then calls dismissTextInput / dismissInput.
 */
public interface AlertListener {

    void onTextEntered(String text);
}
