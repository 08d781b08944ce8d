/*
 * Combat-bot action that travels to the map and zone in OptionsForm.sizeX/sizeY. Once there, it
 * sends one request and then any positive pendingAction id a single time. Reaching map 110 starts
 * a sequence kept in static flags, so it is shared by every instance. In that sequence it walks
 * onto entity 0 and sends a short-string packet carrying OptionsForm.timeout, switches to a
 * sub-sequence when map 111 appears, and clears both flags on leaving 111 or after 30 s away from
 * 110 and 111. prepareSpells clears this state.
 */
package app.game;

public final class StateTask2
extends CombatBot {
    public boolean sequenceDone;
    private long phaseStart;
    private static boolean inSequence = false;
    public int pendingAction;
    private long lastActionTime = 0;
    private static String label;
    private static boolean inSubSequence = false;
    private boolean arrived;

    @Override
    protected final void doAction() {
        // While the player is busy, combat is reset anywhere but map 111, and on 111 nothing else
        // happens.
        if (this.isLocalPlayerBusy()) {
            if (GameState4.mapId != 111) {
                this.resetCombat(true);
            } else if (OptionsForm.autoSave) {
                boolean bl = this.sequenceDone;
            }
            return;
        }
        if (inSequence || inSubSequence) {
            if (inSequence && !inSubSequence) {
                Player other;
                // Map 111 promotes the sequence to its sub-sequence; the flags clear only once the
                // player leaves 111.
                if (GameState4.mapId == 111) {
                    inSequence = true;
                    inSubSequence = true;
                } else if (GameState4.mapId == 110) {
                    if ((other = Display2.getEntity(0)) != null && Player.local().tileX == other.tileX && Player.local().tileY == other.tileY) {
                        // Sends at most once per 2000 ms after lastActionTime. Because of the 3 s
                        // sleep before the stamp, successive sends are at least 5 s apart.
                        if (System.currentTimeMillis() - this.lastActionTime >= 2000L) {
                            PacketSender.instance().sendShortStringB((short)3, String.valueOf(OptionsForm.timeout));
                            GameCanvas.clearKeyPressed();
                            GameHelper.sleepQuietly(3000L);
                            this.lastActionTime = System.currentTimeMillis();
                        }
                    } else {
                        // If entity 0 is absent, the task only sleeps; lastActionTime is refreshed
                        // either way.
                        if (other != null) {
                            Player.moveTo(other.tileX, other.tileY);
                        }
                        GameHelper.sleepQuietly(1000L);
                        this.lastActionTime = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - this.phaseStart > 30000L) {
                    inSequence = false;
                    inSubSequence = false;
                }
            } else if (inSequence && inSubSequence && GameState4.mapId != 111) {
                inSequence = false;
                inSubSequence = false;
                GameHelper.sleepQuietly(1000L);
            }
            return;
        }
        // Entering map 110 only arms the sequence and stamps its start; the work begins on the
        // next pass.
        if (GameState4.mapId == 110) {
            inSequence = true;
            inSubSequence = false;
            this.phaseStart = System.currentTimeMillis();
            return;
        }
        if (GameState4.mapId != OptionsForm.sizeX || GameState4.zoneId != OptionsForm.sizeY) {
            // Maps 111, 129 and 149 are not left with onCommand; the task sleeps and calls
            // waitForMove instead.
            if (GameState4.mapId != 111 && GameState4.mapId != 129 && GameState4.mapId != 149) {
                this.onCommand(OptionsForm.sizeX, OptionsForm.sizeY, -1, -1);
            } else {
                GameHelper.sleepQuietly(1000L);
                this.waitForMove();
            }
            return;
        }
        if (!this.arrived) {
            // The request is re-sent on every pass until WaitGate.waitMedium returns true; only
            // then is arrived set.
            Display2.sendRequest(5, 1, 0);
            if (WaitGate.waitMedium()) {
                this.arrived = true;
                GameHelper.sleepQuietly(1000L);
            }
        }
        // Setting pendingAction to -1 afterwards means each assigned id is sent once; zero or
        // negative ids are never sent.
        if (this.pendingAction > 0) {
            PacketSender.instance().sendActionId(this.pendingAction);
            this.pendingAction = -1;
        }
    }

    /**
     * Inverts the keyed byte transform and accepts the result only if its 16-bit c*31 + b checksum
     * equals the final two bytes read big-endian; otherwise, or on a decoding error, it returns an
     * empty string.
     */
    private static String decodeString(byte[] data) {
        int m = data.length - 2;
        byte[] r = new byte[m];
        byte[] k = {};
        for (int j = 0; j < m; ++j) {
            r[j] = (byte)(((data[j] & 0xFF) ^ j * 13 & 0xFF ^ k[j * 7 + 3 & 0xF] & 0xFF) - (k[j & 0xF] & 0xFF) & 0xFF);
        }
        int c = 0;
        for (int j = 0; j < m; ++j) {
            c = c * 31 + (r[j] & 0xFF) & 0xFFFF;
        }
        int stored = (data[m] & 0xFF) << 8 | data[m + 1] & 0xFF;
        if (c != stored) {
            return "";
        }
        try {
            return new String(r, 0, m, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    public final String toString() {
        return label;
    }

    static {
        StateTask2.initStrings();
    }
    private static void initStrings() {
        label = StateTask2.decodeString(new byte[]{});
    }

    @Override
    public final void prepareSpells() {
        super.prepareSpells();
        StateTask2.inSequence = false;
        StateTask2.inSubSequence = false;
        this.pendingAction = -1;
        this.sequenceDone = false;
        this.arrived = false;
    }
}
