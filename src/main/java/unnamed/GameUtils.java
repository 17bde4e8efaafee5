/*
 * Gives the menu static handles on the shared host, preferences, connection and busy bar, thin
 * wrappers over Painter's image loading and slicing, and fixed-size drawing of the backdrop, title
 * bar, fields and buttons. The static fields must be set before the helpers that read them run.
 * showStatus and showWaiting read host.display, and isNetworkReady reads packetSender and host.
 * Prefs.init fills prefs. Status text goes into busyBar, and the current canvas is repainted so
 * the bar shows.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * The menu's names for Painter, and the menu's own drawing and status helpers.
 */
public class GameUtils extends Painter {
    public static GLWorld host;
    public static Prefs prefs;
    /**
     * When this is null, isNetworkReady calls host.createConnection and then calls open on this
     * field, so that call has to leave it set or open throws.
     */
    public static Connection packetSender;
    public static BusyBar busyBar = new BusyBar();
    public static Image cursorImage;
    public static Image arrowImage;
    public static Image checkImage;
    public static Image frameImage;

    public static void drawTabs(int x, int y, int w, int h, Image image, int sx, int sy, Graphics g, boolean clip) {
        drawRegion(x, y, w, h, image, sx, sy, g, clip);
    }

    public static Image[] loadImageSheet(InputStream in) throws IOException {
        return loadImages(in);
    }

    // One image of a sheet, or null when the sheet can't be read.
    public static Image loadImage(InputStream in, int index) {
        try {
            // The whole sheet is read even for one image. An index past its end throws, and so
            // does a read error, and both are caught, so the caller gets null either way.
            return loadImages(in)[index];
        } catch (Exception e) {
            return null;
        }
    }

    public static Image[][] sliceFrames(Image image, int w, int h, int cols, int rows) {
        return splitGrid(image, w, h, cols, rows);
    }

    // Each of cols cells becomes frames images: the cell, then the cell under the overlay.
    public static Image[][] sliceFrames(Image image, int w, int h, int cols, int frames, Image overlay) {
        // Example: cols 3 and frames 2 give six images. Cell c of frame 0 is cut from row 0 of the
        // strip at x = c * w.
        Image[][] cells = new Image[cols][frames];
        for (int c = 0; c < cols; c++) {
            cells[c][0] = Image.createImage(image, c * w, 0, w, h, 0);
            for (int f = 1; f < frames; f++) {
                // A fresh mutable w x h image is painted with the plain cell and then the overlay
                // at its top-left corner. Every frame from 1 up gets the same drawing.
                cells[c][f] = Image.createImage(w, h);
                Graphics g = cells[c][f].getGraphics();
                g.drawImage(cells[c][0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        return cells;
    }

    public static void showStatus(String text) {
        busyBar.show(text);
        // Only a Canvas is repainted. A Form or an alert on the display shows the new status only
        // when it next paints.
        Displayable current = host.display.getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }

    // Shows the status over the screen that waits, which takes the display back.
    public static void showWaiting(String text, Canvas screen) {
        showStatus(text);
        // The status is set before the screen is shown, so its first paint already carries the
        // bar.
        host.display.setCurrent(screen);
    }

    public static void showAlert(String title, String text) {
        new AlertBox().showInfo(title, text);
    }

    public static byte[] copyBytes(byte[] bytes, int offset, int length) {
        // A negative length throws NegativeArraySizeException. An offset plus length past the end
        // of bytes makes arraycopy throw.
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return copy;
    }

    public static boolean isNetworkReady() {
        if (packetSender == null) {
            host.createConnection();
        }
        // The answer is whatever open reports.
        return packetSender.open();
    }

    public static void drawBackdrop(Graphics g) {
        g.setColor(0xe8f0ff);
        // The area is fixed at 176 x 204 pixels, whatever the canvas size.
        g.fillRect(0, 0, 176, 204);
    }

    public static void drawTitle(Graphics g, String title) {
        g.setColor(0x3060a0);
        // The bar is lineHeight + 4 high. The title is centred on x 88, half the 176-pixel width.
        g.fillRect(0, 0, 176, UiHelper.lineHeight + 4);
        g.setColor(0xffffff);
        g.drawString(title, 88, 3, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawInputField(Graphics g, String label, String text, int x, int y) {
        g.setColor(0);
        // Label and text are joined into one string, drawn in black 3 pixels right of and 1 pixel
        // below the box corner.
        g.drawString(label + text, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawInputBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3060a0);
        g.drawRect(x, y, w, h);
    }

    public static void drawButton(Graphics g, String label, int x, int y, int w, int h) {
        g.setColor(0x3060a0);
        g.fillRoundRect(x, y, w, h, 6, 6);
        g.setColor(0xffffff);
        // Example: x 10 and w 60 centre the label on x 40, 2 pixels below the top edge.
        g.drawString(label, x + w / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
    }
}
