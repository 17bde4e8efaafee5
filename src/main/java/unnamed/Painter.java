package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * Drawing, image sheets, keys and sound for the table. An image sheet holds several PNG images
 * one after another, each behind its length as a two-byte big-endian number.
 */
public class Painter {
    public static GLWorld main;
    public static Prefs settings;

    // Draws the w x h region at (sx, sy) of the image; a region that leaves the image is skipped.
    public static void drawRegion(int x, int y, int w, int h, Image image, int sx, int sy, Graphics g, boolean clip) {
        if (image == null || sx < 0 || sy < 0 || w <= 0 || h <= 0 || sx + w > image.getWidth() || sy + h > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static Image[] loadImages(InputStream in) throws IOException {
        Vector list = new Vector();
        DataInputStream data = new DataInputStream(in);
        try {
            while (true) {
                byte[] bytes = new byte[data.readUnsignedShort()];
                data.readFully(bytes);
                list.addElement(Image.createImage(bytes, 0, bytes.length));
            }
        } catch (EOFException end) {
        } finally {
            data.close();
        }
        Image[] images = new Image[list.size()];
        list.copyInto(images);
        return images;
    }

    // Cuts cols x rows cells of w x h, indexed [column][row].
    public static Image[][] splitGrid(Image image, int w, int h, int cols, int rows) {
        Image[][] cells = new Image[cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                cells[c][r] = Image.createImage(image, c * w, r * h, w, h, 0);
            }
        }
        return cells;
    }

    // Cuts count cells of w x h along the row at y.
    public static Image[] splitStrip(Image image, int w, int h, int count, int y) {
        Image[] cells = new Image[count];
        for (int i = 0; i < count; i++) {
            cells[i] = Image.createImage(image, i * w, y, w, h, 0);
        }
        return cells;
    }

    // The device's raw codes become the table's: arrows, FIRE -5, soft keys -6 and -7.
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case 1:
                return ToggleButton.KEY_UP;
            case 6:
                return ToggleButton.KEY_DOWN;
            case 2:
                return ToggleButton.KEY_LEFT;
            case 5:
                return ToggleButton.KEY_RIGHT;
            case 20:
                return Selectable.KEY_SELECT;
            case 21:
                return -6;
            case 22:
                return -7;
            default:
                return keyCode;
        }
    }

    public static void playSound(int sound) {
        if (main == null || settings == null) {
            return;
        }
        if (settings.vibrate) {
            main.display.vibrate(100);
        } else if (Prefs.soundEnabled) {
            AlertType.INFO.playSound(main.display);
        }
    }

    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            return text.getBytes();
        }
    }

    public static String fromBytes(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, "UTF-8");
        } catch (IOException e) {
            return new String(bytes, offset, length);
        }
    }
}
