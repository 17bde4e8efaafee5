package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The table's root panel: the panels of one screen, one of which holds the keys.
 */
public class UiManager extends ButtonPanel {
    public UiManager(Canvas canvas) {
        super(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
        this.canvas = canvas;
        this.visible = true;
    }

    public void draw(Graphics g) {
        paint(g);
    }

    // The panel that holds the keys; the first one until another asks for them.
    public Selectable getFocused() {
        if (this.focus < 0 && this.items.size() > 0) {
            setFocusIndex(0);
        }
        return getFocusedItem();
    }
}
