/*
 * Moves the player to a target map (`preferredMode`) and, when `hasTarget` is set, a target zone
 * (`selectedId`), doing the travel on a background daemon thread so `tick` never blocks. `reset`
 * fills in the target from `HopSettings` and decides whether queued requests can be sent directly
 * on arrival. Each `tick` checks for death, then for arrival, then starts a worker if none is
 * running. On arrival the task stops the worker, marks itself finished, hands the target to
 * `Logger2.playerState`, and then sends a command or shows a message. The volatile flags are the
 * state shared between the tick thread and the worker.
 */
package unnamed;

public final class ThreadedTravelTask extends AutoBot
{
    /**
     * Set by `interruptWorker` and read by the worker after travel, so that a cancelled run skips
     * its follow-up action.
     */
    private volatile boolean cancelled;
    /**
     * True from `startWorker` until the worker's `finally` block runs; it prevents a second worker
     * from starting while one is active.
     */
    private volatile boolean running;
    /**
     * Once true, `tick` returns at once; only `reset` clears it.
     */
    private volatile boolean finished;

    /**
     * Queued requests exist but cannot be sent directly, so arrival only shows the blocked
     * message.
     */
    private boolean deferred;
    /**
     * Queued requests exist and `canSendDirect` allows them, so arrival sends the command itself.
     */
    private boolean immediate;
    /**
     * When false, reaching the map alone counts as arrival and the zone is ignored.
     */
    private boolean hasTarget;

    private long startTime;
    private volatile Thread worker;

    private static String interruptMessage;

    private static String finishMessage;

    private static String blockedPrefix;

    private static String chatPrefix2;

    private static String queuePrefix;

    private static String waitPrefix;

    private static String stringPrefix;

    private static String subSuffix;

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[0];
        for (int i = 0; i < len; i++) {
            int enc = data[i] & 0xff;
            int shift = (i * 13) & 0xff;
            int keyVal = key[(i * 7 + 3) & 0xf] & 0xff;
            int dec = (enc ^ shift);
            dec = (dec ^ keyVal) & 0xff;
            int keyStream = key[i & 0xf] & 0xff;
            out[i] = (byte) ((dec - keyStream) & 0xff);
        }
        int cs = 0;
        for (int i = 0; i < len; i++) {
            cs = (cs * 31 + (out[i] & 0xff)) & 0xffff;
        }
        int expected = ((data[len] & 0xff) << 8) | (data[len + 1] & 0xff);
        if (cs != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        // Fills in the message strings once, when the class loads.
        initStrings();
    }

    private static void initStrings()
    {
        interruptMessage = decodeString(new byte[]{});
        finishMessage = decodeString(new byte[]{});
        blockedPrefix = decodeString(new byte[]{0,108,20,53,-3,-20,108,88,94,-45,115,38,-84,41,0,21,-5,-68,-58,-19,-99,-68,15,-71,5,-58,59,91,-53,-26,54,21,-35,70,32});
        chatPrefix2 = decodeString(new byte[]{});
        queuePrefix = decodeString(new byte[]{});
        waitPrefix = decodeString(new byte[]{});
        stringPrefix = decodeString(new byte[]{});
        subSuffix = decodeString(new byte[]{});
    }

