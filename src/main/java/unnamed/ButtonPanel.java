package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A panel of widgets, itself a widget. It holds the focus among its items, moves it with the
 * arrow keys to the nearest item in that direction and presses the focused item with FIRE or '5'.
 * A panel is drawn while it is visible or switched on (active). The listener gets the pressing key.
 */
public class ButtonPanel extends ToggleButton {
    protected Vector items = new Vector();
    protected int focus = -1;
    public boolean framed = true;
    // Set on a root panel: the screen it paints on, and a further key that presses.
    protected Canvas canvas;
    protected int softKey = KEY_SELECT;

    public ButtonPanel(Rect bounds) {
        super(bounds);
        this.active = false;
    }

    public void add(Selectable item) {
        this.items.addElement(item);
        item.parent = this;
    }

    public void remove(Selectable item) {
        if (this.focus >= 0 && this.items.elementAt(this.focus) == item) {
            setFocusIndex(-1);
        }
        int index = this.items.indexOf(item);
        if (index >= 0) {
            this.items.removeElementAt(index);
            this.focus = this.focus > index ? this.focus - 1 : this.focus;
        }
    }

    public void setFocus(Selectable item) {
        int index = this.items.indexOf(item);
        if (index >= 0) {
            setFocusIndex(index);
            requestFocus();
        }
    }

    public void selectIndex(int index) {
        setFocusIndex(index);
    }

    public void clearFocus() {
        setFocusIndex(-1);
    }

    // Makes this panel the focused item of the panel that holds it.
    public void requestFocus() {
        if (this.parent != null) {
            this.parent.setFocusIndex(this.parent.items.indexOf(this));
        }
    }

    // Moves the focus, telling the listener of the item that loses it and the one that takes it.
    protected void setFocusIndex(int index) {
        if (index == this.focus) {
            return;
        }
        if (this.focus >= 0 && this.focus < this.items.size()) {
            Selectable old = (Selectable) this.items.elementAt(this.focus);
            old.setFocused(false);
            if (old instanceof ButtonPanel) {
                ((ButtonPanel) old).clearFocus();
            }
            notifyFocus(old, false);
        }
        this.focus = index;
        if (index >= 0) {
            Selectable item = (Selectable) this.items.elementAt(index);
            item.setFocused(true);
            notifyFocus(item, true);
        }
        refresh();
    }

    private void notifyFocus(Selectable item, boolean focused) {
        ScreenListener target = item.listener != null ? item.listener : this.listener;
        if (target != null) {
            target.onItemToggled(item, focused);
        }
    }

    public Selectable getFocusedItem() {
        return this.focus >= 0 ? (Selectable) this.items.elementAt(this.focus) : null;
    }

    // Returns false when the key is left to the screen.
    public boolean handleKey(int key) {
        Selectable item = getFocusedItem();
        if (item instanceof ButtonPanel) {
            return ((ButtonPanel) item).handleKey(key);
        }
        if (key == KEY_SELECT || key == KEY_ENTER || key == Canvas.KEY_NUM5 || key == this.softKey) {
            if (item == null || !item.canFocus()) {
                return false;
            }
            if (item.selectable) {
                item.selected = !item.selected;
            }
            ScreenListener target = item.listener != null ? item.listener : this.listener;
            if (target != null) {
                target.onItemSelected(item, key);
            }
            refresh();
            return true;
        }
        int next = nextIndex(key);
        if (next < 0) {
            return false;
        }
        setFocusIndex(next);
        return true;
    }

    // The nearest focusable item in the key's direction, weighing the sideways distance double.
    protected int nextIndex(int key) {
        Selectable from = getFocusedItem();
        int best = -1;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < this.items.size(); i++) {
            Selectable item = (Selectable) this.items.elementAt(i);
            if (i == this.focus || !item.canFocus()) {
                continue;
            }
            if (from == null) {
                return i;
            }
            int dx = item.x + item.width / 2 - from.x - from.width / 2;
            int dy = item.y + item.height / 2 - from.y - from.height / 2;
            boolean across = key == KEY_LEFT || key == KEY_RIGHT;
            int along = key == KEY_LEFT ? -dx : key == KEY_RIGHT ? dx : key == KEY_UP ? -dy : key == KEY_DOWN ? dy : 0;
            int score = along + 2 * Math.abs(across ? dy : dx);
            if (along > 0 && score < bestScore) {
                best = i;
                bestScore = score;
            }
        }
        return best;
    }

    public void refresh() {
        if (this.canvas != null) {
            this.canvas.repaint();
        } else {
            super.refresh();
        }
    }

    // The focused item is drawn last, over the others. A panel inside decides for itself.
    public void paint(Graphics g) {
        if (!this.visible && !this.active) {
            return;
        }
        for (int i = 0; i < this.items.size(); i++) {
            Selectable item = (Selectable) this.items.elementAt(i);
            if (i != this.focus && (item.visible || item instanceof ButtonPanel)) {
                item.paint(g);
            }
        }
        Selectable item = getFocusedItem();
        if (item != null && (item.visible || item instanceof ButtonPanel)) {
            item.paint(g);
        }
    }
}
