/*
 * Counts onLeave calls, and once tickCount exceeds 5, reinitializes the game on each leave and
 * activates one of two components.
 */
package game.core;

public final class TickRefresher extends MainScreen3
{
	public static int tickCount;

	@Override
	public final void onLeave() {
		if (tickCount > 5) {
			// A non-negative stored value activates gameState; a negative one activates
			// soundManager.
			if (MainScreen2.readStorageValue() >= 0) {
				GameScreen.initGame();
				GameScreen.gameState.activate();
			} else {
				GameScreen.initGame();
				GameScreen.soundManager.activate();
			}
		}
		tickCount++;
	}
}
