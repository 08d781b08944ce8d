/*
 * Moves the local player to a chosen map and, if one was picked, a chosen zone, then carries out a
 * one-time arrival step. prepare() reads the target from TargetSettings and decides the arrival
 * behaviour. update() is polled repeatedly. While the player is alive and off target, it starts a
 * daemon worker that calls Settings2.travelToLevel and then PositionSyncTask. On arrival it stops
 * the worker, latches finished, and either only logs (showPending) or sends a move, applies
 * targets and may send a party notify string. The polling thread and the worker share state
 * through volatile flags.
 */
package game.core;

public final class ConnectTask2 extends AutoPlayer {

    /**
     * Set by prepare when party members exist but isLeaderActive fails. On arrival it limits
     * update to logging the failed prefix with the map type and clearing the screen.
     */
    private boolean showPending;
    private static String logPrefixStarted;
    /**
     * Set by prepare when party members exist and isLeaderActive holds. On arrival it turns on
     * partyMode and sends the notify string.
     */
    private boolean sendMapped;
    /**
     * True when prepare took a zone from TargetSettings.targets. When false, only the map has to
     * match.
     */
    private boolean hasTarget;
    private static String descriptionPrefix;
    private static String suffixQ;
    /**
     * Written on the polling thread and read by stopWorker, hence volatile.
     */
    private volatile Thread worker;
    /**
     * The worker reads this once, after travelToLevel returns. It stops the zone sync from
     * starting, but the flag alone does not end travel.
     */
    private volatile boolean stopRequested;
    private static String logPrefixFailed;
    private long startTime2;
    /**
     * Set before the thread starts and cleared in its finally block. So at most one worker exists,
     * and a new one can start after a worker throws.
     */
    private volatile boolean workerRunning;
    private static String logHeader;
    private static String logPrefixSkipped;
    private static String notifyPrefix;
    /**
     * Once true, every update returns at once until prepare clears it.
     */
    private volatile boolean finished;
    private static String logHeaderCheck;

    static {
        // Runs once at class load, so all prefixes are set before update or toString builds text.
        ConnectTask2.initStrings();
    }

    /**
     * Reads the last two bytes of data as a big-endian 16-bit checksum over the decoded payload.
     * Returns "" for input shorter than 2 bytes, on checksum mismatch, or when UTF-8 decoding
     * throws.
     */
    private static String decodeString27(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";
        int index;
        for(index = 0; index < length; ++index) {
            // Each byte is XORed with index*13 and one key byte, then a second key byte is
            // subtracted, all mod 256. Key indexes are masked with & 15.
            decoded[index] = (byte) ((((data[index] & 255) ^ ((index * 13) & 255) ^ (key[((index * 7) + 3) & 15] & 255)) - (key[index & 15] & 255)) & 255);
        }

        int pos = 0;
        int hash = 0;
        while(pos < length) {
            // Rolling hash mod 65536. For example, decoded bytes {1, 2} give 0*31+1 = 1, then
            // 1*31+2 = 33.
            hash = ((hash * 31 + (((decoded[pos]) & 255))) & 65535);
            ++pos;
        }

        // A trailer of 0x00, 0x21 reads as 33, which matches the {1, 2} example above.
        if(hash != (((((data[length]) & 255)) << 8) | ((data[length + 1] & 255)))) {
            return "";
        }

        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch(Exception e) {
            return "";
        }
    }

    private static void initStrings() {
        ConnectTask2.logHeader = ConnectTask2.decodeString27(new byte[]{});
        ConnectTask2.logHeaderCheck = ConnectTask2.decodeString27(new byte[]{});
        byte[] dat = new byte[35];

        dat[1] = 108;
        dat[2] = 20;
        dat[3] = 53;
        dat[4] = (-3);
        dat[5] = (-20);
        dat[6] = 108;
        dat[7] = 88;
        dat[8] = 94;
        dat[9] = (-45);
        dat[10] = 115;
        dat[11] = 38;
        dat[12] = (-84);
        dat[13] = 41;
        dat[15] = 21;
        dat[16] = (-5);
        dat[17] = (-68);
        dat[18] = (-58);
        dat[19] = (-19);
        dat[20] = (-99);
        dat[21] = (-68);
        dat[22] = 15;
        dat[23] = (-71);
        dat[24] = 5;
        dat[25] = (-58);
        dat[26] = 59;
        dat[27] = 91;
        dat[28] = (-53);
        dat[29] = (-26);
        dat[30] = 54;
        dat[31] = 21;
        dat[32] = (-35);
        dat[33] = 70;
        dat[34] = 32;
        ConnectTask2.logPrefixFailed = ConnectTask2.decodeString27(dat);
        ConnectTask2.notifyPrefix = ConnectTask2.decodeString27(new byte[]{});
        ConnectTask2.logPrefixStarted = ConnectTask2.decodeString27(new byte[]{});
        ConnectTask2.logPrefixSkipped = ConnectTask2.decodeString27(new byte[]{});
        ConnectTask2.descriptionPrefix = ConnectTask2.decodeString27(new byte[]{});
        ConnectTask2.suffixQ = ConnectTask2.decodeString27(new byte[]{});
    }

