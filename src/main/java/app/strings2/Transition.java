/*
 * Holds the state of a unit type moving from a start point toward a target, with per-step deltas
 * of a quarter of the distance taken by an arithmetic shift. The four-argument constructor rests
 * on one point in mode 1. setTarget later sets a target and the deltas and switches to mode 2.
 */
package app.strings2;

public final class Transition {
    /**
     * Parameter names do not match the fields: tx and ty fill sx and sy, while sx and sy fill tx
     * and ty. dx is a quarter of the x distance, so 10 to 50 gives 10, and dy is fixed at 5. Mode
     * stays 0.
     */
    public Transition(final short stype, final short utype, final int tx, final int ty, int sx, final int sy) {
        this.mode = (byte)0;
        this.running = false;
        this.elapsed = 0L;
        this.speed = stype;
        this.unitType = UnitTypes.get(utype);
        this.sx = tx;
        this.tx = sx;
        this.sy = ty;
        this.ty = sy;
        this.dx = sx - tx >> 2;
        this.dy = 5;
    }
    
    public Transition(final short stype, final short utype, final int tx, final int ty) {
        this.mode = (byte)0;
        this.running = false;
        this.elapsed = 0L;
        this.speed = stype;
        this.unitType = UnitTypes.get(utype);
        this.sx = tx;
        this.tx = tx;
        this.sy = ty;
        this.ty = ty;
        this.mode = 1;
    }

    /**
     * Deltas come from the stored start, and the shift rounds toward negative infinity, so a
     * distance of -6 gives -2.
     */
    public final void setTarget(int tx, int ty) {
        this.tx = tx;
        this.ty = ty;
        this.dx = tx - this.sx >> 2;
        this.dy = ty - this.sy >> 2;
        this.mode = 2;
    }

    public int speed;
    public int sx;
    public int sy;
    public int tx;
    public int ty;
    public int dx;
    public int dy;
    public boolean running;
    public UnitType unitType;
    public byte mode;
    public ImageCacheEntry target;
    public long elapsed;
}
