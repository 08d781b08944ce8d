/*
 * A plain holder of five public arrays with no behavior; its users fill and read them.
 */
package app.game;

public final class SpriteData {

    public byte[] attributes;
    public short[] xs;
    public byte[] palette;
    public short[] ys;
    public byte[] tiles;

    public SpriteData() {
    }
}
