package app.strings;

public class RepeatingRefresher implements Runnable {

    private int count;

    public RepeatingRefresher(int n) {
        count = n;
    }

    @Override
    public void run() {
        int i = 0;
        while (i < count) {
            GameWorld.queueAction(30, 0, 0);
            GameWorld.actionCounter = 0;
            PacketSender.getInstance().sendUseItemB();
            try {
                Thread.sleep(AutoPlayer.lastTimeoutMs);
            } catch (InterruptedException e) {

            }
            if (i > AutoPlayer.repeatLimit) {
                return;
            }
            i++;
        }
    }
}
