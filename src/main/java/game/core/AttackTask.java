/*
 * Runs one automated party-support step per update call. configure stores the target map, zone and
 * mode flags in AutoPlayer fields that update reads on every call. On the target map and zone,
 * update first tries to revive a fallen party member, then to cast a ready skill at the first
 * party member, walking to the target and back for either. Off target, travel is handed to
 * handleCommand.
 */
package game.core;

public final class AttackTask extends AutoPlayer {
    /**
     * Time of the last revive actually sent; starting at 0 lets the first revive attempt pass the
     * 3000 ms check.
     */
    private long lastAttackTime = 0;
    private boolean attackMode;

    private boolean holdPosition;
    static {
        initStrings();
    }

    private static void initStrings() {
        labelHoldAttack = decodeString19(new byte[] {});
        labelAttack = decodeString19(new byte[] {});
        labelIdle = decodeString19(new byte[] {});
    }

    /** Resets the task and sets the target map, zone and mode flags. */
    public final void configure(int map, int zone, boolean holdMode, boolean attackFlag) {
        super.beginRound();

        this.lastType = map;
        this.currentSlot = zone;
        // A special map makes update accept any zone on it, not only currentSlot.
        this.paused = Settings2.isSpecialMap(map);
        this.holdPosition = holdMode;
        this.attackMode = attackFlag;
        this.partyMode = true;
    }

    /** Revives a fallen party member or casts a ready ability at the first party member's position. */
    @Override
    public final void update() {
        if (isDead(Player.getLocal())) {
            resetState(true);
            return;
        } else if (this.lastType == Settings2.mapId && (this.paused || this.currentSlot == Settings2.zoneId)) {
            AutoBot.sendPeriodicUpdate();

            Player localPlayer = Player.getLocal();
            int i;
            if (this.attackMode && AbilityTable.partyMembers.size() > 1
                    && localPlayer.jobInfo.jobId == 6) {
                for (i = 0; i < localPlayer.skills.size(); ++i) {
                    Cooldown cooldown;
                    if ((cooldown = (Cooldown) localPlayer.skills.elementAt(i)) != null
                            && cooldown.stage.skillType == 4) {
                        int j;
                        Peer memberInfo;

                        // Revives are spaced by more than 3000 ms: last at 10000 and now 12500
                        // gives 2500, so this call skips reviving.
                        if (System.currentTimeMillis() - this.lastAttackTime > 3000L) {
                            for (j = 0; j < AbilityTable.partyMembers.size(); ++j) {
                                // Takes the first member other than the local player whose player
                                // object is known and whose hp is 0 or less.
                                if ((memberInfo = (Peer) AbilityTable.partyMembers
                                        .elementAt(j)).playerId != localPlayer.playerId
                                        && memberInfo.player != null
                                        && memberInfo.player.hp <= 0) {
                                    int posX = localPlayer.posX;
                                    int posY = localPlayer.posY;
                                    Player p = memberInfo.player;
                                    Player.moveTo(p.posX, p.posY);
                                    GameController.sleepMillis(500L);
                                    // Rechecked after walking and waiting 500 ms; if the member is
                                    // no longer dead, nothing is sent and lastAttackTime is left
                                    // unchanged, yet the player still walks back and the call
                                    // ends.
                                    if (isDead(p)) {
                                        this.lastAttackTime = System.currentTimeMillis();
                                        ServerPacketSender.getInstance().sendIntW(memberInfo.playerId);
                                        cooldown.startTimeMs = System.currentTimeMillis();
                                        cooldown.flashing = true;
                                        localPlayer.useAction(
                                                AbilityTable.actionCodes[cooldown.stage.skillId],
                                                0);
                                        GameController.sleepMillis(1000L);
                                    }

                                    Player.moveTo(posX, posY);

                                    return;
                                }
                            }
                        }
                        // Only the first type-4 skill is tried; with no fallen member or a blocked
                        // throttle, control falls through to the cast path.
                        break;
                    }
                }
            }

            // An empty party gives null, which disables the cast path.
            Player member = AbilityTable.partyMembers.size() > 0
                    ? ((Peer) AbilityTable.partyMembers.firstElement()).player
                    : null;
            if (this.holdPosition && this.hasOtherPlayerNearby() && member != null
                    && localPlayer.jobInfo.jobId == 6) {
                for (i = 0; i < localPlayer.skills.size(); ++i) {
                    Cooldown ownCd;
                    // Uses the first type-2 skill not cooling down whose id lies outside 67 to 72:
                    // id 66 qualifies, id 70 does not.
                    if ((ownCd = (Cooldown) localPlayer.skills.elementAt(i)) != null
                            && !ownCd.isRunning() && ownCd.stage.skillType == 2
                            && (ownCd.stage.skillId < 67 || ownCd.stage.skillId > 72)) {
                        long now = System.currentTimeMillis();

                        for (int s = 0; s < member.skills.size(); ++s) {
                            member.skills.elementAt(s);
                        }

                        int px = localPlayer.posX;
                        int py = localPlayer.posY;
                        Player.moveTo(member.posX, member.posY);
                        GameController.sleepMillis(200L);
                        // The move is sent twice, 200 ms apart, before the skill packet.
                        Player.moveTo(member.posX, member.posY);
                        ServerPacketSender.getInstance().sendShortE(ownCd.stage.skillId);
                        ServerPacketSender.getInstance().sendSelectedItem();
                        ownCd.startTimeMs = System.currentTimeMillis();
                        ownCd.flashing = true;
                        localPlayer.useAction(
                                AbilityTable.actionCodes[ownCd.stage.skillId],
                                0);
                        GameController.sleepMillis(1500L);
                        Player.moveTo(px, py);
                        return;
                    }
                }
            }

            return;
        }

        // Off the target map or zone, handleCommand travels to lastType and currentSlot with -1
        // for both coordinates.
        this.handleCommand(this.lastType, this.currentSlot, -1, -1);
    }

