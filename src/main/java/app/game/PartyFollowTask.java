package app.game;

/**
 * Waits in the configured room until the configured player is present,
 * sends the requests on maps 110 and 111, and then fights that player.
 */
public final class PartyFollowTask extends CombatBot {

    /** Set once map 110 has been reached. */
    private static boolean inPhase = false;

    /** Set once map 111 has been reached after map 110. */
    private static boolean inSubPhase = false;

    /** Timestamp when map 110 was reached. */
    private long phaseStartTime;

    /** Timestamp of last call attempt. */
    private long lastCallTime = 0;

    /** Timestamp of the last request naming the configured player. */
    private long lastAlertTime;

    /** Timestamp of last movement command. */
    private long lastRouteMove;

    /** Timestamp when current phase started. */
    private long lastPhaseStart;

    /** Display label of this task. */
    private static String label;

    static {
        initLabel();
    }

    /** Return the display label of this task. */
    @Override
    public final String toString() {
        return label;
    }

    /** Also resets the phase flags. */
    @Override
    public final void prepareSpells() {
        super.prepareSpells();
        inPhase = false;
        inSubPhase = false;
    }

    /** Decode the encrypted label string. */
    private static void initLabel() {
        label = decodeString(new byte[]{});
    }

    /** Main per-tick action handler. */
    @Override
    protected final void doAction() {
        if (isLocalPlayerBusy()) {
            if (Board.mapId != 111) {
                resetCombat(true);
            }
            return;
        }

        // Phase: idle, waiting for map 110
        if (!inPhase && !inSubPhase) {
            if (Board.mapId == 110) {
                inPhase = true;
                inSubPhase = false;
                phaseStartTime = System.currentTimeMillis();
                return;
            }

            // Waiting in the configured room
            if (Board.mapId == OptionsForm.sizeX
                    && Board.zoneId == OptionsForm.sizeY) {
                Player leader = Display2.playerAt(0);
                if (leader != null
                        && Player.local().posX == leader.posX
                        && Player.local().posY == leader.posY) {
                    boolean found = false;
                    for (int i = 0; i < Display2.roomPlayers.size(); i++) {
                        Player p = (Player) Display2.roomPlayers.elementAt(i);
                        if (OptionsForm.playerName.equals(p.name)) {
                            found = true;
                            break;
                        }
                    }
                    // Send the request with cooldown
                    if (found && System.currentTimeMillis() - lastAlertTime >= 5000) {
                        PacketSender.instance().sendShortStringB((short) 2, OptionsForm.playerName);
                        GameCanvas.clearKeyPressed();
                        lastAlertTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
                // Not on the same spot — move there
                if (leader != null) {
                    Player.moveTo(leader.posX, leader.posY);
                }
                GameHelper.sleepQuietly(1000L);
                return;
            }

            // Elsewhere — wait on maps 111, 129 and 149, otherwise navigate to the configured room
            if (Board.mapId == 111 || Board.mapId == 129
                    || Board.mapId == 149) {
                GameHelper.sleepQuietly(1000L);
                CombatBot.waitForMove();
                return;
            }
            onCommand(OptionsForm.sizeX,
                    OptionsForm.sizeY, -1, -1);
            return;
        }

        // Phase: map 110 reached, waiting for map 111
        if (inPhase && !inSubPhase) {
            if (Board.mapId == 111) {
                inPhase = true;
                inSubPhase = true;
                lastPhaseStart = System.currentTimeMillis();
                return;
            }

            // Still on map 110 — send call command
            if (Board.mapId == 110) {
                Player leader = Display2.playerAt(0);
                if (leader != null
                        && Player.local().posX == leader.posX
                        && Player.local().posY == leader.posY) {
                    if (System.currentTimeMillis() - lastCallTime >= 3000) {
                        PacketSender.instance().sendShortStringB(
                                (short) 3, String.valueOf(OptionsForm.timeout));
                        GameCanvas.clearKeyPressed();
                        GameHelper.sleepQuietly(3000L);
                        lastCallTime = System.currentTimeMillis();
                    }
                    return;
                }
                // Not on the same spot — move there
                if (leader != null) {
                    Player.moveTo(leader.posX, leader.posY);
                }
                GameHelper.sleepQuietly(1000L);
                lastCallTime = System.currentTimeMillis();
                return;
            }

            // Timeout: 30 seconds without reaching map 111 — reset
            if (System.currentTimeMillis() - phaseStartTime > 30000) {
                inPhase = false;
                inSubPhase = false;
            }
            return;
        }

        // Phase: on map 111
        if (inPhase && inSubPhase) {
            // Left map 111 — cancel
            if (Board.mapId != 111) {
                inPhase = false;
                inSubPhase = false;
                lastPhaseStart = System.currentTimeMillis();
                GameHelper.sleepQuietly(2000L);
                return;
            }

            // 59 seconds have passed — combat window
            if (System.currentTimeMillis() - lastPhaseStart >= 59000) {
                Player me = null;
                for (int i = 0; i < Display2.roomPlayers.size(); i++) {
                    Player p = (Player) Display2.roomPlayers.elementAt(i);
                    if (p.name.equals(OptionsForm.playerName)) {
                        me = p;
                        break;
                    }
                }

                // Player not yet visible in room list
                if (me == null) {
                    // Stuck for 5 minutes — reset
                    if (System.currentTimeMillis() - lastPhaseStart > 300000) {
                        inPhase = false;
                        inSubPhase = false;
                        lastPhaseStart = System.currentTimeMillis();
                        GameHelper.sleepQuietly(2000L);
                    }
                    return;
                }

                // Engage combat
                if (CombatBot.currentTarget != null && me.hp > 0) {
                    Effect2 effect = CombatBot.currentTarget;
                    Player leader = Player.local();
                    RoomInfo room = effect.room;

                    if (room.targetType == 2) {
                        PacketSender.instance().sendShortC(room.skillId);
                        PacketSender.instance().sendSelectedAD();
                    } else {
                        // Move toward the player if out of range
                        if (room.targetType == 1 || room.targetType == 3) {
                            if ((MathUtil.absValue(leader.posX - me.posX) > effect.sourceY + 30
                                    || MathUtil.absValue(leader.posY - me.posY) > effect.baseHeight + 30)
                                    && System.currentTimeMillis() - lastRouteMove > 1500) {
                                holdAt(me, 50L);
                                lastRouteMove = System.currentTimeMillis();
                            }
                        }
                        selectedTargets.removeAllElements();
                        secondaryTargets.removeAllElements();
                        secondaryTargets.addElement(me);
                        PacketSender.instance().sendShortC(room.skillId);
                        PacketSender.instance().sendItemLists(
                                selectedTargets, secondaryTargets, 2);
                    }

                    // Cooldown elapsed — mark the skill as used
                    if (System.currentTimeMillis() - effect.startTime >= effect.duration + 50) {
                        effect.startTime = System.currentTimeMillis();
                        effect.blinking = true;
                        if (!GameLoop.enabledFlag) {
                            leader.playEffect(Display2.skillEffects[room.skillId], 0);
                        }
                    }
                    lastAttackTime = System.currentTimeMillis();
                }
                return;
            }
        }
    }

    /** Decrypt an XOR-obfuscated string. */
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] buf = new byte[len];
        byte[] key = new byte[]{};
        for (int i = 0; i < len; i++) {
            int v = (((data[i] & 0xFF) ^ ((i * 13) & 0xFF)) ^ (key[((i * 7) + 3) & 15] & 0xFF)) & 0xFF;
            v -= key[i & 15] & 0xFF;
            buf[i] = (byte) (v & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < len; i++) {
            checksum = (checksum * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        int stored = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (checksum != stored) {
            return "";
        }
        String s;
        try {
            s = new String(buf, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
        return s;
    }
}
