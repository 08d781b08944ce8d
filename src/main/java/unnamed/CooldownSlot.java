/*
 * Holds one slot's cooldown timing and icon, draws the icon with a shade that shrinks as the
 * cooldown ends, and reports two limits that static flags in Logger2 can override. Timing needs
 * startTime and durationMs together: the slot counts as cooling while fewer than durationMs
 * milliseconds have passed since startTime.
 */
package unnamed;

public final class CooldownSlot {
    public int tier;
    public int baseLimitH;
    public Variant[] parts;
    public short shortId;
    public Definition iconDef;
    public int durationMs;
    public boolean flashing = false;
    public int slotX;
    public int slotY;
    public long startTime;
    public int baseLimitV;
    public int stack;

    public final void drawCooldown(int x, int y, ScaledGraphics graphics) {
        SpriteCache.drawFrame(graphics, iconDef.colorIndex, x, y, 0, ColorPalette.defaultPalette);
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startTime) < durationMs) {
            graphics.setColor(3355443);
            // While flashing, 3 of every 6 frames (frameCounter % 6 of 3, 4 or 5) use the second
            // colour, so the shade blinks.
            if (flashing && MainCanvas.frameCounter % 6 > 2) {
                graphics.setColor(4473924);
            }
            // Scales elapsed time to the 18-pixel icon: 500 ms into a 1000 ms cooldown gives 9, so
            // the shade covers only the lower 9 rows.
            int filled = (int) (elapsed * 18L / durationMs);
            graphics.fillRect(x - 9, y - 9 + filled, 18, 18 - filled);
            return;
        }
        // Flashing is cleared only when the icon is drawn after the cooldown has ended.
        flashing = false;
    }

    public final int getLimitH() {
        if (Logger2.repeatEnabled) {
            return Logger2.repeatCount;
        }
        return baseLimitH;
    }

    public final int getLimitV() {
        if (Logger2.autoHealEnabled) {
            return Logger2.cycleCount;
        }
        return baseLimitV;
    }

    public final boolean isCoolingDown() {
        if (System.currentTimeMillis() - startTime < durationMs) {
            return true;
        }
        return false;
    }
}
