/*
 * Repeats action 30 and a face-action packet, pausing AutoBot.idleInterval between rounds.
 */
package game3;

public class RepeatTask implements Runnable {
	private int repeatCount;

	public RepeatTask(final int count) {
		this.repeatCount = count;
	}

	@Override
	public void run() {
		for (int i = 0; i < this.repeatCount; i++) {
			GameState.doAction(30, 0, 0);
			GameState.actionState = 0;
			PacketSender.getInstance().sendFaceActionB();
			try {
				Thread.sleep(AutoBot.idleInterval);
			} catch (InterruptedException ex) {
			}
			// The check runs after each round, so with maxRepeats of 3 the rounds for i = 0 to 4
			// run, five in all, when repeatCount is larger.
			if (i > AutoBot.maxRepeats) {
				break;
			}
		}
	}
}
