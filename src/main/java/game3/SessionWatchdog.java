/*
 * Drives a timed cycle through three phases held in two static flags. With neither flag set, it
 * routes to the state and sub-state set in SettingsForm3, stands on the spot of the first listed
 * player, and sends the title in packet type 2 whenever a player with that name is visible. While
 * armed in state 110, it stands on the same spot and sends the configured delay in packet type 3
 * every 3 s, and it drops back to idle after 30 s spent outside 110 and 111. While confirmed, it
 * waits 59 s in state 111 and then uses the active ability on the player named by the title. It
 * returns to idle when the character leaves 111, or when that player stays out of sight for 300 s
 * after confirmation.
 */
package game3;

/**
 * Watchdog task: arms on state 110, confirms on state 111 and then keeps
 * casting on the title target.
 */
public final class SessionWatchdog extends Screen {
    private static String label;
    /**
     * Start of the armed phase; used only for its 30 s timeout.
     */
    private long armedTime;
    /**
     * The phase flags are static, so every instance shares them; resetState and the static
     * initializer clear both.
     */
    private static boolean armed;
    /**
     * Start of the confirmed phase; casting begins 59 s after it, and the 300 s no-target limit is
     * also counted from it.
     */
    private long connectStartTime;
    private static boolean confirmed;
    /**
     * Limits the title packet to one every 5 s.
     */
    private long lastCheckTime;
    /**
     * Limits packet type 3 to one every 3 s; it is also set after each walking step, so the first
     * send comes at least 3 s after arriving on the spot.
     */
    private long lastActionTime5 = 0;
    /** Last time the task walked toward the target before casting. */
    private long lastRetryTime;

    @Override
    public final void resetState() {
        super.resetState();
        armed = false;
        confirmed = false;
    }

    @Override
    public final String toString() {
        return label;
    }

    private static void initLabel() {
        label = decodeString(new byte[] { });
    }

    static {
        initLabel();
        armed = false;
        confirmed = false;
    }

