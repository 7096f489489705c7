package unnamed;

/**
 * A rectangle on screen used for pointer hit tests. A disabled (not visible) area contains no
 * point. getRight and getBottom are the last pixel inside, so the next area starts at
 * getRight() + 1.
 */
public class HitArea {

    private int x;
    private int y;
    private int width;
    private int height;
    private boolean enabled = true;

    public HitArea() {
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setLeft(int x) {
        setX(x);
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setTop(int y) {
        setY(y);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        setEnabled(visible);
    }

    public int getLeft() {
        return x;
    }

    public int getTop() {
        return y;
    }

    public int getRight() {
        return x + width - 1;
    }

    public int getBottom() {
        return y + height - 1;
    }

    public boolean contains(int px, int py) {
        return enabled && px >= x && px <= getRight() && py >= y && py <= getBottom();
    }
}
