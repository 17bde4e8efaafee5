/*
 * Draws and drives a four-seat contract bridge table on a fixed 240x320 MIDP canvas. Server
 * packets arrive through dispatchPacket, which routes each type code to a handler (deal, bid,
 * contract, card play, hand result, requests, seat status). Each handler updates the shared seat,
 * card, bidding, trick and score arrays, then repaints. Keys and widget events go the other way:
 * they send ready, bid, card, leave and hand-display packets over app.connection. A periodic
 * update call runs the turn countdown, keep-alives and display timeouts, while scheduleTimer
 * chains one java.util.Timer task at a time for the pulse, hand-end and blink animations. Local
 * index 3 is the bottom seat, which holds the player's own cards; seatIndex and seatIdOf convert
 * between server seat ids and local indices.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BridgeCanvas extends Canvas implements GameCallback, NetworkListener, CommandListener, ScreenListener {
    public GameApp app;
    public UiManager uiManager;
    public ButtonPanel actionPanel;
    public ButtonPanel commandPanel;
    public MenuButton[] actionButtons;
    public MenuButton[] toolbarButtons;
    public HandView[] playerHands;
    /**
     * Drawn through drawBanner. It is set after playSelectedCard sends a card and cleared when the
     * next card-play packet arrives.
     */
    public boolean showBanner = false;
    /**
     * While true, every countdown tick also repaints the chat icon area (region 40). applySettings
     * clears it when chat is switched off.
     */
    public boolean turnWarning;
    public int menuMode;
    public MIDlet midlet;
    public Display display;
    /**
     * Static, so the widget and image setup inside initGame runs once per class load rather than
     * once per instance, and later calls only redo the per-game resets.
     */
    private static boolean resourcesLoaded = false;
    /**
     * Avatar boxes for local seats 0..3, built in initGame from seatPos0..seatPos3. paint draws
     * each seat's avatar and its ready or away arrow relative to these.
     */
    private Rect[] seatPositions;
    private Image[][] buttonImages;
    private Image[][] toolbarImages;
    private Image[] arrowImages;
    public boolean chatPrompt;
    public PlayerInfo playerInfo;
    private boolean joined = false;
    public Displayable previousDisplay = null;
    /**
     * Indexed as [local seat][slot]. Each row is the 13 sprites owned by that seat's HandView, so
     * setting a value or visibility here changes what the hand view draws.
     */
    public CardSprite[][] cards;
    /**
     * Top-left corner of the first card of each local seat. Odd seats (top and bottom) lay cards
     * left to right; even seats (left and right) lay them top to bottom.
     */
    private int[][] handPositions;
    /**
     * Two (hand, slot) pairs used by keyPressed to notice a second selected card, so the older
     * selection can be cleared. -1 marks an empty pair.
     */
    private int[][] selectedCards = {{-1, -1}, {-1, -1}};
    public boolean hideHands;
    public boolean loaded;
    private Graphics offscreenGraphics;
    private Image[][] suitImages;
    public boolean menuOpen;
    private Image offscreenImage;
    public boolean timerRunning;
    public Rect[] timerPositions;
    /**
     * Seconds left on the turn countdown. It is reset to 180 by resetTimer, pauseTimer and
     * tickTimer, and reduced by whole seconds in update.
     */
    private int timerSeconds;
    /**
     * Time of the previous update that ran the countdown. Zero means the next update only records
     * a baseline and subtracts nothing.
     */
    private long lastTickTime = 0L;
    /**
     * Milliseconds carried from one update to the next, so time spent between calls still adds up
     * to whole seconds.
     */
    private long tickRemainder = 0L;
    /**
     * Guards the countdown fields, which are changed both from update and from the packet and key
     * handlers.
     */
    private Object timerLock;
    private Command okCommand = null;
    private Command cancelCommand = null;
    public Seat[] seats;
    public int handNumber;
    /**
     * Bidding grid cursor. Values 0..34 are level cells (row = level - 1, column = strain), 35..37
     * are the three option buttons, and 38 is the confirm bar.
     */
    private int cursorIndex;
    /**
     * Grid choice waiting for confirmation, or -1 when none. keyPressed toggles it and only sends
     * it once the cursor is on 38.
     */
    private int pendingBid = -1;
    /**
     * Local index of the seat that opens the auction. onContract and onHandResult overwrite it
     * with the declarer's local index, which paint, currentActor and the score rows then read.
     */
    private int leadSeat = -1;
    /**
     * Auction record. Entry 0 holds the starting seat, and entries 1..59 hold bids in order with
     * [code, strain]. -1 in the code column marks a free entry.
     */
    private int[][] bidHistory = new int[60][2];
    private boolean showBidHistory;
    /**
     * Which board paint shows: 1 is the bidding grid for the player's own turn, 2 is the contract
     * board and table cards, and 0 is neither.
     */
    private int phase;
    /**
     * Level of the highest bid so far, 1..7, or -1 before any bid. Together with bidSuit it gives
     * the lowest legal grid cell, (bidLevel - 1) * 5 + bidSuit + 1.
     */
    private int bidLevel;
    private Form settingsForm;
    private ChoiceGroup settingsChoices;
    private long lastSyncTime;
    private int dealer;
    /**
     * Server seat id taken from the deal packet. The auction opens at the seat after it, and paint
     * derives the wind image index from it.
     */
    private int bidderSeat;
    private int lastCardNumber;
    /**
     * Local index of the seat to act. During play it can be the dummy's seat, which currentActor
     * maps to the declarer.
     */
    private int currentPlayer;
    /**
     * Local seat of the last level bid. onBid compares it with the passer's seat when deciding
     * whether the option buttons stay enabled.
     */
    private int leader;
    /**
     * Table state: 1 waits for ready, 5 is the auction and 7 is card play. setGameState switches
     * it and sets up the countdown and pulse for each state.
     */
    private int gameState;
    /**
     * Local seat whose countdown box drawTimer fills. Values outside 0..3 suppress the drawing and
     * make region 30 repaint nothing.
     */
    private int activeTimer;
    private boolean timerStopped;
    /**
     * Local index of the dummy, (declarer + 2) % 4, or -1 while state 1 is active.
     */
    private int partnerSeat;
    private boolean doubled;
    private boolean redoubled;
    private int bidSuit;
    private int extraCount;
    /**
     * Last played card as suit * 13 + rank, which is the value removePlayedCard looks for among
     * the sprites.
     */
    private int lastCard;
    /**
     * Suit of the card that opened the current trick. It is checked against the follower's card in
     * playSelectedCard and hasSuitCard.
     */
    private int ledSuit;
    private int trickLeader;
    /**
     * Tricks per side. resetTable sets both to -1 before a contract, and paint draws a negative
     * count as 0.
     */
    private int tricksNS;
    private int tricksEW;
    private int firstPlayer;
    private int trickNumber;
    private int cardsPlayed;
    /**
     * Number of card-play packets handled in the current hand. playCount / 4 is the count of
     * finished tricks, used to hide cards in hands whose values are not known.
     */
    private int playCount;
    private boolean cardSent;
    /**
     * Cards on the table for the current trick as [rank, suit] per local seat, with -1 for none.
     */
    private int[][] tableCards = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    /**
     * Copy of the table cards taken when a trick completes, shown again by toolbar button 2.
     */
    private int[][] lastTrick = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    /**
     * Where each local seat's table card is drawn, for both the current and the last trick.
     */
    private int[][] trickPositions;
    private Image[] playerIcons;
    private int[][] labelPositions;
    private boolean showLastTrick;
    /**
     * Time the last trick completed. Zero means no hide is pending. update hides the table one
     * second later.
     */
    private long pendingSince;
    /**
     * Time the last-trick overlay was opened by hand. Zero means it was not. update closes it
     * after two seconds.
     */
    private long lastTrickShownAt;
    /**
     * True while another seat is to act; paint then animates a frame of images[23] instead of the
     * numeric countdown. runPulseTick keeps rescheduling while it stays set.
     */
    private boolean pulsing;
    /**
     * Source x offset of the pulse frame: 0, 20, 40, 60 or 80, advanced by runPulseTick.
     */
    private int blinkPhase;
    /**
     * Runs only one animation chain at a time, because scheduleTimer cancels and replaces it. The
     * run methods set it to null when their chain ends.
     */
    private Timer timer = new Timer();
    private boolean showTableCards = true;
    private boolean hintEnabled = true;
    private int[] columnX;
    /**
     * Number of stored bids used to pick which window of at most eight bids paint shows. Up and
     * down keys move it by four.
     */
    private int scrollPos;
    /**
     * Total of stored bids at the last onBid, the upper limit for scrollPos.
     */
    private int historyCount;
    /**
     * Bid-history browsing mode, toggled by soft keys. While set, runBlinkTick keeps firing every
     * 400 ms and arrows scroll the history.
     */
    private boolean historyMode;
    private boolean blinkVisible;
    /**
     * Score history, 60 rows by 8 columns: declarer seat, level (-2 for a carried-over total, -3
     * for a hand with no contract), strain, tricks over or under the contract, own score, opposing
     * score, doubled flag, redoubled flag. -1 in column 0 marks an empty row.
     */
    private int[][] scoreRows;
    private boolean showHistory;
    /**
     * Request type from the last onRequest packet. It is echoed in the agree or refuse reply that
     * onNetEvent sends for dialog 6.
     */
    private int messageType;
    private long requestTime;
    private boolean loadingHistory;
    /**
     * Scroll position of the score table. paint starts at row scrollOffset - 4 once it exceeds 4,
     * so the last four rows up to it are shown.
     */
    private int scrollOffset;
    private boolean roundStarted;
    private boolean bidAllowed;
    private boolean doubleAllowed;
    private boolean resetFlag;
    public boolean chatReady;
    public ChatDialog chatDialog;
    private boolean chatOpen;
    public Displayable returnDisplay;
    /**
     * Number of filled score rows, the limit for scrolling the score table down.
     */
    private int visibleCount;
    /**
     * Labels for toolbar buttons 2, 3 and 4. paint picks one with tabSelected - 2.
     */
    private String[] tabNames = {"上轮出牌", "叫牌纪录", "结果纪录"};
    /**
     * Index of the focused toolbar button (2..4) whose label is shown, or 0 for none.
     */
    private int tabSelected;
    /**
     * Update calls left before the tab label is cleared. keyPressed sets it to 2, update counts it
     * down, and at -1 it stays there and keeps refreshing the label area.
     */
    private int tabHoldFrames;
    private Font font;
    private int tabWidth;
    /**
     * Box for the history-loading message as x, y, width, height, centered horizontally by the
     * constructor.
     */
    private int[] waitBox;
    /**
     * Size of one card cell in pixels. It is static because it sets the card-sheet offsets used by
     * paint and the card bounds in initGame.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int cellGap;
    private int buttonHeight;
    private int[] seatPos0 = {0, 0};
    private int[] seatPos1 = {0, 0};
    private int[] seatPos2 = {0, 0};
    private int[] seatPos3 = {0, 0};
    private int actionX;
    private int actionY;
    private int suitWidth;
    private int suitHeight;
    private int actionSpacing;
    private int toolbarSize;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int cardHeight;
    private int tabX;
    private int tabY;
    /**
     * One (x, y) per cursor index 0..38: seven rows of five level cells 34 pixels apart, then the
     * three option buttons and the confirm bar.
     */
    private int[][] gridPositions = {{36, 43}, {70, 43}, {104, 43}, {138, 43}, {172, 43}, {36, 57}, {70, 57}, {104, 57},
            {138, 57}, {172, 57}, {36, 71}, {70, 71}, {104, 71}, {138, 71}, {172, 71}, {36, 85}, {70, 85}, {104, 85},
            {138, 85}, {172, 85}, {36, 99}, {70, 99}, {104, 99}, {138, 99}, {172, 99}, {36, 113}, {70, 113}, {104, 113},
            {138, 113}, {172, 113}, {36, 127}, {70, 127}, {104, 127}, {138, 127}, {172, 127}, {36, 141}, {93, 141},
            {150, 141}, {36, 155}};
    /**
     * Shared image list from loadResources. paint addresses sheets by fixed index, such as 14 for
     * digits, 21 for strains and 3 for card faces.
     */
    public static Image[] images;
    public static int backgroundColor = 6528512;

    /**
     * Sets every layout number before initGame runs, because initGame reads handPositions,
     * seatPos0..3, panel and action coordinates when it builds the widgets. The loading box is
     * centered by width: with a text width of 100 the box is 112 wide at x = (240 - 100 - 12) / 2
     * = 64.
     */
    public BridgeCanvas(MIDlet midlet, GameApp app) {
        this.waitBox = new int[4];
        int textWidth = Game.font.stringWidth("正在接收历史数据..");
        this.waitBox[0] = (240 - textWidth - 12) / 2;
        this.waitBox[1] = 146;
        this.waitBox[2] = textWidth + 12;
        this.waitBox[3] = 28;
        cellWidth = 14;
        cellHeight = 20;
        cellGap = 3;
        this.buttonHeight = 20;
        this.actionX = 166;
        this.actionY = 252;
        this.actionSpacing = 23;
        this.toolbarSize = 20;
        this.panelX = 95;
        this.panelY = 181;
        this.panelWidth = 49;
        this.panelHeight = 25;
        this.seatPos0[0] = 2;
        this.seatPos0[1] = 126;
        this.seatPos1[0] = 105;
        this.seatPos1[1] = 0;
        this.seatPos2[0] = 212;
        this.seatPos2[1] = 126;
        this.seatPos3[0] = 102;
        this.seatPos3[1] = 250;
        // The tab label is sized to the first label, right-aligned with a 12-pixel margin, and
        // placed one font line plus 3 pixels above the action row at y 252.
        this.tabWidth = Game.font.stringWidth(this.tabNames[0]);
        this.tabX = 240 - this.tabWidth - 12;
        this.tabY = this.actionY - Game.fontHeight - 3;
        this.handPositions = new int[4][2];
        this.handPositions[0][0] = 28;
        this.handPositions[0][1] = 52;
        this.handPositions[1][0] = 23;
        this.handPositions[1][1] = 29;
        this.handPositions[2][0] = 185;
        this.handPositions[2][1] = 52;
        this.handPositions[3][0] = 23;
        this.handPositions[3][1] = 230;
        this.trickPositions = new int[4][2];
        this.trickPositions[0][0] = 52;
        this.trickPositions[0][1] = 123;
        this.trickPositions[1][0] = 120;
        this.trickPositions[1][1] = 65;
        this.trickPositions[2][0] = 170;
        this.trickPositions[2][1] = 123;
        this.trickPositions[3][0] = 112;
        this.trickPositions[3][1] = 208;
        this.labelPositions = new int[4][2];
        this.labelPositions[0][0] = 5;
        this.labelPositions[0][1] = 108;
        this.labelPositions[1][0] = 83;
        this.labelPositions[1][1] = 1;
        this.labelPositions[2][0] = 216;
        this.labelPositions[2][1] = 108;
        this.labelPositions[3][0] = 82;
        this.labelPositions[3][1] = 250;
        this.columnX = new int[4];
        this.columnX[0] = 23;
        this.columnX[1] = 70;
        this.columnX[2] = 117;
        this.columnX[3] = 164;
        this.app = app;
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        this.playerHands = new HandView[4];
        this.timerLock = new Object();
        this.timerPositions = new Rect[4];
        this.seats = new Seat[4];
        for (int i = 0; i < this.seats.length; i++) {
            this.seats[i] = new Seat();
        }
        this.phase = 0;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        // Game.setCanvas is called before initGame, so the game helpers already refer to this
        // canvas while the widgets are being built.
        Game.setCanvas(this, true);
        initGame();
    }

    /**
     * Repaints everything in layers: background, avatars, UI widgets, countdown or pulse, the
     * board for the current phase, then the overlays for the last trick, bid history, score
     * history, menu hint, tab label and chat icon. Later layers draw over earlier ones, and the
     * loading message stops the paint after the avatars.
     */
    @Override
    public void paint(Graphics g) {
        // The full-screen fill clears what was drawn before, which is why partial repaints from
        // repaintRegion still get a correct background.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            Painter.drawRegion(this.seatPositions[i].x, this.seatPositions[i].y, this.cardHeight, this.cardHeight, images[25], this.seats[i].avatar % 2, 0, g, true);
            g.drawImage(this.playerIcons[i], this.labelPositions[seatIndex(i)][0], this.labelPositions[seatIndex(i)][1], 20);
            // Seat state 2 is set by onPlayerReady and draws arrow 0 under the avatar; state 4
            // comes from onPlayersAway and draws arrow 1.
            if (this.seats[i].state == 2) {
                g.drawImage(this.arrowImages[0], this.seatPositions[i].x - 2, this.seatPositions[i].y + this.cardHeight - 6, 20);
            } else if (this.seats[i].state == 4) {
                g.drawImage(this.arrowImages[1], this.seatPositions[i].x - 2, this.seatPositions[i].y + this.cardHeight - 6, 20);
            }
        }
        // While history is being received only the avatars and the waiting box are drawn.
        // onHistory clears the flag and repaints.
        if (this.loadingHistory) {
            g.setColor(14737648);
            g.fillRect(this.waitBox[0], this.waitBox[1], this.waitBox[2], this.waitBox[3]);
            g.setColor(0);
            g.drawString("正在接收历史数据..", this.waitBox[0] + 6, this.waitBox[1] + 2, 20);
            return;
        }
        if (this.uiManager != null) {
            this.uiManager.draw(g);
        }
        // The pulse replaces the number while someone other than the player acts. For example,
        // when the dummy is to play and the player is declarer, currentActor returns 3 and the
        // countdown digits are shown instead.
        if (this.pulsing && currentActor() != 3) {
            Painter.drawRegion(this.timerPositions[this.currentPlayer].x, this.timerPositions[this.currentPlayer].y, 20, 20, images[23], this.blinkPhase, 0, g, true);
        } else if (this.timerRunning) {
            drawTimer(g);
        }
        if (this.showBanner) {
            drawBanner(g);
        }
        int offsetX = 6;
        int offsetY = 20;
        int gridLeft = 30;
        int gridTop = 23;
        int cellH = 12;
        int cellW = 32;
        int optionWidth = 54;
        int optionY = 141;
        int confirmY = 155;
        int historyX = 16;
        int historyY = 175;
        int gapX = 2;
        int gapY = 2;
        switch (this.phase) {
            case 1:
                // Bidding grid: 7 levels x 5 strains, then pass/double/redouble and confirm
                if (!this.app.spectating) {
                    // The grid origin after the 6/20 offset is (36, 43), the first gridPositions
                    // entry. Cells are 32x12 with 2-pixel gaps, so column c starts at bx + 34c and
                    // row r at by + 14r. The option row at y 141 and the confirm bar at y 155
                    // match the last four entries of gridPositions.
                    g.drawImage(images[1], gridLeft, gridTop, 20);
                    int bx = gridLeft + offsetX;
                    int by = gridTop + offsetY;
                    // images[17] covers an option button that cannot be chosen now: button 35 when
                    // bidAllowed is false and button 36 when doubleAllowed is false.
                    if (!this.bidAllowed) {
                        g.drawImage(images[17], bx, optionY, 20);
                    }
                    if (!this.doubleAllowed) {
                        g.drawImage(images[17], bx + optionWidth + 3, optionY, 20);
                    }
                    // Shades every cell at or below the current highest bid. With bidLevel 2 and
                    // bidSuit 1, row 0 is filled and row 1 gets columns 0 and 1, seven cells
                    // (indices 0..6), leaving 7 as the first legal bid.
                    switch (this.bidLevel) {
                        case 1:
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            break;
                        case 2:
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + cellH + gapY, 20);
                            }
                            break;
                        case 3:
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + cellH + gapY, 20);
                            }
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 2, 20);
                            }
                            break;
                        case 4:
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + cellH + gapY, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 2, 20);
                            }
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 3, 20);
                            }
                            break;
                        case 5:
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + cellH + gapY, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 2, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 3, 20);
                            }
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 4, 20);
                            }
                            break;
                        case 6:
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + cellH + gapY, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 2, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 3, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 4, 20);
                            }
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 5, 20);
                            }
                            break;
                        case 7:
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + cellH + gapY, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 2, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 3, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 4, 20);
                            }
                            for (int col = 0; col < 5; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 5, 20);
                            }
                            for (int col = 0; col <= this.bidSuit; col++) {
                                g.drawImage(images[16], bx + col * cellW + col * gapX, by + (cellH + gapY) * 6, 20);
                            }
                            break;
                        default:
                            break;
                    }
                    g.setColor(255);
                    // The cursor cell is framed twice, at full size and inset by one pixel. Index
                    // 12 is column 2, row 2, so the frame starts at bx + 68, by + 28.
                    if (this.cursorIndex < 35) {
                        g.drawRect(bx + 1 + this.cursorIndex % 5 * cellW + this.cursorIndex % 5 * gapX,
                                (this.cursorIndex >= 5 ? this.cursorIndex / 5 : 0) * cellH + by + 1 + (this.cursorIndex >= 5 ? this.cursorIndex / 5 : 0) * gapY, cellW - 2,
                                cellH - 2);
                        g.drawRect(bx + this.cursorIndex % 5 * cellW + this.cursorIndex % 5 * gapX,
                                (this.cursorIndex >= 5 ? this.cursorIndex / 5 : 0) * cellH + by + (this.cursorIndex >= 5 ? this.cursorIndex / 5 : 0) * gapY, cellW, cellH);
                    } else if (this.cursorIndex < 38) {
                        // Option buttons sit 57 pixels apart (54 wide plus a 3-pixel gap), so
                        // index 36 starts at bx + 57.
                        g.drawRect(bx + 1 + (this.cursorIndex - 35) * optionWidth + (this.cursorIndex - 35) * 3, optionY + 1, optionWidth - 2, cellH - 2);
                        g.drawRect(bx + (this.cursorIndex - 35) * optionWidth + (this.cursorIndex - 35) * 3, optionY, optionWidth, cellH);
                    } else {
                        // Any index of 38 or more frames the confirm bar.
                        g.drawRect(bx + 1, confirmY + 1, 165, 10);
                        g.drawRect(bx, confirmY, 167, cellH);
                    }
                    // The pending choice is outlined in red over the blue cursor. pendingBid is
                    // only ever set to 0..37 by keyPressed, so the confirm bar never gets a red
                    // frame.
                    g.setColor(16711680);
                    if (this.pendingBid != -1) {
                        if (this.pendingBid < 35) {
                            g.drawRect(bx + 1 + this.pendingBid % 5 * cellW + this.pendingBid % 5 * gapX,
                                    (this.pendingBid >= 5 ? this.pendingBid / 5 : 0) * cellH + by + 1 + (this.pendingBid >= 5 ? this.pendingBid / 5 : 0) * gapY, cellW - 2, cellH - 2);
                            g.drawRect(bx + this.pendingBid % 5 * cellW + this.pendingBid % 5 * gapX,
                                    (this.pendingBid >= 5 ? this.pendingBid / 5 : 0) * cellH + by + (this.pendingBid >= 5 ? this.pendingBid / 5 : 0) * gapY, cellW, cellH);
                        } else if (this.pendingBid < 38) {
                            g.drawRect(bx + 1 + (this.pendingBid - 35) * optionWidth + (this.pendingBid - 35) * 3, optionY + 1, optionWidth - 2, cellH - 2);
                            g.drawRect(bx + (this.pendingBid - 35) * optionWidth + (this.pendingBid - 35) * 3, optionY, optionWidth, cellH);
                        }
                    }
                    // Focus is dropped from the toolbar on every paint of the grid, so no toolbar
                    // button appears focused while the grid is shown.
                    this.commandPanel.clearFocus();
                }
                break;
            case 2:
                {
                    // Contract board layout: the wind icon on the first line, then level, strain,
                    // double marks and declarer on the second line, and trick counts for both
                    // sides on the third.
                    int boardX = 85;
                    int boardY = 138;
                    int windX = boardX + 29;
                    int levelX = boardX + 29;
                    int strainX = boardX + 36;
                    int doubleX = boardX + 46;
                    int redoubleX = boardX + 52;
                    int declarerAfterRedoubleX = boardX + 60;
                    int declarerX = boardX + 56;
                    int nsTensX = boardX + 37;
                    int nsOnesX = boardX + 44;
                    int ewTensX = boardX + 54;
                    int ewOnesX = boardX + 61;
                    int windY = boardY + 2;
                    int contractY = boardY + 13;
                    int tricksY = boardY + 28;
                    g.drawImage(images[13], boardX, boardY, 20);
                    // For bidderSeat 0..3 this is bidderSeat itself. A larger id wraps, for
                    // example 5 gives (1 + 1) % 4 = 2.
                    int windIndex = (this.bidderSeat / 4 + this.bidderSeat % 4) % 4;
                    if (windIndex >= 0 && windIndex < 4) {
                        g.drawImage(images[windIndex + 9], windX, windY, 20);
                    }
                    // roundStarted is set only by onContract for a real contract, so a hand with
                    // no contract shows just the wind.
                    if (this.roundStarted) {
                        // Digits in images[14] are 7 pixels wide at offset 7 * digit, so level 4
                        // reads from x 28. Strain cells in images[21] are 9 pixels wide.
                        Painter.drawRegion(levelX, contractY + 1, 7, 8, images[14], 7 * this.bidLevel, 0, g, true);
                        Painter.drawRegion(strainX, contractY, 9, 10, images[21], 9 * this.bidSuit, 0, g, true);
                        if (this.doubled) {
                            Painter.drawRegion(doubleX, contractY, 7, 8, images[24], 0, 0, g, true);
                        }
                        // Redoubled draws two marks and moves the declarer icon from boardX + 56
                        // to boardX + 60 to make room.
                        if (this.redoubled) {
                            Painter.drawRegion(doubleX, contractY, 7, 8, images[24], 0, 0, g, true);
                            Painter.drawRegion(redoubleX, contractY, 7, 8, images[24], 0, 0, g, true);
                            Painter.drawRegion(declarerAfterRedoubleX, contractY, 9, 10, images[5], 9 * seatIdOf(this.leadSeat), 0, g, true);
                        } else {
                            Painter.drawRegion(declarerX, contractY, 9, 10, images[5], 9 * seatIdOf(this.leadSeat), 0, g, true);
                        }
                        // Counts of 10 or more take two cells, a fixed "1" then the ones digit, so
                        // 11 draws offset 7 twice.
                        if (this.tricksNS < 10) {
                            Painter.drawRegion(nsOnesX, tricksY, 7, 8, images[14], 7 * (this.tricksNS < 0 ? 0 : this.tricksNS), 0, g, true);
                        } else {
                            Painter.drawRegion(nsTensX, tricksY, 7, 8, images[14], 7, 0, g, true);
                            Painter.drawRegion(nsOnesX, tricksY, 7, 8, images[14], 7 * (this.tricksNS - 10), 0, g, true);
                        }
                        if (this.tricksEW < 10) {
                            Painter.drawRegion(ewOnesX, tricksY, 7, 8, images[14], 7 * (this.tricksEW < 0 ? 0 : this.tricksEW), 0, g, true);
                        } else {
                            Painter.drawRegion(ewTensX, tricksY, 7, 8, images[14], 7, 0, g, true);
                            Painter.drawRegion(ewOnesX, tricksY, 7, 8, images[14], 7 * (this.tricksEW - 10), 0, g, true);
                        }
                    }
                    if (this.showTableCards) {
                        for (int seat = 0; seat < 4; seat++) {
                            if (this.tableCards[seat][0] != -1) {
                                // Card sheet mapping: rank 12 reads column 0 and any other rank r
                                // reads column r + 1. Suit 0 reads row 2, suit 1 row 3, and suits
                                // 2 and 3 rows 1 and 0. Rank 3 of suit 2 comes from (56, 20).
                                int sourceX = this.tableCards[seat][0] == 12 ? 0 : (this.tableCards[seat][0] + 1) * cellWidth;
                                int sourceY = this.tableCards[seat][1] < 2 ? this.tableCards[seat][1] == 0 ? 2 * cellHeight : 3 * cellHeight : (3 - this.tableCards[seat][1]) * cellHeight;
                                Painter.drawRegion(this.trickPositions[seat][0], this.trickPositions[seat][1], cellWidth, cellHeight, images[3], sourceX, sourceY, g, true);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        // Same sheet mapping as the table cards, applied to the previous trick. showLastTrick is
        // toggled by toolbar button 2 and cleared by update after 2 seconds, or 1 second after a
        // trick completes.
        if (this.showLastTrick) {
            for (int seat = 0; seat < 4; seat++) {
                if (this.lastTrick[seat][0] != -1) {
                    int sourceX = this.lastTrick[seat][0] == 12 ? 0 : (this.lastTrick[seat][0] + 1) * cellWidth;
                    int sourceY = this.lastTrick[seat][1] < 2 ? this.lastTrick[seat][1] == 0 ? 2 * cellHeight : 3 * cellHeight : (3 - this.lastTrick[seat][1]) * cellHeight;
                    Painter.drawRegion(this.trickPositions[seat][0], this.trickPositions[seat][1], cellWidth, cellHeight, images[3], sourceX, sourceY, g, true);
                }
            }
        }
        if (this.showBidHistory) {
            g.drawImage(images[2], historyX, historyY, 20);
            // Window of at most eight bids. With scrollPos 8 or less it starts at the first bid.
            // Scrolled to 10, the window starts at 10 - 4 - 2 = 4 and shows entries 5..12; at 12
            // it starts at (3 - 2) * 4 = 4 as well.
            int firstEntry = this.scrollPos > 8 ? this.scrollPos % 4 == 0 ? (this.scrollPos / 4 - 2) * 4 : this.scrollPos - 4 - this.scrollPos % 4 : 0;
            int headerY = 6;
            int firstRowY = 22;
            int secondRowY = 39;
            // Column headers are real seat ids, starting from the seat stored in bidHistory[0][0]
            // and going round. Seat id 2 gives the order 2, 3, 0, 1. images[5] holds one 9-pixel
            // cell per seat id.
            Painter.drawRegion(historyX + this.columnX[0], historyY + headerY, 9, 9, images[5], seatIdOf(this.bidHistory[0][0]) * 9, 0, g, true);
            switch (seatIdOf(this.bidHistory[0][0])) {
                case 0:
                    for (int col = 1; col < 4; col++) {
                        Painter.drawRegion(historyX + this.columnX[col], historyY + headerY, 9, 9, images[5], col * 9, 0, g, true);
                    }
                    break;
                case 1:
                    for (int col = 1; col < 3; col++) {
                        Painter.drawRegion(historyX + this.columnX[col], historyY + headerY, 9, 9, images[5], (col + 1) * 9, 0, g, true);
                    }
                    Painter.drawRegion(historyX + this.columnX[3], historyY + headerY, 9, 9, images[5], 0, 0, g, true);
                    break;
                case 2:
                    Painter.drawRegion(historyX + this.columnX[1], historyY + headerY, 9, 9, images[5], 27, 0, g, true);
                    Painter.drawRegion(historyX + this.columnX[2], historyY + headerY, 9, 9, images[5], 0, 0, g, true);
                    Painter.drawRegion(historyX + this.columnX[3], historyY + headerY, 9, 9, images[5], 9, 0, g, true);
                    break;
                case 3:
                    for (int col = 1; col < 4; col++) {
                        Painter.drawRegion(historyX + this.columnX[col], historyY + headerY, 9, 9, images[5], (col - 1) * 9, 0, g, true);
                    }
                    break;
                default:
                    break;
            }
            int drawn = 0;
            // Entry 0 holds the starting seat, so bids start at 1 and entry e sits in column (e -
            // 1) % 4. Stored codes: below 1 draws cell 10 (offset 70) of images[14]; 1..7 is a
            // level, with bidHistory[e][1] as strain. Codes from 80 upward come from onBid's codes
            // above 7 times ten: under 90 draws one images[24] mark, anything else draws two.
            for (int entry = 1 + firstEntry; entry < 60; entry++) {
                // Free entries are skipped, so gaps do not take a column. Each drawn bid counts
                // toward the eight-entry limit.
                if (this.bidHistory[entry][0] != -1) {
                    if (this.bidHistory[entry][0] < 1) {
                        Painter.drawRegion(historyX + this.columnX[(entry - 1) % 4] + 2, historyY + (drawn < 4 ? firstRowY : secondRowY), 7, 8, images[14], 70, 0, g,
                                true);
                    } else if (this.bidHistory[entry][0] < 80) {
                        Painter.drawRegion(historyX + this.columnX[(entry - 1) % 4] - 8, historyY + (drawn < 4 ? firstRowY : secondRowY), 7, 8, images[14], this.bidHistory[entry][0] * 7,
                                0, g, true);
                        Painter.drawRegion(historyX + this.columnX[(entry - 1) % 4] + 2, historyY + (drawn < 4 ? firstRowY : secondRowY), 9, 10, images[21], this.bidHistory[entry][1] * 9,
                                0, g, true);
                    } else if (this.bidHistory[entry][0] < 90) {
                        g.drawImage(images[24], historyX + this.columnX[(entry - 1) % 4] + 2, historyY + (drawn < 4 ? firstRowY : secondRowY), 20);
                    } else {
                        g.drawImage(images[24], historyX + this.columnX[(entry - 1) % 4] + 2, historyY + (drawn < 4 ? firstRowY : secondRowY), 20);
                        g.drawImage(images[24], historyX + this.columnX[(entry - 1) % 4] + 9, historyY + (drawn < 4 ? firstRowY : secondRowY), 20);
                    }
                    // Setting the loop variable to 100 ends the loop once eight bids are on
                    // screen: four in the first row and four in the second.
                    entry = ++drawn >= 8 ? 100 : entry;
                }
            }
        }
        // Score table: one line per hand with number, declarer, contract, result and both sides'
        // scores, followed by totals at a fixed position below.
        if (this.showHistory) {
            g.drawImage(images[15], 3, 60, 20);
            int left = 3;
            int top = 60;
            int shown = 0;
            int rowStep = 15;
            int rowOffset = 22;
            int numberX = 14;
            int suitX = 33;
            int levelX = suitX + 9;
            int strainX = levelX + 7;
            int doubleX = strainX + 10;
            int redoubleX = doubleX + 7;
            int resultSignX = redoubleX + 12;
            int resultTensX = resultSignX + 6;
            int resultOnesX = resultTensX + 7;
            int scoreSignX = 136;
            int scoreDigit1X = scoreSignX + 6;
            int scoreDigit2X = scoreDigit1X + 6;
            int scoreDigit3X = scoreDigit2X + 6;
            int oppSignX = 184;
            int oppDigit1X = oppSignX + 6;
            int oppDigit2X = oppDigit1X + 6;
            int totalStep = 48;
            int totalOffset = 82;
            // Shows four filled rows starting from the scroll position. Empty rows are skipped
            // without taking a line, and row becomes 100 once four are drawn.
            for (int row = this.scrollOffset > 4 ? this.scrollOffset - 4 : 0; row < 60; row++) {
                if (this.scoreRows[row][0] != -1) {
                    Painter.drawRegion(numberX + left, top + rowOffset, 7, 8, images[14], (row + 1) * 7, 0, g, true);
                    // A carried-over total (-2) shows only its scores. A hand with no contract
                    // (-3) shows one 30-pixel-wide cell at offset 91 in place of the contract
                    // columns.
                    if (this.scoreRows[row][1] != -2 && this.scoreRows[row][1] != -3) {
                        Painter.drawRegion(left + suitX, top + rowOffset, 9, 9, images[5], seatIdOf(this.scoreRows[row][0]) * 9, 0, g, true);
                        Painter.drawRegion(left + levelX, top + rowOffset, 7, 8, images[14], this.scoreRows[row][1] * 7, 0, g, true);
                        Painter.drawRegion(left + strainX, top + rowOffset, 9, 10, images[21], this.scoreRows[row][2] * 9, 0, g, true);
                        if (this.scoreRows[row][6] == 1) {
                            g.drawImage(images[24], left + doubleX, top + rowOffset, 20);
                        }
                        if (this.scoreRows[row][7] == 1) {
                            g.drawImage(images[24], left + doubleX, top + rowOffset, 20);
                            g.drawImage(images[24], left + redoubleX, top + rowOffset, 20);
                        }
                        // Result column: a positive value draws cell 11 (offset 77) as its sign, a
                        // negative one cell 10 (offset 70), and zero draws cell 12 alone. A result
                        // of -11 draws the sign, then 1 and |10 - 11| = 1.
                        if (this.scoreRows[row][3] > 0) {
                            Painter.drawRegion(left + resultSignX, top + rowOffset, 7, 8, images[14], 77, 0, g, true);
                            if (this.scoreRows[row][3] >= 10) {
                                Painter.drawRegion(left + resultTensX, top + rowOffset, 7, 8, images[14], 7, 0, g, true);
                                Painter.drawRegion(left + resultOnesX, top + rowOffset, 7, 8, images[14], (this.scoreRows[row][3] - 10) * 7, 0, g, true);
                            } else {
                                Painter.drawRegion(left + resultTensX, top + rowOffset, 7, 8, images[14], Math.abs(this.scoreRows[row][3]) * 7, 0, g, true);
                            }
                        } else if (this.scoreRows[row][3] < 0) {
                            Painter.drawRegion(left + resultSignX, top + rowOffset, 7, 8, images[14], 70, 0, g, true);
                            if (Math.abs(this.scoreRows[row][3]) >= 10) {
                                Painter.drawRegion(left + resultTensX, top + rowOffset, 7, 8, images[14], 7, 0, g, true);
                                Painter.drawRegion(left + resultOnesX, top + rowOffset, 7, 8, images[14], Math.abs(10 + this.scoreRows[row][3]) * 7, 0, g,
                                        true);
                            } else {
                                Painter.drawRegion(left + resultTensX, top + rowOffset, 7, 8, images[14], Math.abs(this.scoreRows[row][3]) * 7, 0, g, true);
                            }
                        } else {
                            Painter.drawRegion(left + resultTensX, top + rowOffset, 7, 8, images[14], 84, 0, g, true);
                        }
                    } else if (this.scoreRows[row][1] == -3) {
                        Painter.drawRegion(left + suitX, top + rowOffset, 30, 8, images[14], 91, 0, g, true);
                    }
                    // Row scores get a sign cell when negative, then one digit or two. 37 draws
                    // offsets 21 and 49.
                    if (this.scoreRows[row][4] < 0) {
                        Painter.drawRegion(left + scoreSignX, top + rowOffset, 7, 8, images[14], 70, 0, g, true);
                    }
                    if (Math.abs(this.scoreRows[row][4]) >= 10) {
                        Painter.drawRegion(left + scoreDigit1X, top + rowOffset, 7, 8, images[14], Math.abs(this.scoreRows[row][4]) / 10 * 7, 0, g, true);
                        Painter.drawRegion(left + scoreDigit2X, top + rowOffset, 7, 8, images[14],
                                (Math.abs(this.scoreRows[row][4]) - Math.abs(this.scoreRows[row][4]) / 10 * 10) * 7, 0, g, true);
                    } else {
                        Painter.drawRegion(left + scoreDigit1X, top + rowOffset, 7, 8, images[14], Math.abs(this.scoreRows[row][4]) * 7, 0, g, true);
                    }
                    if (this.scoreRows[row][5] < 0) {
                        Painter.drawRegion(left + oppSignX, top + rowOffset, 7, 8, images[14], 70, 0, g, true);
                    }
                    if (Math.abs(this.scoreRows[row][5]) >= 10) {
                        Painter.drawRegion(left + oppDigit1X, top + rowOffset, 7, 8, images[14], Math.abs(this.scoreRows[row][5]) / 10 * 7, 0, g, true);
                        Painter.drawRegion(left + oppDigit2X, top + rowOffset, 7, 8, images[14],
                                (Math.abs(this.scoreRows[row][5]) - Math.abs(this.scoreRows[row][5]) / 10 * 10) * 7, 0, g, true);
                    } else {
                        Painter.drawRegion(left + oppDigit1X, top + rowOffset, 7, 8, images[14], Math.abs(this.scoreRows[row][5]) * 7, 0, g, true);
                    }
                    row = ++shown == 4 ? 100 : row;
                    top += rowStep;
                }
            }
            // Totals are summed over every filled row, not only the four on screen, so scrolling
            // does not change them.
            int ourTotal = 0;
            int theirTotal = 0;
            for (int row = 0; row < 60; row++) {
                if (this.scoreRows[row][0] != -1) {
                    ourTotal += this.scoreRows[row][4];
                    theirTotal += this.scoreRows[row][5];
                }
            }
            int totalTop = 60;
            for (int side = 0; side < 2; side++) {
                int total = side == 1 ? theirTotal : ourTotal;
                if (total < 0) {
                    Painter.drawRegion(left + scoreSignX, totalTop + totalOffset, 7, 8, images[14], 70, 0, g, true);
                }
                int magnitude = Math.abs(total);
                // Up to three digits per total. 245 draws 2, (245 - 200) / 10 = 4 and 45 - 40 = 5,
                // at offsets 14, 28 and 35.
                if (magnitude >= 100) {
                    Painter.drawRegion(left + scoreDigit1X, totalTop + totalOffset, 7, 8, images[14], magnitude / 100 * 7, 0, g, true);
                    Painter.drawRegion(left + scoreDigit2X, totalTop + totalOffset, 7, 8, images[14], (magnitude - magnitude / 100 * 100) / 10 * 7, 0, g, true);
                    Painter.drawRegion(left + scoreDigit3X, totalTop + totalOffset, 7, 8, images[14],
                            (magnitude - magnitude / 100 * 100 - (magnitude - magnitude / 100 * 100) / 10 * 10) * 7, 0, g, true);
                } else if (magnitude >= 10) {
                    Painter.drawRegion(left + scoreDigit1X, totalTop + totalOffset, 7, 8, images[14], magnitude / 10 * 7, 0, g, true);
                    Painter.drawRegion(left + scoreDigit2X, totalTop + totalOffset, 7, 8, images[14], (magnitude - magnitude / 10 * 10) * 7, 0, g, true);
                } else {
                    Painter.drawRegion(left + scoreDigit1X, totalTop + totalOffset, 7, 8, images[14], magnitude * 7, 0, g, true);
                }
                // Moving left by 48 puts the opposing total under the opposing score column.
                left += totalStep;
            }
        }
        // The menu hint image at the bottom left is hidden while the action menu is open.
        if (!this.menuOpen) {
            g.drawImage(images[0], 2, 302, 20);
        }
        // tabSelected is 2..4 whenever it is not 0, because keyPressed only takes it from toolbar
        // buttons 2..4, so tabSelected - 2 stays within tabNames.
        if (this.tabSelected != 0) {
            g.setColor(27114);
            g.fillRoundRect(this.tabX, this.tabY, this.tabWidth + 6, Game.fontHeight + 3, 5, 20);
            g.setColor(16777215);
            g.drawString(this.tabNames[this.tabSelected - 2], this.tabX + 3, this.tabY + 1, Graphics.TOP | Graphics.LEFT);
        }
        // The chat icon is drawn only while a message is waiting (set by onTimerEvent mode 1) and
        // chat is enabled in the settings.
        if (this.chatPrompt && Painter.settings.chatEnabled) {
            g.drawImage(images[4], 228, 1, 20);
        }
    }

    /**
     * Handles a press on a menu button or a toolbar button. Menu buttons open the exit dialogs,
     * settings, user info, chat, help or close the menu; toolbar buttons send ready, play the
     * selected card, or toggle the trick, bid and score overlays. Nothing happens while history is
     * still loading.
     */
    @Override
    public void onItemSelected(Object item, int key) {
        if (this.loadingHistory) {
            return;
        }
        if (item instanceof MenuButton) {
            // Exit goes through a confirm dialog whose answer comes back to onNetEvent: dialog 1
            // for spectators, and dialog 7 for players, with a different warning in state 1 than
            // later.
            if (item == this.actionButtons[5]) {
                if (this.app.spectating) {
                    confirmExit();
                    return;
                }
                if (this.gameState == 1) {
                    confirmExitDuringGame();
                } else {
                    confirmForcedExit();
                }
            } else if (item == this.actionButtons[2]) {
                showSettings();
            } else if (item == this.actionButtons[3]) {
                this.app.showUserInfo(false);
            } else if (item == this.actionButtons[1]) {
                showChatRoom();
            } else if (item == this.actionButtons[4]) {
                showHelp();
            } else if (item == this.actionButtons[0]) {
                toggleMenu();
            }
            if (item == this.toolbarButtons[0]) {
                // The table is cleared only when the ready packet was actually handed to the
                // connection; after a failed send the ready button stays.
                if (sendReady()) {
                    this.timerRunning = false;
                    setReadyVisible(false);
                    for (int i = 0; i < 4; i++) {
                        this.tableCards[i][0] = -1;
                        this.tableCards[i][1] = -1;
                        this.lastTrick[i][0] = -1;
                        this.lastTrick[i][1] = -1;
                    }
                    return;
                }
            } else if (item == this.toolbarButtons[1] && this.toolbarButtons[1].active) {
                // The play button is hidden only if playSelectedCard accepted and sent the card;
                // an illegal choice leaves it in place together with the warning.
                if (playSelectedCard()) {
                    showPlayButton(false);
                    this.showBanner = true;
                }
            } else if (item == this.toolbarButtons[2]) {
                // Opening the overlay stores the time, which update uses to close it after two
                // seconds. Closing it leaves the stored time as it is.
                this.showLastTrick = !this.showLastTrick;
                this.lastTrickShownAt = this.showLastTrick ? System.currentTimeMillis() : this.lastTrickShownAt;
                repaintRegion(-1);
            } else if (item == this.toolbarButtons[3]) {
                // The bid history can be toggled only during play (state 7), and it closes the
                // score table so the two overlays never stack.
                if (this.gameState == 7) {
                    this.showBidHistory = !this.showBidHistory;
                    this.showHistory = false;
                    repaintRegion(-1);
                }
            } else if (item == this.toolbarButtons[4] && this.gameState != 5) {
                this.showHistory = !this.showHistory;
                this.showBidHistory = false;
                repaintRegion(-1);
            }
        }
    }

    @Override
    public void onItemToggled(Object item, boolean state) {
    }

    /**
     * Only the settings form is handled: OK applies the choices, and both OK and cancel return to
     * the table.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (d == this.settingsForm) {
            if (cmd == this.okCommand) {
                applySettings();
            }
            Painter.main.display.setCurrent(this);
        }
    }

    /**
     * Receives the dialog answers. Id 1 is the spectator exit, 6 a reply to another seat's
     * request, 7 the player exit, 814 the help text, and id 20050225 the error notice from
     * onError, which always leaves the game.
     */
    @Override
    public void onNetEvent(int button, int dialogId) {
        if (dialogId == 1) {
            if (button == AlertBox.NO) {
                this.display.setCurrent(this);
            } else {
                leaveGame();
            }
        } else if (dialogId == 6) {
            // The reply packet carries this seat's id at 12, the request type at 16 and the answer
            // at 20 (1 agrees, 0 refuses). A dialog closed by any other button sends nothing.
            Packet packet = new Packet(24);
            packet.putInt(0, -2147446777);
            packet.putInt(4, 12);
            packet.putInt(12, this.app.mySeat);
            packet.putInt(16, this.messageType);
            if (button == AlertBox.NO) {
                packet.putInt(20, 0);
                this.app.connection.send(packet, -1);
            } else if (button == AlertBox.YES) {
                packet.putInt(20, 1);
                this.app.connection.send(packet, -1);
            }
            this.display.setCurrent(this);
        } else if (dialogId == 7) {
            if (button == AlertBox.YES) {
                // The leave packet goes out only outside state 1; leaving while waiting for ready
                // simply returns to the lobby.
                if (this.gameState != 1) {
                    sendLeave();
                }
                leaveGame();
            } else {
                this.display.setCurrent(this);
            }
        } else if (dialogId == 20050225) {
            leaveGame();
        } else if (dialogId == 814 && button == AlertBox.YES) {
            this.display.setCurrent(this);
        }
    }

    /**
     * Called when the chat screen closes or opens. Opening it clears the new-message icon, and any
     * saved return screen is shown once and then forgotten.
     */
    @Override
    public void setReturnVisible(boolean chatOpen) {
        this.chatOpen = chatOpen;
        if (chatOpen) {
            this.chatPrompt = false;
        }
        if (null != this.returnDisplay) {
            Display.getDisplay(this.midlet).setCurrent(this.returnDisplay);
        }
        this.returnDisplay = null;
    }

    @Override
    public void showNotify() {
        this.chatOpen = false;
    }

    /**
     * Mode 1 is a new chat message: the icon turns on unless chat is already open. Mode 2 closes
     * chat and shows the saved return screen.
     */
    @Override
    public void onTimerEvent(int mode) {
        switch (mode) {
            case 1:
                if (!this.chatOpen) {
                    this.chatPrompt = true;
                }
                repaintRegion(40);
                break;
            case 2:
                this.chatOpen = false;
                if (null != this.returnDisplay) {
                    this.display.setCurrent(this.returnDisplay);
                }
                this.returnDisplay = null;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the chat dialog only when chat is enabled in the settings and the app is in the chat
     * room. In the second failing case it asks the app to start chat and returns false. The dialog
     * is created once and reused.
     */
    @Override
    public boolean showChatRoom() {
        if (!Painter.settings.chatEnabled) {
            new AlertBox().showInfo("提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
            return false;
        }
        if (!this.app.inChatRoom) {
            new AlertBox().showInfo("提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
            this.app.setChatActive(true);
            return false;
        }
        this.chatOpen = true;
        this.chatPrompt = false;
        if (null == this.chatDialog) {
            this.chatDialog = new ChatDialog(this, Painter.main.display, this.app);
        }
        this.chatDialog.show(true);
        repaintRegion(40);
        return true;
    }

    /**
     * Stores the entry info and registers this canvas as the app's game screen before starting, so
     * later callbacks reach it.
     */
    @Override
    public boolean joinRoom(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        this.app.gameScreen = this;
        return startGame(this.playerInfo);
    }

    /**
     * Builds the images and widgets on the first call only, then resets per-game state each time:
     * ready button, countdown rectangles, focus and an empty score table. A resource failure is
     * reported by returning false.
     */
    public boolean initGame() {
        boolean success = true;
        if (!resourcesLoaded) {
            try {
                loadResources();
            } catch (Exception e) {
                success = false;
            }
            this.font = Game.font;
            Rect rect = new Rect(0, 0);
            this.uiManager = new UiManager(this);
            this.cards = new CardSprite[4][13];
            for (int i = 0; i < 4; i++) {
                // Every hand view covers the whole screen; card positions are set per card below.
                rect.set(0, 0, 240, 320);
                this.playerHands[i] = new HandView(rect, 13);
                this.playerHands[i].cardCount = 13;
                this.playerHands[i].framed = false;
                this.playerHands[i].setListener(this);
                this.cards[i] = this.playerHands[i].getCards();
                int handX = this.handPositions[i][0];
                int handY = this.handPositions[i][1];
                for (int j = 0; j < 13; j++) {
                    // Top and bottom hands hold upright cells 14 wide and 20 high, stepping 14
                    // pixels across. Side hands hold rotated 20x14 cells stepping 13 pixels down,
                    // so seat 0 cards start at y 52, 65, 78.
                    if (i % 2 == 1) {
                        rect.set(handX, handY, cellWidth, cellHeight);
                    } else {
                        rect.set(handX, handY, cellHeight, cellWidth);
                    }
                    // 80 is the same value onDeal gives to cards the player may not see.
                    this.cards[i][j].init(80, rect, true);
                    this.cards[i][j].setVisible(false);
                    this.cards[i][j].setListener(this);
                    this.playerHands[i].add(this.cards[i][j]);
                    // Cards start unselectable; onContract and onCardPlayed make the player's and
                    // dummy's cards selectable once play starts.
                    this.cards[i][j].setFocusable(false);
                    this.cards[i][j].setSelectable(false);
                    if (i % 2 == 1) {
                        handX += cellWidth;
                    } else {
                        handY += cellWidth - 1;
                    }
                }
            }
            rect.set(0, 0, 240, 320);
            this.actionPanel = new ButtonPanel(rect);
            this.actionPanel.framed = false;
            this.actionPanel.setListener(this);
            this.actionButtons = new MenuButton[6];
            // Six equal menu buttons, 40 pixels wide, across the bottom 20-pixel row at y 300.
            for (int i = 0; i < this.actionButtons.length; i++) {
                rect.x = i * (240 / this.actionButtons.length);
                rect.y = 320 - this.buttonHeight;
                rect.width = 240 / this.actionButtons.length;
                rect.height = this.buttonHeight;
                this.actionButtons[i] = new MenuButton(rect);
                this.actionButtons[i].setImages(this.buttonImages[i][0], this.buttonImages[i][1], null, null);
                this.actionButtons[i].active = false;
                this.actionPanel.add(this.actionButtons[i]);
            }
            this.actionPanel.setVisible(false);
            rect.set(0, 0, 240, 320);
            this.commandPanel = new ButtonPanel(rect);
            this.commandPanel.framed = false;
            this.commandPanel.setListener(this);
            this.toolbarButtons = new MenuButton[5];
            for (int i = 0; i < this.toolbarButtons.length; i++) {
                this.toolbarButtons[i] = new MenuButton();
                // Buttons 2..4 take rows 0..2 of the suit sheet, while buttons 0 and 1 take the
                // ready and play images from the toolbar sheet.
                if (i > 1) {
                    this.toolbarButtons[i].setImages(this.suitImages[i - 2][0], this.suitImages[i - 2][1], null, this.suitImages[i - 2][0]);
                } else {
                    this.toolbarButtons[i].setImages(this.toolbarImages[i][0], this.toolbarImages[i][1], null, this.toolbarImages[i][2]);
                }
                this.toolbarButtons[i].setVisible(true);
                this.commandPanel.add(this.toolbarButtons[i]);
            }
            rect.set(0, 0, 240, 320);
            // Buttons 0 and 1 get the same bounds. setReadyVisible and showPlayButton switch their
            // visibility.
            for (int i = 0; i < 2; i++) {
                rect.set(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                this.toolbarButtons[i].setBounds(rect);
            }
            this.seatPositions = new Rect[4];
            this.seatPositions[0] = new Rect(this.seatPos0[0], this.seatPos0[1]);
            this.seatPositions[1] = new Rect(this.seatPos1[0], this.seatPos1[1]);
            this.seatPositions[2] = new Rect(this.seatPos2[0], this.seatPos2[1]);
            this.seatPositions[3] = new Rect(this.seatPos3[0], this.seatPos3[1]);
            rect.set(0, 0, 240, 320);
            // Buttons 2, 3 and 4 line up at x 166, 189 and 212 on the action row at y 252.
            for (int i = 2; i < 5; i++) {
                rect.set(this.actionX + (i - 2) * this.actionSpacing, this.actionY, this.suitWidth, this.suitHeight);
                this.toolbarButtons[i].setBounds(rect);
            }
            // Widgets are handed to the UI manager in this order: toolbar, the four hands, then
            // the action menu.
            this.uiManager.add(this.commandPanel);
            for (int i = 0; i < 4; i++) {
                this.uiManager.add(this.playerHands[i]);
            }
            this.uiManager.add(this.actionPanel);
            this.okCommand = new Command("确定", Command.OK, 1);
            this.cancelCommand = new Command("取消", Command.CANCEL, 2);
            resourcesLoaded = true;
        }
        // From here on, the code runs on every call, not only the first.
        this.handNumber = 0;
        this.toolbarButtons[1].setVisible(false);
        initTimerPositions();
        if (!this.app.spectating) {
            this.commandPanel.setFocus(this.toolbarButtons[0]);
            this.showBanner = false;
            this.menuMode = 1;
            this.timerRunning = true;
        } else {
            this.actionPanel.setFocus(this.actionButtons[4]);
        }
        setReadyVisible(!this.app.spectating);
        this.hideHands = false;
        // A fresh score table: every column -1, so every row counts as empty.
        this.scoreRows = new int[60][8];
        for (int row = 0; row < 60; row++) {
            for (int col = 0; col < 8; col++) {
                this.scoreRows[row][col] = -1;
            }
        }
        return success;
    }

    /**
     * The message is shown with dialog id 20050225, and onNetEvent answers that id by leaving the
     * game.
     */
    public void onError(int code, String message) {
        new AlertBox().showNotice("提示", message, this, 20050225);
    }

    /**
     * Called repeatedly with the current time. It hides finished tricks and the last-trick
     * overlay, refreshes the tab label, sends a keep-alive after 59 seconds, and advances the
     * countdown.
     */
    public void update(long currentTime) {
        // One second after a trick completes, the table cards are hidden and the overlay closes.
        // If the copied last trick still has an empty seat, update returns at once, so the jobs
        // below wait for a later call.
        if (System.currentTimeMillis() - this.pendingSince >= 1000L && this.pendingSince != 0L) {
            boolean trickComplete = true;
            for (int i = 0; i < 4; i++) {
                if (this.tableCards[i][0] == -1) {
                    trickComplete = false;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (this.lastTrick[i][0] == -1) {
                    return;
                }
            }
            if (trickComplete) {
                this.showTableCards = false;
            }
            this.showLastTrick = false;
            this.pendingSince = 0L;
            repaintRegion(-1);
        }
        if (System.currentTimeMillis() - this.lastTrickShownAt >= 2000L && this.lastTrickShownAt != 0L) {
            this.showLastTrick = false;
            this.lastTrickShownAt = 0L;
            repaintRegion(-1);
        }
        // With tabHoldFrames at 2 the label survives two more calls, is cleared on the third, and
        // the counter then stays at -1, refreshing the label area on every later call.
        if (this.tabHoldFrames >= 0) {
            this.tabSelected = this.tabHoldFrames > 0 ? this.tabSelected : 0;
            repaintRegion(22);
            this.tabHoldFrames--;
        } else if (this.tabHoldFrames == -1) {
            repaintRegion(22);
        }
        // 59000 ms between keep-alives, measured from the time beginRound or the previous
        // keep-alive stored.
        if (currentTime - this.lastSyncTime > 59000L) {
            if (this.app.connection != null) {
                this.app.connection.sendKeepAlive();
            }
            this.lastSyncTime = currentTime;
        }
        // Only whole seconds are subtracted and the rest is carried. With the last call at 1000,
        // now 2500 and 700 carried, delta is 2200: two seconds come off and 200 ms is kept.
        if (this.timerRunning) {
            synchronized (this.timerLock) {
                if (0L == this.lastTickTime) {
                    this.lastTickTime = currentTime;
                }
                long delta = currentTime - this.lastTickTime + this.tickRemainder;
                this.lastTickTime = currentTime;
                if (delta < 1000L) {
                    this.tickRemainder = delta;
                    return;
                }
                int seconds = (int) (delta / 1000L);
                this.tickRemainder = delta % 1000L;
                this.timerSeconds -= seconds;
                tickTimer();
            }
        }
    }

    /**
     * At zero or below the countdown restarts at 180 before onTimeout runs, so the timeout action
     * fires only once per expiry.
     */
    private void tickTimer() {
        if (this.timerSeconds <= 0) {
            this.timerSeconds = 180;
            onTimeout();
        }
        if (this.turnWarning) {
            repaintRegion(40);
        }
        if (this.timerRunning) {
            repaintRegion(30);
        }
    }

    /**
     * When the player's time runs out, state 1 sends ready automatically. Any other state sends a
     * timeout packet, restarts the countdown and, during the auction, sends bid (0, 0), the same
     * code as button 37. Spectators send nothing.
     */
    public void onTimeout() {
        if (!this.app.spectating) {
            if (this.gameState == 1) {
                if (sendReady()) {
                    this.timerRunning = false;
                    setReadyVisible(false);
                }
                return;
            }
            Packet packet = new Packet(12);
            packet.putInt(0, 36872);
            packet.putInt(4, 4);
            packet.putInt(8, this.app.mySeat);
            this.app.connection.send(packet, -1);
            setTimerRunning(true);
            if (this.gameState == 5) {
                sendBid(0, 0);
            }
        }
    }

    /**
     * Returns true when the type is not handled here, so the caller can pass it on elsewhere.
     */
    public boolean dispatchPacket(int packetType, Packet packet) {
        boolean unhandled = false;
        switch (packetType) {
            case -2147483126:
                onPlayerReady(packet);
                break;
            case -2147483124:
                onDeal(packet);
                break;
            case -2147483093:
                onSeatStatus(packet);
                break;
            case -2147446780:
                onHistory(packet);
                break;
            case -2147446778:
                onHandResult(packet);
                // A hand result also stops the pulse, so the waiting animation ends with the hand.
                this.pulsing = false;
                break;
            case -2147446777:
                onReply(packet);
                break;
            case -2147446753:
                onContract(packet);
                break;
            case 523:
                onCardPlayed(packet);
                break;
            case 553:
                onPlayersAway(packet);
                break;
            case 554:
                onPlayersBack(packet);
                break;
            case 36866:
                onBid(packet);
                break;
            case 36869:
                onShowHand(packet);
                break;
            case 36871:
                onRequest(packet);
                break;
            case 36872:
                onClaim(packet);
                break;
            default:
                unhandled = true;
                break;
        }
        return unhandled;
    }

    @Override
    public void showDisconnected() {
        new AlertBox().showFatal("提示", "网络连接已经断开，请点击确定进入大厅。", this.app);
    }

    @Override
    public void onIdle(int flags, long timestamp) {
    }

    /**
     * entryMode values of 4 and above carry an extra flag; startGame removes it by subtracting 4.
     */
    public boolean isSeatFull() {
        return this.playerInfo.entryMode >= 4;
    }

    /**
     * The play button stays hidden for spectators whatever is asked. Its images are reset each
     * time, and region 0 falls through to a full-screen repaint.
     */
    public void showPlayButton(boolean enabled) {
        if (this.toolbarButtons[1] != null) {
            this.toolbarButtons[1].setVisible(this.app.spectating ? false : enabled);
        }
        this.toolbarButtons[1].setImages(this.toolbarImages[1][0], this.toolbarImages[1][1], null, this.toolbarImages[1][2]);
        repaintRegion(0);
    }

    /**
     * Needs a connection and a stored room packet, otherwise returns false. It clears the previous
     * round, lets beginRound copy the seats (beginRound suspends packet dispatch), then resumes
     * dispatch and starts the countdown at local seat 3.
     */
    public boolean startGame(PlayerInfo playerInfo) {
        if (this.app.connection == null) {
            return false;
        }
        if (isSeatFull()) {
            playerInfo.entryMode -= 4;
        }
        Packet packet = this.app.roomPacket;
        if (packet == null) {
            return false;
        }
        resetRound();
        boolean started = beginRound(packet);
        this.app.connection.resumeDispatch();
        setActiveTimer(3);
        setTimerRunning(true);
        if (!this.app.spectating) {
            this.commandPanel.setFocus(this.toolbarButtons[0]);
        } else {
            this.actionPanel.setFocus(this.actionButtons[4]);
        }
        setReadyVisible(!this.app.spectating);
        onConnected();
        this.menuOpen = false;
        this.toolbarButtons[1].setVisible(false);
        return started;
    }

    /**
     * Copies the four players into the seats with zero scores, reads the first number from the
     * room text, and enters state 1. Rejoining players and spectators get the loading box until
     * onHistory arrives.
     */
    private boolean beginRound(Packet packet) {
        this.lastSyncTime = System.currentTimeMillis();
        this.joined = true;
        this.app.connection.suspendDispatch();
        if (isSeatFull() || this.playerInfo.entryType == 1) {
            this.previousDisplay = this.display.getCurrent();
        }
        for (int i = 0; i < 4; i++) {
            this.seats[i].seatId = this.app.players[i].seatId;
            this.seats[i].name = this.app.players[i].name;
            this.seats[i].info = this.app.players[i];
            this.seats[i].level = this.app.players[i].level;
            this.seats[i].score = 0;
            this.seats[i].reset();
            this.seats[i].avatar = this.app.players[i].avatar;
        }
        Packet roomPacket = this.app.roomPacket;
        // The text length comes from the packet argument while the bytes come from app.roomPacket;
        // startGame passes app.roomPacket, so both read the same packet.
        int textLength = packet.getInt(20);
        if (textLength != 0) {
            byte[] text = new byte[textLength];
            roomPacket.getBytes(24, text, textLength);
            int value = parseCardNumber(text, textLength, 1);
            if (value != -1) {
                this.lastCardNumber = value;
            }
        }
        if (this.app.rejoining || this.app.spectating) {
            this.loadingHistory = true;
            repaintRegion(-1);
        }
        setGameState(1);
        return true;
    }

    // Parses the space- or zero-separated field with the given ordinal as a number.
    private int parseCardNumber(byte[] text, int length, int field) {
        // Only a field followed by a space or zero byte is found: in "3 17" plus a zero byte,
        // field 2 spans 2..4 and gives 17, but without the trailing zero field 2 returns -1. A
        // field holding non-digits makes Integer.parseInt throw NumberFormatException.
        int start = 0;
        int end = 0;
        int separators = 0;
        int i;
        for (i = 0; i < length; i++) {
            if (text[i] == 32 || text[i] == 0) {
                start = end;
                if (separators != 0) {
                    start++;
                }
                end = i;
                separators++;
            }
            if (separators == field) {
                break;
            }
        }
        if (i >= length) {
            end = length;
        }
        if (field > separators) {
            return -1;
        }
        return Integer.parseInt(new String(text, start, end - start));
    }

    /**
     * Cuts the sheets into button and icon images, makes a one-cell offscreen image filled with
     * the background color, then drops sheets 6, 7, 8 and 18, whose pieces are now held elsewhere,
     * and calls System.gc.
     */
    private void loadResources() throws IOException {
        images = Painter.loadImages(getClass().getResourceAsStream("/gameres.png"));
        this.buttonImages = Painter.splitGrid(images[8], images[8].getWidth() / 6, images[8].getHeight() / 2, 6, 2);
        this.toolbarImages = Painter.splitGrid(images[6], images[6].getWidth() / 2, images[6].getHeight() / 3, 2, 3);
        this.arrowImages = Painter.splitStrip(images[18], 8, 8, 2, 0);
        this.offscreenImage = Image.createImage(cellWidth, cellHeight);
        this.offscreenGraphics = this.offscreenImage.getGraphics();
        this.offscreenGraphics.setColor(backgroundColor);
        this.offscreenGraphics.fillRect(0, 0, cellWidth, cellHeight);
        this.suitWidth = images[19].getWidth() / 3;
        this.suitHeight = images[19].getHeight() / 2;
        this.suitImages = Painter.splitGrid(images[19], this.suitWidth, this.suitHeight, 3, 2);
        this.playerIcons = Painter.splitStrip(images[7], this.toolbarSize, this.toolbarSize, 4, 0);
        images[6] = null;
        images[8] = null;
        images[18] = null;
        images[7] = null;
        // images[25] holds square avatar frames, so its height is the avatar size paint uses.
        this.cardHeight = images[25].getHeight();
        System.gc();
    }

    /**
     * Centers a hand as it shrinks: the start moves by half the number of inactive slots, then
     * each visible card takes the next position. With 13 slots and 9 active cards it skips two
     * steps; a side hand steps 12 pixels here against 13 in initGame.
     */
    public void layoutCards(int count, int playerIndex) {
        int activeCount = 0;
        for (int i = 0; i < count; i++) {
            if (this.cards[playerIndex][i].active) {
                activeCount++;
            }
        }
        int x = this.handPositions[playerIndex][0];
        int y = this.handPositions[playerIndex][1];
        for (int i = 0; i < (count - activeCount) / 2; i++) {
            if (playerIndex % 2 == 1) {
                x += cellWidth;
            } else {
                y += cellWidth - 2;
            }
        }
        for (int i = 0; i < count; i++) {
            if (this.cards[playerIndex][i].isVisible()) {
                this.cards[playerIndex][i].moveTo(x, y);
                if (playerIndex % 2 == 1) {
                    x += cellWidth;
                } else {
                    y += cellWidth - 2;
                }
            }
        }
    }

    /**
     * Restarts the countdown at 180 and clears the baseline, so the next update only records the
     * time.
     */
    public void resetTimer() {
        synchronized (this.timerLock) {
            this.lastTickTime = 0L;
            this.tickRemainder = 0L;
            this.timerSeconds = 180;
        }
    }

    /**
     * The form is built once. The last choice is removed and appended again only for players, so
     * spectators see two options and players see the current watch setting.
     */
    private void showSettings() {
        String[] options = {"开启声音", "屏蔽聊天消息", "允许旁观"};
        if (null == this.settingsForm) {
            this.settingsForm = new Form("游戏设置");
            this.settingsChoices = new ChoiceGroup(null, Choice.MULTIPLE, options, null);
            this.settingsForm.append(this.settingsChoices);
            this.settingsForm.addCommand(this.cancelCommand);
            this.settingsForm.addCommand(this.okCommand);
            this.settingsForm.setCommandListener(this);
        }
        if (this.settingsChoices.size() > options.length - 1) {
            this.settingsChoices.delete(options.length - 1);
        }
        this.settingsChoices.setSelectedIndex(0, Prefs.soundEnabled);
        this.settingsChoices.setSelectedIndex(1, !Painter.settings.chatEnabled);
        if (!this.app.spectating) {
            this.settingsChoices.append("允许旁观", null);
            this.settingsChoices.setSelectedIndex(options.length - 1, Painter.settings.allowWatch);
            this.settingsChoices.setSelectedIndex(2, Painter.settings.allowWatch);
        }
        this.display.setCurrent(this.settingsForm);
    }

    /**
     * Countdown boxes per local seat, next to each avatar. drawTimer and region 30 use their x, y
     * and height with a fixed width of 21.
     */
    private void initTimerPositions() {
        this.timerPositions = new Rect[4];
        this.timerPositions[0] = new Rect(1, 154, 18, 20);
        this.timerPositions[1] = new Rect(132, 1, 18, 20);
        this.timerPositions[2] = new Rect(212, 154, 18, 20);
        this.timerPositions[3] = new Rect(127, 250, 18, 20);
    }

    /**
     * Also resets the count to 180, so stopping and restarting begins a full turn.
     */
    public void pauseTimer() {
        synchronized (this.timerLock) {
            this.timerStopped = true;
            this.timerSeconds = 180;
        }
    }

    /**
     * The old seat's box is repainted with the timer off, which erases its digits, before the new
     * seat is set and its box repainted.
     */
    public void setActiveTimer(int playerIndex) {
        boolean running = this.timerRunning;
        synchronized (this.timerLock) {
            if (running) {
                this.timerRunning = false;
                repaintRegion(30);
            }
            this.activeTimer = playerIndex;
            if (running) {
                repaintRegion(30);
            }
        }
    }

    /**
     * Starting always restarts from 180 seconds.
     */
    private void setTimerRunning(boolean running) {
        if (running) {
            resetTimer();
            this.timerRunning = true;
        } else {
            pauseTimer();
            this.timerRunning = false;
        }
        repaintRegion(30);
    }

    /**
     * Nothing is drawn at 180 or above, so a fresh countdown appears one second later. 125 draws
     * 1, (125 - 100) / 10 = 2 and 5 on a black 21x8 box; 7 draws one digit in the right-hand cell.
     */
    private void drawTimer(Graphics gfx) {
        if (this.timerRunning && this.activeTimer >= 0 && this.activeTimer < this.timerPositions.length) {
            if (180 == this.timerSeconds) {
                return;
            }
            if (179 < this.timerSeconds) {
                return;
            }
            gfx.setColor(0);
            gfx.fillRect(this.timerPositions[this.activeTimer].x, this.timerPositions[this.activeTimer].y, 21, 8);
            if (this.timerSeconds < 10) {
                Painter.drawRegion(this.timerPositions[this.activeTimer].x + 14, this.timerPositions[this.activeTimer].y, 7, 8, images[20], 7 * this.timerSeconds, 0, gfx, true);
            } else if (this.timerSeconds < 100) {
                Painter.drawRegion(this.timerPositions[this.activeTimer].x + 7, this.timerPositions[this.activeTimer].y, 7, 8, images[20], 7 * (this.timerSeconds / 10), 0, gfx, true);
                Painter.drawRegion(this.timerPositions[this.activeTimer].x + 14, this.timerPositions[this.activeTimer].y, 7, 8, images[20], 7 * (this.timerSeconds - this.timerSeconds / 10 * 10), 0, gfx, true);
            } else {
                Painter.drawRegion(this.timerPositions[this.activeTimer].x, this.timerPositions[this.activeTimer].y, 7, 8, images[20], 7, 0, gfx, true);
                Painter.drawRegion(this.timerPositions[this.activeTimer].x + 7, this.timerPositions[this.activeTimer].y, 7, 8, images[20], 7 * ((this.timerSeconds - 100) / 10), 0, gfx, true);
                Painter.drawRegion(this.timerPositions[this.activeTimer].x + 14, this.timerPositions[this.activeTimer].y, 7, 8, images[20], 7 * (this.timerSeconds - this.timerSeconds / 10 * 10), 0, gfx, true);
            }
        }
    }

    /**
     * The banner sits above the bottom hand: 320 - 60 - avatar size - 20.
     */
    public void drawBanner(Graphics gfx) {
        gfx.drawImage(images[22], 114, 320 - cellHeight * 3 - this.cardHeight - 20, 20);
    }

    /**
     * Marks the seat ready. If it is the player's own seat, the ready button is disabled and the
     * countdown stops. When all four seats are ready they drop back to state 1 together and the
     * bid history's starting seat is reset.
     */
    private synchronized void onPlayerReady(Packet data) {
        int seatIndex = seatIndex(data.getInt(12));
        this.seats[seatIndex].state = 2;
        boolean allReady = true;
        for (int i = 0; i < 4; i++) {
            if (this.seats[i].state != 2) {
                allReady = false;
                break;
            }
        }
        if (!this.app.spectating && this.seats[seatIndex].name.compareTo(this.app.userName) == 0) {
            this.seats[seatIndex].state = 2;
            this.toolbarButtons[0].active = false;
            setTimerRunning(false);
        }
        if (allReady) {
            for (int i = 0; i < 4; i++) {
                this.seats[i].state = 1;
            }
            this.bidHistory[0][0] = 0;
        }
        repaintRegion(-1);
    }

    /**
     * The ready packet carries only the seat id at 12. The send result is returned so callers hide
     * the ready button only on success.
     */
    private boolean sendReady() {
        Packet packet = new Packet(16);
        packet.putInt(0, -2147483126);
        packet.putInt(4, 4);
        packet.putInt(12, this.app.mySeat);
        return this.app.connection.send(packet, -1);
    }

    public void setReadyVisible(boolean enabled) {
        this.toolbarButtons[0].setVisible(enabled);
        repaintRegion(-1);
    }

    /**
     * Converts a server seat id to a local index, or -1 when no seat has it. Callers use the
     * result directly as an array index, so they expect an id that is seated.
     */
    public int seatIndex(int realSeat) {
        for (int i = 0; i < 4; i++) {
            if (this.seats[i].seatId == realSeat) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the auction and trick counters before a new deal. Trick counts become -1, which paint
     * shows as 0.
     */
    public void resetTable() {
        this.cursorIndex = 0;
        this.pendingBid = -1;
        this.pulsing = false;
        this.leader = -1;
        this.tricksNS = -1;
        this.tricksEW = -1;
        this.trickNumber = 0;
        for (int i = 0; i < 60; i++) {
            this.bidHistory[i][0] = -1;
            this.bidHistory[i][1] = -1;
        }
        this.showHistory = false;
        this.showBidHistory = false;
        this.bidAllowed = false;
        this.doubleAllowed = false;
    }

    /**
     * A deal packet carries the dealer at 12, the seat before the opener at 16, four scores from
     * 24 and four hand-display flags from 40, all by server seat, then 52 card bytes from 56, 13
     * per server seat in order. When playing, every hand but the player's own gets value 80; when
     * spectating, hands not shown stay face down.
     */
    private boolean onDeal(Packet data) {
        for (int i = 0; i < 4; i++) {
            this.seats[i].state = 1;
        }
        resetTable();
        this.bidHistory[0][0] = 0;
        this.dealer = data.getInt(12);
        this.bidderSeat = data.getInt(16);
        int dataOffset = 56;
        for (int i = 0; i < 4; i++) {
            int seatIdx = seatIndex(i);
            this.seats[seatIdx].scoreText = String.valueOf(data.getInt(24 + i * 4));
            this.seats[seatIdx].handShown = data.getInt(40 + i * 4);
            this.seats[seatIdx].cardCount = 13;
            this.seats[seatIdx].tricks = 0;
            this.seats[seatIdx].resetHand();
            this.seats[seatIdx].state = 1;
            this.playerHands[seatIdx].cardCount = 13;
            for (int j = 0; j < 13; j++) {
                this.cards[seatIdx][j].setVisible(true);
                byte cardOrdinal = data.getByte(dataOffset++);
                if (!this.app.spectating) {
                    cardOrdinal = seatIdx != 3 ? (byte) 80 : cardOrdinal;
                } else {
                    this.cards[seatIdx][j].faceDown = this.seats[seatIdx].handShown == 0;
                }
                this.cards[seatIdx][j].setCard(cardOrdinal);
                // Left and right hands get their own orientations (5 and 6); the top and bottom
                // hands use 0.
                this.cards[seatIdx][j].orientation = seatIdx == 0 ? 5 : seatIdx == 2 ? 6 : 0;
            }
            sortCards(this.cards[seatIdx], 13);
            layoutCards(13, seatIdx);
        }
        this.bidLevel = -1;
        this.bidSuit = -1;
        this.doubled = false;
        this.redoubled = false;
        // The auction starts with the real seat after bidderSeat. bidHistory[0][0] records it as
        // the history's starting seat.
        this.leadSeat = seatIndex((this.bidderSeat + 1) % 4);
        this.currentPlayer = this.leadSeat;
        this.leader = this.currentPlayer;
        this.trickNumber = 0;
        this.cardsPlayed = 0;
        this.playCount = 0;
        this.bidHistory[0][0] = this.currentPlayer;
        setGameState(5);
        this.showBidHistory = true;
        if (!this.app.spectating) {
            this.commandPanel.clearFocus();
        }
        repaintRegion(-1);
        return true;
    }

    /**
     * Adds the bid to the first free history entry and updates the limits for the next bid, then
     * passes the turn clockwise. A bid code of 100 is ignored. Code 10 updates the history and
     * flags but keeps the turn and the countdown stopped.
     */
    private void onBid(Packet packet) {
        int seatIndex = seatIndex(packet.getInt(16));
        int bidCode = packet.getInt(20);
        if (bidCode == 100) {
            return;
        }
        setTimerRunning(false);
        for (int i = 1; i < 60; i++) {
            if (this.bidHistory[i][0] == -1) {
                // Codes above 7 are stored times ten (80, 90, 100). When field 24 is negative the
                // entry is stored as 0 instead and drawn as a pass.
                if (bidCode > 7) {
                    this.bidHistory[i][0] = packet.getInt(24) < 0 ? 0 : bidCode * 10;
                    this.bidHistory[i][1] = packet.getInt(24) < 0 ? 0 : this.bidHistory[i][1];
                } else {
                    this.bidHistory[i][0] = bidCode;
                    this.bidHistory[i][1] = packet.getInt(24);
                }
                i = 100;
            }
        }
        this.extraCount = packet.getInt(8);
        this.scrollPos = 0;
        this.historyMode = false;
        for (int i = 1; i < 60; i++) {
            if (this.bidHistory[i][0] != -1) {
                this.scrollPos++;
            }
        }
        this.historyCount = this.scrollPos;
        switch (bidCode) {
            case 0:
                // A pass clears both option flags only when the passer and leader have odd summed
                // local indices and seatIndex(leader) plus mySeat is even. Otherwise the flags are
                // left as they were.
                this.bidAllowed = (this.leader + seatIndex) % 2 == 1 ? (seatIndex(this.leader) + this.app.mySeat) % 2 == 0 ? false : this.bidAllowed : this.bidAllowed;
                this.doubleAllowed = (this.leader + seatIndex) % 2 == 1 ? (seatIndex(this.leader) + this.app.mySeat) % 2 == 0 ? false : this.doubleAllowed : this.doubleAllowed;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // After a level bid only button 35 is enabled, and earlier double or redouble
                // marks are cleared.
                this.bidAllowed = true;
                this.doubleAllowed = false;
                this.doubled = false;
                this.redoubled = false;
                this.bidLevel = bidCode;
                this.bidSuit = packet.getInt(24);
                this.leader = seatIndex;
                break;
            case 8:
                this.doubled = true;
                this.bidAllowed = false;
                this.doubleAllowed = true;
                this.leader = this.currentPlayer;
                break;
            case 9:
                this.redoubled = true;
                this.bidAllowed = false;
                this.doubleAllowed = false;
                this.leader = this.currentPlayer;
                break;
            case 10:
                this.bidAllowed = false;
                this.doubleAllowed = false;
                return;
            default:
                return;
        }
        // The cursor jumps to the lowest legal cell: level 2 strain 1 gives 5 + 1 + 1 = 7. With no
        // bid yet the formula gives -10, which is clamped to 0.
        this.cursorIndex = (this.bidLevel - 1) * 5 + this.bidSuit + 1;
        this.cursorIndex = this.cursorIndex < 0 ? 0 : this.cursorIndex;
        this.currentPlayer = (seatIndex + 1) % 4;
        setGameState(5);
        repaintRegion(-1);
    }

    /**
     * Sends a bid. Level is 1..7 with strain 0..4, 8 or 9 for buttons 35 and
     * 36, and 0 for button 37. onTimeout sends (0, 0).
     */
    private void sendBid(int level, int suit) {
        // The bid packet is type 36866 with seat at 16, level at 20 and strain at 24; fields 8 and
        // 12 are sent as 0. The countdown stops as soon as the bid is sent.
        this.timerRunning = false;
        Packet packet = new Packet(28);
        packet.putInt(0, 36866);
        packet.putInt(4, 20);
        packet.putInt(8, 0);
        packet.putInt(12, 0);
        packet.putInt(16, this.app.mySeat);
        packet.putInt(20, level);
        packet.putInt(24, suit);
        this.app.connection.send(packet, -1);
    }

    /**
     * A contract packet carries the declarer's server seat at 12 (-1 when no contract was made),
     * level at 16, strain at 20 and the double code at 24 (8 doubled, 9 redoubled). Without a
     * contract, entries 1..4 are filled as passes and the pulse stops, leaving the play board
     * without a contract.
     */
    private void onContract(Packet packet) {
        this.phase = 2;
        this.showBidHistory = false;
        this.historyMode = false;
        if (packet.getInt(12) == -1) {
            for (int i = 1; i < 5; i++) {
                this.bidHistory[i][0] = 0;
            }
            this.pulsing = false;
            return;
        }
        this.roundStarted = true;
        this.bidSuit = packet.getInt(20);
        this.doubled = packet.getInt(24) == 8;
        this.redoubled = packet.getInt(24) == 9;
        this.leadSeat = seatIndex(packet.getInt(12));
        this.partnerSeat = (this.leadSeat + 2) % 4;
        // The opening lead comes from the seat before the dummy, which is the seat after the
        // declarer: declarer 0 gives dummy 2 and leader 1.
        this.firstPlayer = this.currentPlayer = (this.partnerSeat - 1 + 4) % 4;
        this.trickNumber = 0;
        this.tricksNS = 0;
        this.tricksEW = 0;
        this.bidLevel = packet.getInt(16);
        if (!this.app.spectating) {
            for (int i = 0; i < 13; i++) {
                this.cards[3][i].setFocusable(true);
                this.cards[3][i].setSelectable(true);
            }
            // When the player is to lead, focus goes to the first visible card of the own hand so
            // the player can pick a card at once.
            if (currentActor() == 3) {
                this.playerHands[3].requestFocus();
                for (int i = 0; i < 13; i++) {
                    if (this.cards[3][i].isVisible()) {
                        this.playerHands[3].selectIndex(i);
                        break;
                    }
                }
            }
        }
        setGameState(7);
        if (this.app.spectating) {
            this.commandPanel.requestFocus();
            this.commandPanel.selectIndex(3);
        }
        repaintRegion(-1);
    }

    /**
     * A play packet carries the play number (1..52) at 8, the player's server seat at 16, the next
     * player at 20, rank at 24 and suit at 28; the first play also brings 52 card bytes from 32.
     * Play number 0 or rank 100 is ignored.
     */
    private void onCardPlayed(Packet packet) {
        if (!this.loadingHistory) {
            Painter.playSound(1);
        }
        int seat = seatIndex(packet.getInt(16));
        if (packet.getInt(8) != 0 && packet.getInt(24) != 100) {
            this.showBanner = false;
            if (packet.getInt(8) == 1) {
                for (int i = 0; i < 4; i++) {
                    this.tableCards[i][0] = -1;
                    this.tableCards[i][1] = -1;
                }
                // After the opening lead the dummy's hand is revealed.
                int offset = 32;
                // Card bytes come in 13-byte blocks by server seat. Only the dummy's block is
                // read; the other blocks are skipped, and the player's own block is skipped
                // without looking at it.
                for (int j = 0; j < 4; j++) {
                    int hand = seatIndex(j);
                    this.seats[hand].cardCount = 13;
                    if (hand != 3 || hand == 3 && this.app.spectating) {
                        for (int k = 0; k < 13; k++) {
                            if (hand == this.partnerSeat) {
                                byte cardOrdinal = packet.getByte(offset++);
                                this.cards[hand][k].setCard(cardOrdinal);
                                this.cards[hand][k].faceDown = false;
                                // The declarer plays the dummy's cards, so only the declarer gets
                                // them selectable.
                                if (!this.app.spectating && this.app.mySeat == seatIdOf(this.leadSeat)) {
                                    this.cards[hand][k].setFocusable(true);
                                    this.cards[hand][k].setSelectable(true);
                                }
                            } else {
                                offset += 13;
                                k = 14;
                            }
                        }
                        sortCards(this.cards[hand], 13);
                    } else {
                        offset += 13;
                    }
                }
            }
            this.cardSent = false;
            // Suit 2, rank 4 gives 30, the value removePlayedCard searches for in known hands.
            this.lastCard = packet.getInt(28) * 13 + packet.getInt(24);
            // Play numbers 1, 5, 9 and so on open a trick: the table is cleared and the led suit
            // and leader recorded.
            if (packet.getInt(8) % 4 == 1) {
                this.showTableCards = true;
                for (int i = 0; i < 4; i++) {
                    this.tableCards[i][0] = -1;
                    this.tableCards[i][1] = -1;
                }
                this.ledSuit = packet.getInt(28);
                this.trickLeader = seat;
            }
            this.tableCards[seat][0] = packet.getInt(24);
            this.tableCards[seat][1] = packet.getInt(28);
            this.currentPlayer = seatIndex(packet.getInt(20));
            // Hands whose values are unknown here lose a card by position. Each seat plays once
            // per trick, so playCount / 4 is the number of earlier tricks; play count 9 hides slot
            // 2. Known hands (own, dummy, or a shown hand while spectating) remove the matching
            // card through removePlayedCard.
            if (seat != 3 && seat != this.partnerSeat && (!this.app.spectating || this.seats[seat].handShown != 1)) {
                this.cards[seat][this.playCount / 4].setVisible(false);
            } else {
                removePlayedCard(this.lastCard, seat);
            }
            this.playerHands[seat].cardCount--;
            sortCards(this.cards[seat], 13);
            layoutCards(13, seat);
            // Play numbers that are multiples of four close a trick. The next seat in the packet
            // is the trick winner; an odd local index counts for the top-bottom side.
            if (packet.getInt(8) % 4 == 0) {
                this.firstPlayer = seatIndex(packet.getInt(20));
                if (this.currentPlayer % 2 != 0) {
                    this.tricksNS++;
                } else {
                    this.tricksEW++;
                }
                this.trickNumber++;
                this.pendingSince = System.currentTimeMillis();
                for (int i = 0; i < 4; i++) {
                    this.lastTrick[i][0] = this.tableCards[i][0];
                    this.lastTrick[i][1] = this.tableCards[i][1];
                }
            }
            // After the 52nd card the countdown and pulse stop, and the turn handling below is
            // skipped.
            if (packet.getInt(8) == 52) {
                setTimerRunning(false);
                this.pulsing = false;
                repaintRegion(-1);
                return;
            }
            if (!this.app.spectating) {
                // For the declarer, focus and selectability move between the own hand and the
                // dummy, depending on which of the two plays next.
                if (seatIdOf(this.leadSeat) == this.app.mySeat) {
                    boolean focused = false;
                    if (seatIndex(packet.getInt(20)) == this.partnerSeat) {
                        this.playerHands[this.partnerSeat].requestFocus();
                        for (int i = 0; i < 13; i++) {
                            this.cards[3][i].setFocusable(false);
                            this.cards[3][i].setSelectable(false);
                            this.cards[this.partnerSeat][i].setFocusable(true);
                            this.cards[this.partnerSeat][i].setSelectable(true);
                            if (this.cards[this.partnerSeat][i].isVisible() && !focused) {
                                this.playerHands[this.partnerSeat].selectIndex(i);
                                focused = true;
                            }
                        }
                    } else if (packet.getInt(20) == this.app.mySeat) {
                        this.playerHands[3].requestFocus();
                        for (int i = 0; i < 13; i++) {
                            this.cards[this.partnerSeat][i].setFocusable(false);
                            this.cards[this.partnerSeat][i].setSelectable(false);
                            this.cards[3][i].setFocusable(true);
                            this.cards[3][i].setSelectable(true);
                            if (this.cards[3][i].isVisible() && !focused) {
                                this.playerHands[3].selectIndex(i);
                                focused = true;
                            }
                        }
                    }
                } else if (currentActor() == 3) {
                    this.playerHands[3].requestFocus();
                    for (int i = 0; i < 13; i++) {
                        if (this.cards[3][i].isVisible()) {
                            this.playerHands[3].selectIndex(i);
                            break;
                        }
                    }
                }
            }
            setGameState(7);
            this.playCount++;
            repaintRegion(-1);
        }
    }

    /**
     * The selection is read from the hand of the seat to act, which is the dummy when the declarer
     * plays from it. -1 means no card is selected.
     */
    public int getSelectedCard() {
        for (int i = 0; i < 13; i++) {
            if (this.cards[this.currentPlayer][i].isSelected()) {
                return this.cards[this.currentPlayer][i].getCard();
            }
        }
        return -1;
    }

    /**
     * Counts only visible cards: with slots 0 and 2 hidden and slot 5 selected it returns 3.
     */
    public int getSelectedIndex() {
        int hiddenCount = 0;
        for (int i = 0; i < this.seats[this.currentPlayer].cardCount; i++) {
            if (!this.cards[this.currentPlayer][i].isVisible()) {
                hiddenCount++;
            }
            if (this.cards[this.currentPlayer][i].isSelected()) {
                return i - hiddenCount;
            }
        }
        return -1;
    }

    public boolean hasSuitCard() {
        // value % 52 / 13 is the suit: 30 gives 2. ledSuit holds the suit of the trick's first
        // card, set in onCardPlayed, so this asks whether the player can follow that suit.
        for (int i = 0; i < this.seats[this.currentPlayer].cardCount; i++) {
            if (this.cards[this.currentPlayer][i].isVisible() && this.cards[this.currentPlayer][i].value % 52 / 13 == this.ledSuit) {
                return true;
            }
        }
        return false;
    }

    public boolean playSelectedCard() {
        // A trick leader may play any card. A follower must play the led suit (ledSuit) while
        // holding one, and values above 64 or below 0 are refused. The packet splits the value
        // into rank card % 52 % 13 and suit card % 52 / 13: 30 is rank 4, suit 2. This matches
        // lastCard = suit * 13 + rank in onCardPlayed.
        int card = getSelectedCard();
        if (this.currentPlayer != this.firstPlayer) {
            if (card > 64 || card < 0) {
                new AlertBox().showInfo("出牌提示", "请您检查出牌的合法性！");
                return false;
            }
            if (this.ledSuit != card % 52 / 13 && hasSuitCard()) {
                new AlertBox().showInfo("出牌提示", "请您检查出牌的合法性！");
                return false;
            }
        } else if (card < 0) {
            new AlertBox().showInfo("出牌提示", "请您检查出牌的合法性！");
            return false;
        }
        // cardSent stays true until the server echoes a play. The packet sends play number
        // playCount + 1, the visible-card index, the seat that owns the card (the dummy when
        // playing from it), -1 at 20, then rank and suit.
        this.cardSent = true;
        Packet packet = new Packet(32);
        packet.putInt(0, 523);
        packet.putInt(4, 24);
        packet.putInt(8, this.playCount + 1);
        packet.putInt(12, getSelectedIndex());
        packet.putInt(16, seatIdOf(this.currentPlayer));
        packet.putInt(20, -1);
        packet.putInt(24, card % 52 % 13);
        packet.putInt(28, card % 52 / 13);
        this.app.connection.send(packet, -1);
        return true;
    }

    /**
     * Clears every selection in the hand, then hides the played card. A hand with at most one zero
     * value is treated as known and searched by value, except when its last card is the one with
     * value 0. Otherwise slot playCount / 4 is hidden, as for hidden hands.
     */
    public void removePlayedCard(int lastPlayed, int playerIndex) {
        int emptyCount = 0;
        for (int i = 0; i < 13; i++) {
            if (this.cards[playerIndex][i].value == 0) {
                emptyCount++;
            }
            this.cards[playerIndex][i].setSelected(false);
        }
        if (emptyCount <= 1 && (emptyCount != 1 || this.playerHands[playerIndex].cardCount != 1)) {
            for (int i = 0; i < 13; i++) {
                if (lastPlayed == this.cards[playerIndex][i].getCard()) {
                    this.cards[playerIndex][i].setVisible(false);
                    return;
                }
            }
            return;
        }
        this.cards[playerIndex][this.playCount / 4].setVisible(false);
    }

    /**
     * Result packet layout: four 24-byte blocks from 40, one per server seat, each starting with
     * that seat's score. The 52 card bytes then start at 40 + 96 - 16 = 120, followed at 172 by
     * the declarer (+4), level (+8), strain (+12), double code (+16) and the declarer side's
     * tricks (+20).
     */
    private void onHandResult(Packet packet) {
        showPlayButton(false);
        this.showLastTrick = false;
        this.lastTrickShownAt = 0L;
        int myScore = 0;
        int offset = 40;
        for (int i = 0; i < 4; i++) {
            this.seats[seatIndex(i)].score += packet.getInt(offset);
            myScore = i == this.app.mySeat ? packet.getInt(offset) : myScore;
            offset += 24;
        }
        offset -= 16;
        for (int i = 0; i < 4; i++) {
            int hand = seatIndex(i);
            for (int k = 0; k < 13; k++) {
                byte cardOrdinal = packet.getByte(offset++);
                this.cards[hand][k].setCard(cardOrdinal);
                this.cards[hand][k].faceDown = false;
                this.cards[hand][k].setVisible(true);
                this.cards[hand][k].setFocusable(false);
                this.cards[hand][k].setSelectable(false);
            }
            sortCards(this.cards[hand], 13);
            layoutCards(13, hand);
        }
        this.bidLevel = packet.getInt(offset + 8);
        if (this.bidLevel > 0) {
            int declarer = seatIndex(packet.getInt(offset + 4));
            this.leadSeat = declarer;
            // The declarer's side gets the trick count from the packet and the other side the rest
            // of 13.
            if (declarer % 2 == 1) {
                this.tricksNS = packet.getInt(offset + 20);
                this.tricksEW = 13 - this.tricksNS;
            } else {
                this.tricksEW = packet.getInt(offset + 20);
                this.tricksNS = 13 - this.tricksEW;
            }
            this.bidSuit = packet.getInt(offset + 12);
            this.doubled = packet.getInt(offset + 16) == 8;
            this.redoubled = packet.getInt(offset + 16) == 9;
        }
        this.doubleAllowed = false;
        this.bidAllowed = false;
        for (int row = 0; row < 60; row++) {
            if (this.scoreRows[row][0] != -1) {
                continue;
            }
            this.scoreRows[row][0] = this.leadSeat;
            this.scoreRows[row][1] = this.bidLevel <= 0 ? -3 : this.bidLevel;
            this.scoreRows[row][2] = this.bidSuit;
            // The result is seen from the player's side: when the declarer's seat id plus mySeat
            // is even it is tricksNS - 6 - level, so level 4 with 11 tricks gives +1. A hand that
            // never reached 13 tricks in total records 0.
            this.scoreRows[row][3] = this.tricksNS + this.tricksEW < 13 ? 0 : (seatIdOf(this.leadSeat) + this.app.mySeat) % 2 == 0 ? this.tricksNS - 6 - this.bidLevel : this.tricksEW - this.bidLevel - 6;
            this.scoreRows[row][4] = myScore;
            this.scoreRows[row][5] = -myScore;
            this.scoreRows[row][6] = this.doubled ? 1 : -1;
            this.scoreRows[row][7] = this.redoubled ? 1 : -1;
            break;
        }
        this.handNumber++;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        for (int row = 0; row < 60 && this.scoreRows[row][0] != -1; row++) {
            this.visibleCount++;
        }
        this.scrollOffset = this.visibleCount;
        // The hand-end chain shows the final cards, then the score table, then starts a new round.
        scheduleTimer(2, 2000L, 1);
    }

    /**
     * A claim ends the countdown and gives the claiming side's opponents the remaining tricks: a
     * claim from an odd local seat sets tricksEW to 13 - tricksNS.
     */
    private void onClaim(Packet packet) {
        setTimerRunning(false);
        if (seatIndex(packet.getInt(8)) % 2 == 1) {
            this.tricksEW = 13 - this.tricksNS;
        } else {
            this.tricksNS = 13 - this.tricksEW;
        }
    }

    /**
     * Field 8 is the requester's seat, 12 the request type (0 quit, 1 claim), byte 16 the claimed
     * tricks and byte 31 a waiting flag. Type 100 and the player's own requests are ignored.
     */
    private void onRequest(Packet packet) {
        int seat = seatIndex(packet.getInt(8));
        this.messageType = packet.getInt(12);
        if (this.messageType == 100) {
            return;
        }
        if (seat == 3 && !this.app.spectating) {
            return;
        }
        byte claimedTricks = packet.getByte(16);
        String question = null;
        String notice = null;
        switch (this.messageType) {
            case 0:
                question = new StringBuffer().append("[").append(this.seats[seat].name)
                        .append("]请求退出游戏，您是否同意?").toString();
                notice = new StringBuffer().append("[").append(this.seats[seat].name)
                        .append("]请求退出游戏，等待其他游戏者响应...")
                        .toString();
                break;
            case 1:
                {
                    String claim = null;
                    // The claimed count is measured against 13: exactly 13 means the contract is
                    // made exactly, 10 means down 13 - 10 = 3 tricks, and 15 means 2 over. Values
                    // outside 0..26 leave the text empty.
                    if (claimedTricks == 13) {
                        claim = new StringBuffer().append(this.seats[seat].name).append("认为")
                                .append("刚好完成定约。").toString();
                    }
                    if (claimedTricks >= 0 && claimedTricks < 13) {
                        claim = new StringBuffer().append(this.seats[seat].name).append("认为")
                                .append("定约宕").append(String.valueOf(13 - claimedTricks)).append("墩。")
                                .toString();
                    }
                    if (claimedTricks <= 26 && claimedTricks > 13) {
                        claim = new StringBuffer().append(this.seats[seat].name).append("认为")
                                .append("定约超额").append(String.valueOf(claimedTricks - 13))
                                .append("墩。").toString();
                    }
                    question = new StringBuffer().append(claim).append("您同意吗？").toString();
                    notice = claim;
                    break;
                }
            default:
                break;
        }
        // Players are asked to agree in dialog 6 unless the request is a claim and the player is
        // the dummy. Byte 31 set to 1 shows a waiting notice instead. Spectators and the dummy
        // only get the notice.
        if (!this.app.spectating && (this.partnerSeat != 3 || this.messageType != 1)) {
            if (packet.getByte(31) == 1) {
                new AlertBox().showInfo("信息", "等待其他游戏者响应...");
                return;
            }
            this.requestTime = System.currentTimeMillis();
            new AlertBox().showConfirm("信息", question, this, 6);
            return;
        }
        new AlertBox().showInfo("信息", notice);
    }

    /**
     * Only a refusal (0 at 20) is shown; agreement needs no message.
     */
    private void onReply(Packet packet) {
        int seat = seatIndex(packet.getInt(12));
        if (packet.getInt(20) == 0) {
            new AlertBox().showInfo("回复信息",
                    new StringBuffer().append(this.seats[seat].name).append("不同意!").toString());
        }
    }

    /**
     * When field 12 is 3 or more, a carried-over total row (-2) is added with the score from field
     * 16. It is signed by the parity of the player's seat id, and the table scrolls to show the
     * last four rows. Every history packet ends the loading box.
     */
    private void onHistory(Packet packet) {
        if (packet.getInt(12) - 1 > 1) {
            for (int row = 0; row < 60; row++) {
                if (this.scoreRows[row][0] != -1) {
                    continue;
                }
                this.scoreRows[row][0] = -2;
                this.scoreRows[row][1] = -2;
                this.scoreRows[row][4] = this.seats[3].seatId % 2 == 1 ? packet.getInt(16) : -packet.getInt(16);
                this.scoreRows[row][5] = -this.scoreRows[row][4];
                break;
            }
            for (int row = 0; row < 60 && this.scoreRows[row][0] != -1; row++) {
                this.visibleCount++;
            }
            this.scrollOffset = this.visibleCount > 4 ? this.visibleCount - 4 : 0;
            repaintRegion(-1);
        }
        this.loadingHistory = false;
        repaintRegion(-1);
    }

    /**
     * Records whether a seat shows its hand; only spectators redraw it. Records are 20 bytes from
     * 16, suit at +0, rank at +4 and a hidden flag at +12, the same layout sendHandOption writes.
     * Cards with ordinal suit * 13 + rank above 80, hidden, or past the seat's card count are made
     * inactive.
     */
    private void onShowHand(Packet packet) {
        int hand = seatIndex(packet.getInt(8));
        this.seats[hand].handShown = packet.getInt(12);
        if (!this.app.spectating) {
            return;
        }
        if (packet.getInt(12) == 1) {
            int offset = 16;
            for (int i = 0; i < 13; i++) {
                this.cards[hand][i].setCard(13);
                this.cards[hand][i].active = true;
                int ordinal = packet.getInt(offset) * 13 + packet.getInt(offset + 4);
                if (ordinal <= 80 && packet.getInt(offset + 12) != 1) {
                    if (this.playerHands[hand].cardCount > i) {
                        this.cards[hand][i].setCard(ordinal);
                    } else {
                        this.cards[hand][i].active = false;
                    }
                } else {
                    this.cards[hand][i].active = false;
                }
                this.cards[hand][i].faceDown = false;
                offset += 20;
            }
            layoutCards(13, hand);
        } else {
            for (int i = 0; i < 13; i++) {
                this.cards[hand][i].faceDown = true;
            }
        }
        repaintRegion(-1);
    }

    /**
     * Field 16 gives the record count. Each 24-byte record has a player name at +0 and a status at
     * +20 and is matched to a seat by name.
     */
    private void onSeatStatus(Packet packet) {
        int count = packet.getInt(16);
        int offset = 20;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                if (this.seats[j].name.compareTo(packet.getString(offset)) == 0) {
                    this.seats[j].lastStatus = packet.getInt(offset + 20);
                    this.seats[j].state = packet.getInt(offset + 20);
                }
            }
            offset += 24;
        }
        repaintRegion(-1);
    }

    /**
     * Four 20-byte name slots from offset 8; every seat whose name matches is marked away (state
     * 4). onPlayersBack reads the same layout and resets matched seats to 0.
     */
    public void onPlayersAway(Packet packet) {
        for (int offset = 0; offset < 80; offset += 20) {
            for (int seat = 0; seat < 4; seat++) {
                if (this.seats[seat].name.compareTo(packet.getString(8 + offset)) == 0) {
                    this.seats[seat].state = 4;
                }
            }
        }
        repaintRegion(-1);
    }

    public void onPlayersBack(Packet packet) {
        for (int offset = 0; offset < 80; offset += 20) {
            for (int seat = 0; seat < 4; seat++) {
                if (this.seats[seat].name.compareTo(packet.getString(8 + offset)) == 0) {
                    this.seats[seat].state = 0;
                }
            }
        }
        repaintRegion(-1);
    }

    /**
     * Shortcut keys are checked first: 9 for help, star for sound, 6 for chat, pound for chat on
     * or off, 0 for ready. Outside the bidding grid the keys go to the UI manager with extra focus
     * and scroll rules; in the grid they move the cursor and confirm bids. Each key ends by
     * updating the tab label.
     */
    @Override
    public void keyPressed(int keyCode) {
        int key = Painter.mapKey(keyCode);
        if (this.loadingHistory) {
            return;
        }
        Painter.playSound(1);
        // mapKey leaves the digits, star and pound as they are.
        if (key == KEY_NUM9) {
            showHelp();
            return;
        }
        if (key == KEY_STAR) {
            Prefs.soundEnabled = !Prefs.soundEnabled;
            return;
        }
        if (key == KEY_NUM6) {
            showChatRoom();
            return;
        }
        if (key == KEY_POUND) {
            Painter.settings.chatEnabled = !Painter.settings.chatEnabled;
            return;
        }
        if (key == KEY_NUM0 && this.toolbarButtons[0].active) {
            if (sendReady()) {
                this.timerRunning = false;
                setReadyVisible(false);
            }
            return;
        }
        if (this.phase != 1) {
            this.uiManager.handleKey(key);
            // While the play button is shown, up or down in a hand jumps to the play button, and
            // from the play button back to the selected card of the playable hand.
            if (!this.app.spectating && this.toolbarButtons[1].isVisible()) {
                for (int i = 0; i < 4; i++) {
                    if (this.uiManager.getFocused().equals(this.playerHands[i]) && (key == ToggleButton.KEY_UP || key == ToggleButton.KEY_DOWN)) {
                        this.commandPanel.requestFocus();
                        this.commandPanel.selectIndex(1);
                        return;
                    }
                }
                if (this.uiManager.getFocused().equals(this.commandPanel) && this.toolbarButtons[1].isFocused() && (key == ToggleButton.KEY_UP || key == ToggleButton.KEY_DOWN)) {
                    for (int i = 0; i < 4; i++) {
                        if (this.cards[i][0].isFocusable()) {
                            this.playerHands[i].requestFocus();
                            for (int j = 0; j < 13; j++) {
                                if (this.cards[i][j].isVisible() && this.cards[i][j].isSelected()) {
                                    this.playerHands[i].selectIndex(j);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            if (key == Selectable.KEY_SELECT || key == KEY_NUM5) {
                // Keep at most one selected card: the newer selection replaces the older one.
                for (int hand = 0; hand < 4; hand++) {
                    for (int c = 0; c < 13; c++) {
                        if (this.cards[hand][c].isSelected()) {
                            for (int slot = 0; slot < 2; slot++) {
                                if (this.selectedCards[slot][0] == -1) {
                                    this.selectedCards[slot][0] = hand;
                                    this.selectedCards[slot][1] = c;
                                    break;
                                }
                                if (this.selectedCards[slot][0] == hand && this.selectedCards[slot][1] == c) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // When a second card is recorded, the older one is deselected and the newer moves
                // into the first pair. Selecting A then B leaves only B selected.
                if (this.selectedCards[1][0] != -1) {
                    this.cards[this.selectedCards[0][0]][this.selectedCards[0][1]].setSelected(false);
                    this.selectedCards[0][0] = this.selectedCards[1][0];
                    this.selectedCards[0][1] = this.selectedCards[1][1];
                    this.selectedCards[1][0] = -1;
                    this.selectedCards[1][1] = -1;
                }
            } else if (key == -6) {
                toggleMenu();
            } else if (!this.historyMode && this.historyCount <= 8 || key != -7 || this.phase == 2) {
                if (key == ToggleButton.KEY_UP) {
                    if (!this.historyMode && (!this.showBidHistory || this.phase != 2)) {
                        if (this.showHistory) {
                            if (this.scrollOffset > 4) {
                                this.scrollOffset--;
                                repaintRegion(-1);
                                return;
                            }
                        } else if (this.menuOpen) {
                            toggleMenu();
                        }
                    } else if (this.scrollPos > 8) {
                        this.scrollPos -= 4;
                        repaintRegion(-1);
                        return;
                    }
                } else if (key == ToggleButton.KEY_DOWN) {
                    if (this.historyMode || this.showBidHistory && this.phase == 2) {
                        // Scrolling moves four bids at a time and stops at the total: with 14
                        // bids, 8 goes to 12 and then to 14.
                        this.scrollPos = this.historyCount - this.scrollPos >= 4 ? this.scrollPos + 4 : this.historyCount;
                        repaintRegion(-1);
                        return;
                    }
                    if (this.showHistory) {
                        // Moves the score table down one row, up to the number of filled rows.
                        if (this.visibleCount - this.scrollOffset >= 1) {
                            this.scrollOffset++;
                        }
                        repaintRegion(-1);
                        return;
                    }
                    // Down from toolbar button 2, 3 or 4 opens the menu.
                    if (this.uiManager.getFocused().equals(this.commandPanel) && (this.toolbarButtons[2].isFocused() || this.toolbarButtons[3].isFocused() || this.toolbarButtons[4].isFocused())) {
                        toggleMenu();
                    }
                }
            } else {
                this.historyMode = !this.historyMode;
                if (this.historyMode) {
                    scheduleTimer(0, 400L, 2);
                } else {
                    repaintRegion(-1);
                }
            }
        } else {
            // Left wraps from the lowest legal cell to button 37. With level 1, strain 3 the
            // lowest legal cell is 4, so left from 4 lands on 37.
            if (key == ToggleButton.KEY_LEFT && !this.historyMode && !this.app.spectating) {
                if (this.menuOpen) {
                    this.uiManager.handleKey(key);
                    return;
                }
                if (this.bidLevel == -1 && this.bidSuit == -1) {
                    this.cursorIndex = this.cursorIndex > 0 ? this.cursorIndex - 1 : 37;
                } else {
                    this.cursorIndex = this.cursorIndex > (this.bidLevel - 1) * 5 + this.bidSuit + 1 ? this.cursorIndex - 1 : 37;
                }
                // Disabled options are skipped to the left: to cell 34 while any level cell is
                // still legal, otherwise to the confirm bar.
                if (this.cursorIndex == 35 || this.cursorIndex == 36) {
                    if (this.cursorIndex == 35 && !this.bidAllowed) {
                        this.cursorIndex = (this.bidLevel - 1) * 5 + this.bidSuit + 1 < 35 ? 34 : 38;
                    }
                    if (this.cursorIndex == 36 && !this.doubleAllowed) {
                        this.cursorIndex = this.bidAllowed ? 35 : (this.bidLevel - 1) * 5 + this.bidSuit + 1 < 35 ? 34 : 38;
                    }
                }
            } else if (key == ToggleButton.KEY_RIGHT && !this.historyMode && !this.app.spectating) {
                if (this.menuOpen) {
                    this.uiManager.handleKey(key);
                    return;
                }
                if (this.bidLevel == -1 && this.bidSuit == -1) {
                    this.cursorIndex = this.cursorIndex > 37 ? 0 : this.cursorIndex + 1;
                } else {
                    // Right wraps from the confirm bar back to the lowest legal cell, or to 0
                    // before any bid.
                    this.cursorIndex = this.cursorIndex > 37 ? (this.bidLevel - 1) * 5 + this.bidSuit + 1 : this.cursorIndex + 1;
                }
                if (this.cursorIndex == 35 || this.cursorIndex == 36) {
                    if (this.cursorIndex == 35 && !this.bidAllowed) {
                        this.cursorIndex = this.doubleAllowed ? 36 : 37;
                    }
                    if (this.cursorIndex == 36 && !this.doubleAllowed) {
                        this.cursorIndex = 37;
                    }
                }
            } else if (key != ToggleButton.KEY_UP && key != KEY_NUM2 || this.historyMode || this.app.spectating || this.menuOpen) {
                if (key == ToggleButton.KEY_DOWN && !this.historyMode && !this.menuOpen) {
                    if (this.bidLevel == -1 && this.bidSuit == -1) {
                        // Down moves one row (+5). Row 6 (30..34) goes to 35, 35 and 36 go to 38,
                        // and 37 or 38 wrap to the lowest legal cell: 27 gives 32, then 35.
                        this.cursorIndex = this.cursorIndex < 37 ? this.cursorIndex > 34 ? 38 : this.cursorIndex > 29 ? 35 : this.cursorIndex + 5 : 0;
                    } else {
                        this.cursorIndex = this.cursorIndex < 37 ? this.cursorIndex > 34 ? 38 : this.cursorIndex > 29 ? 35 : this.cursorIndex + 5 : (this.bidLevel - 1) * 5 + this.bidSuit + 1;
                    }
                    if (this.cursorIndex == 35 || this.cursorIndex == 36) {
                        if (this.cursorIndex == 35 && !this.bidAllowed) {
                            this.cursorIndex = this.doubleAllowed ? 36 : 37;
                        }
                        if (this.cursorIndex == 36 && !this.doubleAllowed) {
                            this.cursorIndex = 37;
                        }
                    }
                } else if (key != Selectable.KEY_SELECT && key != KEY_NUM5 || this.historyMode) {
                    if (key == -6) {
                        toggleMenu();
                    } else if (!this.historyMode && this.scrollPos <= 8 || key != -8) {
                        if (key == ToggleButton.KEY_UP && this.historyMode) {
                            if (this.scrollPos > 8) {
                                this.scrollPos -= 4;
                            }
                        } else if (key == ToggleButton.KEY_DOWN && this.historyMode) {
                            this.scrollPos = this.historyCount - this.scrollPos >= 4 ? this.scrollPos + 4 : this.historyCount;
                        } else if (key == ToggleButton.KEY_DOWN && this.uiManager.getFocused().equals(this.commandPanel)
                                && (this.toolbarButtons[2].isFocused() || this.toolbarButtons[3].isFocused() || this.toolbarButtons[4].isFocused())) {
                            toggleMenu();
                        } else if ((key == ToggleButton.KEY_UP || key == KEY_NUM2) && this.menuOpen) {
                            toggleMenu();
                        }
                    } else {
                        this.historyMode = !this.historyMode;
                        if (this.historyMode) {
                            scheduleTimer(0, 400L, 2);
                        }
                    }
                } else {
                    if (this.menuOpen) {
                        this.uiManager.handleKey(key);
                        return;
                    }
                    // Confirm sends the pending choice: 35 is level 8, 36 level 9, 37 level 0, and
                    // a cell c is level c / 5 + 1 with strain c % 5, so 17 gives level 4, strain
                    // 2. With nothing pending, confirm does nothing.
                    if (this.cursorIndex == 38) {
                        if (this.pendingBid == -1) {
                            return;
                        }
                        this.timerRunning = false;
                        int suit = 0;
                        int level;
                        switch (this.pendingBid) {
                            case 35:
                                level = 8;
                                break;
                            case 36:
                                level = 9;
                                break;
                            case 37:
                                level = 0;
                                break;
                            default:
                                level = this.pendingBid / 5 + 1;
                                suit = this.pendingBid == 0 ? 0 : this.pendingBid % 5;
                                break;
                        }
                        sendBid(level, suit);
                        // Phase 0 hides the grid until the next bid packet reaches
                        // setGameState(5).
                        this.phase = this.pendingBid != -1 ? 0 : this.phase;
                        if (this.pendingBid != -1) {
                            this.pendingBid = -1;
                            this.cursorIndex = 0;
                        }
                    } else {
                        // Select on a grid cell or option marks it as pending; selecting the same
                        // one again clears it.
                        this.pendingBid = this.cursorIndex == this.pendingBid ? -1 : this.cursorIndex;
                    }
                }
            } else {
                if (this.bidLevel == -1 && this.bidSuit == -1) {
                    this.cursorIndex = 38;
                } else {
                    // Up moves one row, jumps from the options to 30 and from the confirm bar to
                    // 35, and goes from the top row to 38. Landing on an illegal cell also goes to
                    // 38: with last bid index 6, up from 9 gives 4, which becomes 38.
                    this.cursorIndex = this.cursorIndex > 4 ? this.cursorIndex > 34 && this.cursorIndex < 38 ? 30 : this.cursorIndex > 37 ? 35 : this.cursorIndex - 5 : 38;
                    this.cursorIndex = this.cursorIndex <= (this.bidLevel - 1) * 5 + this.bidSuit ? 38 : this.cursorIndex;
                }
                if (this.cursorIndex == 35 || this.cursorIndex == 36) {
                    if (this.cursorIndex == 35 && !this.bidAllowed) {
                        this.cursorIndex = (this.bidLevel - 1) * 5 + this.bidSuit + 1 < 35 ? 34 : 38;
                    }
                    if (this.cursorIndex == 36 && !this.doubleAllowed) {
                        this.cursorIndex = this.bidAllowed ? 35 : (this.bidLevel - 1) * 5 + this.bidSuit + 1 < 35 ? 34 : 38;
                    }
                }
            }
            repaintRegion(-1);
        }
        // The label of a focused toolbar button 2..4 appears for two update calls; any other focus
        // clears it.
        this.tabSelected = 0;
        if (this.uiManager.getFocused().equals(this.commandPanel)) {
            for (int i = 2; i < 5; i++) {
                this.tabSelected = this.toolbarButtons[i].isFocused() ? i : this.tabSelected;
            }
            if (this.tabSelected > 0) {
                this.tabHoldFrames = 2;
            }
            repaintRegion(22);
        }
    }

    /**
     * Inverse of seatIndex: local index to server seat id.
     */
    public int seatIdOf(int i) {
        return this.seats[i].seatId;
    }

    /**
     * Sorts the values in descending order, then writes the colorOf 0 cards in front of the
     * colorOf 1 cards, each group keeping its descending order. Sorted colors [1, 0, 1, 0] become
     * v1, v3, v0, v2. A hand with no colorOf 1 card keeps the plain descending order. Callers pass
     * 13, the size of the values array.
     */
    public void sortCards(CardSprite[] cards, int cardCount) {
        int[] values = new int[13];
        for (int i = 0; i < cardCount; i++) {
            values[i] = cards[i].getCard();
        }
        quickSort(values, 0, cardCount - 1);
        for (int i = 0; i < cardCount; i++) {
            cards[i].setCard(values[i]);
        }
        int[] firstGroup = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] secondGroup = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < cardCount; i++) {
            if (CardSprite.colorOf(cards[i].value) == 1) {
                for (int slot = 0; slot < 13; slot++) {
                    if (firstGroup[slot] == -1) {
                        firstGroup[slot] = i;
                        slot = 14;
                    }
                }
            }
            if (CardSprite.colorOf(cards[i].value) == 0) {
                for (int slot = 0; slot < 13; slot++) {
                    if (secondGroup[slot] == -1) {
                        secondGroup[slot] = i;
                        slot = 14;
                    }
                }
            }
        }
        int[] sorted = new int[cardCount];
        for (int i = 0; i < cardCount; i++) {
            sorted[i] = cards[i].value;
        }
        // Move the second color group in front of the first one.
        int next = 0;
        for (int i = 0; i < cardCount; i++) {
            if (CardSprite.colorOf(cards[i].value) == 1) {
                for (int slot = 0; slot < 13; slot++) {
                    if (secondGroup[slot] != -1) {
                        cards[slot].setCard(sorted[secondGroup[slot]]);
                        next++;
                    }
                }
                i = 14;
            }
        }
        for (int slot = 0; slot < 13; slot++) {
            if (firstGroup[slot] != -1) {
                cards[next + slot].setCard(sorted[firstGroup[slot]]);
            }
        }
    }

    // Sorts values[low..high] in descending order.
    public void quickSort(int[] values, int low, int high) {
        // Partitions around the middle value; the index bounds keep i and j inside the array while
        // they scan.
        int pivot = values[(high + low) / 2];
        int i = low;
        int j = high;
        while (true) {
            if (values[i] > pivot && i < values.length - 1) {
                i++;
                continue;
            }
            while (values[j] < pivot && j > 0) {
                j--;
            }
            if (i <= j) {
                int tmp = values[i];
                values[i] = values[j];
                values[j] = tmp;
                i++;
                j--;
            }
            if (i > j) {
                if (low < j) {
                    quickSort(values, low, j);
                }
                if (high > i) {
                    quickSort(values, i, high);
                }
                return;
            }
        }
    }

    /**
     * The declarer acts when the dummy is to play, so this returns 3 whenever the player is
     * declarer and either the player's or the dummy's turn is current.
     */
    public int currentActor() {
        if (this.currentPlayer == this.partnerSeat) {
            return this.leadSeat;
        }
        return this.currentPlayer;
    }

    /**
     * Stops the countdown first on every change. State 1 clears seat states and the dummy. State 5
     * runs the countdown for the player's own bid but pulses for anyone else, and shows the grid
     * only on the player's turn. State 7 starts the countdown, shows the play button when the
     * player acts, and pulses otherwise.
     */
    public void setGameState(int newState) {
        this.gameState = newState;
        setTimerRunning(false);
        switch (newState) {
            case 1:
                for (int i = 0; i < 4; i++) {
                    this.seats[i].state = 0;
                }
                this.partnerSeat = -1;
                break;
            case 5:
                setActiveTimer(this.currentPlayer);
                setTimerRunning(true);
                if (this.currentPlayer != 3) {
                    this.pulsing = true;
                    scheduleTimer(1, 500L, 0);
                    setTimerRunning(false);
                } else {
                    this.pulsing = false;
                }
                this.phase = this.currentPlayer == 3 && !this.app.spectating ? 1 : 0;
                break;
            case 7:
                setActiveTimer(this.currentPlayer);
                setTimerRunning(true);
                setReadyVisible(false);
                showPlayButton(currentActor() == 3);
                this.pulsing = false;
                if (currentActor() != 3) {
                    this.pulsing = true;
                    scheduleTimer(1, 500L, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Region codes: 22 is the tab label, 30 the active countdown box (nothing if no seat is
     * active), 40 the 12x12 chat icon, 50 and 70 fixed boxes, and any other code the whole screen.
     * serviceRepaints makes the paint finish before the call returns.
     */
    public void repaintRegion(int region) {
        int x = 0;
        int y = 0;
        int width = 240;
        int height = 320;
        switch (region) {
            case 22:
                x = this.tabX;
                y = this.tabY;
                width = this.tabWidth + 6;
                height = Game.fontHeight + 3;
                break;
            case 30:
                if (this.activeTimer >= 0 && this.activeTimer < this.timerPositions.length) {
                    x = this.timerPositions[this.activeTimer].x;
                    y = this.timerPositions[this.activeTimer].y;
                    width = 21;
                    height = this.timerPositions[this.activeTimer].height;
                    break;
                }
                return;
            case 40:
                x = 228;
                y = 0;
                width = 12;
                height = 12;
                break;
            case 50:
                x = 4;
                y = 117;
                width = 166;
                height = 48;
                break;
            case 70:
                x = 11;
                y = 39;
                width = 160;
                height = 80;
                break;
            default:
                break;
        }
        repaint(x, y, width, height);
        serviceRepaints();
    }

    /**
     * Each call cancels the current Timer and starts a new one with a single delayed task, so only
     * one chain runs: starting the hand-end chain stops a running pulse chain. Each run method
     * reschedules itself through this method to continue.
     */
    public void scheduleTimer(final int count, final long delay, final int kind) {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        TimerTask job = new TimerTask() {
            public void run() {
                if (timer != null) {
                    switch (kind) {
                        case 0:
                            runPulseTick(count, delay, 0);
                            break;
                        case 1:
                            runHandEndTick(count, delay, 1);
                            break;
                        case 2:
                            runBlinkTick(count, delay, 2);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        this.timer.schedule(job, delay);
    }

    /**
     * Steps the frame offset 0, 20, 40, 60, 80 and back to 0 every 500 ms while pulsing. Once
     * pulsing is cleared it repaints once and ends the chain.
     */
    private synchronized void runPulseTick(int count, long delay, int kind) {
        if (this.pulsing) {
            this.blinkPhase = this.blinkPhase + 20 > 80 ? 0 : this.blinkPhase + 20;
            repaintRegion(-1);
            scheduleTimer(count, delay, kind);
        } else {
            repaintRegion(-1);
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Started with count 2 and 2000 ms: after 2 s the table cards are hidden and the delay becomes
     * 3000 ms; after another 3 s the score table opens; 3 s later it closes and resetRound starts
     * the next round.
     */
    private synchronized void runHandEndTick(int count, long delay, int kind) {
        if (count > 0) {
            if (count < 2) {
                this.showHistory = true;
            }
            count--;
            this.showTableCards = false;
            repaintRegion(-1);
            if (count > 0) {
                delay += 1000L;
            }
            scheduleTimer(count, delay, kind);
        } else {
            this.showHistory = false;
            resetRound();
            this.timer.cancel();
            this.timer = null;
            repaintRegion(-1);
        }
    }

    /**
     * Every 400 ms the blink flag flips and the tab label clears while history mode is on. Turning
     * the mode off ends the chain at the next tick.
     */
    private synchronized void runBlinkTick(int count, long delay, int kind) {
        this.tabSelected = 0;
        if (this.historyMode) {
            this.blinkVisible = !this.blinkVisible;
            repaintRegion(-1);
            scheduleTimer(count, delay, kind);
        } else {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void resetRound() {
        // Hides every card and returns to state 1, which clears all seat states and the dummy
        // seat. The countdown restarts at local seat 3, and players get the ready button back.
        for (int i = 0; i < 4; i++) {
            this.playerHands[i].cardCount = 13;
            for (int j = 0; j < 13; j++) {
                this.cards[i][j].setVisible(false);
                this.cards[i][j].marked = false;
            }
        }
        this.phase = 0;
        setGameState(1);
        for (int i = 0; i < 4; i++) {
            this.tableCards[i][0] = -1;
            this.tableCards[i][1] = -1;
            this.lastTrick[i][0] = -1;
            this.lastTrick[i][1] = -1;
        }
        if (!this.app.spectating) {
            setReadyVisible(true);
            this.commandPanel.requestFocus();
            this.commandPanel.selectIndex(0);
        }
        setActiveTimer(3);
        setTimerRunning(true);
        this.roundStarted = false;
        this.historyMode = false;
    }

    /**
     * Clears everything for leaving the table: flags, scroll positions, cards, bids and scores. It
     * stops chat if a chat dialog exists, and calls System.gc when less than 102400 bytes are
     * free.
     */
    public void resetGame() {
        setTimerRunning(false);
        this.gameState = 1;
        this.menuOpen = false;
        this.showBidHistory = false;
        this.showLastTrick = false;
        this.historyMode = false;
        this.showBanner = false;
        this.showTableCards = false;
        this.pulsing = false;
        this.timerRunning = false;
        this.loaded = false;
        this.hintEnabled = false;
        this.showHistory = false;
        this.historyCount = 0;
        this.scrollPos = 0;
        this.phase = 0;
        this.scrollOffset = 0;
        this.visibleCount = 0;
        this.resetFlag = false;
        this.actionPanel.active = this.menuOpen;
        this.chatPrompt = false;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 13; j++) {
                this.cards[i][j].setVisible(false);
                this.cards[i][j].setSelected(false);
            }
        }
        for (int i = 0; i < 60; i++) {
            this.bidHistory[i][0] = -1;
            this.bidHistory[i][1] = -1;
            for (int j = 0; j < 8; j++) {
                this.scoreRows[i][j] = -1;
            }
        }
        showPlayButton(false);
        if (this.chatDialog != null) {
            this.app.setChatActive(false);
        }
        this.chatDialog = null;
        if (Runtime.getRuntime().freeMemory() < 102400L) {
            System.gc();
        }
    }

    /**
     * The state is reset before returning to the lobby, so a later game starts from empty tables.
     */
    public void leaveGame() {
        resetGame();
        this.app.returnToLobby();
    }

    /**
     * The answer comes back to onNetEvent as dialog 1.
     */
    public void confirmExit() {
        new AlertBox().showConfirm("提示", "您是否要退出旁观返回大厅？", this, 1);
    }

    /**
     * Both player exit dialogs use id 7, so onNetEvent treats them the same.
     */
    public void confirmExitDuringGame() {
        new AlertBox().showConfirm("提示", "游戏正在进行中，如果您现在退出其他玩家将无法继续进行游戏。\n您一定要退出本游戏吗？", this, 7);
    }

    private void confirmForcedExit() {
        new AlertBox().showConfirm("提示", "强行退出游戏将被扣分，您是否要强行退出游戏？", this, 7);
    }

    /**
     * Leave packet type 529 with the seat id at 8, then 0 and 1 at 12 and 16.
     */
    public void sendLeave() {
        Packet packet = new Packet(20);
        packet.putInt(0, 529);
        packet.putInt(4, 12);
        packet.putInt(8, this.app.mySeat);
        packet.putInt(12, 0);
        packet.putInt(16, 1);
        this.app.connection.send(packet, -1);
    }

    /**
     * The chat choice is inverted (checked means blocked). The watch option is read only by
     * players and only when the form has a third choice; changing it sends the player's hand with
     * show mode 1 or 0.
     */
    private void applySettings() {
        Prefs.soundEnabled = this.settingsChoices.isSelected(0);
        boolean chatEnabled = !this.settingsChoices.isSelected(1);
        if (Painter.settings.chatEnabled != chatEnabled) {
            Painter.settings.chatEnabled = chatEnabled;
            if (!chatEnabled) {
                this.turnWarning = false;
            }
            this.app.setChatActive(chatEnabled);
        }
        if (!this.app.spectating && this.settingsChoices.size() > 2) {
            boolean allowWatch = this.settingsChoices.isSelected(2);
            if (Painter.settings.allowWatch != allowWatch) {
                Painter.settings.allowWatch = allowWatch;
                if (!this.app.spectating) {
                    sendHandOption(allowWatch ? 1 : 0);
                }
            }
        }
    }

    // Each present card takes a 20-byte record: suit, rank, (skipped), hidden flag, selected flag.
    public void sendHandOption(int showMode) {
        // The first record starts at 16 and every later one 20 bytes after the last: suit at 16,
        // rank 20, hidden flag 28, selected flag 32, then suit at 36. 276 bytes fit the 16-byte
        // header plus 13 records. Show mode 0 writes zeros in place of suit and rank.
        int step = 0;
        int offset = 16;
        this.seats[3].handShown = showMode;
        Packet packet = new Packet(276);
        packet.putInt(0, 36869);
        packet.putInt(4, 268);
        packet.putInt(8, this.app.mySeat);
        packet.putInt(12, showMode);
        if (showMode == 1) {
            for (int i = 0; i < 13; i++) {
                if (this.cards[3][i].active) {
                    step = step == 0 ? step : 4;
                    packet.putInt(offset + step, this.cards[3][i].suitValue);
                    step += 4;
                    packet.putInt(offset + step, this.cards[3][i].rankValue);
                    step += 4;
                    step += 4;
                    packet.putInt(offset + step, this.cards[3][i].isVisible() ? 0 : 1);
                    step += 4;
                    packet.putInt(offset + step, this.cards[3][i].isSelected() ? 1 : 0);
                    offset += step;
                }
            }
        } else {
            for (int i = 0; i < 13; i++) {
                if (this.cards[3][i].active) {
                    step = step == 0 ? step : 4;
                    packet.putInt(offset + step, 0);
                    step += 4;
                    packet.putInt(offset + step, 0);
                    step += 4;
                    step += 4;
                    step += 4;
                    offset += step;
                }
            }
        }
        this.app.connection.send(packet, -1);
    }

    /**
     * Chat becomes ready on connect, and its dialog is created here only when chat is enabled and
     * none exists yet.
     */
    public void onConnected() {
        this.chatReady = true;
        if (Painter.settings.chatEnabled && this.chatDialog == null) {
            this.chatDialog = new ChatDialog(this, Painter.main.display, this.app);
        }
    }

    /**
     * Opening the menu activates all six buttons and focuses the first. Closing it returns focus
     * to toolbar button 4.
     */
    public void toggleMenu() {
        this.actionPanel.setFocusable(true);
        this.actionPanel.active = !this.actionPanel.active;
        for (int i = 0; i < 6; i++) {
            this.actionButtons[i].active = this.actionPanel.active;
        }
        if (this.actionPanel.active) {
            this.tabSelected = 0;
            this.commandPanel.clearFocus();
            this.actionPanel.requestFocus();
            this.actionPanel.setFocus(this.actionButtons[0]);
            this.menuOpen = true;
        } else {
            this.actionPanel.clearFocus();
            this.commandPanel.requestFocus();
            this.commandPanel.setFocus(this.toolbarButtons[4]);
            this.menuOpen = false;
        }
        repaintRegion(-1);
    }

    /**
     * Shows the rules and option help as a text box. Dialog id 814 returns to the table when
     * closed with YES.
     */
    public void showHelp() {
        new AlertBox().showText("帮助",
                "\u6253\u6cd5\u89c4\u5219\uff1a\n   \u6865\u724c\u517152\u5f20\u724c\uff0c\u5206\u6885\u82b1\u3001\u65b9\u5757\u3001\u7ea2\u5fc3\u3001\u9ed1\u6843\u56db\u79cd\u82b1\u8272\u3002\u56db\u79cd\u82b1\u8272\u6709\u9ad8\u4f4e\u4e4b\u5206\uff0c\u6309\u7167\u82f1\u6587\u5404\u81ea\u5f00\u5934\u4e00\u4e2a\u5b57\u6bcd\u7684\u987a\u5e8f\u6392\u5217\u800c\u6210\uff0c\u5373\u6885\u82b1\uff08Club\uff09\u4e3aC\uff0c\u65b9\u5757\uff08Diamond\uff09\u4e3aD\uff0c\u7ea2\u5fc3\uff08Hearts\uff09\u4e3aH\uff0c\u9ed1\u6843\uff08Spade\uff09\u4e3aS\u3002\u5176\u4e2d\u6885\u82b1\u548c\u65b9\u5757\u4e3a\u4f4e\u7ea7\u82b1\u8272\uff1b\u7ea2\u5fc3\u548c\u9ed1\u6843\u4e3a\u9ad8\u7ea7\u82b1\u8272\u3002\u6bcf\u79cd\u82b1\u8272\u6709\u5341\u4e09\u5f20\u724c\uff0c\u987a\u5e8f\u5982\u4e0b\uff1aA\uff08\u6700\u5927\uff09\u3001K\u3001Q\u3001J\u300110\u30019\u30018\u30017\u30016\u30015\u30014\u30013\u30012\uff08\u6700\u5c0f\uff09\u3002\n   52\u5f20\u724c\u5e73\u5747\u5206\u914d\uff0c\u6bcf\u4eba13\u5f20\uff1b\u5176\u4e2d6\u58a9\u4e3a\u672c\u5e95\u58a9\u6570\uff0c6\u5f20\u4ee5\u4e0a\u7684\u724c\u65b9\u53ef\u7b97\u4f5c\u8d62\u58a9\u3002\u5982\u679c\u7528\u6237\u505a4H\u5b9a\u7ea6\uff0c\u5c31\u662f\u7ea2\u5fc3\u4e3a\u5c06\u724c\uff0c\u53d6\u523010\u58a9\u724c\u3002\u6865\u724c\u89c4\u5219\u89c4\u5b9a\uff0c\u5b9a\u7ea6\u57fa\u672c\u5206\u8fbe100\u5206\u4ee5\u4e0a\u8005\u65b9\u7b97\u6210\u5c40\uff0c\u5426\u5219\u4e3a\u672a\u6210\u5c40\u3002\u6210\u5c40\u5206\u522b\u5956300\u5206\u548c500\u5206\uff0c\u672a\u6210\u5c40\u53ea\u595650\u5206\u3002\u4e5f\u5c31\u662f\u8bf4\uff0c\u8981\u60f3\u6210\u5c40\uff0c\u6885\u82b1\u548c\u65b9\u5757\u5fc5\u987b\u5b9a\u7ea6\u52305\u4ee5\u4e0a\uff0c\u5373\u62ff\u8db311\u58a9\u724c\uff1b\u7ea2\u5fc3\u548c\u9ed1\u6843\u53ea\u9700\u5b9a\u7ea6\u52304\uff0c\u5373\u62ff\u523010\u58a9\u5c31\u884c\u4e86\u3002\u9664\u4e86\u6709\u5c06\u5b9a\u7ea6\u4ee5\u5916\uff0c\u6865\u724c\u4e2d\u8fd8\u6709\u65e0\u5c06\u5b9a\u7ea6\uff08No\u3000Trump\uff09\uff0c\u5373\u6253\u65e0\u4e3b\u724c\uff0c\u8fd9\u79cd\u5b9a\u7ea6\u7b2c\u4e00\u58a9\u4e3a40\u5206\uff0c\u7b2c\u4e8c\u58a9\u4ee5\u540e\u5747\u4e3a30\u5206\uff0c\u4e5f\u5c31\u662f\u8bf4\u65e0\u5c06\u5b9a\u7ea6\u8fbe3\u7ea7\u65f6\uff0c\u5373\u62ff\u52309\u58a9\u724c\u65f6\u4fbf\u6210\u5c40\u4e86\u3002\n\n\u53eb\u724c   \u53d1\u724c\u4e4b\u540e\u51fa\u724c\u4e4b\u524d\u8981\u8fdb\u884c\u53eb\u724c\u3002\u53eb\u724c\u8981\u7528\u7279\u5b9a\u7684\u7b26\u53f7\u548c\u7528\u8bed\u6765\u8fdb\u884c\u3002\u6309\u89c4\u5b9a\u7531\u53d1\u724c\u8005\u9996\u5148\u53eb\u724c\uff08\u901a\u5e38\u662f\u5317\uff0c\u4ee5\u540e\u8f6e\u6362\uff09\uff0c\u6839\u636e\u724c\u70b9\u7684\u9ad8\u4f4e\uff0c\u53d1\u724c\u8005\u53ef\u53eb\u4e5f\u53ef\u4e0d\u53eb\uff0c\u6b64\u540e\uff0c\u518d\u7531\u4ed6\u7684\u4e0b\u5bb6\uff08\u5de6\u65b9\uff09\u53eb\u724c\uff0c\u4f9d\u6b21\u987a\u65f6\u9488\u8f6e\u6d41\u8fdb\u884c\u3002\u5982\u679c\u56db\u5bb6\u5168\u90fd\u4e0d\u53eb\uff0c\u8fd9\u526f\u724c\u5c31\u5ba3\u544a\u4f5c\u5e9f\uff0c\u7531\u4e0b\u5bb6\u91cd\u65b0\u53d1\u724c\u3002\n   \u5f53\u4e00\u5bb6\u5f00\u53eb\u540e\uff0c\u4efb\u4f55\u4e00\u5bb6\u53ef\u4ee5\u6839\u636e\u82b1\u8272\u7c7b\u522b\u7684\u6b21\u5e8f\u5728\u66f4\u9ad8\u6c34\u5e73\u4e0a\u4e89\u53eb\uff0c\u53ea\u8981\u5728\u524d\u4e00\u5bb6\u540c\u7c7b\u58a9\u6570\u4e0a\u53eb\u66f4\u9ad8\u4e00\u4e2a\u6570\u6216\u5728\u66f4\u9ad8\u4e00\u7c7b\uff08\u82b1\u8272\u6216\u65e0\u5c06\uff09\u4e0a\u53eb\u540c\u4e00\u58a9\u6570\u5747\u53ef\u3002\u7c7b\u522b\u7684\u6392\u5217\u5982\u4e0b\uff0c\u65e0\u5c06\uff08\u6700\u9ad8\uff09\u3001\u9ed1\u6843\u3001\u7ea2\u5fc3\u3001\u65b9\u5757\u3001\u6885\u82b1\uff08\u6700\u4f4e\uff09\u6240\u4ee5\u53eb\u4e00\u4e2a\u9ed1\u6843\u6bd4\u53eb\u4e00\u4e2a\u7ea2\u5fc3\u9ad8\uff0c\u53eb\u4e8c\u4e2a\u6885\u82b1\u6bd4\u53eb\u4e00\u4e2a\u65e0\u5c06\u9ad8\u3002\u76f4\u5230\u4e09\u5bb6\u4e0d\u53eb\u8868\u793a\u627f\u8ba4\u4e3a\u6b62\u3002\u53eb\u5f97\u6700\u9ad8\u7684\u90a3\u4e2a\u82b1\u8272\u5c31\u662f\u5c06\u724c\u82b1\u8272\uff08\u6216\u65e0\u5c06\uff09\uff0c\u800c\u8be5\u7ea7\u522b\u7684\u6570\u5b57\u5c31\u662f\u5b9a\u7ea6\u7684\u6c34\u5e73\uff0c\u4e24\u8005\u5408\u79f0\u5b9a\u7ea6\u3002\u53eb\u724c\u7684\u76ee\u7684\u662f\u4f7f\u540c\u4f34\u4e4b\u95f4\u4e92\u901a\u724c\u60c5\uff0c\u4ee5\u4fbf\u627e\u5230\u6700\u4f73\u5b9a\u7ea6\uff0c\u6216\u8005\u5e72\u6270\u5bf9\u65b9\u9009\u62e9\u51fa\u6700\u6709\u5229\u7684\u5b9a\u7ea6\uff0c\u4ee5\u6b64\u8fbe\u5230\u6218\u80dc\u654c\u65b9\u7684\u76ee\u7684\u3002\n   \u5728\u53eb\u724c\u8fc7\u7a0b\u4e2d\uff0c\u540e\u4e00\u4f4d\u53eb\u724c\u8005\u6240\u53eb\u7684\u5185\u5bb9\u5fc5\u987b\u5728\u82b1\u8272\u6216\u6570\u91cf\u4e0a\u8d85\u8fc7\u524d\u4e00\u4f4d\u53eb\u724c\u8005\u6240\u53eb\u7684\u5185\u5bb9\u3002\u4f8b\u5982\u5317\u5f00\u53eb1NT\uff0c\u4e1c\u4e89\u53eb2H\uff0c\u5357\u6301\u6885\u82b1\u5957\uff0c\u5fc5\u987b\u5e943C\uff1b\u897f\u652f\u6301\u540c\u4f34\uff0c\u53eb3H\u5373\u53ef\u3002\u5c40\u51b5\uff1a\u4e3a\u4e86\u7ed9\u6e38\u620f\u7684\u53cc\u65b9\u521b\u9020\u8f83\u4e3a\u590d\u6742\u7684\u5f62\u52bf\uff0c\u4ece\u800c\u8ba9\u724c\u624b\u80fd\u591f\u66f4\u597d\u5730\u53d1\u6325\u51fa\u81ea\u5df1\u7684\u6c34\u5e73\u3002\u6709\u5c40\u7684\u4e00\u65b9\u80dc\u5219\u591a\u5f97\u5206\uff0c\u8d25\u5219\u591a\u8f93\u5206\uff0c\u800c\u65e0\u5c40\u7684\u4e00\u65b9\u5219\u53c8\u53ef\u4ee5\u5229\u7528\u8d25\u4e86\u8f93\u5206\u5c11\u8fd9\u4e00\u6761\u4ef6\u4e0e\u5bf9\u65b9\u7ade\u4e89\u3002\u6709\u5c40\u65b9\u548c\u65e0\u5c40\u65b9\u7684\u4e0d\u540c\u5956\u5206\u548c\u7f5a\u5206\u5c06\u5728\u4e0b\u9762\u8bba\u8ff0\u3002\u6865\u724c\u7684\u6709\u5c40\u548c\u65e0\u5c40\u662f\u4eba\u4e3a\u89c4\u5b9a\u7684\uff0c\u4e0d\u53ef\u53d8\u66f4\u3002\n\n\u6253\u724c   \u4e00\u4e2a\u5b9a\u7ea6\uff08\u65e0\u5c06\u6216\u6709\u5c06\uff09\u5728\u53eb\u724c\u65f6\u88ab\u786e\u5b9a\u4e4b\u540e\uff0c\u9632\u5b88\u65b9\u4f4d\u4e8e\u5e84\u5bb6\u5de6\u624b\u7684\u4e00\u5bb6\u79f0\u4e3a\u9996\u653b\u4eba\uff0c\u4e5f\u5c31\u662f\u7531\u4ed6\u6253\u51fa\u7b2c\u4e00\u5f20\u724c\u3002\u9996\u653b\u4eba\u7684\u4e0b\u5bb6\u5728\u9996\u653b\u5b9e\u73b0\u540e\u5c06\u81ea\u5df1\u7684\u724c\u5168\u90e8\u644a\u5f00\uff0c\u6309\u540c\u82b1\u8272\u6446\u6210\u56db\u5217\uff0c\u6b64\u5bb6\u79f0\u4e3a\u660e\u624b\u3002\u660e\u624b\u7684\u5bf9\u5bb6\u662f\u5e84\u5bb6\uff08\u53c8\u79f0\u5b9a\u7ea6\u4eba\u3001\u6697\u624b\uff09\uff0c\u4ed6\u8d1f\u8d23\u6253\u660e\u3001\u6697\u4e24\u624b\u7684\u724c\u3002\u660e\u624b\u51fa\u724c\u540e\u5c31\u8f6e\u5230\u9996\u653b\u4eba\u7684\u540c\u4f34\u51fa\u724c\uff0c\u6700\u540e\u8f6e\u5230\u5b9a\u7ea6\u4eba\u51fa\u724c\u3002\u81f3\u6b64\uff0c\u684c\u4e0a\u5171\u6709\u56db\u5f20\u51fa\u8fc7\u7684\u724c\uff0c\u6bcf\u5bb6\u4e00\u5f20\u79f0\u4e3a\u4e00\u58a9\u724c\u3002\u6bcf\u5bb6\u5fc5\u987b\u968f\u51fa\u724c\u8005\u51fa\u540c\u82b1\u8272\u7684\u724c\uff0c\u5982\u624b\u4e2d\u5df2\u65e0\u8fd9\u79cd\u82b1\u8272\uff0c\u5219\u53ef\u7528\u5c06\u724c\uff08\u4efb\u4f55\u4e00\u5f20\u5c06\u724c\u90fd\u5927\u4e8e\u5927\u4e8e\u79cd\u82b1\u8272\u7684\u724c\uff09\u5c06\u5403\u6216\u57ab\u6389\u4e00\u5f20\u95f2\u724c\u3002\u5728\u4e00\u58a9\u724c\u91cc\uff0c\u5982\u679c\u6709\u5c06\u724c\uff0c\u5219\u6700\u5927\u7684\u5c06\u724c\u662f\u8d62\u724c\u3002\u7b2c\u4e8c\u8f6e\u7684\u51fa\u724c\u7531\u8d62\u5f97\u7b2c\u4e00\u58a9\u7684\u90a3\u5bb6\u5148\u51fa\uff0c\u5176\u5b83\u4ecd\u4f9d\u987a\u65f6\u949f\u65b9\u5411\u51fa\u724c\uff0c\u76f4\u81f3\u5341\u4e09\u5f20\u724c\u5168\u90e8\u51fa\u5b8c\u3002\n\n\u529f\u80fd\u9009\u9879\uff1a\n\u8fd4\u56de\uff1a\u5173\u95ed\u7cfb\u7edf\u83dc\u5355\uff0c\u8fd4\u56de\u6e38\u620f\u754c\u9762\u3002\n\u804a\u5929\u5ba4\uff1a\u53ef\u4ee5\u540c\u53c2\u4e0e\u6e38\u620f\u7684\u73a9\u5bb6\u804a\u5929\u3002\n\u8bbe\u7f6e\uff1a\u6e38\u620f\u7684\u529f\u80fd\u8bbe\u7f6e\u3002\n\u7528\u6237: \u67e5\u770b\u7528\u6237\u4fe1\u606f\u3002\n\u5e2e\u52a9\uff1a\u6e38\u620f\u7684\u4f7f\u7528\u65b9\u6cd5\u3002\n\u9000\u51fa\uff1a\u8fd4\u56de\u5230\u6e38\u620f\u5927\u5385\uff0c\u6e38\u620f\u5c06\u4f1a\u9000\u51fa\u3002\n\n\u793a\u4f8b\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\u3002\n\u793a\u4f8b\u5ba2\u670d\u4fe1\u7bb1\uff1a\nsupport@mail.example\u3002\n\n\u793a\u4f8b\u624b\u673a\u6e38\u620f\u4e3b\u9875\uff1a\nhttp://games.example\u3002",
                this, 814, "返回 ", 1);
    }

    /**
     * Pointer releases do nothing on this canvas.
     */
    public void pointerReleased(int x, int y) {
    }
}
