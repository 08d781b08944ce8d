/*
 * Holds a level kind's id, its category, and its '#' display pattern.
 */
package app.strings;

public final class LevelType {
    public int id;
    public int category;
    public String pattern;
}
