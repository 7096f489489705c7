package unnamed;

/**
 * Receives the choices of a menu (MenuItem): the chosen entry, and the slot of a dialog that was
 * confirmed (select key) or dismissed (cancel key).
 */
public interface ItemListener {
    void showDialog(MenuItem item);

    void onSlotChanged(int slot);

    void onDelayChanged(int slot);
}
