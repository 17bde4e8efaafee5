package unnamed;

/**
 * What the room and the table chat call on the table.
 */
public interface NetworkListener {
    boolean joinRoom(PlayerInfo playerInfo);

    boolean showChatRoom();

    void setReturnVisible(boolean chatOpen);

    void onTimerEvent(int mode);
}
