/*
 * Root panel of a menu screen, sized to its canvas, that turns raw key codes into ButtonPanel's
 * direction codes before handleKey sees them. Both the device's arrow codes 1, 6, 2, 5 and the
 * digits 2, 8, 4, 6 map to up, down, left and right. The focus setters all go through
 * setFocusIndex, with -1 meaning no focus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu's root panel, taking the device's raw key codes: the arrows and '2', '4', '6', '8'
 * move, the soft key given by setSoftKey and '5' press.
 */
public class MenuManager extends ButtonPanel {
    private int flags;

    public MenuManager(Canvas canvas) {
        super(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
        this.canvas = canvas;
        this.visible = true;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSoftKey(int key) {
        this.softKey = key;
    }

    public void draw(Graphics g) {
        paint(g);
    }

    public void select(Button button) {
        // indexOf gives -1 for a button this panel does not hold, so selecting it clears the focus
        // just as reset does.
        setFocusIndex(this.items.indexOf(button));
    }

    public int getFocus() {
        return this.focus;
    }

    public void setFocus(int index) {
        setFocusIndex(index);
    }

    public void reset() {
        setFocusIndex(-1);
    }

    public void pressKey(int key) {
        // Example: raw 1 and KEY_NUM2 both become KEY_UP (-1). Any other code, such as the soft
        // key, reaches handleKey unchanged.
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                key = KEY_UP;
                break;
            case 6:
            case Canvas.KEY_NUM8:
                key = KEY_DOWN;
                break;
            case 2:
            case Canvas.KEY_NUM4:
                key = KEY_LEFT;
                break;
            case 5:
            case Canvas.KEY_NUM6:
                key = KEY_RIGHT;
                break;
            default:
                break;
        }
        handleKey(key);
    }

    // A held key moves on; it never presses again.
    public void repeatKey(int key) {
        // The check runs on the raw code, before mapping, so only the soft key and KEY_ENTER are
        // dropped from repeats.
        if (key != this.softKey && key != KEY_ENTER) {
            pressKey(key);
        }
    }
}
