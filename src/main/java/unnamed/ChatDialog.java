/*
 * Shows the table's chat as a Form that holds the messages received so far above one text field,
 * with send and back commands. show switches the display between the form and the table canvas.
 * Sending hands the text to the room, echoes it under the user's own name and clears the field.
 * Any other command points the canvas's returnDisplay at the canvas itself and passes it timer
 * event 2.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat room: the messages so far and a line to send to the others at the table.
 */
public class ChatDialog implements CommandListener {
    private BridgeCanvas canvas;
    private Display display;
    private GameApp app;
    private Form form;
    private TextField input;
    private Command sendCommand;
    private Command backCommand;

    public ChatDialog(BridgeCanvas canvas, Display display, GameApp app) {
        this.canvas = canvas;
        this.display = display;
        this.app = app;
        this.form = new Form("聊天室");
        this.input = new TextField("", "", 60, TextField.ANY);
        this.form.append(this.input);
        this.sendCommand = new Command("发送", Command.OK, 1);
        this.backCommand = new Command("返回", Command.BACK, 2);
        this.form.addCommand(this.sendCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
    }

    public void show(boolean visible) {
        this.display.setCurrent(visible ? (Displayable) this.form : this.canvas);
    }

    // New messages go above the input line.
    public void add(String name, String text) {
        // The field was appended first and every message is inserted before it, so it is always
        // the form's last item at size() - 1. With two messages shown it sits at index 2, and the
        // third message goes in there.
        this.form.insert(this.form.size() - 1, new javax.microedition.lcdui.StringItem(null, name + "：" + text + "\n"));
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.sendCommand) {
            String text = this.input.getString();
            // An empty line is neither sent nor echoed.
            if (text.length() > 0) {
                this.app.sendChat(text);
                add(this.app.userName, text);
                this.input.setString("");
            }
        } else {
            this.canvas.returnDisplay = this.canvas;
            this.canvas.onTimerEvent(2);
        }
    }
}
