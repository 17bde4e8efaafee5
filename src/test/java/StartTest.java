/*
 * Runs the program with no server answering its port, so the tests check only the splash and the
 * connection-failure dialogs. Each test waits for menuShown itself instead of relying on the
 * other.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;
import unnamed.AlertBox;

/**
 * The start, with no server to reach.
 */
public class StartTest {
    static GLWorld world;

    @BeforeClass
    public static void start() throws Exception {
        // Emulator.deadPort() supplies the port the login tries; this class starts and stops no
        // server.
        world = Emulator.start(Emulator.deadPort());
    }

    @Test
    public void startShowsTheSplashPictureOnceLoaded() throws Exception {
        Emulator.waitFor(() -> (Boolean) Emulator.get(world.menu, "menuShown"));
        assertSame(world.menu, Emulator.current());
        // The splash picture has loaded and was not aborted, and the world no longer counts as a
        // first load.
        assertTrue((Boolean) Emulator.get(world.menu, "loaded"));
        assertFalse((Boolean) Emulator.get(world.menu, "aborted"));
        assertFalse(world.firstLoad);
    }

    @Test
    public void serverDownOffersRetryAndQuit() throws Exception {
        Emulator.waitFor(() -> (Boolean) Emulator.get(world.menu, "menuShown"));
        Emulator.press(Emulator.FIRE);
        // FIRE starts a login that ends in an AlertBox. Retry must bring up a new AlertBox rather
        // than the same instance, and quit ends the MIDlet, so the current one is no longer world.
        Emulator.waitFor(() -> Emulator.text().contains("无法连接服务器"));
        AlertBox first = (AlertBox) Emulator.current();
        Emulator.command("重试");
        Emulator.waitFor(() -> Emulator.current() instanceof AlertBox && Emulator.current() != first);
        Emulator.command("退出");
        Emulator.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != world);
    }
}
