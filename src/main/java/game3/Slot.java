/*
 * Data holder linking a Card to a kind, index, amount and a label, which starts empty rather than
 * null.
 */
package game3;

public final class Slot {
    public Card card;
    public int kind;
    public int index;
    public int amount;
    public String label;

    public Slot() {
        label = "";
    }
}
