/*
 * Clears the fight state that the auto tasks share and wakes task threads that are waiting; stop
 * does both, in that order.
 */
package game.core;

/**
 * The fight state that the auto tasks share through AutoPlayer's statics: the blocks queued and
 * selected for the next attack, the lock on them, and the players recently attacked.
 */
public class BattleController {

    /**
     * Ends the fight a task that was just taken off the screen left behind: its fight state is
     * dropped and a task thread still waiting on a gate is woken.
     */
    public static void stop() {
        // The state is cleared before the waits are released, so a woken thread finds no old
        // targets and no lock.
        resetState();
        TimedWaitGate.releaseAllWaits();
    }

    /**
     * Empties the queued and selected targets and unlocks them, so the next battle picks its own.
     */
    public static void resetState() {
        AutoPlayer.clearPending();
        AutoPlayer.clearRecent();
        AutoPlayer.selectedBlocks.removeAllElements();
        AutoPlayer.selectedPlayers.removeAllElements();
        AutoPlayer.blocksLocked = false;
    }
}