    /**
     * All bytes but the last two are unscrambled with the 16-byte key k. The last two form a
     * big-endian checksum that must equal a 16-bit rolling hash (h*31 + b) of the result, or an
     * empty string is returned, as it is for arrays under two bytes.
     */
    private static String decodeString19(byte[] data) {
        if (data.length < 2) return "";
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] k = new byte[16];
        k[0] = -48;
        k[1] = 42;
        k[3] = -95;
        k[4] = -103;
        k[5] = 101;
        k[6] = 54;
        k[7] = -108;
        k[8] = 38;
        k[9] = -27;
        k[10] = -81;
        k[11] = -93;
        k[12] = -25;
        k[13] = -84;
        k[14] = -43;
        k[15] = 88;
        for (int i = 0; i < len; i++) {
            int idx = (i * 13) & 0xFF;
            int kv = k[(i * 7 + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((((data[i] & 0xFF) ^ idx ^ kv) - (k[i & 0xF] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash = (hash * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }
        // Trailing bytes 0x12 and 0x34 give checksum 0x1234, or 4660.
        int checksum = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (hash != checksum) return "";
        try {
            return new String(decoded, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Returns the label matching the configured mode flags. */
    @Override
    public final String toString() {
        // Hold without attack falls to labelIdle, the same as neither flag.
        if (this.holdPosition && this.attackMode) {
            return labelHoldAttack;
        } else {
            return this.attackMode ? labelAttack : labelIdle;
        }
    }

    /** Returns true when party mode is on and the first party member is not the local player. */
    public boolean hasOtherPlayerNearby() {
        // No distance is measured; only the first member's id is compared with the local player's.
        return this.partyMode && AbilityTable.partyMembers.size() > 0
                && ((Peer) AbilityTable.partyMembers.firstElement()).playerId != Player.getLocal().playerId;
    }

    // Decoded at runtime for obfuscation
    private static String labelAttack;
    private static String labelHoldAttack;
    private static String labelIdle;
}
