/*
 * Runs on its own thread and sends the source unit's upgradeLevel up to MenuController.bulkAmount
 * times, at least MenuController.timeoutMs apart. It stops early if the current screen is no
 * longer an AbilityTable or no empty inventory slots remain.
 */
package game.core;

public class PeriodicSender implements Runnable
{
    private int sentCount = 0;
    private long lastSentMillis;
    private Unit source;
    public PeriodicSender(Unit source) { this.source = source; }
    @Override
    public void run()
    {
        while (sentCount < MenuController.bulkAmount)
        {
            if (!(GameScreen.currentScreen instanceof AbilityTable)) break;
            if (AutoBot.countEmptyInventorySlots() <= 0) break;
            long now = System.currentTimeMillis();
            // lastSentMillis starts at 0, so the first send happens on the first pass.
            if (now - lastSentMillis >= MenuController.timeoutMs)
            {
                ServerPacketSender.getInstance().sendByteO(source.upgradeLevel);
                sentCount++;
                GameController.sleepMillis(MenuController.timeoutMs);
                lastSentMillis = System.currentTimeMillis();
            }
        }
    }
}
