/*
 * Drives the event of maps 110 and 111 as an AutoPlayer task, one update pass at a time. Outside
 * the sequence it first travels to the map and zone set in SettingsForm2, then opens the event
 * view until TimedWaitGate allows it. Reaching map 110 starts the sequence: the task walks onto
 * the keeper NPC and repeats the join request. Reaching map 111 starts the sub-sequence, which
 * ends once the player leaves that map. The two static flags hold the phase across passes and
 * instances, and beginRound clears them together with the instance's arrived flag.
 */
package game.core;

/**
 * Joins the event of maps 110/111: waits at the map and zone set in SettingsForm2 (valueA, valueB)
 * with the event view open; once moved to map 110 it walks to the event keeper and keeps sending the
 * join request (SettingsForm2.delayValue) until map 111 is reached, then waits there until it is
 * sent back.
 */
public final class SessionTask extends AutoPlayer {
    /**
     * Set only when map 110 is first seen; the 30 s give-up check counts from it.
     */
    private long phaseStart;
    /**
     * Static, so every instance shares the phase; beginRound is what clears it.
     */
    private static boolean inSequence = false;
    private long lastActionTime = 0L;
    private static String label;
    private static boolean inSubSequence = false;
    /**
     * Set once the event view has been opened and the gate passed; it stays set until beginRound.
     */
    private boolean arrived;

    static {
        initStrings();
    }

    private static void initStrings() {
        label = decodeString(new byte[0]);
    }

    @Override
    protected final void update() {
        if (isSelfDead()) {
            // On map 111 a dead player is left as is, since being sent back ends the sequence
            // anyway.
            if (Settings2.mapId != 111) {
                this.resetState(true);
            }
            return;
        }
        if (inSequence || inSubSequence) {
            // Sequence started but not yet on map 111: either still on map 110 approaching the
            // keeper, or on some other map.
            if (inSequence && !inSubSequence) {
                Player keeper;
                if (Settings2.mapId == 111) {
                    inSequence = true;
                    inSubSequence = true;
                } else if (Settings2.mapId == 110) {
                    // The request is only sent when standing exactly on the keeper's coordinates;
                    // any offset makes the task walk again.
                    if ((keeper = AbilityTable.findNpc(0)) != null && Player.getLocal().posX == keeper.posX && Player.getLocal().posY == keeper.posY) {
                        if (System.currentTimeMillis() - this.lastActionTime >= 2000L) {
                            ServerPacketSender.getInstance().sendShortStringB((short) 3, String.valueOf(SettingsForm2.delayValue));
                            GameScreen.clearKeyDown();
                            // Because lastActionTime is taken after this 3000 ms sleep and the
                            // next send needs 2000 ms more, consecutive requests are at least 5 s
                            // apart.
                            GameController.sleepMillis(3000L);
                            this.lastActionTime = System.currentTimeMillis();
                        }
                    } else {
                        if (keeper != null) {
                            Player.moveTo(keeper.posX, keeper.posY);
                        }
                        GameController.sleepMillis(1000L);
                        // Walking also restarts the 2 s wait, so the first request comes at least
                        // 2 s after the last walk step.
                        this.lastActionTime = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - this.phaseStart > 30000L) {
                    // Neither on 110 nor 111 for over 30 s: the sequence is dropped and the next
                    // pass travels to the set spot again.
                    inSequence = false;
                    inSubSequence = false;
                }
            } else if (inSequence && inSubSequence && Settings2.mapId != 111) {
                inSequence = false;
                inSubSequence = false;
                GameController.sleepMillis(1000L);
            }
            return;
        }
        if (Settings2.mapId == 110) {
            inSequence = true;
            inSubSequence = false;
            this.phaseStart = System.currentTimeMillis();
            return;
        }
        if (Settings2.mapId != SettingsForm2.valueA || Settings2.zoneId != SettingsForm2.valueB) {
            // On maps 111, 129 or 149 no travel is started; recoverPosition is called after a 1 s
            // pause instead.
            if (Settings2.mapId != 111 && Settings2.mapId != 129 && Settings2.mapId != 149) {
                this.handleCommand(SettingsForm2.valueA, SettingsForm2.valueB, -1, -1);
            } else {
                GameController.sleepMillis(1000L);
                recoverPosition();
            }
            return;
        }
        if (!this.arrived) {
            AbilityTable.setView(5, 1, 0);
            if (TimedWaitGate.awaitFiveSeconds()) {
                this.arrived = true;
                GameController.sleepMillis(1000L);
            }
        }
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final void beginRound() {
        super.beginRound();
        inSequence = false;
        inSubSequence = false;
        this.arrived = false;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[] {};
        if (key.length == 0) return "";
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (((data[i] & 0xFF) ^ (i * 13 & 0xFF) ^ (key[i * 7 + 3 & 0xF] & 0xFF)) - (key[i & 0xF] & 0xFF) & 0xFF);
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = sum * 31 + (out[i] & 0xFF) & 0xFFFF;
        }
        if (sum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        }
        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
