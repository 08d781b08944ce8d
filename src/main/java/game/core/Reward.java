/*
 * Holds a unit with index, slot, total and an initially empty label.
 */
package game.core;

public final class Reward {
    public int index;
    public Unit unit;
    public int total;
    public String label = "";
    public int slot;
}
