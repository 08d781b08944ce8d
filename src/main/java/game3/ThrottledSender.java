package game3;

public class ThrottledSender implements Runnable
{
    private int sentCount;
    private long lastTick;
    private Card source;

    public ThrottledSender(Card source) {
        this.sentCount = 0;
        this.source = source;
    }

        @Override
        public void run() {
            while(this.sentCount < MenuController.pendingAmount && canvas.currentScreen instanceof GameState && AutoBot.countEmptySlots2() > 0) {
                if(System.currentTimeMillis() - this.lastTick >= MenuController.cooldownMs) {
                    PacketSender.getInstance().sendByteValueN(this.source.cost);
                    ++this.sentCount;
                    GameUtil.sleepMillis(MenuController.cooldownMs);
                    this.lastTick = System.currentTimeMillis();
                }
            }
        }
}
