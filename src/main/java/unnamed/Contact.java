/*
 * Abstract titled entry with a visibility flag and an enabled flag. Its Navigation context exists
 * only after initContext is called, so getContext returns null before that.
 */
package unnamed;

public abstract class Contact {
    private Navigation contact;
    private boolean visible;
    public boolean enabled;
    public String title;

    public void initContext() {
        contact = new Navigation(this);
    }

    public Contact(String s) {
        title = s;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    public Navigation getContext() {
        return contact;
    }
}