    // Moves to the target area on a background thread, then syncs to the target slot if one was chosen.
    private void startWorker() {
        // Repeated update calls while a worker runs do not spawn a second thread.
        if(this.workerRunning) {
            return;
        }

        this.stopRequested = false;
        this.workerRunning = true;
        // The target is copied into finals, so a later prepare call cannot redirect a running
        // worker.
        final boolean hasTarget = this.hasTarget;
        final int targetType = this.lastType;
        final int targetSlot = this.currentSlot;
        this.worker = new Thread(new Runnable() { public void run() {
            try {
                // Travel is requested only when the map differs. If it throws, the thread still
                // reaches the zone check, which needs mapId to equal the target.
                if(Settings2.mapId != targetType) {
                    try {
                        Settings2.travelToLevel(targetType);
                    }
                    catch(Throwable ignored) {
                    }
                }

                // Example: target map 3, zone 2, while standing on map 3, zone 0, runs
                // PositionSyncTask(2). If the map still differs, or no zone was chosen, the worker
                // just ends.
                if(!ConnectTask2.this.stopRequested && hasTarget && Settings2.mapId == targetType && Settings2.zoneId != targetSlot) {
                    try {
                        new PositionSyncTask(targetSlot).run();
                    }
                    catch(Throwable ignored) {
                    }
                }
            }
            catch(Throwable ignored) {
            }
            finally {
                ConnectTask2.this.workerRunning = false;
            }
        }});

        // Daemon, so a worker stuck in travel does not keep the JVM alive.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    @Override
    protected void update() {
        if(this.finished) {
            return;
        }

        Player player = Player.getLocal();
        if(player == null) {
            return;
        }

        // The worker is stopped first so it does not keep travelling. onStep then gets false on
        // town or safe maps and true elsewhere.
        if(AutoPlayer.isDead(player)) {
            this.stopWorker(ConnectTask2.logHeader);

            if(Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) {
                onStep(false);
                return;
            }

            onStep(true);

            return;
        }

        if(this.matchesTarget()) {
            this.stopWorker(ConnectTask2.logHeaderCheck);
            this.finished = true;

            // Non-leader party case: logs and returns without the move, applyTargets or the slot
            // update.
            if(this.showPending) {
                AutoBot.log(new StringBuilder(ConnectTask2.logPrefixFailed).append(this.lastType).append(")").toString());
                AutoBot.currentScreen = null;

                return;
            }

            AutoBot.currentScreen = null;
            // After the move, the current battle's slot is set to the chosen zone, or to the
            // player's present zone when none was chosen.
            AutoBot.sendMove(-1, this.lastType);
            TargetSettings.applyTargets();
            ((AutoPlayer) AutoBot.currentBattle).currentSlot = this.hasTarget ? this.currentSlot : Settings2.zoneId;

            if(this.sendMapped) {
                AutoBot.currentBattle.partyMode = true;
                // The sent text is prefix, type, slot and level joined by spaces, read from the
                // current battle after its slot was set.
                ServerPacketSender.getInstance().sendStringB(new StringBuilder(ConnectTask2.notifyPrefix).append(((AutoPlayer) AutoBot.currentBattle).lastType).append(" ").append(((AutoPlayer) AutoBot.currentBattle).currentSlot).append(" ").append(AutoBot.currentBattle.level).toString());
                AutoBot.log(new StringBuilder(ConnectTask2.logPrefixStarted).append(this.lastType).toString());

                return;
            }

            AutoBot.log(new StringBuilder(ConnectTask2.logPrefixSkipped).append(this.lastType).toString());

            return;
        }

        // Off target and alive. update never blocks on travel; it only starts a worker when none
        // runs.
        if(!this.workerRunning) {
            this.startWorker();
        }
    }

    private void stopWorker(String reason) {
        // No-op when no worker runs. It does not wait for the thread, so workerRunning can stay
        // true briefly after a stop.
        if(this.worker != null && this.workerRunning) {
            this.stopRequested = true;
            Settings2.moving = false;

            try {
                this.worker.interrupt();
            }
            catch(Throwable ignored) {
            }
        }
    }

    /**
     * Must run before polling. It picks the target, decides the arrival behaviour and clears
     * finished.
     */
    public void prepare() {
        super.beginRound();
        // selectedId -1 targets the current map. For example, on map 7 it gives lastType 7.
        this.lastType = TargetSettings.selectedId == -1 ? Settings2.mapId : TargetSettings.selectedId;

        // With two or more entries, the first is used even if it is -1; a single entry counts only
        // when it is not -1. For example, {4, 9} gives slot 4, while {-1} falls to the else
        // branch.
        if(TargetSettings.targets != null && TargetSettings.targets.length > 1) {
            this.currentSlot = TargetSettings.targets[0];
            this.hasTarget = true;
        }
        else if(TargetSettings.targets != null && TargetSettings.targets.length == 1 && TargetSettings.targets[0] != -1) {
            this.currentSlot = TargetSettings.targets[0];
            this.hasTarget = true;
        }
        else {
            this.currentSlot = Settings2.zoneId;
            this.hasTarget = false;
        }

        // These two flags are never both true. With no members both are false, and arrival does
        // the move step without notifying.
        this.sendMapped = AbilityTable.members.size() > 0 && this.isLeaderActive();
        this.showPending = AbilityTable.members.size() > 0 && !this.sendMapped;
        this.startTime2 = System.currentTimeMillis();
        this.finished = false;
    }

    @Override
    public String toString() {
        // Gives prefix plus type, with suffix plus slot appended only when a zone was chosen.
        return new StringBuilder(ConnectTask2.descriptionPrefix).append(this.lastType).append(this.hasTarget ? new StringBuilder(ConnectTask2.suffixQ).append(this.currentSlot).toString() : "").toString();
    }

    private boolean matchesTarget() {
        // For example, target map 5 with no zone is met anywhere on map 5.
        if(Settings2.mapId != this.lastType) {
            return false;
        }

        return !this.hasTarget || Settings2.zoneId == this.currentSlot ? true : false;
    }
}
