/*
 * Presses keys through Emulator on one menu against a local BridgeServer, and each test starts
 * where the last one left the screen and the focus, so the a to h prefixes set the run. The checks
 * read GameUtils.prefs, world.roomController and the menu's private fields through Emulator.get.
 * The focus checks trace one vertical cycle of icons: DOWN goes 1, 0, 2, 3, 4, 5 and back to 1.
 * The program comes back from a table with focus on 1, and tests that enter a table leave through
 * leaveTable so the next one starts in the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import room.GLWorld;
import unnamed.BridgeCanvas;
import unnamed.GameUtils;
import unnamed.MenuManager;
import unnamed.Prefs;

/**
 * The main menu's jobs in the order a user meets them, on one running program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Started once for the class and stopped after the last test; its seatName array is checked to
     * see a seat freed after the user leaves a table.
     */
    static BridgeServer server;
    static GLWorld world;

    @BeforeClass
    public static void start() throws Exception {
        server = Emulator.startServer();
        world = Emulator.start(server.port());
        // The splash has to be up before the first test presses FIRE on it.
        Emulator.waitFor(() -> (Boolean) Emulator.get(world.menu, "menuShown"));
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stopServer(server);
    }

    /**
     * Icons 0 to 5 form the vertical cycle; FIRE on 0 moves focus to side buttons 6 and 7, and
     * FIRE on 3 moves it to toggles 8 and 9.
     */
    static int focus() {
        return ((MenuManager) Emulator.get(world.menu, "menuManager")).getFocus();
    }

    /**
     * Blocks until the menu is the current displayable again after a dialog, text box or table.
     */
    static void toMenu() throws Exception {
        Emulator.waitFor(() -> Emulator.current() == world.menu);
    }

    @Test
    public void a_keyOnSplashLogsInAndOpensTheMenu() throws Exception {
        // FIRE on the splash starts the login; navigable turns true once the menu takes keys.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> (Boolean) Emulator.get(world.menu, "navigable"));
        // The login leaves accountState at 4, a 16-byte sessionKey and splash data in prefs, and
        // menuShown turns false.
        assertEquals(4, GameUtils.prefs.accountState);
        assertEquals(16, GameUtils.prefs.sessionKey.length);
        assertNotNull(GameUtils.prefs.splashData);
        assertFalse((Boolean) Emulator.get(world.menu, "menuShown"));
    }

    @Test
    public void b_arrowsAndDigitsMoveThroughTheIcons() throws Exception {
        // Starts on 1: DOWN goes to 0 and UP back to 1. Key 56, the MIDP code for digit 8, also
        // lands on 0. Two UPs from 0 pass 1 and wrap to 5, and DOWN from 5 wraps to 1.
        assertEquals(1, focus());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, focus());
        Emulator.press(Emulator.UP);
        assertEquals(1, focus());
        Emulator.press(56);
        assertEquals(0, focus());
        Emulator.press(Emulator.UP, Emulator.UP);
        assertEquals(5, focus());
        Emulator.press(Emulator.DOWN);
        assertEquals(1, focus());
    }

    @Test
    public void c_enterGameWithoutAccountGetsOneAndSeatsTheUser() throws Exception {
        // There is no account before the first game; entering one creates an account whose name
        // begins with user and becomes the table's userName.
        assertEquals(null, GameUtils.prefs.getAccount());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.current() instanceof BridgeCanvas);
        assertTrue(GameUtils.prefs.getAccount().startsWith("user"));
        assertEquals(GameUtils.prefs.getAccount(), world.roomController.userName);
        leaveTable();
        Emulator.waitFor(() -> server.seatName[0] == null);
    }

    // Through the table's bottom menu: exit, yes.
    static void leaveTable() throws Exception {
        // SOFT_LEFT opens the bottom menu on its first button; five RIGHTs reach exit, as
        // menuButton(5) does at the table, and the confirm dialog then takes the yes command.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        Emulator.command("是");
        toMenu();
    }

    @Test
    public void d_inviteSendsElevenDigitsAndShowsTheAnswer() throws Exception {
        // From 1, two DOWNs go 1 to 0 to 2; FIRE on 2 turns inviting on.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, focus());
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(world.menu, "inviting"));
        // The number box starts with 13. An eleven-digit number gets one reply, a ten-digit number
        // gets a different dialog closed with OK, and an eleven-digit number starting with 2 gets
        // a third.
        assertEquals("13", invite("13800138000"));
        Emulator.waitFor(() -> Emulator.text().contains("邀请发送成功"));
        Emulator.command("返回");
        toMenu();
        invite("1380013800");
        Emulator.waitFor(() -> Emulator.text().contains("请您检查输入的手机号码。"));
        Emulator.command("确定");
        toMenu();
        invite("23800138000");
        Emulator.waitFor(() -> Emulator.text().contains("邀请失败"));
        Emulator.command("返回");
        toMenu();
        // SOFT_RIGHT turns inviting off again.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) Emulator.get(world.menu, "inviting"));
    }

    // Opens the number box, types the number, OK, and sends; returns what the box started with.
    static String invite(String number) throws Exception {
        // FIRE on the invite icon opens a TextBox; setString replaces whatever it held.
        Emulator.press(Emulator.FIRE);
        TextBox box = (TextBox) Emulator.current();
        String start = box.getString();
        box.setString(number);
        Emulator.command("确定");
        toMenu();
        // After OK the menu holds the typed digits in phoneText, and SOFT_LEFT sends them; the
        // caller waits for the reply dialog itself.
        assertEquals(number, Emulator.get(world.menu, "phoneText").toString());
        Emulator.press(Emulator.SOFT_LEFT);
        return start;
    }

    @Test
    public void e_togglesFlipAndStayAfterRestart() throws Exception {
        // DOWN from 2 reaches icon 3, and FIRE there moves focus to toggle 8 if altLayout is on,
        // or to 9 if it is off.
        Emulator.press(Emulator.DOWN);
        assertEquals(3, focus());
        boolean alt = Prefs.altLayout;
        boolean vibrate = GameUtils.prefs.vibrate;
        Emulator.press(Emulator.FIRE);
        assertEquals(Prefs.altLayout ? 8 : 9, focus());
        // Flipping altLayout moves focus to the toggle that matches the new value, so the check
        // reads the flipped flag.
        Emulator.press(Emulator.FIRE);
        assertEquals(!alt, Prefs.altLayout);
        assertEquals(Prefs.altLayout ? 8 : 9, focus());
        // DOWN then FIRE flips vibrate. LEFT leaves the toggles, and the next test expects focus
        // on 4.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(!vibrate, GameUtils.prefs.vibrate);
        Emulator.press(Emulator.LEFT);
        // What the next start reads once the program has saved on its way out.
        Prefs running = GameUtils.prefs;
        // After saving, altLayout is reset by hand, so the new Prefs' init can only pass the check
        // by reading the flipped value back from storage.
        running.save();
        Prefs.altLayout = alt;
        new Prefs().init();
        assertEquals(!alt, Prefs.altLayout);
        assertEquals(!vibrate, GameUtils.prefs.vibrate);
        // The account name survives the same save and init.
        assertEquals(running.getAccount(), GameUtils.prefs.getAccount());
        // The running prefs object is initialized again before the next test goes on.
        running.init();
    }

    @Test
    public void f_helpShowsTheVersionAndReturns() throws Exception {
        // Icon 4 opens help, and its text ends with the version line, trailing space included.
        assertEquals(4, focus());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.text().endsWith("游戏版本：1.0.0 "));
        Emulator.command("返回");
        toMenu();
        // Back in the menu, nothing of the dialog stays beside the menu's own area.
        assertEquals(0xffffffff, Emulator.pixel(world.menu, 239, 319));
    }

    @Test
    public void g_sideButtonsFetchTheMatchAndJoinIt() throws Exception {
        // Three UPs from 4 go 3, 2, 0. FIRE on 0 moves focus to 6, and FIRE on 6 with no match
        // joined brings a notice closed with OK.
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP);
        assertEquals(0, focus());
        Emulator.press(Emulator.FIRE);
        assertEquals(6, focus());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.text().contains("您尚未参加任何比赛"));
        Emulator.command("确定");
        toMenu();
        // Focus stays on 6 after the notice. FIRE on 7 makes the program fetch a room id, which
        // becomes 1; then FIRE on 6 joins that table.
        assertEquals(6, focus());
        Emulator.press(Emulator.DOWN);
        assertEquals(7, focus());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> "1".equals(GameUtils.prefs.getRoomId()));
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.current() instanceof BridgeCanvas);
        leaveTable();
    }

    @Test
    public void h_backShowsTheExitScreenAndItsLeftKeyKeepsTheKey() throws Exception {
        // Back from the table, focus is on 1, so UP wraps to 5. FIRE there shows the exit screen
        // on the menu itself, with its background image loaded.
        Emulator.press(Emulator.UP);
        assertEquals(5, focus());
        Emulator.press(Emulator.FIRE);
        assertTrue(world.menu.exiting);
        assertSame(world.menu, Emulator.current());
        assertNotNull(Emulator.get(world.menu, "backgroundImage"));
        // The left soft key writes publicKey to record 1 of keycopy, and openRecordStore with
        // false throws if that store does not exist. ISO-8859-1 maps each byte to one char, so
        // equal strings mean equal bytes.
        byte[] key = GameUtils.prefs.publicKey;
        Emulator.press(Emulator.SOFT_LEFT);
        RecordStore store = RecordStore.openRecordStore("keycopy", false);
        assertEquals(new String(key, "ISO-8859-1"), new String(store.getRecord(1), "ISO-8859-1"));
    }
}
