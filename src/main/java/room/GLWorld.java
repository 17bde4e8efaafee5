package room;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.Connection;
import unnamed.GameApp;
import unnamed.GameMenuCanvas;
import unnamed.GameUtils;
import unnamed.Painter;

/**
 * The MIDlet: builds the menu once and holds the display, the room and the one connection.
 */
public class GLWorld extends MIDlet {
    public Display display;
    public Connection connection;
    public GameApp roomController;
    public GameMenuCanvas menu;
    // True until the menu has loaded its splash images.
    public boolean firstLoad = true;

    protected void startApp() {
        if (this.menu == null) {
            this.display = Display.getDisplay(this);
            GameUtils.host = this;
            Painter.main = this;
            this.roomController = new GameApp(this);
            // MicroEmulator calls showNotify before the screen becomes current, and the menu's
            // showNotify repaints the current screen, so a blank screen stands before it.
            this.display.setCurrent(new Form(getAppProperty("MIDlet-Name")));
            this.menu = new GameMenuCanvas(this, 1);
            this.menu.startInit();
        }
    }

    protected void pauseApp() {
    }

    // The settings the screens changed are kept for the next start.
    public void destroyApp(boolean unconditional) {
        if (GameUtils.prefs != null) {
            GameUtils.prefs.save();
        }
        if (this.connection != null) {
            this.connection.close();
        }
    }

    public void createConnection() {
        this.connection = new Connection(this, this.roomController);
        this.roomController.connection = this.connection;
        GameUtils.packetSender = this.connection;
    }

    public void enterRoom() {
        this.roomController.enterRoom();
    }

    public void login(boolean quiet, boolean match) {
        this.roomController.login(quiet, match);
    }

    public void goBack() {
        this.menu.showMainScreen();
    }
}
