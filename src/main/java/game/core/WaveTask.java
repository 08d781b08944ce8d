/*
 * Implements Runnable, and run blocks for count rounds, each ending with a sleep of
 * AutoBot.fieldNumber ms.
 */
package game.core;

/**
 * Repeats a view request: up to count times it asks for view 30, sends the accept flag with the
 * selection cleared, and waits AutoBot.fieldNumber ms between rounds.
 */
public class WaveTask implements Runnable {
    private int count;

    public WaveTask(int count) {
        this.count = count;
    }

    public void run() {
        // A count of zero or less sends nothing.
        for (int i = 0; i < this.count; i++) {
            AbilityTable.setView(30, 0, 0);
            AbilityTable.selectedId = 0;
            ServerPacketSender.getInstance().sendAcceptFlag();
            // An interrupt is swallowed, which clears the thread's interrupt status, so the loop
            // still completes all rounds.
            try {
                Thread.sleep(AutoBot.fieldNumber);
            } catch (InterruptedException e) {
            }
        }
    }
}
