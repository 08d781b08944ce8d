/*
 * Applies a level's settings and then clears the overlay and unpauses the screen, even if applying
 * the level threw an exception.
 */
package game.core;

public class SpawnTask implements Runnable {
    private final int levelId;

    SpawnTask(int levelId) {
        this.levelId = levelId;
    }

    @Override
    public final void run() {
        try {
            Settings2.applyLevel(levelId);
        } catch (Exception e) {
        }

        System.gc();
        if (SocketSession.getInstance().connected) {
            AbilityTable.clearObjects();
        }

        GameScreen.clearOverlay();
        GameScreen.paused = false;
    }
}
