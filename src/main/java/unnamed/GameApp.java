package unnamed;

import room.GLWorld;

/**
 * The room: logs in, gets the account and the match, seats the user at the one table and takes
 * the replies no screen handles (account, login, match, join, chat).
 */
public class GameApp implements GameCallback, ActionListener {
    // Room packets; the stand-in server's file gives their layouts.
    public static final int ACCOUNT_REPLY = 1;
    public static final int LOGIN = 2;
    public static final int LOGIN_REPLY = 3;
    public static final int MATCH = 4;
    public static final int MATCH_REPLY = 5;
    public static final int JOIN = 6;
    public static final int JOIN_REPLY = 7;
    public static final int CHAT = 8;
    public static final int NOTICE = 9;
    public static final int CHAT_JOIN = 10;
    public static final int CHAT_JOINED = 11;
    private GLWorld world;
    public Connection connection;
    // 9: no account state yet, 0: no session key yet, -1: in the menu.
    public int state = -1;
    public boolean spectating;
    public boolean rejoining;
    public boolean inChatRoom;
    public int mySeat;
    public PlayerInfo[] players = new PlayerInfo[4];
    public String userName;
    public Packet roomPacket;
    public BridgeCanvas gameScreen;

    public GameApp(GLWorld world) {
        this.world = world;
    }

    // Sends a request whose answer comes back to the room; false when the server can't be reached.
    public boolean request(Packet packet) {
        if (this.world.connection == null) {
            this.world.createConnection();
        }
        this.connection.connect(this);
        if (this.connection.send(packet, -1)) {
            return true;
        }
        GameUtils.busyBar.hide();
        return false;
    }

    public void begin() {
        new TaskThread(this, 1, null).start();
    }

    public void runTask(int operation, Object param) {
        Packet packet = new Packet(48);
        packet.putInt(0, LOGIN);
        packet.putInt(4, 40);
        packet.putInt(8, this.state);
        packet.putString(12, account());
        if (GameUtils.prefs.sessionKey != null) {
            packet.put(32, GameUtils.prefs.sessionKey, Math.min(16, GameUtils.prefs.sessionKey.length));
        }
        GameUtils.showStatus("正在登录…");
        if (!request(packet)) {
            new AlertDialog().show("提示", "无法连接服务器，请检查网络后重试。", this.world.menu, 5, "退出", "重试");
        }
    }

    public void enter() {
        this.world.menu.resume();
    }

    public void enterRoom() {
        join(0);
    }

    // Joins the match whose room id Prefs holds.
    public void login(boolean quiet, boolean match) {
        join(Integer.parseInt(GameUtils.prefs.getRoomId()));
    }

    private void join(int roomId) {
        Packet packet = new Packet(32);
        packet.putInt(0, JOIN);
        packet.putInt(4, 24);
        packet.putString(8, account());
        packet.putInt(28, roomId);
        if (!request(packet)) {
            GameUtils.showAlert("提示", "无法连接服务器，请稍候再试。");
        }
    }

    private String account() {
        return GameUtils.prefs.getAccount() == null ? "" : GameUtils.prefs.getAccount();
    }

    // Leaving the table frees the seat; a second leave after the table's own does no harm.
    public void returnToLobby() {
        this.gameScreen.sendLeave();
        this.connection.connect(this);
        this.world.menu.resume();
    }

    public void showUserInfo(boolean full) {
        Seat me = this.gameScreen.seats[3];
        new AlertBox().showInfo("用户信息", "用户名：" + this.userName + "\n等级：" + me.level + "\n积分：" + me.score);
    }

    public void setChatActive(boolean active) {
        Packet packet = new Packet(12);
        packet.putInt(0, CHAT_JOIN);
        packet.putInt(4, 4);
        packet.putInt(8, active ? 1 : 0);
        this.connection.send(packet, -1);
    }

    public void sendChat(String text) {
        byte[] bytes = Painter.toBytes(text);
        Packet packet = new Packet(12 + bytes.length);
        packet.putInt(0, CHAT);
        packet.putInt(4, 4 + bytes.length);
        packet.putInt(8, bytes.length);
        packet.put(12, bytes, bytes.length);
        this.connection.send(packet, -1);
    }

    public boolean dispatchPacket(int type, Packet packet) {
        switch (type) {
            case ACCOUNT_REPLY:
                GameUtils.prefs.setAccount(packet.getString(8));
                GameUtils.busyBar.hide();
                enterRoom();
                break;
            case LOGIN_REPLY:
                onLogin(packet);
                break;
            case MATCH_REPLY:
                GameUtils.prefs.setRoomId(String.valueOf(packet.getInt(8)));
                GameUtils.busyBar.hide();
                this.world.menu.repaint();
                break;
            case JOIN_REPLY:
                onJoin(packet);
                break;
            case CHAT:
                if (this.gameScreen != null && this.gameScreen.chatDialog != null) {
                    this.gameScreen.chatDialog.add(packet.getString(8), Painter.fromBytes(packet.data, 32, packet.getInt(28)));
                    this.gameScreen.onTimerEvent(1);
                }
                break;
            case CHAT_JOINED:
                this.inChatRoom = packet.getInt(8) == 1;
                break;
            default:
                return true;
        }
        return false;
    }

    // Login answer: account state at 8, session key 12 and public key 28 (16 bytes each), the
    // exit screen's picture behind its length at 44.
    private void onLogin(Packet packet) {
        Prefs prefs = GameUtils.prefs;
        prefs.accountState = packet.getInt(8);
        prefs.sessionKey = packet.bytesAt(12, 16);
        prefs.publicKey = packet.bytesAt(28, 16);
        prefs.splashData = packet.bytesAt(48, packet.getInt(44));
        prefs.save();
        enter();
    }

    // Join answer: my seat at 8, watching at 12, rejoining at 16, the room text behind its length
    // at 20, and from 64 four 32-byte players in real seat order (seat, name, level, avatar).
    private void onJoin(Packet packet) {
        GameUtils.busyBar.hide();
        this.mySeat = packet.getInt(8);
        this.spectating = packet.getInt(12) == 1;
        this.rejoining = packet.getInt(16) == 1;
        this.userName = account();
        this.roomPacket = packet;
        // Local seat 3 is the user's; the others follow in playing order.
        for (int local = 0; local < 4; local++) {
            int offset = 64 + 32 * ((this.mySeat + local + 1) % 4);
            PlayerInfo info = new PlayerInfo();
            info.seatId = packet.getInt(offset);
            info.name = packet.getString(offset + 4);
            info.level = packet.getInt(offset + 24);
            info.avatar = packet.getInt(offset + 28);
            this.players[local] = info;
        }
        PlayerInfo me = new PlayerInfo();
        me.name = this.userName;
        me.entryType = this.spectating ? 1 : 0;
        if (this.gameScreen == null) {
            this.gameScreen = new BridgeCanvas(this.world, this);
        }
        this.connection.connect(this.gameScreen);
        this.gameScreen.joinRoom(me);
        this.world.display.setCurrent(this.gameScreen);
    }

    public void onError(int code, String message) {
    }

    public void update(long now) {
    }

    public void showDisconnected() {
    }

    public void onIdle(int flags, long timestamp) {
    }
}
