package game3;

public final class TableData {
    public ObjectTable parts = new ObjectTable();
    public int groupId;
    public int offsetX = 0;
    public int offsetY = 0;

    public static ObjectTable frameSets = new ObjectTable();
    public static ObjectTable spriteSets = new ObjectTable();
    public static ObjectTable animSets = new ObjectTable();
    public static ObjectTable tileSets = new ObjectTable();
    public static ObjectTable effectSets = new ObjectTable();
    public static ObjectTable soundSets = new ObjectTable();
    private static ObjectTable pointSets = new ObjectTable();
    public static ObjectTable collisionSets = new ObjectTable();

    public static void load(Packet packet) {
        try {
            animSets.entries.clear();
            frameSets.entries.clear();
            spriteSets.entries.clear();
            soundSets.entries.clear();
            tileSets.entries.clear();
            effectSets.entries.clear();
            collisionSets.entries.clear();

            int count = packet.getInput().readUnsignedByte();
            TableData entry;
            for (int j = 0; j < count; j++) {
                byte fieldCount = packet.getInput().readByte();
                int key = packet.getInput().readShort();
                int group = packet.getInput().readShort();
                (entry = new TableData()).groupId = group;
                for (int n = 0; n < fieldCount - 2; n += 3) {
                    int partKey = packet.getInput().readShort();
                    int partX = packet.getInput().readShort();
                    int partY = packet.getInput().readShort();
                    TableData part;
                    (part = new TableData()).offsetX = partX;
                    part.offsetY = partY;
                    entry.parts.put(String.valueOf(partKey), part);
                }
                frameSets.put(String.valueOf(key), entry);
            }

            for (int j = 0; j < count; j++) {
                byte fieldCount = packet.getInput().readByte();
                int key = packet.getInput().readShort();
                int group = packet.getInput().readShort();
                (entry = new TableData()).groupId = group;
                for (int n = 0; n < fieldCount - 2; n += 3) {
                    int partKey = packet.getInput().readShort();
                    int partX = packet.getInput().readShort();
                    int partY = packet.getInput().readShort();
                    TableData part;
                    (part = new TableData()).offsetX = partX;
                    part.offsetY = partY;
                    entry.parts.put(String.valueOf(partKey), part);
                }
                spriteSets.put(String.valueOf(key), entry);
            }

            for (int j = 0; j < count; j++) {
                byte fieldCount = packet.getInput().readByte();
                int key = packet.getInput().readShort();
                int group = packet.getInput().readShort();
                (entry = new TableData()).groupId = group;
                for (int n = 0; n < fieldCount - 2; n += 3) {
                    int partKey = packet.getInput().readShort();
                    int partX = packet.getInput().readShort();
                    int partY = packet.getInput().readShort();
                    TableData part;
                    (part = new TableData()).offsetX = partX;
                    part.offsetY = partY;
                    entry.parts.put(String.valueOf(partKey), part);
                }
                animSets.put(String.valueOf(key), entry);
            }

            int pointCount = packet.getInput().readUnsignedByte();
            for (int j = 0; j < pointCount; ) {
                int pointKey = packet.getInput().readShort();
                int pointGroup = packet.getInput().readShort();
                (entry = new TableData()).groupId = pointGroup;
                pointSets.put(String.valueOf(pointKey), entry);
                j += 2;
            }

            int setCount = packet.getInput().readUnsignedByte();
            for (int j = 0; j < setCount; j++) {
                byte fieldCount = packet.getInput().readByte();
                int key = packet.getInput().readShort();
                int group = packet.getInput().readShort();
                (entry = new TableData()).groupId = group;
                for (int n = 0; n < fieldCount - 2; n += 3) {
                    int partKey = packet.getInput().readShort();
                    int partX = packet.getInput().readShort();
                    int partY = packet.getInput().readShort();
                    TableData part;
                    (part = new TableData()).offsetX = partX;
                    part.offsetY = partY;
                    entry.parts.put(String.valueOf(partKey), part);
                }
                tileSets.put(String.valueOf(key), entry);
            }

            for (int j = 0; j < setCount; j++) {
                byte fieldCount = packet.getInput().readByte();
                int key = packet.getInput().readShort();
                int group = packet.getInput().readShort();
                (entry = new TableData()).groupId = group;
                for (int n = 0; n < fieldCount - 2; n += 3) {
                    int partKey = packet.getInput().readShort();
                    int partX = packet.getInput().readShort();
                    int partY = packet.getInput().readShort();
                    TableData part;
                    (part = new TableData()).offsetX = partX;
                    part.offsetY = partY;
                    entry.parts.put(String.valueOf(partKey), part);
                }
                effectSets.put(String.valueOf(key), entry);
            }

            for (int j = 0; j < setCount; j++) {
                byte fieldCount = packet.getInput().readByte();
                int key = packet.getInput().readShort();
                int group = packet.getInput().readShort();
                (entry = new TableData()).groupId = group;
                for (int n = 0; n < fieldCount - 2; n += 3) {
                    int partKey = packet.getInput().readShort();
                    int partX = packet.getInput().readShort();
                    int partY = packet.getInput().readShort();
                    TableData part;
                    (part = new TableData()).offsetX = partX;
                    part.offsetY = partY;
                    entry.parts.put(String.valueOf(partKey), part);
                }
                soundSets.put(String.valueOf(key), entry);
            }

            byte collisionCount = packet.getInput().readByte();
            for (int j = 0; j < collisionCount; j++) {
                int key = packet.getInput().readShort();
                int[][] rows = new int[6][];
                for (int n = 0; n < 6; n++) {
                    byte rowLength = packet.getInput().readByte();
                    rows[n] = new int[rowLength];
                    for (int c = 0; c < rowLength; c++) {
                        rows[n][c] = packet.getInput().readShort();
                    }
                }
                collisionSets.put(String.valueOf(key), rows);
            }
        } catch (Exception e) {
        }
    }
}
