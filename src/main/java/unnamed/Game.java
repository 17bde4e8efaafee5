package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The screens' shared font and canvas set-up.
 */
public class Game {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();

    // Full-screen mode hands the soft keys to the canvas.
    public static void setCanvas(Canvas canvas, boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
    }
}
