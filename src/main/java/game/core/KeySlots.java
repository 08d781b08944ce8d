/*
 * Holds eight public key-slot numbers with fixed defaults, plus slotDefault, shared through one
 * instance made in the static block.
 */
package game.core;

public class KeySlots {

    public int slotG;
    public int slotA;
    private static KeySlots instance;
    public int slotF;
    public int slotDefault = 0;
    public int slotH;
    public int slotE;
    public int slotB;
    public int slotC;
    public int slotD;

    static {
        // Callers share and may change this object; building a new KeySlots does not replace it.
        instance = new KeySlots();
    }

    /** Default slot layout. */
    public KeySlots() {
        this.slotA = 13;
        this.slotB = 6;
        this.slotC = 4;
        this.slotD = 11;
        this.slotE = 2;
        this.slotF = 7;
        this.slotG = 8;
        this.slotH = 15;
    }

    /** Returns the singleton key-slot configuration. */
    public static KeySlots getInstance() {
        return instance;
    }
}
