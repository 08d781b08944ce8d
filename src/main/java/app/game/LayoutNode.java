/*
 * Holds the sprite part layouts sent by the server. load reads one packet in a fixed order and
 * fills static KeyMaps keyed by each id as a decimal string. The maps hold three standard part
 * groups (head, body, leg), an icon table, three alternate groups and a table of six-slot part
 * sets. A LayoutNode plays two roles: as a part it carries imageId and a frames map, and as a
 * frame inside that map only x and y are set. The reader must follow the sender's section order
 * exactly, because nothing in the stream marks where a section ends.
 */
package app.game;

public final class LayoutNode
{
    /**
     * This and the other static part maps are keyed by String.valueOf(part id), and only load
     * fills them.
     */
    public static KeyMap bodyParts;
    public static KeyMap altLegParts;
    public static KeyMap legParts;
    /**
     * x and y are set only on frame nodes, so part nodes keep 0.
     */
    public int x;
    public int y;
    public static KeyMap headParts;
    private static KeyMap iconParts;
    /**
     * imageId is set on part and icon nodes. Frame nodes leave it at 0.
     */
    public int imageId;
    public static KeyMap altHeadParts;
    public static KeyMap altBodyParts;
    /**
     * Unlike the other maps, partSets holds int[6][] arrays rather than LayoutNode values.
     */
    public static KeyMap partSets;
    /**
     * Maps a frame id string to a frame node that carries only x and y.
     */
    public KeyMap frames;
    
    static {
        // The maps are created once when the class loads. load clears them rather than replacing
        // them, so references to these map objects held elsewhere remain the same objects.
        headParts = new KeyMap();
        bodyParts = new KeyMap();
        legParts = new KeyMap();
        altHeadParts = new KeyMap();
        altBodyParts = new KeyMap();
        altLegParts = new KeyMap();
        iconParts = new KeyMap();
        partSets = new KeyMap();
    }
    
    public LayoutNode() {
        super();
        // Every node gets its own frames map, including frame nodes that never use it.
        this.frames = new KeyMap();
        this.x = 0;
        this.y = 0;
    }
    
