/*
 * Brings the bot back to a remembered screen, and also to a remembered target index when one was
 * saved, then copies those values into the active match. prepare() must run first. It reads
 * SavedTeamSlots and EffectTypes to set pendingScreen, targetIndex and the three mode flags. Each
 * update() call takes one of three paths: while the player is alive it stops any worker and sets
 * refresh; once the game state matches the goal it finishes; otherwise it starts a background
 * thread that switches state and runs AutoTargetTask. The worker and update() share the volatile
 * running and cancelled flags, and done stops all further updates until the next prepare().
 */
package app.strings2;

/**
 * Moves to the pending screen (and, if set, the target index) on a background
 * worker, then hands its settings over to the active match.
 */
public final class ReconnectTask extends BotController {

    // Lifecycle flags
    private volatile boolean cancelled;
    /**
     * Set by startWorker before the thread starts and cleared in the worker's finally block, so
     * update() does not start a second thread while one is still working.
     */
    private volatile boolean running;
    /**
     * Set once the goal is reached; update() then returns at once until prepare() clears it again.
     */
    private volatile boolean done;

    /**
     * Most recently started thread, kept so interruptWorker can interrupt it.
     */
    private volatile Thread worker;
    /**
     * True when prepare() took targetIndex from SavedTeamSlots; when false only the screen has to
     * match for the goal to count as reached.
     */
    private boolean hasTarget;
    /**
     * True when EffectTypes.pendingList has entries but no leader is present; on arrival the task
     * only logs and clears the screen.
     */
    private boolean pendingMode;
    /**
     * True when pendingList has entries and isLeaderPresent() holds; on arrival the active match
     * gets autoEnabled and the group message is sent.
     */
    private boolean canJoinGroup;
    private long startTime;

    /**
     * Log, packet and description texts, each built by decodeString68 when the class loads.
     */
    private static String checkingMessage = decodeString68(new byte[]{

    });
    private static String atTargetMessage = decodeString68(new byte[]{

    });
    /**
     * Used only in pending mode, followed by pendingScreen and a closing parenthesis.
     */
    private static String startMessage = decodeString68(new byte[]{
        0, (byte) 0x6C, 0x14, 0x35, (byte) 0xFD, (byte) 0xEC, 0x6C, 0x58, 0x5E, (byte) 0xD3
        , 0x73, 0x26, (byte) 0xAC, 0x29, 0, 0x15, (byte) 0xFB, (byte) 0xBC, (byte) 0xC6, (byte) 0xED
        , (byte) 0x9D, (byte) 0xBC, 0x0F, (byte) 0xB9, 5, (byte) 0xC6, 0x3B, 0x5B, (byte) 0xCB, (byte) 0xE6
        , 0x36, 0x15, (byte) 0xDD, 0x46, 0x20
    });
    private static String groupMessage = decodeString68(new byte[]{

    });
    private static String progressMessage = decodeString68(new byte[]{

    });
    private static String arrivedMessage = decodeString68(new byte[]{

    });
    private static String descriptionPrefix = decodeString68(new byte[]{

    });
    private static String targetSuffix = decodeString68(new byte[]{

    });

