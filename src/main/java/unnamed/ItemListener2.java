package unnamed;

/**
 * Receives the answer to a dialog opened through the controller's show and notify methods, with
 * the dialog's id: cancelled, closed, or confirmed.
 */
public interface ItemListener2 {
    void onCaretMoved(int id);

    void onFocusChanged(int id);

    void onCountChanged(int id);
}
