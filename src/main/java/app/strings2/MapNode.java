package app.strings2;

public final class MapNode {
    public int tileId;
    public int offsetX;
    public int offsetY;
    public StringMap children = new StringMap();

    public static StringMap tileTable = new StringMap();
    public static StringMap monsterTable = new StringMap();
    public static StringMap itemTable = new StringMap();
    public static StringMap npcTable = new StringMap();
    public static StringMap shopTable = new StringMap();
    public static StringMap eventTable = new StringMap();
    private static StringMap chestTable = new StringMap();
    public static StringMap layoutTable = new StringMap();

    public static void load(PacketStream pk) {
        try {
            itemTable.entries.clear();
            tileTable.entries.clear();
            monsterTable.entries.clear();
            eventTable.entries.clear();
            npcTable.entries.clear();
            shopTable.entries.clear();
            layoutTable.entries.clear();

            int count = pk.reader().readUnsignedByte();
            for (int i = 0; i < count; i++) {
                byte subCount = pk.reader().readByte();
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                for (int j = 0; j < subCount - 2; j += 3) {
                    short childKey = pk.reader().readShort();
                    short childX = pk.reader().readShort();
                    short childY = pk.reader().readShort();
                    MapNode child = new MapNode();
                    child.offsetX = childX;
                    child.offsetY = childY;
                    node.children.put(String.valueOf(childKey), child);
                }
                tileTable.put(String.valueOf(key), node);
            }
            for (int i = 0; i < count; i++) {
                byte subCount = pk.reader().readByte();
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                for (int j = 0; j < subCount - 2; j += 3) {
                    short childKey = pk.reader().readShort();
                    short childX = pk.reader().readShort();
                    short childY = pk.reader().readShort();
                    MapNode child = new MapNode();
                    child.offsetX = childX;
                    child.offsetY = childY;
                    node.children.put(String.valueOf(childKey), child);
                }
                monsterTable.put(String.valueOf(key), node);
            }
            for (int i = 0; i < count; i++) {
                byte subCount = pk.reader().readByte();
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                for (int j = 0; j < subCount - 2; j += 3) {
                    short childKey = pk.reader().readShort();
                    short childX = pk.reader().readShort();
                    short childY = pk.reader().readShort();
                    MapNode child = new MapNode();
                    child.offsetX = childX;
                    child.offsetY = childY;
                    node.children.put(String.valueOf(childKey), child);
                }
                itemTable.put(String.valueOf(key), node);
            }
            int chestCount = pk.reader().readUnsignedByte();
            for (int i = 0; i < chestCount; i += 2) {
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                chestTable.put(String.valueOf(key), node);
            }
            int npcCount = pk.reader().readUnsignedByte();
            for (int i = 0; i < npcCount; i++) {
                byte subCount = pk.reader().readByte();
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                for (int j = 0; j < subCount - 2; j += 3) {
                    short childKey = pk.reader().readShort();
                    short childX = pk.reader().readShort();
                    short childY = pk.reader().readShort();
                    MapNode child = new MapNode();
                    child.offsetX = childX;
                    child.offsetY = childY;
                    node.children.put(String.valueOf(childKey), child);
                }
                npcTable.put(String.valueOf(key), node);
            }
            for (int i = 0; i < npcCount; i++) {
                byte subCount = pk.reader().readByte();
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                for (int j = 0; j < subCount - 2; j += 3) {
                    short childKey = pk.reader().readShort();
                    short childX = pk.reader().readShort();
                    short childY = pk.reader().readShort();
                    MapNode child = new MapNode();
                    child.offsetX = childX;
                    child.offsetY = childY;
                    node.children.put(String.valueOf(childKey), child);
                }
                shopTable.put(String.valueOf(key), node);
            }
            for (int i = 0; i < npcCount; i++) {
                byte subCount = pk.reader().readByte();
                short key = pk.reader().readShort();
                short value = pk.reader().readShort();
                MapNode node = new MapNode();
                node.tileId = value;
                for (int j = 0; j < subCount - 2; j += 3) {
                    short childKey = pk.reader().readShort();
                    short childX = pk.reader().readShort();
                    short childY = pk.reader().readShort();
                    MapNode child = new MapNode();
                    child.offsetX = childX;
                    child.offsetY = childY;
                    node.children.put(String.valueOf(childKey), child);
                }
                eventTable.put(String.valueOf(key), node);
            }
            byte layoutCount = pk.reader().readByte();
            for (int i = 0; i < layoutCount; i++) {
                short key = pk.reader().readShort();
                int[][] data = new int[6][];
                for (int layerIdx = 0; layerIdx < 6; layerIdx++) {
                    byte size = pk.reader().readByte();
                    data[layerIdx] = new int[size];
                    for (int k = 0; k < size; k++) {
                        data[layerIdx][k] = pk.reader().readShort();
                    }
                }
                layoutTable.put(String.valueOf(key), data);
            }
        } catch (Exception e) {
        }
    }
}
