/*
 * Mutable holder for a name with row and column shorts, plus a flag that starts false.
 */
package app.strings;

public final class NamedCell {

  public String name;
  public short row;
  public short col;
  public boolean flagged = false;

  public NamedCell(String name, short col, short row) {
    this.col = col;
    this.row = row;
    this.name = name;
  }
}
