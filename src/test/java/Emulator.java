/*
 * Test harness that starts room.GLWorld in headless MicroEmulator inside the test JVM, with the
 * JAD's placeholders filled to aim at a BridgeServer on loopback. It then drives the program with
 * key presses posted to the event thread, and reads screens and private fields by reflection.
 * start has to run first, because press, current and text go through GameUtils.host. waitFor polls
 * a condition for up to 15 seconds and fails the test after that.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import room.GLWorld;
import unnamed.AlertBox;
import unnamed.GameUtils;

/**
 * Starts room.GLWorld in MicroEmulator headless in this JVM, with the project's device and its JAD
 * pointed at a stand-in server on a loopback port, and presses the device's keys.
 */
public class Emulator {
    /**
     * The device's raw codes, as Painter.mapKey reads them: 1, 6, 2, 5 are the arrows, 20 becomes
     * -5 (FIRE), and 21 and 22 become the soft keys -6 and -7.
     */
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    public static BridgeServer startServer() throws Exception {
        // Port 0 asks for any free port.
        BridgeServer server = new BridgeServer(0);
        server.start();
        return server;
    }

    // The server goes away, and every user's link with it.
    public static void stopServer(BridgeServer server) throws Exception {
        // The listener is closed first, so no new user can connect while the existing sockets
        // close. The client list is copied and walked under the server's own monitor.
        server.listener.close();
        synchronized (server) {
            for (BridgeServer.Client c : new java.util.ArrayList<>(server.clients)) {
                c.socket.close();
            }
        }
    }

    // A port nothing listens on.
    public static int deadPort() throws Exception {
        // The port is bound only to learn a free number, and it is released when the try ends, so
        // nothing listens on it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static GLWorld start(int port) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/bridge.jad")), StandardCharsets.UTF_8)
                .replace("${project.version}", "1.0.0").replace("${game.server}", "socket://127.0.0.1:" + port);
        File file = File.createTempFile("bridge", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // Record stores are kept in memory. The system class loader makes the program's classes
        // the same ones this test loads, which is why GameUtils.host can be read here.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "device/bridge.xml",
                "--propertiesjad", file.getPath(), "room.GLWorld"});
        // Ready once the host exists, its menu is on the display, and the menu's loading field is
        // false.
        waitFor(() -> GameUtils.host != null && GameUtils.host.menu != null && current() == GameUtils.host.menu && !(Boolean) get(GameUtils.host.menu, "loading"));
        return GameUtils.host;
    }

    // Starts the program and logs in with a key on the splash picture, up to the icon menu.
    public static GLWorld startInMenu(int port) throws Exception {
        GLWorld world = start(port);
        waitFor(() -> (Boolean) get(world.menu, "menuShown"));
        // FIRE is sent only after menuShown is true. The login is then taken as done once
        // navigable turns true.
        press(FIRE);
        waitFor(() -> (Boolean) get(world.menu, "navigable"));
        return world;
    }

    public static Displayable current() {
        return GameUtils.host.display.getCurrent();
    }

    // A key as the user presses it: down and up, on the event thread.
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs the press on the event thread, and the latch holds this thread
            // until it has run.
            GameUtils.host.display.callSerially(() -> {
                try {
                    Displayable screen = current();
                    if (screen instanceof Canvas) {
                        // Down and up go only to a Canvas. On a Form or an alert the key is
                        // dropped.
                        call(screen, "keyPressed", key);
                        call(screen, "keyReleased", key);
                    }
                } finally {
                    done.countDown();
                }
            });
            // The await result is ignored, so a stalled event thread only costs 5 seconds. The 60
            // ms pause gives the screen time to react before the next key.
            done.await(5, TimeUnit.SECONDS);
            Thread.sleep(60);
        }
    }

    // Chooses the dialog's button, or presses the form's command, with the given label.
    public static void command(String label) throws Exception {
        Displayable screen = current();
        if (screen instanceof AlertBox box) {
            // A label the dialog lacks gives index -1, which is passed to choose as it is.
            box.choose(java.util.Arrays.asList(box.labels).indexOf(label));
            return;
        }
        // getCommands and getCommandListener are found by name through call, which walks up the
        // screen's class chain.
        Vector<?> commands = (Vector<?>) call(screen, "getCommands");
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(screen, "getCommandListener")).commandAction((Command) c, screen);
                return;
            }
        }
        // Reached only when no command carries the label.
        fail("no command " + label + " on " + screen.getTitle());
    }

    // The text of the dialog or form on the display, or "" for another screen.
    public static String text() {
        if (current() instanceof AlertBox box) {
            return box.text;
        }
        StringBuilder all = new StringBuilder();
        if (current() instanceof Form form) {
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem item) {
                    all.append(item.getText());
                }
            }
        }
        return all.toString();
    }

    // The colour at (x, y) once the screen has painted itself over a black one.
    public static int pixel(Canvas screen, int x, int y) {
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        // A new image's graphics draw in black by default, so this fills the shot black before the
        // screen paints over it.
        shot.getGraphics().fillRect(0, 0, 240, 320);
        call(screen, "paint", shot.getGraphics());
        int[] pixel = new int[1];
        // The pixel comes back as a packed ARGB int.
        shot.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each 40 ms sleep, so one that already holds returns at
        // once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(40);
        }
    }

    public static Object get(Object target, String name) {
        try {
            // find searches superclasses too, so a private field declared by a parent class is
            // reachable.
            Field field = find(target.getClass(), name);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            find(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object target, String name) {
        // Throws ClassCastException when the field does not hold an Integer.
        return (Integer) get(target, name);
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    // A method matches on name and argument count alone, starting from the
                    // subclass. Among overloads of equal count, the first one getDeclaredMethods
                    // lists is called, and that order is unspecified.
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
        } catch (Exception e) {
            // Failures inside the invoked method arrive wrapped in InvocationTargetException,
            // inside this RuntimeException.
            throw new RuntimeException(e);
        }
        throw new RuntimeException("no method " + name);
    }
}
