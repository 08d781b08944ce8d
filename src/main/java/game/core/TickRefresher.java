package game.core;

public final class TickRefresher extends MainScreen3
{
	public static int tickCount;

	@Override
	public final void onLeave() {
		if (tickCount > 5) {
			if (MainScreen2.readStorageValue() >= 0) {
				GameScreen.initGame();
				GameScreen.storedScreen.activate();
			} else {
				GameScreen.initGame();
				GameScreen.defaultScreen.activate();
			}
		}
		tickCount++;
	}
}
