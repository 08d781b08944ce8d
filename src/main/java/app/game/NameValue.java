/*
 * Plain holder for a name, a value and a count.
 */
package app.game;

public final class NameValue {
    public String name;
    public String value;
    public int count;
}
