/*
 * Records a card definition's image moving between two points. The first constructor sets both
 * ends, a horizontal step of a quarter of the distance and 5 steps. The second makes a stationary
 * entry in mode 1. setTarget later retargets it from its start point and switches to mode 2.
 */
package game3;

public final class Tween {
    public int id;
    public CardDef def;

    public int steps;
    public boolean done = false;
    public int startY;
    public byte mode;

    public int deltaX;
    public int startX;

    public int endX;
    public int endY;
    public long elapsed = 0;
    public CachedImage target;

    public Tween(short id, short cardDefIdx, int srcX, int srcY, int dstX, int dstY) {
        this.id = id;
        this.def = CardRegistry.get(cardDefIdx);
        this.startX = srcX;
        this.startY = srcY;
        this.endX = dstX;
        this.endY = dstY;
        // >> 2 floors, so srcX 10 to dstX 50 gives 10, while a leftward distance of -10 gives -3.
        this.deltaX = (endX - srcX) >> 2;
        this.steps = 5;
    }

    public Tween(short id, short cardDefIdx, int x, int y) {
        this.id = id;
        this.def = CardRegistry.get(cardDefIdx);
        this.startX = x;
        this.endX = x;
        this.startY = y;
        this.endY = y;
        this.mode = 1;
    }

    public final void setTarget(int targetX, int targetY) {
        endX = targetX;
        endY = targetY;
        deltaX = (targetX - startX) >> 2;
        // Here steps becomes a quarter of the vertical distance rather than a count, so startY 0
        // to targetY 100 gives 25.
        this.steps = (targetY - startY) >> 2;
        mode = 2;
    }
}
