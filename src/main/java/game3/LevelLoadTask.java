/*
 * Brings the player to a chosen screen and, when an explicit target is set, to a chosen position
 * on it, using a background worker thread. reset() picks the targets from ValueUtils and decides
 * from GameState.activeItems and isOwnTurn how arrival is reported. Each runTick handles death
 * first, then checks arrival. On arrival it finishes, reports and hands the target to the main
 * screen; otherwise it starts a worker if none is running. The tick thread and the worker share
 * the volatile threadRunning and cancelled flags. A worker that ends without arriving is replaced
 * on a later tick, so travel is retried until isAtTarget holds.
 */
package game3;

public final class LevelLoadTask extends BotController
{
	private static String deadStopReason;
	private static String arrivedStopReason;
	private static String pendingMessagePrefix;
	private static String commandPrefix;
	private static String ownTurnMessagePrefix;
	private static String arrivedMessagePrefix;
	private static String toStringPrefix;
	private static String targetSuffix;
	
	/**
	 * Set on arrival; later ticks return at once until reset clears it.
	 */
	private volatile boolean finished;
	/**
	 * Set by stopWorker and read by the worker just before the move step, so a stop between the
	 * screen switch and the move skips the move.
	 */
	private volatile boolean cancelled;
	/**
	 * At most one of queuedOnly and hasQueued is true: both need active items, and they split on
	 * isOwnTurn.
	 */
	private boolean queuedOnly;
	private boolean hasQueued;
	/**
	 * True from startWorker until the worker's finally block, which prevents a second worker from
	 * starting.
	 */
	private volatile boolean threadRunning;
	private boolean hasExplicitTarget;
	private volatile Thread worker;
	private long startTime;
	static
	{
		initStrings();
	}

	// XOR-decodes an obfuscated string; the last two bytes hold a 16-bit hash of the result
	private static String decodeText(byte[] data)
	{
		int length = data.length - 2;
		byte[] chars = new byte[length];
		byte[] key = {};
		for(int i = 0; i < length; i++)
		{
			chars[i] = (byte) ((data[i] & 0xff ^ i * 13 & 0xff ^ key[i * 7 + 3 & 0xf] & 0xff) - (key[i & 0xf] & 0xff) & 0xff);
		}
		
		int hash = 0;
		for(int i = 0; i < length; i++)
		{
			hash = hash * 31 + (chars[i] & 0xff) & 0xffff;
		}
		
		if(hash != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff))
		{
			return "";
		}
		
