/*
 * Plain holder for parallel coordinate arrays, tile bytes, tile flags and raw data.
 */
package game.core;

public final class SpriteData {

    public short[] xCoords;

    public short[] yCoords;

    public byte[] tiles;

    public byte[] tileFlags;

    public byte[] data;
}
