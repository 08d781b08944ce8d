/*
 * Runnable that loads a level by index and ignores any exception it throws. It then calls
 * System.gc, flushes the session when connected, clears overlays and unpauses the game.
 */
package app.game;

public class CleanupTask implements Runnable
{
    private final int loadIndex;
    
    CleanupTask(final int index) {
        super();
        this.loadIndex = index;
    }

    @Override
    public final void run() {
        try {
            Board.loadLevel(this.loadIndex);
        }
        catch (final Exception ex) {}
        System.gc();
        if (ServerConnection.getInstance().connected) {
            Display2.getSession().flush();
        }
        GameCanvas.clearOverlays();
        GameCanvas.paused = false;
    }
}
