/*
 * Abstract titled entry with a visibility flag and an expanded flag. Its AppController context
 * exists only after initContext is called, so getContext returns null before that.
 */
package unnamed;

public abstract class Contact {
    private AppController context;
    private boolean visible;
    public boolean expanded;
    public String name;

    public void initContext() {
        context = new AppController(this);
    }

    public Contact(String s) {
        name = s;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    public AppController getContext() {
        return context;
    }
}
