/*
 * Runnable that keeps sending the owner card's rank over the network, waiting
 * CommandHandler.defaultTimeout between sends, until CommandHandler.lastInput sends have been
 * made, the current screen is no longer an EffectTypes, or Logger2 reports no empty slots.
 */
package unnamed;

public class AutoSpawner implements Runnable
{

    private Card owner;
    private int spawnTally;
    private long lastSpawnTime;

  public AutoSpawner(Card card)
  {
    spawnTally = 0;
    owner = card;
  }

  @Override
  public void run()
  {
    // All three conditions are rechecked on every pass, and lastSpawnTime starts at 0, so the
    // first send goes out at once.
    for(; spawnTally < CommandHandler.lastInput && (MainCanvas.currentScreen instanceof EffectTypes) && Logger2.countEmptySlots2() > 0;)
        if(System.currentTimeMillis() - lastSpawnTime >= CommandHandler.defaultTimeout)
        {
            Network.getInstance().sendCardRank(owner.rank);
            spawnTally++;
            BotController.sleepQuietly(CommandHandler.defaultTimeout);
            lastSpawnTime = System.currentTimeMillis();
        }

  }
}
