package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The menu's name for AlertBox; the menu hands it its icons.
 */
public class AlertDialog extends AlertBox {
    public static Image iconImage;
    public static Image iconFocus;

    public void showMessage(String title, String text, ScreenListener listener, int dialogId, String label, int buttons) {
        showText(title, text, listener, dialogId, label, buttons);
    }
}
