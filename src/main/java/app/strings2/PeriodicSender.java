/*
 * Sends unit.healthLimit through PacketSender, at most MenuController.amount times and at least
 * timeLimit ms apart. It stops early once the screen is no longer EffectTypes or no empty slot
 * remains. lastTick starts at 0, so the first send happens immediately.
 */
package app.strings2;

public class PeriodicSender implements Runnable
{

	public PeriodicSender(Item2 item)
	{
		count = 0;
		unit = item;
	}

	@Override
	public void run()
	{
		while (count < MenuController.amount &&
			Actions.currentScreen instanceof EffectTypes &&
			GameLoop.countEmptySlots() > 0)
		{
			if (System.currentTimeMillis() - lastTick >= MenuController.timeLimit)
			{
				PacketSender.getInstance().sendByteO(unit.healthLimit);
				++count;
				GameController.sleepQuietly(MenuController.timeLimit);
				lastTick = System.currentTimeMillis();
			}
		}
	}
	
	private Item2 unit;
	private long lastTick;
	private int count;
	
}
