/*
 * Describes a unit's move: startX/startY is the origin, x/targetY the destination, and stepX/stepY
 * the per-step increment. mode records which setup was used: 0 from the four-point constructor, 1
 * when placed at one point, 2 after setTarget.
 */
package game.core;

public final class Motion {
    public int stepY;
    public boolean isDone = false;
    public byte mode;
    public ImageEntry track;
    public int id;
    public UnitType unitType;
    public int startY;
    public int targetY;
    public int x;
    public int startX;
    public long lastTime = 0;
    public int stepX;

    public Motion(short petId, short unitType, int col, int startY, int toX,
            int targetY) {
        this.id = petId;
        this.unitType = UnitTypes.findType(unitType);
        this.startX = col;
        this.x = toX;
        this.startY = startY;
        this.targetY = targetY;
        // A shift by 2 gives a quarter of the distance, rounded down: col 40 to toX 100 gives 15,
        // and a leftward move of 10 gives -3.
        this.stepX = toX - col >> 2;
        this.stepY = 5;
    }

    public Motion(short petId, short unitType, int col, int targetX) {
        this.id = petId;
        this.unitType = UnitTypes.findType(unitType);
        this.x = col;
        this.startX = col;
        this.targetY = targetX;
        this.startY = targetX;
        this.mode = (byte) 1;
    }

    public final void setTarget(int targetCol, int targetX) {
        this.x = targetCol;
        this.targetY = targetX;
        this.stepX = targetCol - this.startX >> 2;
        this.stepY = targetX - this.startY >> 2;
        this.mode = (byte) 2;
    }
}
