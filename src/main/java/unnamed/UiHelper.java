package unnamed;

import javax.microedition.lcdui.Canvas;

import room.GLWorld;

/**
 * The menu's names for Game, and the invite check and key copy.
 */
public class UiHelper extends Game {
    public static int gap = 2;
    public static int lineHeight = fontHeight + 4;

    public static void attach(Canvas canvas, boolean fullScreen) {
        setCanvas(canvas, fullScreen);
    }

    // The invite answer carries the invited number's digits, zero-padded, as its check data.
    public static boolean verify(byte[] data, String digits) {
        byte[] expected = Painter.toBytes(digits);
        if (digits.length() == 0 || expected.length >= data.length || data[expected.length] != 0) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (data[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    // Keeps a copy of the key in its own record store.
    public static void writeData(GLWorld host, byte[] data) {
        Prefs.writeRecord("keycopy", data);
    }
}
