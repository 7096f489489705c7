package unnamed;

/**
 * Receives the choices of a menu (MenuItem): the chosen entry, and the slot of a dialog that was
 * confirmed (select key) or dismissed (cancel key).
 */
public interface ItemListener {
    void onItemChosen(MenuItem item);

    void onSelectKey(int slot);

    void onCancelKey(int slot);
}
