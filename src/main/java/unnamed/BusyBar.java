package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The status line shown while slow work runs.
 */
public class BusyBar {
    private String text;
    private boolean shown;

    public void show(String text) {
        this.text = text;
        this.shown = true;
    }

    public void hide() {
        this.shown = false;
    }

    // Drawn along the bottom of the given area.
    public void draw(Graphics g, int x, int y, int w, int h) {
        if (!this.shown) {
            return;
        }
        int top = y + h - UiHelper.lineHeight * 3;
        g.setColor(0xffffe0);
        g.fillRect(x + 4, top, w - 8, UiHelper.lineHeight);
        g.setColor(0);
        g.drawRect(x + 4, top, w - 9, UiHelper.lineHeight);
        g.drawString(this.text, x + w / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
    }
}