    /**
     * Copies `preferredMode`, `selectedId` and `hasTarget` into finals, so the worker keeps the
     * values it started with. The worker travels if it is on another map, ignoring errors, and
     * gives up if it has been cancelled. When a zone is required and the map matches but the zone
     * differs, it runs an `AutoActionTask` for that zone on the worker thread. `running` is
     * cleared in `finally`, so a later tick can start a fresh worker if the target has still not
     * been reached.
     */
    private void startWorker()
    {
        if (running) {
            return;
        }
        cancelled = false;
        running = true;
        final int startPhase = preferredMode;
        final int targetId = selectedId;
        final boolean hadTarget = hasTarget;

        worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (MapInfo.currentMap != startPhase)
                    {
                        try
                        {
                            MapInfo.travelTo(startPhase);
                        }
                        catch (Throwable ignore) {}
                    }

                    if (cancelled)
                    {
                        return;
                    }

                    if (hadTarget && MapInfo.currentMap == startPhase && MapInfo.currentZone != targetId)
                    {
                        try
                        {
                            AutoActionTask subTask = new AutoActionTask(targetId);
                            subTask.run();
                        }
                        catch (Throwable ignore) {}
                    }
                }
                catch (Throwable t) {}
                finally
                {
                    running = false;
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    protected void tick()
    {
        if (finished)
        {
            return;
        }

        Avatar j = Avatar.current();
        if (j == null)
        {
            return;
        }

        // Death stops the worker first. Tasks are then stopped with `false` on a town or safe map
        // and with `true` anywhere else.
        if (isDead(j))
        {
            interruptWorker(interruptMessage);
            if (MapInfo.isTownMap(MapInfo.currentMap) || MapInfo.isSafeMap(MapInfo.currentMap))
            {
                stopTasks(false);
            }
            else
            {
                stopTasks(true);
            }
            return;
        }

        // Arrival is handled only once, because `finished` makes every later tick return at the
        // top.
        if (isAtTarget())
        {
            interruptWorker(finishMessage);
            finished = true;

            if (deferred)
            {
                // The blocked message is the prefix, the target map and a closing parenthesis.
                Logger2.showMessage(blockedPrefix + preferredMode + ")");
                Logger2.currentScreen = null;
                return;
            }

            Logger2.currentScreen = null;
            Logger2.sendAction(-1, preferredMode);
            // Applies the hop settings, then gives the player state the target zone if there is
            // one, or else the current zone.
            HopSettings.configure();
            ((AutoBot)Logger2.playerState).selectedId = (hasTarget ? selectedId : (int) MapInfo.currentZone);

            if (immediate)
            {
                // Marks the state as sent directly, then sends the mode, the selected id and the
                // extra parameter separated by spaces.
                Logger2.playerState.sentDirect = true;
                Client.getInstance().sendCommand(chatPrefix2 +
                        ((AutoBot)Logger2.playerState).preferredMode + " " +
                        ((AutoBot)Logger2.playerState).selectedId + " " +
                        Logger2.playerState.extraParam);
                Logger2.showMessage(queuePrefix + preferredMode);
            }
            else
            {
                Logger2.showMessage(waitPrefix + preferredMode);
            }
            return;
        }

        if (running)
        {
            // Still travelling — nothing to do
            return;
        }

        // Start worker (it travels, then runs the target action)
        startWorker();
    }

    /**
     * Acts only while a worker exists and is running. It sets `cancelled` before interrupting so
     * the worker sees the flag once travel returns, and clears `MapInfo.travelActive` to stop the
     * travel in progress.
     */
    private void interruptWorker(String reason)
    {
        if (worker != null && running)
        {
            cancelled = true;
            MapInfo.travelActive = false;
            try
            {
                worker.interrupt();
            }
            catch (Throwable ignore) {}
        }
    }

    /**
     * The target map is `HopSettings.worldId`, or the current map when that is -1. With more than
     * one world id, the first is the target zone; with exactly one, it is the target unless it is
     * -1; otherwise the current zone is recorded and no zone is required. For example, {5, 7}
     * targets zone 5 and {-1} targets none.
     */
    public void reset()
    {
        super.initTask();
        preferredMode = (HopSettings.worldId == -1) ? (int) MapInfo.currentMap : HopSettings.worldId;

        if (HopSettings.worldIds != null && HopSettings.worldIds.length > 1)
        {
            selectedId = HopSettings.worldIds[0];
            hasTarget = true;
        }
        else if (HopSettings.worldIds != null && HopSettings.worldIds.length == 1 && HopSettings.worldIds[0] != -1)
        {
            selectedId = HopSettings.worldIds[0];
            hasTarget = true;
        }
        else
        {
            selectedId = MapInfo.currentZone;
            hasTarget = false;
        }

        // `immediate` and `deferred` are never both true, and both are false when nothing is
        // queued.
        immediate = (EffectTypes.queuedRequests.size() > 0) && canSendDirect();
        deferred = (EffectTypes.queuedRequests.size() > 0) && !immediate;
        startTime = System.currentTimeMillis();
        finished = false;
    }

    @Override
    public String toString()
    {
        // The zone part is added only when a zone is required.
        String targetDesc = hasTarget ? subSuffix + selectedId : "";
        return stringPrefix + preferredMode + targetDesc;
    }

    /**
     * True when the map matches and, if a zone is required, the zone matches too.
     */
    private boolean isAtTarget()
    {
        if (MapInfo.currentMap == preferredMode)
        {
            if (!hasTarget || MapInfo.currentZone == selectedId)
            {
                return true;
            }
        }
        return false;
    }
}