    // Decodes an obfuscated string; returns "" when the checksum does not match.
    private static String decodeString68(byte[] data) {
        // The last two bytes of data hold a big-endian 16-bit checksum, so only the first
        // data.length - 2 bytes are decoded.
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {

        };
        for (int idx = 0; idx < len; idx++) {
            // Each byte is XORed with idx*13 and with the key byte at (idx*7+3)&0xF, then the key
            // byte at idx&0xF is subtracted modulo 256; for idx 1 the key positions are 10 and 1.
            out[idx] = (byte) (((data[idx] & 0xFF) ^ ((idx * 13) & 0xFF) ^ (key[(idx * 7 + 3) & 0xF] & 0xFF))
                               - (key[idx & 0xF] & 0xFF) & 0xFF);
        }
        int hash = 0;
        // Rolling hash h = h*31 + byte, kept to 16 bits; it must equal the stored checksum or an
        // empty string is returned.
        for (int k = 0; k < len; k++) hash = (hash * 31 + (out[k] & 0xFF)) & 0xFFFF;
        if (hash != (((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF))) return "";
        // A failure while building the UTF-8 string also yields an empty string.
        try { return new String(out, 0, len, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Returns at once if a worker is running.
     */
    private void startWorker() {
        if (running) return;
        cancelled = false;
        running = true;
        // The goal is copied into final locals before the thread starts, so the thread works with
        // the values from the time of this call even if prepare() changes the fields later.
        final int expectedState = pendingScreen;
        final int expectedSub = targetIndex;
        final boolean hasTarget = this.hasTarget;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The state is switched only when it differs. Errors from setState are
                    // swallowed so that the thread still reaches its finally block.
                    if (GameState.currentState != expectedState) {
                        try {
                            GameState.setState(expectedState);
                        } catch (Throwable t) {
                        }
                    }

                    // Checked between the two steps, so a call to interruptWorker during the state
                    // switch skips the target step.
                    if (cancelled) return;

                    if (hasTarget) {
                        // AutoTargetTask runs only if the state switch took effect and the default
                        // state is not yet the wanted index.
                        if (GameState.currentState == expectedState
                                && GameState.defaultState != expectedSub) {
                            try {
                                new AutoTargetTask(expectedSub).run();
                            } catch (Throwable t) {
                            }
                        }
                    }
                } catch (Throwable t) {
                } finally {
                    // Cleared even after an exception, so a later update() can start a new worker.
                    running = false;
                }
            }
        });
        // As a daemon thread the worker does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    protected void update() {
        if (done) return;
        Player player = Player.current();
        if (player == null) return;

        // While the player is alive, any worker is stopped. Refresh is turned on only when the
        // current state is neither open nor closed, and is turned off otherwise.
        if (isAlive(player)) {
            interruptWorker(checkingMessage);
            if (!GameState.isOpen(GameState.currentState)
                    && !GameState.isClosed(GameState.currentState)) {
                setRefresh(true);
                return;
            }
            setRefresh(false);
            return;
        }

        // Goal reached: the worker is stopped and done is set before either branch runs, so every
        // later call returns early.
        if (isAtTarget()) {
            interruptWorker(atTargetMessage);
            done = true;

            if (pendingMode) {
                GameLoop.log(startMessage + pendingScreen + ")");
                GameLoop.currentScreen = null;
                return;
            }

            GameLoop.currentScreen = null;
            // The current screen is cleared first, and then the loop is moved to the remembered
            // screen.
            GameLoop.updateScreen(-1, pendingScreen);

            // Stored slots are applied before targetIndex is written to the active match. The
            // match gets the saved index, or the game's default state when no target was saved.
            SavedTeamSlots.applyStoredSlots();
            ((BotController) GameLoop.activeMatch).targetIndex = hasTarget ? targetIndex : (int) GameState.defaultState;

            if (canJoinGroup) {
                GameLoop.activeMatch.autoEnabled = true;
                // The payload is groupMessage followed by the match's pendingScreen, targetIndex
                // and spawnTime, separated by spaces; screen 5, index 2 and spawn 1000 give
                // groupMessage + "5 2 1000".
                PacketSender.getInstance()
                        .sendStringB(groupMessage + ((BotController) GameLoop.activeMatch).pendingScreen
                                + " " + ((BotController) GameLoop.activeMatch).targetIndex + " " + GameLoop.activeMatch.spawnTime);
                GameLoop.log(progressMessage + pendingScreen);
            } else {
                GameLoop.log(arrivedMessage + pendingScreen);
            }
            return;
        }

        // The player is not alive and the goal is not reached, so a worker is started unless one
        // is still running.
        if (!running) startWorker();
    }

    /**
     * Acts only when a worker exists and is running. It sets cancelled, clears
     * GameState.autoRunning and interrupts the thread; any error from interrupt is ignored.
     */
    private void interruptWorker(String message) {
        if (worker != null && running) {
            cancelled = true;
            GameState.autoRunning = false;
            try {
                worker.interrupt();
            } catch (Throwable t) {
            }
        }
    }

    public void prepare() {
        super.reset();
        // A slotId of -1 means no saved screen, so the current state is used instead.
        pendingScreen = (SavedTeamSlots.slotId == -1) ? GameState.currentState : SavedTeamSlots.slotId;
        // With two or more slots the first one is taken even if it is -1. With exactly one slot,
        // -1 means no target: slots {-1} falls through to the default state with hasTarget false.
        if (SavedTeamSlots.slots != null && SavedTeamSlots.slots.length > 1) {
            targetIndex = SavedTeamSlots.slots[0];
            hasTarget = true;
        } else if (SavedTeamSlots.slots != null && SavedTeamSlots.slots.length == 1 && SavedTeamSlots.slots[0] != -1) {
            targetIndex = SavedTeamSlots.slots[0];
            hasTarget = true;
        } else {
            targetIndex = GameState.defaultState;
            hasTarget = false;
        }
        // The two flags exclude each other. When pendingList has entries, a present leader selects
        // group mode and its absence selects pending mode; with an empty list both flags are
        // false.
        canJoinGroup = EffectTypes.pendingList.size() > 0 && isLeaderPresent();
        pendingMode = EffectTypes.pendingList.size() > 0 && !canJoinGroup;
        startTime = System.currentTimeMillis();
        done = false;
    }

    @Override
    public String toString() {
        // The target suffix and index are added only when hasTarget is set.
        return descriptionPrefix + pendingScreen
               + (hasTarget ? targetSuffix + targetIndex : "");
    }

    private boolean isAtTarget() {
        // Without a saved target, matching pendingScreen is enough; with one, the default state
        // must also equal targetIndex.
        return GameState.currentState == pendingScreen
               && (!hasTarget || GameState.defaultState == targetIndex);
    }
}
