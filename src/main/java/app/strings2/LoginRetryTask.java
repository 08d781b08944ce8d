package app.strings2;

/**
 * Login Retry & Auto-Relog.
 * Messaging State Machine.
 */
public final class LoginRetryTask extends BotController {

    private int level = 27;
    public static boolean stopRequested;
    private static int failureCount;
    private static String descriptionPrefix;
    private static String retryMsgPrefix;
    private static String waitMsgPrefix;
    private static String startMsgPrefix;

    private static String attemptMsgPrefix;
    private static String msgSuffix;
    private static String noPotionsMsg;
    private static String[] messageKeys;
    private static String noSlotsMsg;
    private static String restartMsg;
    private static String maxFailureMsg;
    private static String levelMsgKey;

    private boolean pendingRetry;

    private RecordDef currentTarget;

    static {
        initKeys();
        initMessages();
    }

    private void resetToStart() {
        resetState();
        onCommand(level, -2, -1, -1);
    }

    private static void initMessages() {
        messageKeys = new String[]{
                startMsgPrefix,   // stop keyword (exact match)
                levelMsgKey,      // start marker of the failure count
                restartMsg        // end marker of the failure count
        };
    }

    /**
     * Schedules a return to the start map.
     */
    public final void requestRestart() {
        pendingRetry = true;
        resetState();
    }

    private void syncTarget(){
        if (currentTarget != null) {
            pendingScreen = currentTarget.cost;
            targetIndex = -2;
            fastMode = GameState.isFastMap(currentTarget.cost);
        }
    }
    private void findNextTarget() {

        // If a skill is already selected and it is neither self-cast nor summon, keep it
        if (activeSkill != null &&
                activeSkill.info.castType != 2 &&      // self-cast
                activeSkill.info.castType != 4) {      // summon
            return;
        }

        Player p = Player.getLocal();
        // Select first available skill
        for (int i = 0; i < p.skills.size(); i++) {
            AbilitySlot s = (AbilitySlot) p.skills.elementAt(i);
            if (s != null) {
                activeSkill = s;
                p.selectedSkill = s;
                PacketSender.getInstance().sendShortD(s.info.skillId);
                return;
            }
        }
    }


    /**
     * Main loop: stops after too many failures, otherwise travels to the map of the
     * current record and works on it, restarting from the town when needed.
     */
    @Override
    public final void update() {

        // Stop once the failure threshold is exceeded
        if (failureCount > 20) {
            GameLoop.log(maxFailureMsg);
            GameLoop.popScreen();
            return;
        }

        if (isAlive(Player.getLocal())) {
            refreshBuildings(false);
            return;
        }

        currentTarget = Player.findRecord(0);

        if (handleRecovery()) return;
        
        if (currentTarget != null &&
                currentTarget.x >= currentTarget.y &&
                !GameState.isTown(GameState.mapId)) {
            pendingRetry = true;
            return;
        }

        if (GameState.isTown(GameState.mapId)) {
            // Player is at safe spot: evaluate target validity
            if (currentTarget == null) {
                GameLoop.log(attemptMsgPrefix + (failureCount + 1) + msgSuffix);
                EffectTypes.request(25, 1, 0);
                WaitNotifier.waitState();

                currentTarget = Player.findRecord(0);
                return;
            }

            if (currentTarget.x >= currentTarget.y) {
                
                // Target is used up: check free slots
                if (GameLoop.countEmptySlots() <= 0) {
                    GameLoop.log(noPotionsMsg);
                } else {
                    GameLoop.log(retryMsgPrefix + failureCount + msgSuffix);
                    EffectTypes.request(25, 1, 2);
                    GameController.sleepQuietly(1000L);

                    // Slot capacity validation
                    if (GameLoop.countEmptySlots() < 6) {
                        GameLoop.log(noSlotsMsg);
                        GameLoop.popScreen();
                    } else {
                        currentTarget = null;
                        pendingRetry = true;
                        resetState();
                    }
                }
            } else {
                GameLoop.log(waitMsgPrefix + failureCount + msgSuffix);
                EffectTypes.request(25, 1, 3);

                syncTarget();

                GameState.requestUpdate();

                // Wait up to 40 * 100 ms for the transition to the target map
                for (int i = 0; currentTarget != null && i < 40 && GameState.mapId != currentTarget.cost; i++) {
                    GameController.sleepQuietly(100L);
                }

                // Travel explicitly if the transition has not happened
                if (currentTarget != null && GameState.mapId != currentTarget.cost) {
                    onCommand(currentTarget.cost, -2, -1, -1);
                }
            }
        } else {
            if (currentTarget != null && GameState.mapId == currentTarget.cost) {
                // Target map reached
                if (currentTarget.x >= currentTarget.y) {
                    pendingRetry = true;
                    resetState();
                } else {
                    findNextTarget();
                    updateTarget(currentTarget.count, 3);
                }
            } else {
                // Not at target map: travel there, else fall back to the start map
                if (currentTarget != null) {
                    syncTarget();
                    onCommand(currentTarget.cost, -2, -1, -1);
                } else {
                    pendingRetry = true;
                    resetToStart();
                }
            }
        }
    }

