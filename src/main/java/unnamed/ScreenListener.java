package unnamed;

/**
 * What widgets and dialogs call on the screen that owns them.
 */
public interface ScreenListener {
    // An item was pressed with the given key.
    void onItemSelected(Object item, int key);

    // An item took (true) or lost (false) the focus.
    void onItemToggled(Object item, boolean focused);

    // A dialog closed with the given button (31 first, 30 second).
    void onNetEvent(int button, int dialogId);
}
