/*
 * Mutable record of one entry's grid row and column, kind, level, count, label and hint; the
 * constructor copies its arguments straight into the public fields.
 */
package game.core;

public final class EntryData {

    public int rowIndex;
    public int colIndex;
    public int count;
    public int kind;
    public int level;
    public String label;
    public String hint;

    public EntryData(byte kind, int rowIndex, int colIndex, String label, String hint, int count, int level) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.kind = kind;
        this.label = label;
        this.hint = hint;
        this.count = count;
        this.level = level;
    }
}
