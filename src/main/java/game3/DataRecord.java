/*
 * Mutable holder pairing a Stage array with a name and a count.
 */
package game3;

public final class DataRecord {

    public Stage[] parts;
    public String name;
    public int count;
}
