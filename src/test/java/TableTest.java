/*
 * Plays at one table with robots using keys only; each test goes on from the table state the last
 * one left, and the name prefixes fix the order. The user is drawn at view seat 3 while holding
 * server seat 0 (mySeat), so indices into seats and cards are view positions, not server seats.
 * The bidding grid has five cells to a row, so row 2 column 1 is cell 11. Cell 37 is pass, 35
 * double, and 38 the bar that sends the chosen cell. The grid test sets table fields directly
 * instead of waiting for a deal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import room.GLWorld;
import unnamed.BridgeCanvas;
import unnamed.CardSprite;
import unnamed.HandView;

/**
 * A whole hand at the table as a user plays it with the keys, then a hand passed out, the
 * bidding grid's reachable cells and a notice from the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    static BridgeServer server;
    static GLWorld world;
    static BridgeCanvas table;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startServer();
        world = Emulator.startInMenu(server.port());
        // FIRE on the menu's starting icon enters a game.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.current() instanceof BridgeCanvas);
        table = (BridgeCanvas) Emulator.current();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stopServer(server);
    }

    static int state() {
        return Emulator.getInt(table, "gameState");
    }

    @Test
    public void a_sitDownShowsTheSeatsAndTheCountdown() throws Exception {
        // Robots fill the empty seats. bob takes over view seat 0 while he sits, and the robot
        // returns after his LEAVE packet; the countdown runs with activeTimer 3 and the ready
        // button, toolbar button 0, showing.
        assertEquals(world.roomController.userName, table.seats[3].name);
        assertEquals("机器人2", table.seats[0].name);
        assertEquals(0, world.roomController.mySeat);
        assertTrue(table.timerRunning);
        assertEquals(3, Emulator.getInt(table, "activeTimer"));
        assertTrue(table.toolbarButtons[0].isVisible());
        // A user who sits down beside, then leaves, shows at the table, then the robot again.
        TestPlayer bob = new TestPlayer(server.port(), "bob");
        Emulator.waitFor(() -> table.seats[0].name.equals("bob"));
        bob.send(BridgeServer.packet(BridgeServer.LEAVE, 20));
        Emulator.waitFor(() -> table.seats[0].name.equals("机器人2"));
        bob.close();
    }

    @Test
    public void b_wholeHandFromReadyToTheNextHand() throws Exception {
        // Key 48, MIDP digit 0, is ready, and state 5 with phase 1 is a dealt hand in bidding. The
        // user's cards hold values below 52, while every card at view seat 1 holds 80 until it is
        // shown.
        Emulator.press(48);
        Emulator.waitFor(() -> state() == 5 && Emulator.getInt(table, "phase") == 1);
        for (int i = 0; i < 13; i++) {
            assertTrue(table.cards[3][i].getCard() < 52);
            assertEquals(80, table.cards[1][i].getCard());
        }
        // 1NT: the fifth cell, then up to the bar, which sends it.
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        // bidHistory row 1 holds the user's bid as level 1, strain 4, and row 2's first value is
        // 0.
        Emulator.waitFor(() -> state() == 7);
        int[][] history = (int[][]) Emulator.get(table, "bidHistory");
        assertEquals(1, history[1][0]);
        assertEquals(4, history[1][1]);
        assertEquals(0, history[2][0]);
        // This flag limits the wrong-suit attempt to one per hand.
        boolean triedWrongSuit = false;
        // scoreRows is polled in place; row 0's first value stays -1 until the hand is scored, and
        // that ends the loop.
        int[][] rows = (int[][]) Emulator.get(table, "scoreRows");
        while (true) {
            // The play button shows once the packet before the user's turn is handled.
            Emulator.waitFor(() -> rows[0][0] != -1
                    || table.currentActor() == 3 && !(Boolean) Emulator.get(table, "cardSent") && table.toolbarButtons[1].isVisible());
            if (rows[0][0] != -1) {
                break;
            }
            Thread.sleep(100);
            // The card may come from a hand other than view seat 3: currentPlayer names the hand
            // to play from, firstPlayer the leader, and ledSuit is compared with value / 13.
            int hand = Emulator.getInt(table, "currentPlayer");
            boolean leading = hand == Emulator.getInt(table, "firstPlayer");
            int led = Emulator.getInt(table, "ledSuit");
            int legal = -1;
            int other = -1;
            // legal is the first visible card that may go (any card when leading, otherwise one of
            // the led suit), and other is the first visible card outside the led suit. With no
            // card of the led suit, legal stays -1 and other is played instead.
            for (int i = 0; i < 13; i++) {
                CardSprite card = table.cards[hand][i];
                if (card.isVisible() && (leading || card.value / 13 == led) && legal < 0) {
                    legal = i;
                } else if (card.isVisible() && card.value / 13 != led && other < 0) {
                    other = i;
                }
            }
            if (legal < 0) {
                legal = other;
            } else if (!leading && other >= 0 && !triedWrongSuit) {
                triedWrongSuit = true;
                int before = Emulator.getInt(table, "playCount");
                play(hand, other);
                Emulator.waitFor(() -> Emulator.text().contains("请您检查出牌的合法性！"));
                Emulator.command("确定");
                assertEquals(before, Emulator.getInt(table, "playCount"));
                Emulator.press(Emulator.UP);
            }
            int count = Emulator.getInt(table, "playCount");
            play(hand, legal);
            // Each play has to raise playCount, unless that play finished the hand and got it
            // scored.
            Emulator.waitFor(() -> Emulator.getInt(table, "playCount") > count || rows[0][0] != -1);
        }
        assertTrue(triedWrongSuit);
        // Row 0 holds level 1 and strain 4 plus two results from ns: ns = 9 gives 2 and 3, and ns
        // = 5 gives -2 in both.
        int ns = Emulator.getInt(table, "tricksNS");
        int ew = Emulator.getInt(table, "tricksEW");
        assertEquals(13, ns + ew);
        assertEquals(1, rows[0][1]);
        assertEquals(4, rows[0][2]);
        assertEquals(ns - 7, rows[0][3]);
        assertEquals(ns >= 7 ? ns - 6 : ns - 7, rows[0][4]);
        // Once scored, every card at view seat 1 is visible with a real value. The history then
        // shows, and the table returns to state 1 with ready showing and the user's hand cleared.
        for (int i = 0; i < 13; i++) {
            assertTrue(table.cards[1][i].isVisible() && table.cards[1][i].getCard() < 52);
        }
        Emulator.waitFor(() -> (Boolean) Emulator.get(table, "showHistory"));
        Emulator.waitFor(() -> state() == 1 && table.toolbarButtons[0].isVisible());
        assertFalse(table.cards[3][0].isVisible());
    }

    // Steps the hand's focus to the card, selects it, goes down to the play button and plays.
    static void play(int hand, int index) throws Exception {
        // Waits until the hand has a focus, then steps it one card at a time toward the array
        // index. FIRE selects, DOWN moves to toolbar button 1, and FIRE there plays.
        HandView view = table.playerHands[hand];
        Emulator.waitFor(() -> Emulator.getInt(view, "focus") >= 0);
        while (Emulator.getInt(view, "focus") != index) {
            Emulator.press(Emulator.getInt(view, "focus") < index ? Emulator.RIGHT : Emulator.LEFT);
        }
        Emulator.press(Emulator.FIRE, Emulator.DOWN);
        assertTrue(table.toolbarButtons[1].isFocused());
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void c_fourPassesEndTheHandUnscored() throws Exception {
        // The ready button with FIRE this time; seats 1 to 3 pass before the user.
        Emulator.press(Emulator.FIRE);
        // FIRE on the focused ready button works like key 48.
        Emulator.waitFor(() -> state() == 5 && Emulator.getInt(table, "phase") == 1);
        // LEFT from the starting cell reaches pass at 37. As the fourth pass it ends the hand, so
        // row 1 gets -3 in column 1 and 0 in column 4 while roundStarted stays false.
        Emulator.press(Emulator.LEFT);
        assertEquals(37, Emulator.getInt(table, "cursorIndex"));
        Emulator.press(Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        int[][] rows = (int[][]) Emulator.get(table, "scoreRows");
        Emulator.waitFor(() -> rows[1][0] != -1);
        assertEquals(-3, rows[1][1]);
        assertEquals(0, rows[1][4]);
        assertFalse((Boolean) Emulator.get(table, "roundStarted"));
    }

    @Test
    public void d_biddingGridReachesOnlyLegalCells() throws Exception {
        // Fields set in the waiting state fake a bidding turn. bidLevel 3 with bidSuit 1 is cell
        // 11, and with bidAllowed and doubleAllowed false, LEFT from 12 wraps to 37, two RIGHTs
        // return to 12, UP goes to 38, and DOWN from 32 goes to 37.
        Emulator.waitFor(() -> state() == 1);
        Emulator.set(table, "phase", 1);
        // Over 3 diamonds (row 2, column 1) the lowest legal cell is 12.
        Emulator.set(table, "bidLevel", 3);
        Emulator.set(table, "bidSuit", 1);
        Emulator.set(table, "bidAllowed", false);
        Emulator.set(table, "doubleAllowed", false);
        Emulator.set(table, "cursorIndex", 12);
        Emulator.press(Emulator.LEFT);
        assertEquals(37, Emulator.getInt(table, "cursorIndex"));
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(12, Emulator.getInt(table, "cursorIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(38, Emulator.getInt(table, "cursorIndex"));
        Emulator.set(table, "cursorIndex", 32);
        Emulator.press(Emulator.DOWN);
        assertEquals(37, Emulator.getInt(table, "cursorIndex"));
        // Double allowed: left from pass lands on it; redouble stays out of reach.
        Emulator.set(table, "bidAllowed", true);
        // With bidAllowed true, LEFT from pass reaches cell 35 and RIGHT goes back. Resetting
        // phase to 0 ends the faked turn.
        Emulator.press(Emulator.LEFT);
        assertEquals(35, Emulator.getInt(table, "cursorIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(37, Emulator.getInt(table, "cursorIndex"));
        Emulator.set(table, "phase", 0);
        assertSame(table, Emulator.current());
    }

    @Test
    public void e_aServerNoticeShowsAndItsButtonLeavesTheTable() throws Exception {
        // A server notice shows as a dialog; its OK takes the user from the table to the menu and
        // frees server seat 0.
        server.command("notice 服务器将于十分钟后维护");
        Emulator.waitFor(() -> Emulator.text().contains("服务器将于十分钟后维护"));
        Emulator.command("确定");
        Emulator.waitFor(() -> Emulator.current() == world.menu);
        Emulator.waitFor(() -> server.seatName[0] == null);
    }
}
