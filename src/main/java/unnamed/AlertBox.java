package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A dialog of one or two buttons, drawn full screen. Up and down scroll the text, left and right
 * move between the buttons; FIRE or '5' chooses the focused one, the left soft key the first and
 * the right soft key the last. It answers when the key is let go, so the screen that follows
 * never gets that key's release. Its listener gets onNetEvent with YES (31) for the first button
 * and NO (30) for the second, and shows what comes next; without a listener the dialog returns to
 * the screen it covered.
 */
public class AlertBox extends Canvas {
    public static final int YES = 31;
    public static final int NO = 30;
    public String title;
    public String text;
    public String[] labels;
    private Vector lines = new Vector();
    private int top;
    private int focus;
    private int pressed = -1;
    private ScreenListener listener;
    private int dialogId;
    private Displayable previous;
    private GameApp fatalApp;
    private boolean closed;

    public void show(String title, String text, ScreenListener listener, int dialogId, String firstLabel, String secondLabel) {
        this.title = title;
        this.text = text;
        this.listener = listener;
        this.dialogId = dialogId;
        this.labels = secondLabel == null ? new String[] {firstLabel} : new String[] {firstLabel, secondLabel};
        Game.setCanvas(this, true);
        wrap(getWidth() - 8);
        // A dialog just answered may still be on the display; what it covered is covered now.
        Displayable current = Painter.main.display.getCurrent();
        this.previous = current instanceof AlertBox && ((AlertBox) current).closed ? ((AlertBox) current).previous : current;
        Painter.main.display.setCurrent(this);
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

    // Breaks the text into lines that fit the width, at its own line breaks too.
    private void wrap(int width) {
        int start = 0;
        for (int i = 0; i <= this.text.length(); i++) {
            boolean end = i == this.text.length() || this.text.charAt(i) == '\n';
            if (end || Game.font.substringWidth(this.text, start, i - start + 1) > width) {
                this.lines.addElement(this.text.substring(start, i));
                start = end ? i + 1 : i;
            }
        }
    }

    private int visibleLines() {
        return (getHeight() - Game.fontHeight * 4) / Game.fontHeight;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int line = Game.fontHeight;
        g.setFont(Game.font);
        g.setColor(0xe8f0ff);
        g.fillRect(0, 0, w, h);
        g.setColor(0x3060a0);
        g.fillRect(0, 0, w, line + 4);
        g.setColor(0xffffff);
        g.drawString(this.title, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        for (int i = 0; i < visibleLines() && this.top + i < this.lines.size(); i++) {
            g.drawString((String) this.lines.elementAt(this.top + i), 4, line + 8 + i * line, Graphics.TOP | Graphics.LEFT);
        }
        int buttonWidth = w / 2 - 8;
        for (int i = 0; i < this.labels.length; i++) {
            int x = this.labels.length == 1 ? (w - buttonWidth) / 2 : 4 + i * (w / 2);
            GameUtils.drawButton(g, this.labels[i], x, h - line - 6, buttonWidth, line + 4);
            if (i == this.focus) {
                g.setColor(0xff8000);
                g.drawRoundRect(x - 1, h - line - 7, buttonWidth + 1, line + 5, 6, 6);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        this.pressed = keyCode;
        if (keyCode == 1 && this.top > 0) {
            this.top--;
        } else if (keyCode == 6 && this.top + visibleLines() < this.lines.size()) {
            this.top++;
        } else if (keyCode == 2 || keyCode == 5) {
            this.focus = keyCode == 2 ? 0 : this.labels.length - 1;
        }
        repaint();
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != this.pressed) {
            return;
        }
        this.pressed = -1;
        if (keyCode == 20 || keyCode == KEY_NUM5) {
            choose(this.focus);
        } else if (keyCode == 21 || keyCode == 22) {
            choose(keyCode == 21 ? 0 : this.labels.length - 1);
        }
    }

    // Closes the dialog with the button at the index.
    public void choose(int index) {
        this.closed = true;
        if (this.fatalApp != null) {
            this.fatalApp.gameScreen.leaveGame();
        } else if (this.listener != null) {
            this.listener.onNetEvent(index == 0 ? YES : NO, this.dialogId);
        } else if (this.previous != null) {
            Painter.main.display.setCurrent(this.previous);
        }
    }
}
