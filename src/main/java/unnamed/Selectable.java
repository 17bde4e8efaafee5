package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The root of the widget tree: a box that can be shown, focused and pressed. Its panel moves the
 * focus and tells the listener.
 */
public class Selectable extends Rect {
    // Codes that press the focused item, beside '5' and a root panel's soft key. An item pressed
    // by one of them is taken as chosen, and the menu closes the side items behind it.
    public static final int KEY_SELECT = -5;
    public static final int KEY_ENTER = 10;
    public boolean selected;
    public boolean focused;
    protected boolean visible = true;
    protected boolean enabled = true;
    protected boolean focusable = true;
    // A selectable item flips selected when pressed, as cards do.
    protected boolean selectable = false;
    protected ScreenListener listener;
    protected ButtonPanel parent;

    public Selectable(Rect bounds) {
        super(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isFocusable() {
        return this.focusable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean canFocus() {
        return this.visible && this.enabled && this.focusable;
    }

    // Set by the panel when the focus comes or goes.
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    // Asks the screen that holds this item to paint it again.
    public void refresh() {
        if (this.parent != null) {
            this.parent.refresh();
        }
    }

    public void paint(Graphics g) {
    }
}