    /**
     * Handles a pending return; returns true if this tick was consumed.
     */
    private boolean handleRecovery() {
        if (!pendingRetry) return false;

        // In town: the return is complete
        if (GameState.isTown(GameState.mapId)) {
            pendingRetry = false;
            return false;
        }

        // In the overworld: travel to the start map
        if (GameState.isOverworld(GameState.mapId)) {
            resetToStart();
            return true;
        }

        // Otherwise move to the safe spot first
        BotController.moveToSafeSpot();
        GameController.sleepQuietly(500L);
        return true;
    }


    /**
     * Entry point for system-generated status strings.
     * Uses tag-matching logic to isolate failure counts from server text.
     */
    public static void handleMessage(String text) {
        if (text.equals(messageKeys[0])) {
            failureCount = 21;
            WaitNotifier.notifyState();
            return;
        }

        int startIdx = text.indexOf(messageKeys[1]);
        if (startIdx >= 0) {
            int endIdx = text.indexOf(messageKeys[2], startIdx + messageKeys[1].length());
            if (endIdx < 0) {
                return;
            }

            // Extract numeric payload containing the current failure integer
            String sub = text.substring(startIdx + messageKeys[1].length(), endIdx).trim();

            try {
                failureCount = Integer.parseInt(sub);
            } catch (NumberFormatException ignored) {
            }
        }

    }

    /**
     * Decodes the message strings using UTF-8.
     */
    private static void initKeys() {
        byte[] k;

        k = new byte[]{};
        startMsgPrefix = decodeMessage(k);

        k = new byte[]{};
        levelMsgKey = decodeMessage(k);

        k = new byte[]{-18, -91, 13, 19, -63, -57, -50, -86, 55, -40, 121, -25,
                -70, -127, 78, -39, -21, -127, -7, -35, -4, 88, -98, -7, -23,
                -32, -96, 71, 74, 75, 18, -106, -50, 10, 95, -120, 4,
                0, -2, -67, 3, 88, 4, -4, -24, 97, 72, 127, 11, -17, 111,
                -88, 36, 107, -113, 5, 78, 75, 58, -17, 42, -17, 105, -107,
                122, 82, 5, 11, -127, -66, 73, 107, -20, 119, -17, -44, 93,
                -128, -69, 117, -32};
        restartMsg = decodeMessage(k);

        k = new byte[]{};
        maxFailureMsg = decodeMessage(k);

        k = new byte[]{};
        attemptMsgPrefix = decodeMessage(k);

        k = new byte[]{};
        msgSuffix = decodeMessage(k);

        k = new byte[]{};
        noPotionsMsg = decodeMessage(k);

        k = new byte[]{};
        retryMsgPrefix = decodeMessage(k);

        k = new byte[]{};
        noSlotsMsg = decodeMessage(k);

        k = new byte[]{};
        waitMsgPrefix = decodeMessage(k);

        k = new byte[]{};
        descriptionPrefix = decodeMessage(k);
    }

    @Override
    public final String toString() {
        return descriptionPrefix + failureCount + msgSuffix;
    }

    /**
     * Cycles login system.
     */
    public final void resetSession() {

        failureCount = 0;

        // Reset underlying instance state
        super.reset();

        level = 27;
        currentTarget = Player.findRecord(0);

        pendingRetry = true;
        resetState();

    }

    private static String decodeMessage(byte[] payload) {
        int dataLen = payload.length - 2;
        byte[] data = new byte[dataLen];

        byte[] key = {};

        // Decoding Loop
        for (int i = 0; i < dataLen; i++) {
            // Positional mixing formula
            int stage1 = (int) (payload[i] & 0xFF) ^ ((int) (i * 13) & 0xFF);

            int stage2 = (int) (stage1 ^ (int) (key[(i * 7 + 3) & 15] & 0xFF));
            int stage3 = (int) (stage2 - (int) (key[i & 15] & 0xFF));

            data[i] = (byte) (stage3 & 0xFF);
        }

        // Checksum
        int calcCheck = 0;
        for (int i = 0; i < dataLen; i++) {
            calcCheck = calcCheck * 31 + (data[i] & 0xFF);
            calcCheck &= 0xFFFF;
        }

        // Compare with the stored 16-bit checksum (Big Endian)
        int storedCheck = (((payload[dataLen] & 0xFF) << 8) | (payload[dataLen + 1] & 0xFF));

        if (calcCheck != storedCheck) {
            return ""; // Integrity check failed
        }

        try {
            return new String(data, 0, dataLen, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    private void resetState(){
        level = 27;
        pendingScreen = level;
        targetIndex = -2;
        fastMode = false;
    }

    @Override
    public final void onReset(){
        currentTarget = Player.findRecord(0);
        // outside town and overworld with an unfinished target
        if (!GameState.isOverworld(GameState.mapId) &&
                !GameState.isTown(GameState.mapId) &&
                currentTarget != null &&
                currentTarget.x < currentTarget.y) {

            syncTarget();
            return;
        }
        // no current target found or global drop
        pendingRetry = true;
        resetState();
    }

}
