package game3;

public class ActionScreen
        extends BotController {
    public int stageIndex;

    public void configure(int stage, int preferred, int current) {
        super.resetState();
        this.preferredTarget = preferred;
        this.currentTarget = current;
        this.stageIndex = stage;
        paused = GameConstants.pauseFor(preferred);
    }

    @Override
    protected void runTick() {
        if (isDead(Player.getInstance())) {
            if (Player.autoReturn) {
                refreshTargets(true);
            }
            return;
        }
        if (SettingsForm5.scheduleEnabled) {
            // 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE
            if (CycleTask.getCalendarField(11) == SettingsForm5.startX && CycleTask.getCalendarField(12) == SettingsForm5.startY) {
                if (CycleTask.levelPosition() == 157) {
                    if (AutoBot.isMenuActive()) {
                        AutoBot.showCurrentScreen(true);
                        return;
                    }
                    if (!SettingsForm5.bonusMode) {
                        CycleTask.bonusPending = true;
                        CycleTask.bonusActive = false;
                    } else {
                        CycleTask.bonusPending = true;
                        CycleTask.bonusActive = false;
                        AutoBot.hud.startBonus();
                        AutoBot.pushScreen(AutoBot.hud);
                        return;
                    }
                }
                AutoBot.hud.startNormal();
                AutoBot.pushScreen(AutoBot.hud);
                return;
            }
            if (!SettingsForm5.bonusMode && CycleTask.getCalendarField(11) == SettingsForm5.startX + 1 && CycleTask.getCalendarField(12) == SettingsForm5.startY && CycleTask.levelPosition() == 157) {
                CycleTask.bonusPending = false;
                CycleTask.bonusActive = true;
                AutoBot.hud.startNormal();
                AutoBot.pushScreen(AutoBot.hud);
                return;
            }
            if (SettingsForm5.itemScheduleEnabled) {
                if (CycleTask.resetPending) {
                    if (AutoBot.isMenuActive()) {
                        AutoBot.showCurrentScreen(true);
                        return;
                    }
                    if (CycleTask.levelPosition() == 157 && SettingsForm5.bonusMode) {
                        AutoBot.hud.startBonus();
                    } else {
                        AutoBot.hud.startNormal();
                    }
                    AutoBot.pushScreen(AutoBot.hud);
                    return;
                }
                if (CycleTask.getCalendarField(11) == SettingsForm5.stepCount && CycleTask.getCalendarField(12) == SettingsForm5.countLimit && AutoBot.hasUnitOnRow(280) && !CycleTask.resetPending) {
                    Card card = AutoBot.findBotById(280);
                    PacketSender sender = PacketSender.getInstance();
                    sender.sendByteValueN(card.cost);
                    GameUtil.sleepMillis(200L);
                }
            }
        }
        if (preferredTarget == GameConstants.homeMap && currentTarget == GameConstants.homeZone) {
            if (Player.pauseWhenFull && !AutoBot.autoHealEnabled && AutoBot.hasFullSlot() && AutoBot.countEmptySlots2() <= 5 && !GameConstants.isRestricted(GameConstants.homeMap)) {
                BotController.waitForRespawn();
                return;
            }
            if (hasNearbyTarget()) {
                attackNearby(-1);
            }
            if (AutoBot.autoPickupEnabled) {
                if (findAttackTarget() != null) {
                    Player.getInstance().attackTarget = findAttackTarget();
                    runStrategy(-1);
                    return;
                }
            }
            followLeader();
            handleCombat(stageIndex, hasBlockingEnemy(Player.attackMode, Player.attackRange, Player.attackFilter));
            return;
        }
        handleCommand(preferredTarget, currentTarget, lastX, lastY);
    }

    @Override
    public String toString() {
        String suffix = AutoBot.autoAttack ? suffixText : "";
        if (stageIndex > 0 && stageIndex < Building.types.length) {
            return new StringBuilder(prefixText).append(Building.types[stageIndex].name).append(suffix).toString();
        }
        return fallbackText.concat(String.valueOf(suffix));
    }

    private static String suffixText;
    private static String prefixText;
    private static String fallbackText;

    private static void initStrings() {
        suffixText = decodeText(new byte[]{});
        prefixText = decodeText(new byte[]{});
        fallbackText = decodeText(new byte[]{});
    }

    static {
        initStrings();
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decodeText(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = {};
        for (int j = 0; j < length; j++) {
            decoded[j] = (byte) ((data[j] & 0xFF ^ j * 13 & 0xFF ^ key[(j * 7 + 3 & 0xF)] & 0xFF) - (key[(j & 0xF)] & 0xFF) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < length; j++) {
            hash = hash * 31 + (decoded[j] & 0xFF) & 0xFFFF;
        }
        if (hash != ((data[length] & 0xFF) << 8 | data[(length + 1)] & 0xFF)) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        } catch (Exception ex) {
        }
        return "";
    }
}