    public static void load(final Packet packet) {
        try {
            // Seven maps are emptied before reading. If the packet fails midway, they hold only
            // the records read up to that point.
            LayoutNode.legParts.map.clear();
            LayoutNode.headParts.map.clear();
            LayoutNode.bodyParts.map.clear();
            LayoutNode.altLegParts.map.clear();
            LayoutNode.altHeadParts.map.clear();
            LayoutNode.altBodyParts.map.clear();
            LayoutNode.partSets.map.clear();
            // One unsigned byte count (0 to 255) is shared by the head, body and leg sections, so
            // the sender must send the same number of records in each of the three.
            final int unsignedByte = packet.getInput().readUnsignedByte();
            // Each record is a signed byte field count, the part id (short), the image id (short),
            // and then (frame id, x, y) short triples.
            for (int i = 0; i < unsignedByte; ++i) {
                final byte byte1 = packet.getInput().readByte();
                final short short2 = packet.getInput().readShort();
                final short short3 = packet.getInput().readShort();
                final LayoutNode layoutNode;
                (layoutNode = new LayoutNode()).imageId = short3;
                // The field count includes the id and image fields, hence count - 2, stepping by
                // 3. A count of 8 reads triples at j = 0 and j = 3, which is two frames. A count
                // of 7 also reads two, and a count of 2 or less reads none.
                for (int j = 0; j < byte1 - 2; j += 3) {
                    final short short4 = packet.getInput().readShort();
                    final short short5 = packet.getInput().readShort();
                    final short short6 = packet.getInput().readShort();
                    final LayoutNode layoutNode2;
                    (layoutNode2 = new LayoutNode()).x = short5;
                    layoutNode2.y = short6;
                    layoutNode.frames.put(String.valueOf(short4), layoutNode2);
                }
                // The part is stored only after all its frames are read.
                LayoutNode.headParts.put(String.valueOf(short2), layoutNode);
            }
            // This body section uses the same record layout and the same count as the head
            // section.
            for (int k = 0; k < unsignedByte; ++k) {
                final byte byte2 = packet.getInput().readByte();
                final short short7 = packet.getInput().readShort();
                final short short8 = packet.getInput().readShort();
                final LayoutNode layoutNode3;
                (layoutNode3 = new LayoutNode()).imageId = short8;
                for (int l = 0; l < byte2 - 2; l += 3) {
                    final short short9 = packet.getInput().readShort();
                    final short short10 = packet.getInput().readShort();
                    final short short11 = packet.getInput().readShort();
                    final LayoutNode layoutNode4;
                    (layoutNode4 = new LayoutNode()).x = short10;
                    layoutNode4.y = short11;
                    layoutNode3.frames.put(String.valueOf(short9), layoutNode4);
                }
                LayoutNode.bodyParts.put(String.valueOf(short7), layoutNode3);
            }
            // This leg section has the same layout and count again.
            for (int n = 0; n < unsignedByte; ++n) {
                final byte byte3 = packet.getInput().readByte();
                final short short12 = packet.getInput().readShort();
                final short short13 = packet.getInput().readShort();
                final LayoutNode layoutNode5;
                (layoutNode5 = new LayoutNode()).imageId = short13;
                for (int n2 = 0; n2 < byte3 - 2; n2 += 3) {
                    final short short14 = packet.getInput().readShort();
                    final short short15 = packet.getInput().readShort();
                    final short short16 = packet.getInput().readShort();
                    final LayoutNode layoutNode6;
                    (layoutNode6 = new LayoutNode()).x = short15;
                    layoutNode6.y = short16;
                    layoutNode5.frames.put(String.valueOf(short14), layoutNode6);
                }
                LayoutNode.legParts.put(String.valueOf(short12), layoutNode5);
            }
            // entries come as id/image pairs, so the counter steps by two
            final int unsignedByte2 = packet.getInput().readUnsignedByte();
            // For example, a count of 6 reads three pairs (n3 = 0, 2, 4), and an odd count such as
            // 5 also reads three.
            for (int n3 = 0; n3 < unsignedByte2; n3 += 2) {
                final short short17 = packet.getInput().readShort();
                final short short18 = packet.getInput().readShort();
                final LayoutNode layoutNode7;
                (layoutNode7 = new LayoutNode()).imageId = short18;
                LayoutNode.iconParts.put(String.valueOf(short17), layoutNode7);
            }
            // This second count is shared by the three alternate groups that follow, in the order
            // head, body, leg.
            final int unsignedByte3 = packet.getInput().readUnsignedByte();
            // Records here use the same layout and frame loop as the standard head section.
            for (int n4 = 0; n4 < unsignedByte3; ++n4) {
                final byte byte5 = packet.getInput().readByte();
                final short short19 = packet.getInput().readShort();
                final short short20 = packet.getInput().readShort();
                final LayoutNode layoutNode8;
                (layoutNode8 = new LayoutNode()).imageId = short20;
                for (int n5 = 0; n5 < byte5 - 2; n5 += 3) {
                    final short short21 = packet.getInput().readShort();
                    final short short22 = packet.getInput().readShort();
                    final short short23 = packet.getInput().readShort();
                    final LayoutNode layoutNode9;
                    (layoutNode9 = new LayoutNode()).x = short22;
                    layoutNode9.y = short23;
                    layoutNode8.frames.put(String.valueOf(short21), layoutNode9);
                }
                LayoutNode.altHeadParts.put(String.valueOf(short19), layoutNode8);
            }
            // This is the alternate body section, with the same layout and count.
            for (int n6 = 0; n6 < unsignedByte3; ++n6) {
                final byte byte7 = packet.getInput().readByte();
                final short short24 = packet.getInput().readShort();
                final short short25 = packet.getInput().readShort();
                final LayoutNode layoutNode10;
                (layoutNode10 = new LayoutNode()).imageId = short25;
                for (int n7 = 0; n7 < byte7 - 2; n7 += 3) {
                    final short short26 = packet.getInput().readShort();
                    final short short27 = packet.getInput().readShort();
                    final short short28 = packet.getInput().readShort();
                    final LayoutNode layoutNode11;
                    (layoutNode11 = new LayoutNode()).x = short27;
                    layoutNode11.y = short28;
                    layoutNode10.frames.put(String.valueOf(short26), layoutNode11);
                }
                LayoutNode.altBodyParts.put(String.valueOf(short24), layoutNode10);
            }
            // This is the alternate leg section, with the same layout and count.
            for (int n8 = 0; n8 < unsignedByte3; ++n8) {
                final byte byte9 = packet.getInput().readByte();
                final short short29 = packet.getInput().readShort();
                final short short30 = packet.getInput().readShort();
                final LayoutNode layoutNode12;
                (layoutNode12 = new LayoutNode()).imageId = short30;
                for (int n9 = 0; n9 < byte9 - 2; n9 += 3) {
                    final short short31 = packet.getInput().readShort();
                    final short short32 = packet.getInput().readShort();
                    final short short33 = packet.getInput().readShort();
                    final LayoutNode layoutNode13;
                    (layoutNode13 = new LayoutNode()).x = short32;
                    layoutNode13.y = short33;
                    layoutNode12.frames.put(String.valueOf(short31), layoutNode13);
                }
                LayoutNode.altLegParts.put(String.valueOf(short29), layoutNode12);
            }
            // The set count is a signed byte, so a value above 127 reads as negative and no sets
            // are loaded.
            final byte byte10 = packet.getInput().readByte();
            for (int n10 = 0; n10 < byte10; ++n10) {
                final short short34 = packet.getInput().readShort();
                // Every set has exactly six slot lists, each prefixed by a signed byte length. A
                // negative length throws NegativeArraySizeException, which the catch below
                // absorbs, ending the load.
                final int[][] array = new int[6][];
                for (int n11 = 0; n11 < 6; ++n11) {
                    final byte byte11 = packet.getInput().readByte();
                    array[n11] = new int[byte11];
                    for (int n12 = 0; n12 < byte11; ++n12) {
                        array[n11][n12] = packet.getInput().readShort();
                    }
                }
                LayoutNode.partSets.put(String.valueOf(short34), array);
            }
        }
        catch (Exception ex) {
            // Any read or parse failure ends loading silently, and nothing reports that it
            // happened.
            return;
        }
    }
}