		try
		{
			return new String(chars, 0, length, "UTF-8");
		}
		catch(Exception e)
		{
			return "";
		}
	}

	private static void initStrings() {
	    deadStopReason = decodeText(new byte[0]);
	    arrivedStopReason = decodeText(new byte[0]);
	    pendingMessagePrefix = decodeText(new byte[]{0, 108, 20, 53, -3, -20, 108, 88, 94, -45, 115, 38, -84, 41, 0, 21, -5, -68, -58, -19, -99, -68, 15, -71, 5, -58, 59, 91, -53, -26, 54, 21, -35, 70, 32});
	    commandPrefix = decodeText(new byte[0]);
	    ownTurnMessagePrefix = decodeText(new byte[0]);
	    arrivedMessagePrefix = decodeText(new byte[0]);
	    toStringPrefix = decodeText(new byte[0]);
	    targetSuffix = decodeText(new byte[0]);
	}

	// switches to the target screen and then moves to the target on a daemon thread
	private void startWorker()
	{
		// A worker is already active, so it is left to finish.
		if(this.threadRunning)
		{
			return;
		}
		
		// Clears any earlier stop so it cannot cancel the new run.
		this.cancelled = false;
		this.threadRunning = true;
		
		// Copies the targets into locals so the worker keeps the values it started with even if
		// the fields change while it runs.
		final int targetScreen = this.preferredTarget;
		final int targetId = this.currentTarget;
		final boolean explicit = this.hasExplicitTarget;
		
		worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Errors from switching are swallowed; whether the switch worked is seen
					// through isAtTarget on later ticks.
					if(GameConstants.screenId != targetScreen)
					{
						try
						{
							GameConstants.switchScreen(targetScreen);
						}
						catch(Throwable t)
						{}
					}
					
					// The move only runs when the switch landed on the right screen, the target is
					// explicit, the run was not cancelled, and the player is not already at the
					// target.
					if((!cancelled) && explicit && (GameConstants.screenId == targetScreen) && (GameConstants.defaultScreenId != targetId))
					{
						try
						{
							new AutoMoveTask(targetId).run();
						}
						catch(Throwable t)
						{}
					}
				}
				catch(Throwable t)
				{}
				finally
				{
					// Always cleared, even after an error, so runTick can start a fresh attempt.
					threadRunning = false;
				}
			}
		});
		
		// As a daemon, the worker does not keep the JVM running.
		worker.setDaemon(true);
		worker.start();
	}
	
	@Override
	protected void runTick()
	{
		if(finished)
		{
			return;
		}
		
		Player player = Player.getCurrent();
		if(player == null)
		{
			return;
		}
		
		if(isDead(player))
		{
			stopWorker(deadStopReason);
			// Reserved or locked screens recover with false, all others with true.
			if(GameConstants.isReserved(GameConstants.screenId) || GameConstants.isLocked(GameConstants.screenId))
			{
				recoverFromDeath(false);
			}
			else
			{
				recoverFromDeath(true);
			}
			return;
		}
		
		if(isAtTarget())
		{
			stopWorker(arrivedStopReason);
			finished = true;
			
			// With active items but not the player's turn, only a message is shown and the task is
			// dropped; there is no handoff to the main screen.
			if(queuedOnly)
			{
				AutoBot.showMessage(new StringBuilder(pendingMessagePrefix).append(preferredTarget).append(")").toString());
				AutoBot.currentScreen = null;
				return;
			}
			
			AutoBot.currentScreen = null;
			AutoBot.handleTouch(-1,preferredTarget);
			ValueUtils.applyTargets();
			
			BotController mainScreen=(BotController)AutoBot.mainScreen;
			// Passes the explicit target, or the default screen id, to the main screen as its
			// current target.
			mainScreen.currentTarget = hasExplicitTarget ? currentTarget : GameConstants.defaultScreenId;
			
			if(hasQueued)
			{
				AutoBot.mainScreen.enabled = true;
				
				// Builds the command as prefix, preferred target, space, current target, space,
				// main screen timestamp.
				String command = new StringBuilder(commandPrefix).append(mainScreen.preferredTarget)
					.append(" ").append(mainScreen.currentTarget).append(" ")
					.append(AutoBot.mainScreen.timestamp).toString();
				
				PacketSender.getInstance().sendStringValueG(command);
				
				AutoBot.showMessage(new StringBuilder(ownTurnMessagePrefix).append(preferredTarget).toString());
				return;
			}
			
			AutoBot.showMessage(new StringBuilder(arrivedMessagePrefix).append(preferredTarget).toString());
			return;
		}
		else
		{
			if(!threadRunning)
			{
				startWorker();
			}
		}
	}
	
	/**
	 * Only flags and interrupts the worker and does not wait for it; threadRunning is cleared by
	 * the worker itself.
	 */
	private void stopWorker(String reason)
	{
		if((worker != null) && threadRunning)
		{
			cancelled = true;
			GameConstants.loading = false;
			try
			{
				worker.interrupt();
			}
			catch(Throwable t)
			{}
		}
	}
	
	public void reset()
	{
		super.resetState();
		
		// ValueUtils.currentId wins unless it is -1, in which case the current screen is used.
		this.preferredTarget = ValueUtils.currentId == -1 ? (int)GameConstants.screenId : ValueUtils.currentId;
		
		// A single id of -1 means no explicit target. For example, {7} gives currentTarget 7,
		// explicit; {-1} falls to the default screen, not explicit; any longer array takes its
		// first entry.
		if((ValueUtils.targetIds != null) && (ValueUtils.targetIds.length > 1)) 
		{
			this.currentTarget = ValueUtils.targetIds[0];
			this.hasExplicitTarget = true;
		}
		else if((ValueUtils.targetIds != null) && (ValueUtils.targetIds.length == 1) && (ValueUtils.targetIds[0] != -1))
		{
			this.currentTarget = ValueUtils.targetIds[0];
			this.hasExplicitTarget = true;
		}
		else
		{
			this.currentTarget = GameConstants.defaultScreenId;
			this.hasExplicitTarget = false;
		}
		
		// With no active items both flags are false, and arrival just shows the arrived message.
		this.hasQueued = (GameState.activeItems.size() > 0) && isOwnTurn();
		this.queuedOnly = (GameState.activeItems.size() > 0) && !hasQueued;
		this.startTime = System.currentTimeMillis();
		this.finished = false;
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder(toStringPrefix).append(preferredTarget).append(hasExplicitTarget ? new StringBuilder(targetSuffix).append(currentTarget).toString() : "").toString();
	}
	
	private boolean isAtTarget()
	{
		// Without an explicit target, being on the preferred screen is enough.
		return (GameConstants.screenId == preferredTarget) && (!hasExplicitTarget || (GameConstants.defaultScreenId == currentTarget));
	}
}
