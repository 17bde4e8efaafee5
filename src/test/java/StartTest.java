import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import room.GLWorld;

public class StartTest {
    @Test
    public void startShowsTheSplashPictureOnceLoaded() throws Exception {
        GLWorld world = Emulator.start(Emulator.deadPort());
        Emulator.waitFor(() -> (Boolean) Emulator.get(world.menu, "menuShown"));
        assertSame(world.menu, Emulator.current());
        assertTrue((Boolean) Emulator.get(world.menu, "loaded"));
        assertFalse((Boolean) Emulator.get(world.menu, "aborted"));
        assertFalse(world.firstLoad);
    }
}
