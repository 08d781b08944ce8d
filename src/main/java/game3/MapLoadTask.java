/*
 * Loads one map on whichever thread runs it, swallowing any Exception from loadMap. It then
 * requests garbage collection, flushes the save store while connected, and clears the overlay and
 * MainCanvas.mapLoading.
 */
package game3;

public class MapLoadTask implements Runnable {
    private final int mapIndex;

    MapLoadTask(int mapIndex) {
        this.mapIndex = mapIndex;
    }

    @Override
    public final void run() {
        try {
            GameConstants.loadMap(this.mapIndex);
        } catch (Exception e) {
        }
        System.gc();
        if (SocketLink.getInstance().connected) {
            GameState.getSaveStore().flush();
        }
        MainCanvas.clearOverlay();
        MainCanvas.mapLoading = false;
    }
}
