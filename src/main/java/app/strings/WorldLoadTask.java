/*
 * Moves the player to a target level and, when a stage is given, a target stage, then hands
 * control to the screen for that level. loadSettings fills the target from RouteStore and must run
 * before ticking. Each tick stops the worker on death, finishes on arrival, or else starts a
 * background daemon worker if none is running. On arrival it either only logs, or opens the target
 * screen and applies the route. In the pending-leader case it also enables auto mode and announces
 * the target in chat.
 */
package app.strings;

public final class WorldLoadTask extends Screen {

    /**
     * True when the pending list is non-empty but this player is not its leader; arrival then only
     * logs.
     */
    private boolean notifyOnly;
    /**
     * These volatile flags are shared between onTick and the worker thread.
     */
    private volatile boolean cancelled;
    private volatile boolean running;
    private volatile Thread worker;
    private boolean hasLevel;
    private boolean hasPending;
    private long startTime;
    private volatile boolean finished;
    private static String levelSuffix;
    private static String pendingMessage;
    private static String targetLabel;
    private static String checkLabel;
    private static String statusMessage;
    private static String descriptionPrefix;
    private static String loadingMessage;
    private static String doneMessage;
    /**
     * Does nothing while a worker is running. Otherwise it copies the target into locals, so a
     * later loadSettings cannot change the worker's goal mid-run.
     */
    private void startWorkerThread() {

        if (this.running) {
            return;
        }
        this.cancelled = false;
        this.running = true;
        int targetId = this.currentTargetId;
        int targetSlot = this.lastSelectedSlot;
        boolean withLevel = this.hasLevel;

        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures in changeLevel are swallowed, so the worker ends quietly and a
                    // later tick can start a new one.
                    if (GameState4.currentLevel != targetId) {
                        try {
                            GameState4.changeLevel(targetId);
                        } catch (Throwable error) {
                        }
                    }

                    // Picks a stage only when a stage is wanted, the level change succeeded and no
                    // cancel was requested.
                    if (!cancelled && withLevel && GameState4.currentLevel == targetId && GameState4.currentStage != targetSlot) {
                        try {
                            new TargetPickTask(targetSlot).run();
                        } catch (Throwable error) {
                        }
                    }
                } catch (Throwable error) {
                } finally {
                    // Always clears running, so a later tick can start a fresh attempt if the
                    // target is still not reached.
                    running = false;
                }
            }
        });

        // As a daemon, the worker does not keep the JVM running.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    // Decodes an embedded string; yields "" when its checksum does not match.
    private static String decryptString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};
        for (int idx = 0; idx < len; idx++) {
            out[idx] = (byte) ((data[idx] & 0xFF ^ (idx * 13) & 0xFF ^ key[(idx * 7 + 3) & 0xF] & 0xFF) - (key[idx & 0xF] & 0xFF) & 0xFF);
        }

        int hash = 0;

        for (int k = 0; k < len; k++) {
            hash = (hash * 31 + (out[k] & 0xFF)) & 0xFFFF;
        }

        if (hash != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }

        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static void initStrings() {
        checkLabel = decryptString(new byte[]{});
        targetLabel = decryptString(new byte[]{});
        loadingMessage = decryptString(new byte[]{0, 108, 20, 53, -3, -20, 108, 88, 94, -45, 115, 38, -84, 41, 0, 21, -5, -68, -58, -19, -99, -68, 15, -71, 5, -58, 59, 91, -53, -26, 54, 21, -35, 70, 32});
        statusMessage = decryptString(new byte[]{});
        pendingMessage = decryptString(new byte[]{});
        doneMessage = decryptString(new byte[]{});
        descriptionPrefix = decryptString(new byte[]{});
        levelSuffix = decryptString(new byte[]{});
    }

    @Override
    protected void onTick() {
        if (this.finished) {
            return;
        }

        Player player;
        if ((player = Player.getLocalPlayer()) == null) {
            return;
        }

        if (Screen.isPlayerDead(player)) {
            interruptWorker(checkLabel);
            // After stopping the worker, auto mode is turned off if the current level can be
            // entered or is locked, and on otherwise.
            if (GameState4.canEnter(GameState4.currentLevel) || GameState4.isLocked(GameState4.currentLevel)) {
                setAuto(false);
                return;
            }

            setAuto(true);
            return;
        }

        if (isAtTarget()) {
            interruptWorker(targetLabel);
            // Once finished is set, every later tick returns at once.
            this.finished = true;

            if (this.notifyOnly) {
                Logger2.log(new StringBuilder(loadingMessage).append(this.currentTargetId).append(")").toString());
                Logger2.currentScreen = null;
                return;
            }

            Logger2.currentScreen = null;
            Logger2.openScreen(-1, this.currentTargetId);
            RouteStore.applyRoute();

            ((Screen) Logger2.playerState).lastSelectedSlot = (hasLevel ? this.lastSelectedSlot : (int) GameState4.currentStage);
            if (this.hasPending) {
                Logger2.playerState.autoEnabled = true;
                // The chat line sends the target id, slot and last input time, separated by
                // spaces.
                PacketSender.getInstance().sendChat(new StringBuilder(statusMessage).append(((Screen) Logger2.playerState).currentTargetId).append(" ")
                        .append(((Screen) Logger2.playerState).lastSelectedSlot)
                        .append(" ")
                        .append(Logger2.playerState.lastInputTime).toString());
                Logger2.log(new StringBuilder(pendingMessage).append(this.currentTargetId).toString());
                return;
            }

            Logger2.log(new StringBuilder(doneMessage).append(this.currentTargetId).toString());
            return;
        }

        if (!this.running) {
            startWorkerThread();
        }
    }

    private boolean isAtTarget() {
        // The stage matters only when hasLevel is true.
        if (GameState4.currentLevel == this.currentTargetId && (!this.hasLevel || GameState4.currentStage == this.lastSelectedSlot)) {
            return true;
        }

        return false;
    }

    private void interruptWorker(String s) {
        // Acts only on a running worker. It sets cancelled before interrupting, so the worker
        // skips its stage pick, and clears GameState4.busy.
        if (this.worker != null && this.running) {
            this.cancelled = true;
            GameState4.busy = false;

            try {
                this.worker.interrupt();
                return;
            } catch (Throwable error) {
            }
        }
    }

    public void loadSettings() {
        super.resetAndSync();
        // A targetId of -1 means the current level is the target.
        this.currentTargetId = RouteStore.targetId == -1 ? (int) GameState4.currentLevel : RouteStore.targetId;

        // With route ids {5, 7} the target stage becomes 5. With {-1} or no route, the current
        // stage is used and hasLevel is false.
        if (RouteStore.routeIds != null && RouteStore.routeIds.length > 1) {
            this.lastSelectedSlot = RouteStore.routeIds[0];
            this.hasLevel = true;
        } else if (RouteStore.routeIds != null && RouteStore.routeIds.length == 1 && RouteStore.routeIds[0] != -1) {
            this.lastSelectedSlot = RouteStore.routeIds[0];
            this.hasLevel = true;
        } else {
            this.lastSelectedSlot = GameState4.currentStage;
            this.hasLevel = false;
        }

        // hasPending and notifyOnly cannot both be true, and both are false when the pending list
        // is empty.
        this.hasPending = GameState2.pendingList.size() > 0 && Screen.isLeaderSelf();
        this.notifyOnly = GameState2.pendingList.size() > 0 && !this.hasPending;
        this.startTime = System.currentTimeMillis();
        this.finished = false;
    }

    static {
        initStrings();
    }

    @Override
    public String toString() {
        // The label is the prefix and target id, followed by the suffix and stage only when a
        // stage was set.
        return new StringBuilder(descriptionPrefix).append(this.currentTargetId).append(this.hasLevel ? new StringBuilder(levelSuffix).append(this.lastSelectedSlot).toString() : "").toString();
    }

}
