package unnamed;

/**
 * A seated player as the room's join answer gives it, or the joining user's own entry.
 */
public class PlayerInfo {
    public int seatId;
    public String name = "";
    public int level;
    public int avatar;
    // 4 or more: the seat was full when joining; 1 as entryType: watching.
    public int entryMode;
    public int entryType;
}
