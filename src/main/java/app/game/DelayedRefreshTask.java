/*
 * Runs up to untilIndex rounds; each round sends display command 30, clears
 * Display2.refreshStatus, sends a status packet and sleeps GameLoop.pollInterval ms. The loop also
 * stops early after the round in which the counter exceeds GameLoop.refreshLimit. For example,
 * untilIndex 10 and refreshLimit 3 give five rounds (i = 0 to 4).
 */
package app.game;

public class DelayedRefreshTask
implements Runnable {
    private int untilIndex;

    public DelayedRefreshTask(int n) {
        this.untilIndex = n;
    }

    @Override
    public void run() {
        int i = 0;
        while (i < this.untilIndex) {
            Display2.sendCommand(30, 0, 0);
            Display2.refreshStatus = 0;
            PacketSender.instance().sendFhStatusB();
            try {
                Thread.sleep(GameLoop.pollInterval);
            }
            catch (InterruptedException e) {
            }
            if (i > GameLoop.refreshLimit) break;
            ++i;
        }
    }
}
