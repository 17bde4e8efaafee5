package unnamed;

import room.GLWorld;

/**
 * Asks the server for the match to play; the room stores its room id.
 */
public class ServerConnector {
    private GLWorld world;

    public ServerConnector(GLWorld world) {
        this.world = world;
    }

    public void connect() {
        Packet packet = new Packet(28);
        packet.putInt(0, GameApp.MATCH);
        packet.putInt(4, 20);
        packet.putString(8, GameUtils.prefs.getAccount() == null ? "" : GameUtils.prefs.getAccount());
        this.world.roomController.request(packet);
    }
}
