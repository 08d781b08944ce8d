/*
 * Holds item and display fields and turns a newline-separated event log into display text.
 * parseLines reads each non-blank line as comma-separated fields: a name, a numeric flag, an
 * amount passed through Random2.formatNumber, and a trailing field. It joins these with localized
 * phrases chosen by the flag. Each result is appended to formattedText followed by a newline.
 */
package app.strings2;

public final class MessageFormatter {
    public int cost;
    public int slot;
    public int tier;
    public String formattedText;
    public int index;
    public int count;
    public int height;
    public int rowCount;
    public int attack;
    public int defense;
    public int level;
    public Item2[] items;
    public String tooltip = "";
    public String description = "";
    public String name = "";
    public String extraText = "";

    public MessageFormatter() {
        formattedText = "";
        new ItemList();
    }

    public final void parseLines(String rawText) {
        String[] lines = Random2.split(rawText, "\n");
        // Reset first, so each call replaces the previous output rather than adding to it.
        formattedText = "";
        try {
            int i = 0;
            while (i < lines.length) {
                String line;
                if (!(line = lines[i].trim()).equals("")) {
                    // A line with too few fields or a non-numeric flag throws inside this try and
                    // is skipped, so later lines are still formatted.
                    try {
                        String name;
                        String[] parts = Random2.split(line, ",");
                        String text = name = parts[0];
                        int flag;
                        // Flags 0 to 5 pick phrases 1 to 6 from eventTexts, and flags 0 and 4 put
                        // no space after the name. For "A,1,500,B" the text is A, a space, phrase
                        // 2, the formatted 500, phrase 0 and B. Any other flag keeps just the
                        // name.
                        if ((flag = Integer.parseInt(parts[1])) == 0) {
                            text = "" + name + StringTable.eventTexts[1] + " " + Random2.formatNumber(parts[2]) + " " + StringTable.eventTexts[0] + " " + parts[3];
                        } else if (flag == 1) {
                            text = "" + name + " " + StringTable.eventTexts[2] + " " + Random2.formatNumber(parts[2]) + " " + StringTable.eventTexts[0] + " " + parts[3];
                        } else if (flag == 2) {
                            text = "" + name + " " + StringTable.eventTexts[3] + " " + Random2.formatNumber(parts[2]) + " " + StringTable.eventTexts[0] + " " + parts[3];
                        } else if (flag == 3) {
                            text = "" + name + " " + StringTable.eventTexts[4] + " " + Random2.formatNumber(parts[2]) + " " + StringTable.eventTexts[0] + " " + parts[3];
                        } else if (flag == 4) {
                            text = "" + name + StringTable.eventTexts[5] + " " + Random2.formatNumber(parts[2]) + " " + StringTable.eventTexts[0] + " " + parts[3];
                        } else if (flag == 5) {
                            text = "" + name + " " + StringTable.eventTexts[6] + " " + Random2.formatNumber(parts[2]) + " " + StringTable.eventTexts[0] + " " + parts[3];
                        }
                        formattedText = formattedText + text + "\n";
                    }
                    catch (Exception e) {
                    }
                }
                ++i;
            }
        }
        catch (Exception e) {
        }
    }
}
