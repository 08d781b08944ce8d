/*
 * Holds one NPC menu as a ragged array of option texts per row.
 */
package game.core;

/** The menu of an NPC: per row, the option texts (the first is the row's name). */
public final class Chunk {
    public String[][] options;
}
