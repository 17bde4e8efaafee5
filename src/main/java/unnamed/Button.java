package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menu's button. Enabling selects it and disabling deselects it; it is drawn and takes the
 * focus only while enabled and selected, so of two images at one place only the selected shows.
 */
public class Button extends MenuButton {
    public Button(ItemLayout layout) {
        super(layout);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.selected = enabled;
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

    public boolean canFocus() {
        return super.canFocus() && this.selected;
    }

    public void paint(Graphics g) {
        if (this.enabled && this.selected) {
            super.paint(g);
        }
    }
}
