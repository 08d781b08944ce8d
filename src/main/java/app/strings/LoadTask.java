/*
 * Background job that loads one save slot, flushes the session when the server is connected, then
 * clears the popup and unpauses the canvas.
 */
package app.strings;

public class LoadTask implements Runnable {
    private final int slot;

    LoadTask(int slot) {
        this.slot = slot;
    }

    @Override
    public final void run() {
        // Any exception from loading is swallowed, so the cleanup and unpause below run whether or
        // not the load succeeded.
        try {
            GameState.loadSlot(this.slot);
        } catch (Exception e) {
        }
        System.gc();
        if (ServerConnection.getInstance().connected) {
            GameWorld.getSession().flush();
        }
        MainCanvas.clearPopup();
        MainCanvas.paused = false;
    }
}
