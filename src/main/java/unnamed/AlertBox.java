package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A dialog of one or two buttons. Its listener gets onNetEvent with YES (31) for the first button
 * and NO (30) for the second, and shows what comes next; without a listener the dialog returns to
 * the screen it covered.
 */
public class AlertBox implements CommandListener {
    public static final int YES = 31;
    public static final int NO = 30;
    public Form form;
    private ScreenListener listener;
    private int dialogId;
    private Displayable previous;
    private GameApp fatalApp;
    private Command first;

    public void show(String title, String text, ScreenListener listener, int dialogId, String firstLabel, String secondLabel) {
        Display display = Painter.main.display;
        this.listener = listener;
        this.dialogId = dialogId;
        this.previous = display.getCurrent();
        this.form = new Form(title);
        this.form.append(text);
        this.first = new Command(firstLabel, Command.OK, 1);
        this.form.addCommand(this.first);
        if (secondLabel != null) {
            this.form.addCommand(new Command(secondLabel, Command.CANCEL, 2));
        }
        this.form.setCommandListener(this);
        display.setCurrent(this.form);
    }

    public void showConfirm(String title, String text, ScreenListener listener, int dialogId) {
        show(title, text, listener, dialogId, "是", "否");
    }

    public void showInfo(String title, String text) {
        show(title, text, null, 0, "确定", null);
    }

    public void showNotice(String title, String text, ScreenListener listener, int dialogId) {
        show(title, text, listener, dialogId, "确定", null);
    }

    // buttons 2 adds a cancel button beside the named one.
    public void showText(String title, String text, ScreenListener listener, int dialogId, String label, int buttons) {
        show(title, text, listener, dialogId, label, buttons > 1 ? "取消" : null);
    }

    // The link is gone: its button leaves the table for the menu.
    public void showFatal(String title, String text, GameApp app) {
        this.fatalApp = app;
        show(title, text, null, 0, "确定", null);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (this.fatalApp != null) {
            if (this.fatalApp.gameScreen != null) {
                this.fatalApp.gameScreen.leaveGame();
            } else {
                this.fatalApp.returnToLobby();
            }
        } else if (this.listener != null) {
            this.listener.onNetEvent(command == this.first ? YES : NO, this.dialogId);
        } else if (this.previous != null) {
            Painter.main.display.setCurrent(this.previous);
        }
    }
}
