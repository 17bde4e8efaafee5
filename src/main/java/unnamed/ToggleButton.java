package unnamed;

/**
 * A widget that can be switched on and off; showing it switches it on. The table's key codes for
 * the arrows, as Painter.mapKey gives them.
 */
public class ToggleButton extends Selectable {
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public boolean active = true;

    public ToggleButton(Rect bounds) {
        super(bounds);
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        this.active = visible || this.active;
    }
}
