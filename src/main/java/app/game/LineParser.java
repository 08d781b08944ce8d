/*
 * Turns a newline-separated list of comma records into display text held in output. Each non-blank
 * line is split into a name, a type code, an amount and a fourth field. Type codes 0 to 5 pick a
 * label from EncodedStrings.typeLabels, and the amount goes through SaveSlots.format. Lines that
 * throw while parsing are skipped. The other public fields are not touched by the parsing.
 */
package app.game;

public final class LineParser {
    public String text  = "";
    public String suffix = "";
    public String prefix = "";
    public String output = "";
    public String label  = "";
    public int index;
    public int value;
    public int count;
    public int flag;
    public int amount;
    public int level;
    public int limitA;
    public int limitB;
    public int slot;
    public int kind;
    public Item2[] items;

    public LineParser() {
        this.output  = "";
        this.label   = "";
        this.text    = "";
        new SyncVector();
    }

    public final void parseLines(String text) {
        String[] lines = SaveSlots.split(text, "\n");
        // Output is rebuilt from scratch on each call, so earlier results are discarded.
        output = "";
        try {
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!line.equals("")) {
                    try {
                        String[] parts = SaveSlots.split(line, ",");
                        String row     = parts[0];
                        // A line with fewer than two fields, or a non-numeric type, throws here
                        // and is skipped by the inner catch. The same happens for types 0 to 5
                        // when fields 2 or 3 are missing.
                        int type       = Integer.parseInt(parts[1]);
                        if (type == 0) {
                            // Types 0 and 4 join the label straight onto the name with no space,
                            // unlike the others. Example: line "Ann,1,500,3" becomes "Ann " +
                            // typeLabels[2] + " " + formatted 500 + " " + typeLabels[0] + " 3".
                            row = row + EncodedStrings.typeLabels[1] + " " + SaveSlots.format(parts[2]) + " " + EncodedStrings.typeLabels[0] + " " + parts[3];
                        } else if (type == 1) {
                            row = row + " " + EncodedStrings.typeLabels[2] + " " + SaveSlots.format(parts[2]) + " " + EncodedStrings.typeLabels[0] + " " + parts[3];
                        } else if (type == 2) {
                            row = row + " " + EncodedStrings.typeLabels[3] + " " + SaveSlots.format(parts[2]) + " " + EncodedStrings.typeLabels[0] + " " + parts[3];
                        } else if (type == 3) {
                            row = row + " " + EncodedStrings.typeLabels[4] + " " + SaveSlots.format(parts[2]) + " " + EncodedStrings.typeLabels[0] + " " + parts[3];
                        } else if (type == 4) {
                            row = row + EncodedStrings.typeLabels[5] + " " + SaveSlots.format(parts[2]) + " " + EncodedStrings.typeLabels[0] + " " + parts[3];
                        } else if (type == 5) {
                            row = row + " " + EncodedStrings.typeLabels[6] + " " + SaveSlots.format(parts[2]) + " " + EncodedStrings.typeLabels[0] + " " + parts[3];
                        }
                        // A type outside 0 to 5 still adds a row holding only the name.
                        output = output + row + "\n";
                    } catch (Exception inner) { continue; }
                }
            }
        } catch (Exception outer) {}
    }
}
