/*
 * Runs a phased loop held in the static active and waiting flags, which every instance shares and
 * beginRound clears. With both flags off, the bot goes to the map and zone chosen in
 * SettingsForm2, stands on NPC 0 and, while the configured player is in view, sends a type-2
 * request naming them; reaching map 110 starts the first phase. On map 110 it stands on NPC 0 and
 * sends a type-3 request carrying the configured delay. Arriving on map 111 starts the second
 * phase, where after 59 seconds it keeps casting the active skill at the named player until the
 * map changes.
 */
package game.core;

public final class RetryStateMachine extends AutoPlayer {
    /**
     * Time the map 111 phase began; the 59000 ms wait and the 300000 ms give-up are both measured
     * from it, and it is stamped again whenever that phase ends.
     */
    private long stageStart;
    /**
     * Limits re-approaching the target during the attack phase to once per 1500 ms.
     */
    private long lastMoveTime;
    /**
     * Keeps the type-2 request at least 5000 ms apart.
     */
    private long lastRequestTime;
    /**
     * Keeps the type-3 request on map 110 at least 3000 ms apart; it is also stamped after each
     * one-second walk step, so the first request comes 3 s after reaching the NPC.
     */
    private long lastCallTime = 0L;
    private static String text;
    private static boolean waiting;
    /**
     * Set on entering the map 110 phase; being on neither 110 nor 111 for more than 30000 ms after
     * it drops back to the idle phase.
     */
    private long phaseStartTime;
    /**
     * With waiting, encodes the phase: both false is idle, active alone is the map 110 phase, both
     * true is the map 111 phase.
     */
    private static boolean active;

    static {
        // Runs before the flags are set so text is ready before any toString call.
        initStrings();
        active = false;
        waiting = false;
    }

    @Override
    public final void beginRound() {
        // Clearing both flags after the superclass setup makes every round start from the idle
        // phase.
        super.beginRound();
        active = false;
        waiting = false;
    }

    @Override
    public final String toString() {
        return text;
    }

    private static void initStrings() {
        text = decodeString(new byte[]{});
    }

