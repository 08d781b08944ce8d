/*
 * Holds a rectangle as a position and a size in four integers.
 */
package app.strings2;

public final class Bounds {
    public int posX;
    
    public int posY;
    
    public int sizeW;
    
    public int sizeH;
}
