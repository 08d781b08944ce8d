/*
 * Plain holder for a packet's type code, index and subtype, with no behaviour of its own.
 */
package app.strings;

public final class PacketHeader{
    public byte typeCode;
    public int index;
    public byte subtype;
}
