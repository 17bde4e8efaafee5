/*
 * Seats the program at one table beside a TestPlayer named alice and checks the table's menu,
 * dialogs, chat, settings and exit paths; each test starts where the last one left the table. The
 * user acts through keys and Emulator.command on dialogs, alice through raw packets, and
 * server.command strings raise the exit and claim requests the user is asked about. Because alice
 * joins first, the user holds server seat 1 and alice shows at view seat 2. The last test stops
 * the server, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import room.GLWorld;
import unnamed.AlertBox;
import unnamed.BridgeCanvas;
import unnamed.Prefs;

/**
 * The table's other jobs, with another user (alice, seat 0) at the table beside the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableJobsTest {
    static BridgeServer server;
    static GLWorld world;
    static BridgeCanvas table;
    /**
     * Replaced by a new connection in the test where she drops and rejoins; every later test uses
     * that one.
     */
    static TestPlayer alice;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startServer();
        alice = new TestPlayer(server.port(), "alice");
        world = Emulator.startInMenu(server.port());
        enterGame();
        table = (BridgeCanvas) Emulator.current();
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stopServer(server);
    }

    static void enterGame() throws Exception {
        Emulator.press(Emulator.FIRE);
        // The wait covers the history loading, so the first key pressed at the table does not land
        // while loadingHistory is still true.
        Emulator.waitFor(() -> Emulator.current() instanceof BridgeCanvas && !(Boolean) Emulator.get(Emulator.current(), "loadingHistory"));
    }

    static int state() {
        return Emulator.getInt(table, "gameState");
    }

    // Opens the bottom menu and presses its button.
    static void menuButton(int index) throws Exception {
        // A menu left open by an earlier call is closed first. The next SOFT_LEFT then opens it
        // with focus on button 0, and index counts RIGHT presses: 2 is settings, 3 user info, 5
        // exit.
        if (table.menuOpen) {
            Emulator.press(Emulator.SOFT_LEFT);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        for (int i = 0; i < index; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    static void answer(String text, String label) throws Exception {
        // Waits for the dialog text, then fires the command whose label matches exactly.
        Emulator.waitFor(() -> Emulator.text().contains(text));
        Emulator.command(label);
    }

    static void backAtTable() throws Exception {
        Emulator.waitFor(() -> Emulator.current() == table);
    }

    @Test
    public void a_leftSoftKeyOpensAndClosesTheBottomMenu() throws Exception {
        // Opening focuses action button 0 and RIGHT moves to 1; closing sends focus back to
        // toolbar button 4.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(table.menuOpen);
        assertTrue(table.actionButtons[0].isFocused());
        // The open menu is drawn: the focused button's frame at the bottom left.
        assertEquals(0xff0000ff, Emulator.pixel(table, 0, 300));
        Emulator.press(Emulator.RIGHT);
        assertTrue(table.actionButtons[1].isFocused());
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(table.menuOpen);
        assertTrue(table.toolbarButtons[4].isFocused());
    }

    @Test
    public void b_helpAndUserInfoShowAndReturn() throws Exception {
        // Key 57, MIDP digit 9, opens help. Its back command's label has a trailing space, and
        // command has to match it.
        Emulator.press(57);
        Emulator.waitFor(() -> Emulator.current() instanceof AlertBox box && box.title.equals("帮助"));
        Emulator.command("返回 ");
        backAtTable();
        menuButton(3);
        // Button 3 shows the user's name with level 1 and score 0 for a new account.
        answer("用户名：" + world.roomController.userName + "\n等级：1\n积分：0", "确定");
        backAtTable();
    }

    @Test
    public void c_settingsLetSpectatorsSeeTheHand() throws Exception {
        boolean sound = Prefs.soundEnabled;
        // Key 42, the MIDP star key, flips soundEnabled without opening a dialog.
        Emulator.press(42);
        assertEquals(!sound, Prefs.soundEnabled);
        menuButton(2);
        // Seated, the settings form's first item has three choices. Picking the third sends a SHOW
        // packet that reaches alice with the user's seat at offset 8 and 1 at offset 12; a
        // spectator gets two choices.
        ChoiceGroup choices = (ChoiceGroup) ((Form) Emulator.current()).get(0);
        assertEquals(3, choices.size());
        choices.setSelectedIndex(2, true);
        Emulator.command("确定");
        backAtTable();
        ByteBuffer shown = alice.next(BridgeServer.SHOW);
        assertEquals(world.roomController.mySeat, shown.getInt(8));
        assertEquals(1, shown.getInt(12));
    }

    @Test
    public void d_chatRoomSendsAndMarksNewMessages() throws Exception {
        // Key 54, MIDP digit 6, gives a notice while the program is not yet in the chat room; the
        // test then waits for inChatRoom before opening the chat form.
        Emulator.press(54);
        answer("没有进入聊天室", "确定");
        Emulator.waitFor(() -> world.roomController.inChatRoom);
        Emulator.press(54);
        Form chat = (Form) Emulator.current();
        ((TextField) chat.get(0)).setString("你好");
        Emulator.command("发送");
        // alice receives the message as type 8, with its UTF-8 byte count at offset 28 and the
        // text from offset 32.
        ByteBuffer sent = alice.next(8);
        assertEquals("你好", new String(sent.array(), 32, sent.getInt(28), StandardCharsets.UTF_8));
        Emulator.command("返回");
        backAtTable();
        alice.chat("hi");
        // A message from alice sets chatPrompt. After key 35, the pound key, key 54 brings a
        // notice instead of the chat form.
        Emulator.waitFor(() -> table.chatPrompt);
        Emulator.press(35);
        Emulator.press(54);
        answer("聊天功能已被屏蔽", "确定");
        backAtTable();
        Emulator.press(35);
    }

    @Test
    public void e_aUserWhoDropsIsAwayAndBackOnRejoining() throws Exception {
        // When alice's socket closes, view seat 2 shows state 4. A new connection under her name
        // brings it back to 0, which needs the server to seat her in the same place.
        alice.close();
        Emulator.waitFor(() -> table.seats[2].state == 4);
        alice = new TestPlayer(server.port(), "alice");
        Emulator.waitFor(() -> table.seats[2].state == 0);
    }

    @Test
    public void f_requestsViewsAndAnAgreedClaim() throws Exception {
        // The last menuButton call left the menu open, so this SOFT_LEFT closes it.
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse(table.menuOpen);
        alice.ready();
        // Both players get ready, the user with key 48 (MIDP digit 0), and the deal brings
        // gameState 5.
        Emulator.press(48);
        Emulator.waitFor(() -> state() == 5);
        // alice refuses the exit request first. The refusal notice then comes up, and the request
        // question is still open beneath it to be answered yes.
        server.command("exit 2");
        Emulator.waitFor(() -> Emulator.text().contains("请求退出游戏，您是否同意?"));
        alice.answer(false);
        answer("alice不同意!", "确定");
        answer("请求退出游戏，您是否同意?", "是");
        backAtTable();
        // alice passes, the user bids 1NT, the robots and alice pass: the user declares.
        alice.bid(0, 0);
        // In phase 1 the keys pick cell 4 and send it from the bar, which TableTest reads as 1NT.
        Emulator.waitFor(() -> Emulator.getInt(table, "phase") == 1);
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        // Drains BID packets until one carries seat 3 at offset 16, the offset TestPlayer.bid
        // writes its seat to, so alice's second pass follows the last robot's bid; each next call
        // waits at most ten seconds per packet.
        while (alice.next(BridgeServer.BID).getInt(16) != 3) {
        }
        alice.bid(0, 0);
        // Play starts with the user in view seat 3 to act.
        Emulator.waitFor(() -> state() == 7 && table.currentActor() == 3);
        // From the hand up to the play button, then right along the view buttons.
        Emulator.press(Emulator.UP, Emulator.RIGHT, Emulator.FIRE);
        // The last-trick view turns itself off. Opening the trick history closes the bid history,
        // so the two are never shown together.
        assertTrue((Boolean) Emulator.get(table, "showLastTrick"));
        Emulator.waitFor(() -> !(Boolean) Emulator.get(table, "showLastTrick"));
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(table, "showBidHistory"));
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(table, "showHistory"));
        assertFalse((Boolean) Emulator.get(table, "showBidHistory"));
        // Claims counted from the contract: down, over (both refused by alice), then made exactly.
        for (String[] claim : new String[][] {{"10", "定约宕3墩。"}, {"15", "定约超额2墩。"}}) {
            // Each claim value's distance from 13 gives the outcome for this contract: 10 is three
            // down and 15 two over.
            server.command("claim 2 " + claim[0]);
            Emulator.waitFor(() -> Emulator.text().contains("机器人3认为" + claim[1] + "您同意吗？"));
            alice.answer(false);
            answer("alice不同意!", "确定");
            // After alice refuses, the claim question is still open for the user to refuse too.
            answer("机器人3认为" + claim[1], "否");
            backAtTable();
            // The user's late answer reaches the server before the next request.
            Thread.sleep(300);
        }
        // 13 matches the contract exactly; both agree and the hand is scored.
        server.command("claim 2 13");
        answer("机器人3认为刚好完成定约。您同意吗？", "是");
        alice.answer(true);
        // scoreRows is fetched once and polled in place. Row 0 holding 0 and 1 in columns 3 and 4
        // fits TableTest's formulas for seven tricks.
        int[][] rows = (int[][]) Emulator.get(table, "scoreRows");
        Emulator.waitFor(() -> rows[0][0] != -1);
        assertEquals(0, rows[0][3]);
        assertEquals(1, rows[0][4]);
    }

    @Test
    public void g_exitAsksWaitingAndForcedQuestions() throws Exception {
        // Waiting between hands (state 1, phase 0), exit asks a question answered no. During a
        // dealt hand it shows a penalty warning instead, and yes returns to the menu and frees
        // server seat 1.
        Emulator.waitFor(() -> state() == 1 && Emulator.getInt(table, "phase") == 0);
        menuButton(5);
        answer("游戏正在进行中", "否");
        backAtTable();
        alice.ready();
        Emulator.press(48);
        Emulator.waitFor(() -> state() == 5);
        menuButton(5);
        answer("强行退出游戏将被扣分", "是");
        Emulator.waitFor(() -> Emulator.current() == world.menu);
        Emulator.waitFor(() -> server.seatName[1] == null);
    }

    @Test
    public void h_aUserJoiningDuringTheHandWatches() throws Exception {
        // Entering while the previous hand is still dealt makes the user a spectator in state 5,
        // phase 0.
        enterGame();
        assertTrue(world.roomController.spectating);
        assertEquals(5, state());
        assertEquals(0, Emulator.getInt(table, "phase"));
        // showHand builds its packet from alice's last DEAL; from the spectator's view her hand
        // sits at view seat 3 and turns face up.
        alice.showHand();
        Emulator.waitFor(() -> table.seats[3].handShown == 1);
        assertFalse(table.cards[3][0].faceDown);
        menuButton(2);
        // As a spectator, the settings form offers only two choices.
        assertEquals(2, ((ChoiceGroup) ((Form) Emulator.current()).get(0)).size());
        Emulator.command("取消");
        backAtTable();
        // alice hides her hand again; the user stops watching, the hand ends and the user sits.
        alice.send(BridgeServer.packet(BridgeServer.SHOW, 276).putInt(8, alice.seat));
        // The SHOW packet with zero at offset 12 hides her hand, turning view seat 3's cards face
        // down again.
        Emulator.waitFor(() -> table.cards[3][0].faceDown);
        menuButton(5);
        answer("您是否要退出旁观返回大厅？", "是");
        Emulator.waitFor(() -> Emulator.current() == world.menu);
        // After the exit 0 command the next entry seats the user instead of making a spectator,
        // and the user's own hand at view seat 3 is face up.
        server.command("exit 0");
        enterGame();
        assertFalse(world.roomController.spectating);
        alice.ready();
        Emulator.press(48);
        Emulator.waitFor(() -> state() == 5);
        assertFalse(table.cards[3][0].faceDown);
    }

    @Test
    public void i_lostConnectionLeadsBackToTheMenu() throws Exception {
        // Stopping the server while the user is at the table brings up the lost-connection dialog,
        // and its OK leads back to the menu.
        Emulator.stopServer(server);
        answer("网络连接已经断开，请点击确定进入大厅。", "确定");
        Emulator.waitFor(() -> Emulator.current() == world.menu);
    }
}
