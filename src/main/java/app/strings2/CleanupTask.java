/*
 * Runnable that loads one stage, then runs garbage collection, resumes effects when connected, and
 * clears popup and pause state.
 */
package app.strings2;

public class CleanupTask implements Runnable {
    private final int stageId;

    CleanupTask(int stageId) {
        this.stageId = stageId;
    }

    @Override
    public final void run() {
        // A failed stage load is ignored, so the cleanup steps below still run.
        try {
            GameState.loadStage(stageId);
        } catch (Exception ignored) {
        }

        System.gc();
        if (ConnectionManager.getInstance().connected) {
            EffectTypes.getInstance().resume();
        }

        Actions.clearPopupState();
        Actions.paused = false;
    }
}
