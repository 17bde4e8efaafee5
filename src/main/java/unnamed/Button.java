package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menu's button: shown and focusable only while enabled. For the menu, selected follows the
 * focus.
 */
public class Button extends MenuButton {
    public Button(ItemLayout layout) {
        super(layout);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getHeight() {
        return this.height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isActive() {
        return this.focused;
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
        this.selected = focused;
    }

    public void paint(Graphics g) {
        if (this.enabled) {
            super.paint(g);
        }
    }
}
