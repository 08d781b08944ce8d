/*
 * Holds frame definitions read from one server message: each definition has a frame id and child
 * parts keyed by id, each with an x and y offset. loadTables clears and refills the static maps in
 * the fixed order the stream uses. Map keys are decimal strings of the ids read. Any read error
 * stops parsing quietly and keeps whatever was stored up to that point.
 */
package game.core;

public final class FrameDef {
  /**
   * Set from the stream only on child parts; top-level definitions keep 0.
   */
  public int offsetX;

  public int offsetY;

  /**
   * Child parts keyed by the decimal string of their id.
   */
  public ObjectMap children;

  public int frameId;

  public static ObjectMap primaryDefs;

  public static ObjectMap tertiaryDefs;

  public static ObjectMap groupA = new ObjectMap();

  public static ObjectMap groupD;

  public static ObjectMap groupE;

  public static ObjectMap secondaryDefs;

  /**
   * Not cleared by loadTables, so entries from earlier loads stay unless the same index is read
   * again.
   */
  private static ObjectMap indexOnly;

  /**
   * Each value is an int[6][] table rather than a FrameDef.
   */
  public static ObjectMap frameTables;

  static {
    primaryDefs = new ObjectMap();
    tertiaryDefs = new ObjectMap();
    groupD = new ObjectMap();
    groupE = new ObjectMap();
    secondaryDefs = new ObjectMap();
    indexOnly = new ObjectMap();
    frameTables = new ObjectMap();
  }

  public FrameDef() {
    this.children = new ObjectMap();
    this.offsetX = (byte) 0;
    this.offsetY = (byte) 0;
  }

  public static void loadTables(StreamPacket msg) {
    try {
      FrameDef.tertiaryDefs.map.clear();
      FrameDef.groupA.map.clear();
      FrameDef.primaryDefs.map.clear();
      FrameDef.secondaryDefs.map.clear();
      FrameDef.groupD.map.clear();
      FrameDef.groupE.map.clear();
      FrameDef.frameTables.map.clear();
      // One count drives the first three blocks, filled in order: groupA, primaryDefs,
      // tertiaryDefs.
      int count = msg.getInput().readUnsignedByte();
      for (int i = 0; i < count; i++) {
        byte len = msg.getInput().readByte();
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        // Each child costs three shorts and the loop steps 3 while j < len-2: len 8 gives children
        // at j = 0 and 3, len 5 gives one, and len 2 or less gives none.
        for (int j = 0; j < len - 2; j += 3) {
          short id = msg.getInput().readShort();
          short ox = msg.getInput().readShort();
          short oy = msg.getInput().readShort();
          FrameDef part = new FrameDef();
          part.offsetX = ox;
          part.offsetY = oy;
          def.children.put(String.valueOf(id), part);
        }
        FrameDef.groupA.put(String.valueOf(idx), def);
      }
      for (int i = 0; i < count; i++) {
        byte len = msg.getInput().readByte();
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        for (int j = 0; j < len - 2; j += 3) {
          short id = msg.getInput().readShort();
          short ox = msg.getInput().readShort();
          short oy = msg.getInput().readShort();
          FrameDef part = new FrameDef();
          part.offsetX = ox;
          part.offsetY = oy;
          def.children.put(String.valueOf(id), part);
        }
        FrameDef.primaryDefs.put(String.valueOf(idx), def);
      }
      for (int i = 0; i < count; i++) {
        byte len = msg.getInput().readByte();
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        for (int j = 0; j < len - 2; j += 3) {
          short id = msg.getInput().readShort();
          short ox = msg.getInput().readShort();
          short oy = msg.getInput().readShort();
          FrameDef part = new FrameDef();
          part.offsetX = ox;
          part.offsetY = oy;
          def.children.put(String.valueOf(id), part);
        }
        FrameDef.tertiaryDefs.put(String.valueOf(idx), def);
      }
      int indexCount = msg.getInput().readUnsignedByte();
      // Steps by 2, so indexCount 6 reads three id/frame pairs and an odd count rounds up.
      for (int i = 0; i < indexCount; i += 2) {
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        FrameDef.indexOnly.put(String.valueOf(idx), def);
      }
      // A second count drives groupD, groupE and secondaryDefs, read in that order.
      int groupCount = msg.getInput().readUnsignedByte();
      for (int i = 0; i < groupCount; i++) {
        byte len = msg.getInput().readByte();
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        for (int j = 0; j < len - 2; j += 3) {
          short id = msg.getInput().readShort();
          short ox = msg.getInput().readShort();
          short oy = msg.getInput().readShort();
          FrameDef part = new FrameDef();
          part.offsetX = ox;
          part.offsetY = oy;
          def.children.put(String.valueOf(id), part);
        }
        FrameDef.groupD.put(String.valueOf(idx), def);
      }
      for (int i = 0; i < groupCount; i++) {
        byte len = msg.getInput().readByte();
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        for (int j = 0; j < len - 2; j += 3) {
          short id = msg.getInput().readShort();
          short ox = msg.getInput().readShort();
          short oy = msg.getInput().readShort();
          FrameDef part = new FrameDef();
          part.offsetX = ox;
          part.offsetY = oy;
          def.children.put(String.valueOf(id), part);
        }
        FrameDef.groupE.put(String.valueOf(idx), def);
      }
      for (int i = 0; i < groupCount; i++) {
        byte len = msg.getInput().readByte();
        short idx = msg.getInput().readShort();
        short frame = msg.getInput().readShort();
        FrameDef def = new FrameDef();
        def.frameId = frame;
        for (int j = 0; j < len - 2; j += 3) {
          short id = msg.getInput().readShort();
          short ox = msg.getInput().readShort();
          short oy = msg.getInput().readShort();
          FrameDef part = new FrameDef();
          part.offsetX = ox;
          part.offsetY = oy;
          def.children.put(String.valueOf(id), part);
        }
        FrameDef.secondaryDefs.put(String.valueOf(idx), def);
      }
      // Read as a signed byte, so a value above 127 is negative and no table is read.
      byte tableCount = msg.getInput().readByte();
      for (int i = 0; i < tableCount; i++) {
        short idx = msg.getInput().readShort();
        // each table holds six rows of variable length
        int[][] points = new int[6][];
        for (int j = 0; j < 6; j++) {
          // A negative row length throws on array creation; the catch below then ends the whole
          // load.
          byte len = msg.getInput().readByte();
          points[j] = new int[len];
          for (int k = 0; k < len; k++) {
            points[j][k] = msg.getInput().readShort();
          }
        }
        FrameDef.frameTables.put(String.valueOf(idx), points);
      }
    } catch (Exception ex) {
    }
  }
}