    @Override
    protected final void runTick() {
        // A dead character outside 111 only refreshes targets; dead in 111, the tick does nothing,
        // so the confirmed phase keeps its timers.
        if (isLocalDead()) {
            if (GameConstants.currentState != 111) {
                refreshTargets(true);
                return;
            }
        } else {
            if (!armed && !confirmed) {
                // Arming records the time and ends the tick; the armed branch takes over on the
                // next tick.
                if (GameConstants.currentState == 110) {
                    // Arm the cycle
                    armed = true;
                    confirmed = false;
                    armedTime = System.currentTimeMillis();
                    return;
                }
                if (GameConstants.currentState == SettingsForm3.volume
                    && GameConstants.currentSubState == SettingsForm3.speed) {
                    // Stand on the first spot, then send the title once the target is in sight
                    Player spot = GameState.getPlayerAt(0);
                    // On the spot, the tick always ends here: at most one title packet is sent,
                    // and only when the named player is listed and 5 s have passed.
                    if (spot != null
                        && Player.getLocal().posX == spot.posX
                        && Player.getLocal().posY == spot.posY) {
                        for (int i = 0; i < GameState.players.size(); i++) {
                            Player candidate = (Player) GameState.players.elementAt(i);
                            if (SettingsForm3.title.equals(candidate.name)
                                && System.currentTimeMillis() - lastCheckTime >= 5000) {
                                PacketSender.getInstance().sendShortAndStringB((short)2, SettingsForm3.title);
                                MainCanvas.clearKeyStates();
                                lastCheckTime = System.currentTimeMillis();
                                return;
                            }
                        }
                        return;
                    }
                    if (spot != null) {
                        Player.moveTo(spot.posX, spot.posY);
                    }
                    GameUtil.sleepMillis(1000);
                    return;
                }
                // Any other state is routed back to the configured state and sub-state; 111, 129
                // and 149 are instead waited out.
                if (GameConstants.currentState != 111 && GameConstants.currentState != 129 && GameConstants.currentState != 149) {
                    handleCommand(SettingsForm3.volume, SettingsForm3.speed, -1, -1);
                    return;
                }
                // Transition screen: idle spin
                GameUtil.sleepMillis(1000);
                waitForRespawn();
                return;
            }
            if (armed && !confirmed) {
                if (GameConstants.currentState == 111) {
                    armed = true;
                    confirmed = true;
                    connectStartTime = System.currentTimeMillis();
                    return;
                }
                // Back in 110 while armed, it does the same spot-and-send routine, but with packet
                // type 3 carrying SettingsForm3.delayMs and a 3 s blocking sleep after each send.
                if (GameConstants.currentState == 110) {
                    Player spot = GameState.getPlayerAt(0);
                    if (spot != null
                        && Player.getLocal().posX == spot.posX
                        && Player.getLocal().posY == spot.posY) {
                        if (System.currentTimeMillis() - lastActionTime5 >= 3000) {
                            PacketSender.getInstance().sendShortAndStringB((short)3, String.valueOf(SettingsForm3.delayMs));
                            MainCanvas.clearKeyStates();
                            GameUtil.sleepMillis(3000);
                            lastActionTime5 = System.currentTimeMillis();
                        }
                        return;
                    }
                    if (spot != null) {
                        Player.moveTo(spot.posX, spot.posY);
                    }
                    GameUtil.sleepMillis(1000);
                    lastActionTime5 = System.currentTimeMillis();
                    return;
                }
                // Give up on the armed cycle after 30 s
                if (System.currentTimeMillis() - armedTime > 30000) {
                    armed = false;
                    confirmed = false;
                    return;
                }
            } else if (armed && confirmed) {
                if (GameConstants.currentState != 111) {
                    // Left state 111: restart cycle
                    armed = false;
                    confirmed = false;
                    connectStartTime = System.currentTimeMillis();
                    GameUtil.sleepMillis(2000);
                    return;
                }
                // Earlier than 59 s after confirmation, the tick does nothing.
                if (System.currentTimeMillis() - connectStartTime >= 59000) {
                    // Keep casting on the title target
                    Player target = null;
                    for (int i = 0; i < GameState.players.size(); i++) {
                        Player candidate = (Player) GameState.players.elementAt(i);
                        if (candidate.name.equals(SettingsForm3.title)) { target = candidate; break; }
                    }
                    if (target == null) {
                        // Without the named player in view, the cycle resets only once 300 s have
                        // passed since confirmation.
                        if (System.currentTimeMillis() - connectStartTime > 300000) {
                            armed = false;
                            confirmed = false;
                            connectStartTime = System.currentTimeMillis();
                            GameUtil.sleepMillis(2000);
                        }
                        return;
                    }
                    // It casts only while an ability is active and the target's hp is above zero.
                    if (activeAbility != null && target.hp > 0) {
                        Cooldown ability = activeAbility;
                        Player local  = Player.getLocal();
                        // Kind 2 is sent as the skill index plus sendExpAction, with no target
                        // list.
                        if (ability.stage.kind == 2) {
                            // Self-target / no-target cast
                            PacketSender.getInstance().sendShortValueC(ability.stage.index);
                            PacketSender.getInstance().sendExpAction();
                        } else {
                            // Kinds 1 and 3: walk to the target when out of reach
                            if ((ability.stage.kind == 1 || ability.stage.kind == 3)
                                && (MathUtil.abs(local.posX - target.posX) > ability.baseWidth + 30
                                    || MathUtil.abs(local.posY - target.posY) > ability.baseHeight + 30)
                                && System.currentTimeMillis() - lastRetryTime > 1500) {
                                moveAndWait(target, 50);
                                lastRetryTime = System.currentTimeMillis();
                            }
                            // The site list is emptied and the player list holds only the target,
                            // so the selection packet names just that player.
                            selectedSites.removeAllElements();
                            nearbyPlayers.removeAllElements();
                            nearbyPlayers.addElement(target);
                            PacketSender.getInstance().sendShortValueC(ability.stage.index);
                            PacketSender.getInstance().sendTargetSelection(
                                selectedSites, nearbyPlayers, 2);
                        }
                        // The local cooldown restarts once durationMs plus 50 ms has passed, for
                        // example 1050 ms for a 1000 ms ability; when AutoBot.frozen is set, the
                        // timer still restarts but useAction is skipped.
                        if (System.currentTimeMillis() - ability.startTime >= ability.durationMs + 50) {
                            ability.startTime = System.currentTimeMillis();
                            ability.flashing = true;
                            if (!AutoBot.frozen) {
                                local.useAction(GameState.actions[ability.stage.index], 0);
                            }
                        }
                        lastActionTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }
    }

    /** Decodes an obfuscated string; the last two bytes carry a checksum. */
    private static String decodeString(byte[] data) {
        // A 16-bit rolling hash with multiplier 31 over the decoded bytes is compared with the
        // last two input bytes read big-endian; any mismatch yields an empty string instead of the
        // text.
        int length = data.length - 2;
        byte[] decoded  = new byte[length];
        byte[] key = new byte[] { };
        for (int i = 0; i < length; i++) {
            int value = 0;
            value = (data[i] & 0xFF) ^ (0xD * i & 0xFF);
            value ^= key[(7 * i + 3) & 0xF] & 0xFF;
            decoded[i] = (byte) ((value - (key[i & 0xF] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        for (int i = 0; i < length; i++) checksum = ((checksum * 31) + (decoded[i] & 0xFF)) & 0xFFFF;
        int expected = ((data[length] & 0xFF) << 8) | (data[length+1] & 0xFF);
        if (checksum != expected) return "";
        try { return new String(decoded, 0, length, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
