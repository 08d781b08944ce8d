/*
 * Runs a repeating cycle around entry 0 from Player.findEntry: from a safe map it opens view 25 to
 * start, finish or retry, travels to the entry's level and fights there with performAction until
 * the entry's rowIndex reaches colIndex. The pending flag first sends the bot back toward a safe
 * map, via restart from a town or recoverPosition elsewhere, and handlePending clears it once a
 * safe map is reached. The static round counter is set by parseRound from text lines, and update
 * stops the run once it passes 20. reset and onReset decide whether a run begins by returning or
 * by resuming travel to the entry's level.
 */
package game.core;

public final class RoundRunner extends AutoPlayer {
    /**
     * Destination that restart and clearState use when returning; reset and clearState put it back
     * to 27.
     */
    private int menuIndex = 27;
    private static String doneMarker;
    private static String roundPrefix;
    private static String roundEndMarker;
    private static String tooManyRoundsMessage;
    private static String startMessage;
    private static String finishMessage;
    /**
     * Filled by initMarkers; parseRound reads index 0 as the finish line and indexes 1 and 2 as
     * the delimiters around the round number.
     */
    private static String[] markers;
    private static String retryMessage;
    private static String messageSuffix;
    private static String noItemsMessage;
    private static String lowStockMessage;
    private static String summaryPrefix;
    private EntryData target;
    /**
     * Set when the bot must get back to a safe map before anything else; handlePending clears it
     * there.
     */
    private boolean pending;
    public static boolean paused4;
    /**
     * Static, so every instance shares one counter; reset sets it to 0 and the finish marker sets
     * it to 21.
     */
    private static int round;

    static {
        initStrings();
        // Must run after initStrings, because the array takes the string references as they are at
        // that moment and would otherwise hold nulls.
        initMarkers();
    }

    private void restart() {
        this.clearState();
        this.handleCommand(this.menuIndex, -2, -1, -1);
    }

    private static void initMarkers() {
        markers = new String[]{doneMarker, roundPrefix, roundEndMarker};
    }

    private void prepareTarget() {
        if (this.target != null) {
            // Points the travel state at the entry's level, with paused set when Settings2 marks
            // that level as special.
            this.lastType = this.target.level;
            this.currentSlot = -2;
            this.paused = Settings2.isSpecialMap(this.target.level);
        }
    }

    private void pickNextTarget() {
        // An active skill of a type other than 2 or 4 is kept; otherwise the first non-null skill
        // in the local player's list becomes active on both AutoPlayer and the player, and its id
        // is sent.
        if (AutoPlayer.activeSkill != null && AutoPlayer.activeSkill.stage.skillType != 2 && AutoPlayer.activeSkill.stage.skillType != 4) {
            return;
        }

        Player player = Player.getLocal();
        for (int i = 0; i < player.skills.size(); ++i) {
            Cooldown skill;
            if ((skill = (Cooldown) player.skills.elementAt(i)) != null) {
                AutoPlayer.activeSkill = skill;
                player.activeCooldown = skill;
                ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                return;
            }
        }
    }

    public final void markPending() {
        this.pending = true;
        this.clearState();
    }

    @Override
    public final void update() {
        // A finish marker forces round to 21, so this branch ends the run, as does any parsed
        // round above 20.
        if (round > 20) {
            AutoBot.log(tooManyRoundsMessage);
            AutoBot.popScreen();
        } else if (this.isDead(Player.getLocal())) {
            this.resetState(false);
        } else {
            this.target = Player.findEntry(0);
            // A true result means this tick was spent heading back, so the rest of update is
            // skipped.
            if (!this.handlePending()) {
                // A finished entry (rowIndex at or above colIndex) away from a safe map only sets
                // pending; the walk back starts on the next update.
                if (this.target != null && this.target.rowIndex >= this.target.colIndex && !Settings2.isSafeMap(Settings2.mapId)) {
                    this.pending = true;
                } else {
                    if (Settings2.isSafeMap(Settings2.mapId)) {
                        // With no entry yet it opens view 25 with option 0, blocks in
                        // awaitMediumWait, which parseRound releases on the finish marker, then
                        // reads the entry again.
                        if (this.target == null) {
                            AutoBot.log((new StringBuilder(startMessage)).append(round + 1).append(messageSuffix).toString());
                            AbilityTable.setView(25, 1, 0);
                            WaitGate.awaitMediumWait();
                            this.target = Player.findEntry(0);
                        } else if (this.target.rowIndex >= this.target.colIndex) {
                            // Finishing needs at least one free slot; with none it logs and
                            // returns, trying again on a later update.
                            if (AutoBot.countEmptyInventorySlots() <= 0) {
                                AutoBot.log(noItemsMessage);
                                return;
                            }

                            AutoBot.log((new StringBuilder(finishMessage)).append(round).append(messageSuffix).toString());
                            AbilityTable.setView(25, 1, 2);
                            GameController.sleepMillis(1000L);
                            // After finishing, fewer than 6 free slots stops the run; otherwise
                            // the entry is dropped and pending set so the next cycle starts.
                            if (AutoBot.countEmptyInventorySlots() < 6) {
                                AutoBot.log(lowStockMessage);
                                AutoBot.popScreen();
                                return;
                            }

                            this.target = null;
                            this.pending = true;
                            this.clearState();
                        } else {
                            AutoBot.log((new StringBuilder(retryMessage)).append(round).append(messageSuffix).toString());
                            AbilityTable.setView(25, 1, 3);
                            this.prepareTarget();
                            Settings2.resetMap();

                            // Wait up to 4 seconds for the target level to load.
                            for (int i = 0; this.target != null && i < 40 && Settings2.mapId != this.target.level; ++i) {
                                GameController.sleepMillis(100L);
                            }

                            // If 40 polls of 100 ms pass without the level loading, handleCommand
                            // is asked to go there directly.
                            if (this.target != null && Settings2.mapId != this.target.level) {
                                this.handleCommand(this.target.level, -2, -1, -1);
                            }
                        }
                    } else if (this.target != null && Settings2.mapId == this.target.level) {
                        // On the entry's level a finished entry triggers the return; otherwise a
                        // skill is chosen and performAction runs with the entry's count and mode
                        // 3.
                        if (this.target.rowIndex >= this.target.colIndex) {
                            this.pending = true;
                            this.clearState();
                        } else {
                            this.pickNextTarget();
                            this.performAction(this.target.count, 3);
                        }
                    } else if (this.target != null) {
                        // Entry known but the bot is on another non-safe map, so travel to its
                        // level is set up again.
                        this.prepareTarget();
                        this.handleCommand(this.target.level, -2, -1, -1);
                    } else {
                        // No entry while away from a safe map: mark pending and head back via menu
                        // 27.
                        this.pending = true;
                        this.restart();
                    }

                }
            }
        }
    }

