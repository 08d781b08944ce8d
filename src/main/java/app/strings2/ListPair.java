/*
 * Holds two ItemLists side by side; the constructor replaces both field initializers with the
 * lists it is given.
 */
package app.strings2;

public final class ListPair {
    public ItemList names = new ItemList();
    public ItemList values;

    public ListPair(ItemList names, ItemList values) {
        this.values = new ItemList();
        this.names = names;
        this.values = values;
    }
}
