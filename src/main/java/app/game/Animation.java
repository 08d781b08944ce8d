/*
 * Draws one frame of a small strip animation at a fixed point. kind picks the Display2 image, the
 * cell size and the offset, and frame picks the cell; for example, kind 1 frame 3 reads the 20×20
 * cell at y 60.
 */
package app.game;

public final class Animation {
    private int kind;
    public int frame = 0;
    private int x;
    private int y;
    private int tick = 0;

    public Animation(int x, int y, int kind) {
        super();
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    public final void draw(ScaledGraphics g) {
        if (kind == 0) {
            g.drawImageRegion(Display2.animSmall, 0, frame * 3, 3, 3, 0, x, y, 0);
        } else if (kind == 1) {
            g.drawImageRegion(Display2.animLarge, 0, frame * 20, 20, 20, 0, x, y, 33);
        } else if (kind == 2) {
            g.drawImageRegion(Display2.animSpark, 0, frame * 15, 14, 15, 0, x + 20, y + 4, 20);
        } else if (kind == 3) {
            g.drawImageRegion(Display2.animDustA, 0, frame << 3, 8, 8, 0, x + 20, y + 4, 20);
        } else if (kind == 4) {
            g.drawImageRegion(Display2.animDustB, 0, frame << 3, 8, 8, 0, x + 20, y + 4, 20);
        } else if (kind == 5) {
            g.drawImageRegion(Display2.animBurst, 0, frame * 14, 14, 14, 0, x + 20, y + 4, 20);
        }
    }

    /**
     * Kind 0 moves one frame per call, kinds 1 to 5 move every second call, and any other kind
     * never moves; nothing here wraps or caps frame.
     */
    public final void advance() {
        if (this.kind == 1) {
            tick++;
            if (tick % 2 == 0) {
                frame++;
            }
        } else if (this.kind == 0) {
            frame++;
        } else if (this.kind == 2 || this.kind == 3 || this.kind == 4 || this.kind == 5) {
            tick++;
            if (tick % 2 == 0) {
                frame++;
            }
        }
    }
}
