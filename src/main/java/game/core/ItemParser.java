/*
 * Turns newline-separated, comma-separated records into display text. Each non-blank line is split
 * into a name, a type code, an amount and a fourth field. Type codes 0 to 5 pick a label from
 * StringTable.damageLabels[1..6], and damageLabels[0] joins the amount to the last field. The
 * lines are collected in text; the other public fields are not touched by parsing.
 */
package game.core;

public final class ItemParser {
   public String caption = "";
   public String text = "";
   public String tag = "";
   public int tier;
   public int rowHeight;
   public int durationTicks;
   public int slot;
   public int quantity;
   public int rank;
   public int damageUp;
   public int damageDown;
   public Unit[] items;
   public int columns;
   public String iconName = "";
   public String note = "";
   public int cost;

   public final void parseEntries(String data) {
      String[] lines = StringUtil.split(data, "\n");
      // Reset first, so each call replaces the previous result instead of adding to it.
      this.text = "";

      try {
         for (int i = 0; i < lines.length; i++) {
            String line;
            if (!(line = lines[i].trim()).equals("")) {
               try {
                  String[] parts;
                  // Example: "Sword,2,x,5" becomes "Sword " + damageLabels[3] + " " +
                  // normalize("x") + " " + damageLabels[0] + " 5".
                  String entry = (parts = StringUtil.split(line, ","))[0];
                  int type;
                  // Types 0 and 4 put no space between the name and the label, and a type outside
                  // 0 to 5 keeps just the name. A non-numeric type, or fewer than four fields for
                  // types 0 to 5, throws inside the inner try, so only that line is skipped.
                  if ((type = Integer.parseInt(parts[1])) == 0) {
                     entry = "" + entry + StringTable.damageLabels[1] + " " + StringUtil.normalize(parts[2]) + " " + StringTable.damageLabels[0] + " " + parts[3];
                  } else if (type == 1) {
                     entry = "" + entry + " " + StringTable.damageLabels[2] + " " + StringUtil.normalize(parts[2]) + " " + StringTable.damageLabels[0] + " " + parts[3];
                  } else if (type == 2) {
                     entry = "" + entry + " " + StringTable.damageLabels[3] + " " + StringUtil.normalize(parts[2]) + " " + StringTable.damageLabels[0] + " " + parts[3];
                  } else if (type == 3) {
                     entry = "" + entry + " " + StringTable.damageLabels[4] + " " + StringUtil.normalize(parts[2]) + " " + StringTable.damageLabels[0] + " " + parts[3];
                  } else if (type == 4) {
                     entry = "" + entry + StringTable.damageLabels[5] + " " + StringUtil.normalize(parts[2]) + " " + StringTable.damageLabels[0] + " " + parts[3];
                  } else if (type == 5) {
                     entry = "" + entry + " " + StringTable.damageLabels[6] + " " + StringUtil.normalize(parts[2]) + " " + StringTable.damageLabels[0] + " " + parts[3];
                  }

                  this.text = this.text + entry + "\n";
               } catch (Exception e) {
               }
            }
         }
      } catch (Exception e) {
      }
   }

   public ItemParser() {
      new SyncVector();
   }
}
