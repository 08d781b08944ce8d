/*
 * Draws and steps a short effect whose sheet, cell size and anchor are chosen by kind 0 to 5.
 * paint reads cells stacked vertically at x 0, and advance moves frame on. frame is never reset or
 * bounded here. Kinds outside 0 to 5 draw nothing and never advance.
 */
package app.strings;

/**
 * Simple frame-based animation used for transient effects in the world view.
 */
public final class FrameAnimation {

    public int frame = 0;
    private int posX;
    private int posY;
    private int kind;
    private int tick = 0;

    public FrameAnimation(int x, int y, int kind) {
        this.posX = x;
        this.posY = y;
        this.kind = kind;
    }

    public final void paint(ScaledGraphics g) {
        // Each kind picks the cell at frame times its cell height; for example kind 1 uses 20x20
        // cells, so frame 3 starts at y 60. Kinds 2 to 5 are drawn 20 right and 4 down from the
        // position.
        if (this.kind == 0) {
            g.drawRegion(GameWorld.effectSheet, 0, this.frame * 3, 3, 3, 0, this.posX, this.posY, 0);
        } else if (this.kind == 1) {
            g.drawRegion(GameWorld.iconSheet, 0, this.frame * 20, 20, 20, 0, this.posX, this.posY, 33);
        } else if (this.kind == 2) {
            g.drawRegion(GameWorld.bubbleSheet, 0, this.frame * 15, 14, 15, 0, this.posX + 20, this.posY + 4, 20);
        } else if (this.kind == 3) {
            // frame << 3 equals frame * 8, the 8-pixel cell height of both mark sheets.
            g.drawRegion(GameWorld.markSheetA, 0, this.frame << 3, 8, 8, 0, this.posX + 20, this.posY + 4, 20);
        } else if (this.kind == 4) {
            g.drawRegion(GameWorld.markSheetB, 0, this.frame << 3, 8, 8, 0, this.posX + 20, this.posY + 4, 20);
        } else if (this.kind == 5) {
            g.drawRegion(GameWorld.sparkSheet, 0, this.frame * 14, 14, 14, 0, this.posX + 20, this.posY + 4, 20);
        }
    }

    public final void advance() {
        // Kinds 1 to 5 step one frame on every second call (tick 2, 4, ...), while kind 0 steps on
        // every call.
        if (kind == 1) {
            this.tick++;
            if (this.tick % 2 == 0) {
                this.frame++;
            }
        } else if (kind == 0) {
            this.frame++;
        } else if (kind == 2 || kind == 3 || kind == 4 || kind == 5) {
            this.tick++;
            if (this.tick % 2 == 0) {
                this.frame++;
            }
        }
    }
}
