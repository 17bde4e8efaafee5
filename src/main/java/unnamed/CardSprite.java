package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A card, value suit * 13 + rank with rank 12 the ace, or 80 while unknown. It is drawn from the
 * card sheet in its orientation (a Sprite transform), face down as a back. Pressing it selects it.
 */
public class CardSprite extends ToggleButton {
    private static final String RANKS = "23456789TJQKA";
    private static final String SUITS = "CDHS";
    public int value = 80;
    public int suitValue;
    public int rankValue;
    public boolean faceDown;
    public boolean marked;
    public int orientation;

    public CardSprite() {
        super(new Rect(0, 0));
        this.selectable = true;
    }

    public void init(int value, Rect bounds, boolean faceUp) {
        set(bounds.x, bounds.y, bounds.width, bounds.height);
        setCard(value);
        this.faceDown = !faceUp;
    }

    // A card is shown face up; a spectator's deal then turns down the hands not shown to him.
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        this.faceDown = false;
    }

    public void setCard(int value) {
        this.value = value;
        this.suitValue = value % 52 / 13;
        this.rankValue = value % 52 % 13;
    }

    public int getCard() {
        return this.value;
    }

    // 1 for the red suits (diamonds, hearts), 0 for the black ones, -1 for no card.
    public static int colorOf(int value) {
        if (value < 0 || value >= 52) {
            return -1;
        }
        return value / 13 == 1 || value / 13 == 2 ? 1 : 0;
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        // A selected card stands out towards the table's centre.
        int x = this.x + (this.selected ? (this.orientation == 5 ? 4 : this.orientation == 6 ? -4 : 0) : 0);
        int y = this.y - (this.selected && this.orientation == 0 ? 4 : 0);
        Image sheet = BridgeCanvas.images == null ? null : BridgeCanvas.images[3];
        if (this.faceDown || this.value < 0 || this.value >= 52 || sheet == null) {
            g.setColor(0x2040a0);
            g.fillRect(x, y, this.width, this.height);
        } else {
            int sx = this.rankValue == 12 ? 0 : (this.rankValue + 1) * BridgeCanvas.cellWidth;
            int sy = this.suitValue < 2 ? (this.suitValue == 0 ? 2 : 3) * BridgeCanvas.cellHeight : (3 - this.suitValue) * BridgeCanvas.cellHeight;
            g.drawRegion(sheet, sx, sy, BridgeCanvas.cellWidth, BridgeCanvas.cellHeight, this.orientation, x, y, Graphics.TOP | Graphics.LEFT);
            // The placeholder sheet is blank, so the card's name is written over it.
            g.setColor(colorOf(this.value) == 1 ? 0xc00000 : 0);
            g.drawString(RANKS.substring(this.rankValue, this.rankValue + 1) + SUITS.charAt(this.suitValue), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(this.focused ? 255 : 0x808080);
        g.drawRect(x, y, this.width - 1, this.height - 1);
    }
}
