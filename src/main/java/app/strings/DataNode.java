/*
 * Parses layout data from one packet into static PropertyMap tables keyed by the decimal string of
 * a short id. load reads the sections in a fixed order: three sections of group1Entries nodes for
 * the group, sprite and frame tables, an index section, three sections of group2Entries nodes for
 * the effect, sound and anim tables, and finally the shape arrays. Each node has a size and a
 * children map of DataNodes that hold only offsets. The tables are static, so each load changes
 * what every reader sees.
 */
package app.strings;

public final class DataNode {

  public static PropertyMap spriteTable;
  public static PropertyMap animTable;
  public static PropertyMap frameTable;
  public int offsetX;
  public int offsetY;
  /**
   * groupTable is built at its declaration and the others in the static block, so every table
   * exists before load runs.
   */
  public static PropertyMap groupTable = new PropertyMap();
  private static PropertyMap indexTable;
  public int size;
  public static PropertyMap effectTable;
  public static PropertyMap soundTable;
  public static PropertyMap shapeTable;
  /**
   * Map of child nodes for this instance; only top-level nodes fill it, so child nodes leave it
   * empty.
   */
  public PropertyMap children = new PropertyMap();

  static {
    spriteTable = new PropertyMap();
    frameTable = new PropertyMap();
    effectTable = new PropertyMap();
    soundTable = new PropertyMap();
    animTable = new PropertyMap();
    indexTable = new PropertyMap();
    shapeTable = new PropertyMap();
  }

  public DataNode() {
    offsetX = 0;
    offsetY = 0;
  }

  /**
   * The read order must match the packet layout exactly, because one count byte covers three
   * sections. Any read failure is swallowed, which leaves the tables partly filled.
   */
  public static void load(DataPacket packet) {
    try {
      frameTable.entries.clear();
      groupTable.entries.clear();
      spriteTable.entries.clear();
      animTable.entries.clear();
      effectTable.entries.clear();
      soundTable.entries.clear();
      shapeTable.entries.clear();

      // Read as unsigned, so the count is 0 to 255, and it applies to each of the next three
      // sections.
      int group1Entries = packet.getInput().readUnsignedByte();

      for (int i = 0; i < group1Entries; i++) {
        // Each child takes three shorts, and j steps by 3 while below len - 2. A len of 8 gives j
        // = 0 and 3, so two children, and a len of 2 or less gives none.
        byte len = packet.getInput().readByte();
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;

        for (int j = 0; j < len - 2; j += 3) {
          short char1 = packet.getInput().readShort();
          short int1 = packet.getInput().readShort();
          short int2 = packet.getInput().readShort();
          DataNode child = new DataNode();
          child.offsetX = int1;
          child.offsetY = int2;
          // The child id becomes a decimal-string key, so a short of -5 is stored under "-5".
          node.children.put(String.valueOf(char1), child);
        }

        groupTable.put(String.valueOf(key), node);
      }

      for (int i = 0; i < group1Entries; i++) {
        byte len = packet.getInput().readByte();
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;

        for (int j = 0; j < len - 2; j += 3) {
          short char1 = packet.getInput().readShort();
          short int1 = packet.getInput().readShort();
          short int2 = packet.getInput().readShort();
          DataNode child = new DataNode();
          child.offsetX = int1;
          child.offsetY = int2;
          node.children.put(String.valueOf(char1), child);
        }

        spriteTable.put(String.valueOf(key), node);
      }

      for (int i = 0; i < group1Entries; i++) {
        byte len = packet.getInput().readByte();
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;

        for (int j = 0; j < len - 2; j += 3) {
          short char1 = packet.getInput().readShort();
          short int1 = packet.getInput().readShort();
          short int2 = packet.getInput().readShort();
          DataNode child = new DataNode();
          child.offsetX = int1;
          child.offsetY = int2;
          node.children.put(String.valueOf(char1), child);
        }

        frameTable.put(String.valueOf(key), node);
      }

      // i steps by 2 while each pass reads one key/size pair, so a count of 6 reads three pairs
      // and a count of 5 also reads three.
      int indexEntries = packet.getInput().readUnsignedByte();
      for (int i = 0; i < indexEntries; i += 2) {
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;
        indexTable.put(String.valueOf(key), node);
      }

      // A second unsigned count, shared by the effect, sound and anim sections.
      int group2Entries = packet.getInput().readUnsignedByte();
      for (int i = 0; i < group2Entries; i++) {
        byte len = packet.getInput().readByte();
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;

        for (int j = 0; j < len - 2; j += 3) {
          short char1 = packet.getInput().readShort();
          short int1 = packet.getInput().readShort();
          short int2 = packet.getInput().readShort();
          DataNode child = new DataNode();
          child.offsetX = int1;
          child.offsetY = int2;
          node.children.put(String.valueOf(char1), child);
        }

        effectTable.put(String.valueOf(key), node);
      }

      for (int i = 0; i < group2Entries; i++) {
        byte len = packet.getInput().readByte();
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;

        for (int j = 0; j < len - 2; j += 3) {
          short char1 = packet.getInput().readShort();
          short int1 = packet.getInput().readShort();
          short int2 = packet.getInput().readShort();
          DataNode child = new DataNode();
          child.offsetX = int1;
          child.offsetY = int2;
          node.children.put(String.valueOf(char1), child);
        }

        soundTable.put(String.valueOf(key), node);
      }

      for (int i = 0; i < group2Entries; i++) {
        byte len = packet.getInput().readByte();
        short key = packet.getInput().readShort();
        short size = packet.getInput().readShort();
        DataNode node = new DataNode();
        node.size = size;

        for (int j = 0; j < len - 2; j += 3) {
          short char1 = packet.getInput().readShort();
          short int1 = packet.getInput().readShort();
          short int2 = packet.getInput().readShort();
          DataNode child = new DataNode();
          child.offsetX = int1;
          child.offsetY = int2;
          node.children.put(String.valueOf(char1), child);
        }

        animTable.put(String.valueOf(key), node);
      }

      // The shape count is a signed byte, so a value above 127 reads as negative and the loop does
      // not run.
      byte shapeEntries = packet.getInput().readByte();
      for (int i = 0; i < shapeEntries; i++) {
        short shapeType = packet.getInput().readShort();
        // Each shape holds six int arrays, each prefixed by a byte count of shorts. The int[][]
        // itself is stored in the table, not wrapped in a DataNode.
        int[][] shapeData = new int[6][];

        for (int j = 0; j < 6; j++) {
          byte count = packet.getInput().readByte();
          shapeData[j] = new int[count];

          for (int k = 0; k < count; k++) {
            shapeData[j][k] = packet.getInput().readShort();
          }
        }

        shapeTable.put(String.valueOf(shapeType), shapeData);
      }
    } catch (Exception ex) {
    }
  }
}
