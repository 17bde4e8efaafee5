package unnamed;

/**
 * One of the four places at the table, by local index.
 */
public class Seat {
    public int seatId;
    public String name = "";
    public PlayerInfo info;
    public int level;
    public int score;
    public int avatar;
    // 0 none, 1 playing, 2 ready, 4 away.
    public int state;
    public int lastStatus;
    public String scoreText = "";
    public int handShown;
    public int cardCount;
    public int tricks;

    public void reset() {
        this.state = 0;
        this.lastStatus = 0;
        this.handShown = 0;
        resetHand();
    }

    public void resetHand() {
        this.tricks = 0;
    }
}
