package app.game;

/**
 * Plain holder for a packet's size, kind byte and flags byte, with no behaviour of its own.
 */
public final class PacketHeader {
    public int size;
    public byte kind;
    public byte flags;
}
