/*
 * Holds a slot's label, id, index, item and count, with the label starting empty.
 */
package app.strings2;

public final class Slot {
    public String label;
    public int id;
    public int index;
    public Item2 item;
    public int count;

    public Slot() {
        this.label = "";
    }
}