    private boolean handlePending() {
        if (!this.pending) {
            return false;
        } else if (Settings2.isSafeMap(Settings2.mapId)) {
            // Reaching a safe map clears pending and returns false, so update carries on normally
            // in the same tick.
            this.pending = false;
            return false;
        } else if (Settings2.isTownMap(Settings2.mapId)) {
            this.restart();
            return true;
        } else {
            // Neither safe nor town: recover position and pause 500 ms before checking again.
            this.recoverPosition();
            GameController.sleepMillis(500L);
            return true;
        }
    }

    public static void parseRound(String line) {
        // The exact finish line pushes round past the 20 limit and wakes any thread waiting in
        // awaitMediumWait.
        if (line.equals(markers[0])) {
            round = 21;
            WaitGate.releaseMediumWait();
        } else {
            int idx;
            if ((idx = line.indexOf(markers[1])) >= 0) {
                // The end marker is searched only after the prefix; with prefix P and end marker
                // E, the line "x P 7 E" yields " 7 ", trimmed to 7, while a missing end marker or
                // a non-number leaves round unchanged.
                int end = line.indexOf(markers[2], idx + markers[1].length());
                if (end < 0) {
                    return;
                }
                String numStr = line.substring(idx + markers[1].length(), end).trim();

                try {
                    round = Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                }
            }

        }
    }

    private static void initStrings() {
        doneMarker = decodeString(new byte[]{});
        roundPrefix = decodeString(new byte[]{});
        byte[] encoded = new byte[]{-18, -91, 13, 19, -63, -57, -50, -86, 55, -40, 121, -25, -70, -127, 78, -39, -21, -127, -7, -35, -4, 88, -98, -7, -23, -32, -96, 71, 74, 75, 18, -106, -50, 10, 95, -120, 4, 0, -2, -67, 3, 88, 4, -4, -24, 97, 72, 127, 11, -17, 111, -88, 36, 107, -113, 5, 78, 75, 58, -17, 42, -17, 105, -107, 122, 82, 5, 11, -127, -66, 73, 107, -20, 119, -17, -44, 93, -128, -69, 117, -32};
        roundEndMarker = decodeString(encoded);
        tooManyRoundsMessage = decodeString(new byte[]{});
        startMessage = decodeString(new byte[]{});
        messageSuffix = decodeString(new byte[]{});
        noItemsMessage = decodeString(new byte[]{});
        finishMessage = decodeString(new byte[]{});
        lowStockMessage = decodeString(new byte[]{});
        retryMessage = decodeString(new byte[]{});
        summaryPrefix = decodeString(new byte[]{});
    }

    @Override
    public final String toString() {
        // Reports the current round between the decoded prefix and suffix.
        return (new StringBuilder(summaryPrefix)).append(round).append(messageSuffix).toString();
    }

    public final void reset() {
        // Starts a fresh run; pending is set so the first update makes sure the bot is on a safe
        // map before opening view 25.
        round = 0;
        super.beginRound();
        this.menuIndex = 27;
        this.target = Player.findEntry(0);
        this.pending = true;
        this.clearState();
    }

    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte[] enc) {
        // Same scheme as the other decoders: two trailing checksum bytes, a position-keyed XOR and
        // subtraction per byte, then a 16-bit times-31 hash check.
        if (enc.length < 2) return "";
        int len = enc.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[]{};
        if (key.length == 0) return "";

        int i;
        for (i = 0; i < len; ++i) {
            out[i] = (byte) ((enc[i] & 255 ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255) - (key[i & 15] & 255) & 255);
        }

        int checksum = 0;
        for (i = 0; i < len; ++i) {
            checksum = checksum * 31 + (out[i] & 255) & '\uffff';
        }

        if (checksum != ((enc[len] & 255) << 8 | enc[len + 1] & 255)) {
            return "";
        } else {
            try {
                return new String(out, 0, len, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    private void clearState() {
        // lastType is set after menuIndex so both hold 27, the return destination.
        this.menuIndex = 27;
        this.lastType = this.menuIndex;
        this.currentSlot = -2;
        this.paused = false;
    }

    @Override
    public final void onReset() {
        this.target = Player.findEntry(0);
        // In a town or safe map, with no entry or with a finished one, the run begins by
        // returning; otherwise it resumes travel to the entry's level.
        if (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId) || this.target == null || this.target.rowIndex >= this.target.colIndex) {
            this.pending = true;
            this.clearState();
        } else {
            this.prepareTarget();
        }
    }
}
