/*
 * Times a skill level's cooldown from startTimeMs over durationMs. isRunning tests that interval,
 * and draw paints the skill icon (stage.skillId) with a grey overlay while it lasts. getWidth and
 * getHeight return the base sizes unless the matching AutoBot switch supplies its own value.
 */
package game.core;

public final class Cooldown {
    public short id;
    public int slot;
    public int kind;
    public int baseWidth;
    public int baseHeight;
    public int offsetX;
    public int offsetY;
    public int durationMs;
    public long startTimeMs;
    public Stage stage;
    public Item2[] items;
    public boolean flashing = false;
    /** Index of this level in its skill's levels, and the player level it needs. */
    public int stageIndex;
    public int requiredLevel;

    public final void draw(int x, int y, Graphics2 g) {
        ImageCache2.drawTile(g, this.stage.skillId, x, y, 0, DrawStyle.plain);
        long elapsed = System.currentTimeMillis() - this.startTimeMs;
        if (elapsed < this.durationMs) {
            // While flashing, frameCounter mod 6 in 3..5 gives the lighter shade.
            g.setColor(3355443);
            if (this.flashing && GameScreen.frameCounter % 6 > 2) {
                g.setColor(4473924);
            }
            // The 18x18 overlay shrinks from the top as the cooldown runs out.
            int h = (int) ((elapsed * 18L) / this.durationMs);
            // For example, 500 of 1000 ms elapsed gives h = 9, covering only the lower nine rows.
            g.fillRect(x - 9, y - 9 + h, 18, 18 - h);
            return;
        }
        // The flag clears only after the interval ends.
        this.flashing = false;
    }

    public final int getWidth() {
        return AutoBot.spawnRateActive ? AutoBot.spawnRate : this.baseWidth;
    }

    public final int getHeight() {
        return AutoBot.autoSaveEnabled ? AutoBot.critChance : this.baseHeight;
    }

    public final boolean isRunning() {
        return System.currentTimeMillis() - this.startTimeMs < this.durationMs;
    }
}
