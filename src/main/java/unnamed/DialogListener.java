package unnamed;

/**
 * Receives the answer to a dialog opened through the controller's show and notify methods, with
 * the dialog's id: cancelled, closed, or confirmed.
 */
public interface DialogListener {
    void onDialogCancelled(int id);

    void onDialogClosed(int id);

    void onDialogConfirmed(int id);
}
