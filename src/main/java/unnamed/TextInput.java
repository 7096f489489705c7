/*
 * The controller's text input: a platform TextBox with Ok and Cancel. Ok hands the text to the
 * listener (AlertListener.onTextEntered), which dismisses the input when done; Cancel goes back
 * to the canvas at once.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInput extends TextBox implements javax.microedition.lcdui.CommandListener {

    private final AlertListener listener;

    /**
     * maxSize below 1 allows 1000 characters; constraints are lcdui TextField constants.
     */
    public TextInput(String title, String text, int maxSize, int constraints, AlertListener listener) {
        super(title, null, maxSize > 0 ? maxSize : 1000, constraints);
        if (text != null) {
            setString(text.length() > getMaxSize() ? text.substring(0, getMaxSize()) : text);
        }
        this.listener = listener;
        addCommand(new Command(AppController.getString((short) 60), Command.OK, 1));
        addCommand(new Command(AppController.getString((short) 14), Command.CANCEL, 2));
        setCommandListener(this);
    }

    /**
     * Any command but a CANCEL one counts as Ok.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.CANCEL || listener == null) {
            MainController.getInstance().dismissTextInput();
        } else {
            listener.onTextEntered(getString());
        }
    }
}
