package unnamed;

/**
 * Marks a screen that reads the device's raw key codes itself.
 */
public interface KeyHandler {
}
