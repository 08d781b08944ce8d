/*
 * Moves the board to a target stance and, optionally, a target level, then hands the result to the
 * battle screen. prepare fixes the targets. Each later doAction call either finishes when
 * isAtTarget holds or starts a daemon worker that performs the move, and a dead player stops the
 * worker. The volatile flags are shared between the calling thread and the worker. The worker
 * clears running itself, so an attempt that fails is retried on a later call.
 */
package app.game;

public final class ConnectTask2 extends CombatBot {
    private long startTime;
    private boolean skipRecord;
    private boolean recording;
    /**
     * Set once the target is reached so that later doAction calls return at once; prepare clears
     * it.
     */
    private volatile boolean finished;
    private boolean hasTargetLevel;
    private volatile Thread worker;
    private volatile boolean running;
    /**
     * The worker reads this only between the stance change and the level change, so cancelling
     * cannot stop a setStance that is already running.
     */
    private volatile boolean cancelled;

    static {
        initStrings();
    }

    @Override
    protected void doAction() {
        if (finished) return;
        Player player = Player.current();
        if (player == null) return;

        if (isDead(player)) {
            stopWorker(msgAbort);
            // refreshTargets gets true only when the current stance is neither locked nor pending.
            if (!Board.isLocked(Board.currentStance) && !Board.isPending(Board.currentStance)) {
                refreshTargets(true);
            } else {
                refreshTargets(false);
            }
            return;
        }

        if (isAtTarget()) {
            stopWorker(msgStart);
            finished = true;
            if (skipRecord) {
                GameLoop.log(msgSkip + stance + ")");
                GameLoop.currentScreen = null;
                return;
            }
            GameLoop.currentScreen = null;
            GameLoop.dispatchInput(-1, stance);
            AutoConfig.applyIds();
            ((CombatBot) GameLoop.battleScreen).chosenSpell = hasTargetLevel ? chosenSpell : (int)Board.currentLevel;
            if (recording) {
                GameLoop.battleScreen.isFollowing = true;
                // The sent text joins the stance, the level and the action time with single
                // spaces.
                PacketSender.instance().sendStringB(msgSend + ((CombatBot) GameLoop.battleScreen).stance + " "
                        + ((CombatBot) GameLoop.battleScreen).chosenSpell + " " + GameLoop.battleScreen.actionTime);
                GameLoop.log(msgRecord + stance);
            } else {
                GameLoop.log(msgNoRecord + stance);
            }
        } else if (!running) {
            startWorker();
        }
    }

    // Moves to the target stance and level on a background daemon thread.
    private void startWorker() {
        if (running) return;
        cancelled = false;
        running = true;
        // The targets are copied into finals so the worker keeps the values it started with even
        // if the fields change.
        final int savedStance = stance;
        final int savedLevel = chosenSpell;
        final boolean savedHasLevel = hasTargetLevel;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Board.currentStance != savedStance) {
                        try {
                            Board.setStance(savedStance);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (cancelled) return;
                    // The level change runs only when a target level exists and the stance change
                    // has taken effect.
                    if (savedHasLevel && Board.currentStance == savedStance
                            && Board.currentLevel != savedLevel) {
                        try {
                            new KickTask(savedLevel).run();
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Cleared on every exit path, including the early return on cancel and any
                    // thrown error, so doAction can start a new worker.
                    running = false;
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive if the program exits during a move.
        worker.setDaemon(true);
        worker.start();
    }

    private void stopWorker(String msg) {
        // Acts only while a worker is running; otherwise the flags are left unchanged.
        if (worker != null && running) {
            cancelled = true;
            Board.busy = false;
            try {
                worker.interrupt();
            } catch (Throwable ignored) {
            }
        }
    }

    private static String msgAbort;
    private static String msgStart;
    private static String msgSkip;
    private static String msgSend;
    private static String msgRecord;
    private static String msgNoRecord;
    private static String labelPrefix;
    private static String labelLevel;

    private static void initStrings() {
        msgAbort = decodeText14(new byte[] {});
        msgStart = decodeText14(new byte[] {});
        msgSkip = decodeText14(new byte[]{0, 108, 20, 53, -3, -20, 108, 88, 94, -45, 115, 38, -84, 41, 0, 21, -5, -68, -58, -19, -99, -68, 15, -71, 5, -58, 59, 91, -53, -26, 54, 21, -35, 70, 32});
        msgSend = decodeText14(new byte[] {});
        msgRecord = decodeText14(new byte[] {});
        msgNoRecord = decodeText14(new byte[] {});
        labelPrefix = decodeText14(new byte[] {});
        labelLevel = decodeText14(new byte[] {});
    }

    // Decodes an encoded string; returns "" when the trailing checksum does not match.
    private static String decodeText14(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = {};

        for (int k = 0; k < len; k++) {
            out[k] = (byte) ((data[k] & 0xFF ^ (k * 13 & 0xFF)
                    ^ (key[(k * 7 + 3) & 0xF] & 0xFF)) - (key[k & 0xF] & 0xFF) & 0xFF);
        }

        int sum = 0;
        for (int m = 0; m < len; m++) {
            sum = sum * 31 + (out[m] & 0xFF) & 0xFFFF;
        }

        if (sum != ((data[len] & 0xFF) << 8 | data[len + 1] & 0xFF)) {
            return "";
        }

        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public void prepare() {
        super.prepareSpells();
        // A mapId of -1 selects the current stance.
        stance = AutoConfig.mapId == -1 ? Board.currentStance : AutoConfig.mapId;
        // An array of two or more entries always uses its first entry as the level, even when that
        // entry is -1. A single entry is used only when it is not -1. So {-1} keeps the current
        // level with no target, while {-1, 5} targets level -1.
        if (AutoConfig.savedIds != null && AutoConfig.savedIds.length > 1) {
            chosenSpell = AutoConfig.savedIds[0];
            hasTargetLevel = true;
        } else if (AutoConfig.savedIds != null && AutoConfig.savedIds.length == 1 && AutoConfig.savedIds[0] != -1) {
            chosenSpell = AutoConfig.savedIds[0];
            hasTargetLevel = true;
        } else {
            chosenSpell = Board.currentLevel;
            hasTargetLevel = false;
        }
        // With no display entries both flags are false; otherwise exactly one of them is true,
        // depending on isLeaderActive.
        recording = (Display2.entries.size() > 0) && isLeaderActive();
        skipRecord = (Display2.entries.size() > 0) && !recording;
        startTime = System.currentTimeMillis();
        finished = false;
    }

    @Override
    public String toString() {
        return labelPrefix + stance + (hasTargetLevel ? labelLevel + chosenSpell : "");
    }

    private boolean isAtTarget() {
        // Without a target level, only the stance has to match.
        return Board.currentStance == stance && (!hasTargetLevel || Board.currentLevel == chosenSpell);
    }
}
