package unnamed;

/**
 * A hand of cards; the arrows step to the previous or next card that can take the focus.
 */
public class HandView extends ButtonPanel {
    public int cardCount;
    private CardSprite[] cards;

    public HandView(Rect bounds, int count) {
        super(bounds);
        this.visible = true;
        this.cards = new CardSprite[count];
        for (int i = 0; i < count; i++) {
            this.cards[i] = new CardSprite();
        }
    }

    public CardSprite[] getCards() {
        return this.cards;
    }

    protected int nextIndex(int key) {
        int step = key == KEY_LEFT || key == KEY_UP ? -1 : key == KEY_RIGHT || key == KEY_DOWN ? 1 : 0;
        for (int i = this.focus + step; step != 0 && i >= 0 && i < this.items.size(); i += step) {
            if (((Selectable) this.items.elementAt(i)).canFocus()) {
                return i;
            }
        }
        return -1;
    }
}
