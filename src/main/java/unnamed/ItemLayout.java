package unnamed;

/**
 * The menu's name for Rect.
 */
public class ItemLayout extends Rect {
    public ItemLayout(int x, int y) {
        super(x, y);
    }
}
