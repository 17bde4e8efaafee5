package unnamed;

/**
 * What the connection calls on the screen it serves.
 */
public interface GameCallback {
    // Returns true when the packet is not handled here, so the room gets it.
    boolean dispatchPacket(int type, Packet packet);

    void onError(int code, String message);

    // Ticked several times a second.
    void update(long now);

    void showDisconnected();

    void onIdle(int flags, long timestamp);
}
