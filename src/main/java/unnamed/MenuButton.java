package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn with its normal image, or its focused one while it has the focus.
 */
public class MenuButton extends ToggleButton {
    protected Image normalImage;
    protected Image focusImage;

    public MenuButton() {
        super(new Rect(0, 0));
    }

    public MenuButton(Rect bounds) {
        super(bounds);
    }

    // The third and fourth images (pressed, disabled) are not drawn by this widget.
    public void setImages(Image normal, Image focus, Image pressed, Image disabled) {
        this.normalImage = normal;
        this.focusImage = focus;
        if (this.width == 0 && normal != null) {
            this.width = normal.getWidth();
            this.height = normal.getHeight();
        }
    }

    public void setBounds(Rect bounds) {
        set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void paint(Graphics g) {
        Image image = this.focused && this.focusImage != null ? this.focusImage : this.normalImage;
        if (image != null) {
            g.drawImage(image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        }
        if (this.focused) {
            g.setColor(255);
            g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        }
    }
}