    @Override
    protected final void update() {
        // On map 111 the death reset is skipped, so the flags survive and the attack phase
        // resumes.
        if (isSelfDead()) {
            if (Settings2.mapId != 111) {
                this.resetState(true);
            }
        } else if (active || waiting) {
            if (active && !waiting) {
                // Reaching map 111 enters the second phase and starts its clock.
                if (Settings2.mapId == 111) {
                    active = true;
                    waiting = true;
                    this.stageStart = System.currentTimeMillis();
                } else if (Settings2.mapId == 110) {
                    Player player;
                    // Acts only when standing exactly on NPC 0's coordinates; otherwise it walks
                    // there below.
                    if ((player = AbilityTable.findNpc(0)) != null && Player.getLocal().posX == player.posX && Player.getLocal().posY == player.posY) {
                        if (System.currentTimeMillis() - this.lastCallTime >= 3000L) {
                            ServerPacketSender.getInstance().sendShortStringB((short) 3, String.valueOf(SettingsForm2.delayValue));
                            GameScreen.clearKeyDown();
                            // The 3 s sleep comes on top of the 3000 ms gap checked above.
                            GameController.sleepMillis(3000L);
                            this.lastCallTime = System.currentTimeMillis();
                        }

                        return;
                    }

                    if (player != null) {
                        Player.moveTo(player.posX, player.posY);
                    }

                    GameController.sleepMillis(1000L);
                    this.lastCallTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - this.phaseStartTime > 30000L) {
                    active = false;
                    waiting = false;
                }
            } else if (active && waiting) {
                // Leaving map 111 ends the second phase and returns to idle after a 2 s pause.
                if (Settings2.mapId != 111) {
                    active = false;
                    waiting = false;
                    this.stageStart = System.currentTimeMillis();
                    GameController.sleepMillis(2000L);
                } else if (System.currentTimeMillis() - this.stageStart >= 59000L) {
                    Player target = null;

                    // Takes the first visible player whose name equals the configured one.
                    for (int i = 0; i < AbilityTable.players.size(); ++i) {
                        Player player;
                        if ((player = (Player) AbilityTable.players.elementAt(i)).name.equals(SettingsForm2.textValue)) {
                            target = player;
                            break;
                        }
                    }

                    if (target == null) {
                        // Until 300000 ms have passed since stageStart a missing target just ends
                        // the tick, so the search repeats on the next update.
                        if (System.currentTimeMillis() - this.stageStart > 300000L) {
                            active = false;
                            waiting = false;
                            this.stageStart = System.currentTimeMillis();
                            GameController.sleepMillis(2000L);
                        }

                        return;
                    }

                    if (AutoPlayer.activeSkill != null && target.hp > 0) {
                        Cooldown skill = AutoPlayer.activeSkill;
                        Player self = Player.getLocal();
                        // Type 2 skills are sent with the selected item and need no target list or
                        // approach.
                        if (skill.stage.skillType == 2) {
                            ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                            ServerPacketSender.getInstance().sendSelectedItem();
                        } else {
                            // Types 1 and 3 move closer when the target is more than 30 beyond the
                            // skill's base size on either axis, e.g. baseWidth 40 moves once the x
                            // gap exceeds 70, at most once per 1500 ms.
                            if ((skill.stage.skillType == 1 || skill.stage.skillType == 3) && (MathUtil.abs(self.posX - target.posX) > skill.baseWidth + 30 || MathUtil.abs(self.posY - target.posY) > skill.baseHeight + 30) && System.currentTimeMillis() - this.lastMoveTime > 1500L) {
                                this.setTargetWithDelay(target, 50L);
                                this.lastMoveTime = System.currentTimeMillis();
                            }

                            // The shared selection lists are rebuilt so the assignment sent with
                            // code 2 names only this target.
                            AutoPlayer.selectedBlocks.removeAllElements();
                            AutoPlayer.selectedPlayers.removeAllElements();
                            AutoPlayer.selectedPlayers.addElement(target);
                            ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                            ServerPacketSender.getInstance().sendItemAssignment(AutoPlayer.selectedBlocks, AutoPlayer.selectedPlayers, 2);
                        }

                        // Restarts the cooldown once its duration plus a 50 ms margin has passed,
                        // e.g. duration 1000 fires 1050 ms after startTimeMs; the local action is
                        // played only while autoGather is off.
                        if (System.currentTimeMillis() - skill.startTimeMs >= skill.durationMs + 50L) {
                            skill.startTimeMs = System.currentTimeMillis();
                            skill.flashing = true;
                            if (!AutoBot.autoGather) {
                                self.useAction(AbilityTable.actionCodes[skill.stage.skillId], 0);
                            }
                        }

                        this.lastActionTime = System.currentTimeMillis();
                    }
                }
            }
        } else if (Settings2.mapId == 110) {
            active = true;
            waiting = false;
            this.phaseStartTime = System.currentTimeMillis();
        } else if (Settings2.mapId == SettingsForm2.valueA && Settings2.zoneId == SettingsForm2.valueB) {
            Player player;
            if ((player = AbilityTable.findNpc(0)) != null && Player.getLocal().posX == player.posX && Player.getLocal().posY == player.posY) {
                for (int i = 0; i < AbilityTable.players.size(); ++i) {
                    Player other = (Player) AbilityTable.players.elementAt(i);
                    // Sends the request at most every 5000 ms and only while the configured player
                    // is in the visible list.
                    if (SettingsForm2.textValue.equals(other.name) && System.currentTimeMillis() - this.lastRequestTime >= 5000L) {
                        ServerPacketSender.getInstance().sendShortStringB((short) 2, SettingsForm2.textValue);
                        GameScreen.clearKeyDown();
                        this.lastRequestTime = System.currentTimeMillis();
                        return;
                    }
                }
            } else {
                if (player != null) {
                    Player.moveTo(player.posX, player.posY);
                }

                GameController.sleepMillis(1000L);
            }
        } else if (Settings2.mapId != 111 && Settings2.mapId != 129 && Settings2.mapId != 149) {
            // Any other map except 111, 129 and 149 passes the configured map and zone to
            // handleCommand.
            this.handleCommand(SettingsForm2.valueA, SettingsForm2.valueB, -1, -1);
        } else {
            // On maps 111, 129 and 149 while idle it pauses and calls recoverPosition instead.
            GameController.sleepMillis(1000L);
            this.recoverPosition();
        }
    }

    // Decodes an obfuscated string; returns an empty string when the checksum does not match.
    private static String decodeString(byte[] data) {
        // The last two bytes hold a big-endian 16-bit checksum, so input shorter than two bytes
        // has no payload.
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] keyTable = {};
        if (keyTable.length == 0) return "";

        int index;
        // Each byte is XORed with its position times 13 and the key byte at (i*7+3) mod 16, then
        // reduced by the key byte at i mod 16, all modulo 256.
        for (index = 0; index < length; ++index) {
            decoded[index] = (byte) (((data[index] & 255 ^ index * 13 & 255 ^ keyTable[index * 7 + 3 & 15] & 255) - (keyTable[index & 15] & 255)) & 255);
        }

        int checksum = 0;
        for (index = 0; index < length; ++index) {
            // Rolling hash, times 31 per byte and cut to 16 bits; payload bytes 1 then 2 give 1,
            // then 1*31+2 = 33.
            checksum = checksum * 31 + (decoded[index] & 255) & '\uffff';
        }

        // A checksum mismatch returns an empty string instead of mis-decoded text.
        if (checksum != ((data[length] & 255) << 8 | data[length + 1] & 255)) {
            return "";
        } else {
            try {
                return new String(decoded, 0, length, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }
}
