package app.strings2;

public class StageAction extends BotController {
    private static String namePrefix;
    private static String flagSuffix;
    private static String fallbackText;
    public int templateIndex;

    static {
        initStrings();
    }

    @Override
    protected void update() {
        if (isAlive(Player.getInstance())) {
            if (Player.autoReturn) {
                refreshBuildings(true);
                return;
            }
            return;
        }
        // Scheduled events at the configured hour and minute
        if (BotOptions.eventScheduleEnabled) {
            if (AutoPlayTask.getCalendarField(11) == BotOptions.eventHour && AutoPlayTask.getCalendarField(12) == BotOptions.eventMinute) {
                if (AutoPlayTask.levelRoom() == 157) {
                    if (GameLoop.isSpecialState()) {
                        GameLoop.showEndScreen(true);
                        return;
                    }
                    if (BotOptions.useAlternateEntry) {
                        AutoPlayTask.tradePending = true;
                        AutoPlayTask.eventPending = false;
                        GameLoop.mapState.enterAlternate();
                        GameLoop.pushScreen(GameLoop.mapState);
                        return;
                    }
                    AutoPlayTask.tradePending = true;
                    AutoPlayTask.eventPending = false;
                }
                GameLoop.mapState.enter();
                GameLoop.pushScreen(GameLoop.mapState);
                return;
            }
            if (!BotOptions.useAlternateEntry && AutoPlayTask.getCalendarField(11) == BotOptions.eventHour + 1
                    && AutoPlayTask.getCalendarField(12) == BotOptions.eventMinute && AutoPlayTask.levelRoom() == 157) {
                AutoPlayTask.tradePending = false;
                AutoPlayTask.eventPending = true;
                GameLoop.mapState.enter();
                GameLoop.pushScreen(GameLoop.mapState);
                return;
            }
            if (BotOptions.secondEventEnabled) {
                if (AutoPlayTask.levelRestart) {
                    if (GameLoop.isSpecialState()) {
                        GameLoop.showEndScreen(true);
                        return;
                    }
                    if (AutoPlayTask.levelRoom() == 157 && BotOptions.useAlternateEntry) {
                        GameLoop.mapState.enterAlternate();
                    } else {
                        GameLoop.mapState.enter();
                    }
                    GameLoop.pushScreen(GameLoop.mapState);
                    return;
                }
                if (AutoPlayTask.getCalendarField(11) == BotOptions.secondEventHour && AutoPlayTask.getCalendarField(12) == BotOptions.secondEventMinute
                        && GameLoop.hasUnitInRow(280) && !AutoPlayTask.levelRestart) {
                    PacketSender.getInstance().sendByteO(GameLoop.findPlayer(280).index);
                    GameController.sleepQuietly(200L);
                }
            }
        }
        if (this.pendingScreen == GameState.mapId && targetIndex == GameState.zoneId) {
            if (Player.returnWhenFull && !GameLoop.autoModeEnabled && GameLoop.hasHighLevelStat() && GameLoop.countEmptySlots() <= 5 && !GameState.isTownMap(GameState.mapId)) {
                BotController.moveToSafeSpot();
                return;
            }
            if (hasPendingTask()) {
                attackNearby(-1);
            }
            if (GameLoop.confirmed && findTargetUnit() != null) {
                Player.getInstance().target = findTargetUnit();
                handleSelection(-1);
                return;
            }
            handleLeaderFollow();
            updateTarget(templateIndex, hasBlockingBuilding(Player.huntRange, Player.huntMode, Player.huntFilter));
            return;
        }
        onCommand(this.pendingScreen, targetIndex, savedX, savedY);
    }

    private static void initStrings() {
        flagSuffix = decodeString57(new byte[]{});
        namePrefix = decodeString57(new byte[]{});
        fallbackText = decodeString57(new byte[]{});
    }

    @Override
    public String toString() {
        String indicator = GameLoop.hasDeadline ? flagSuffix : "";
        if (this.templateIndex > 0 && this.templateIndex < Unit.templates.length) {
            return new StringBuilder(namePrefix).append(Unit.templates[this.templateIndex].name).append(indicator).toString();
        }
        return fallbackText.concat(String.valueOf(indicator));
    }

    /**
     * Resets the action and sets its template and target.
     *
     * @param templateIndex index into {@link Unit#templates}
     * @param screen        target map
     * @param phase         target zone
     */
    public void configure(int templateIndex, int screen, int phase) {
        super.reset();
        this.pendingScreen = screen;
        this.targetIndex = phase;
        this.templateIndex = templateIndex;
        fastMode = GameState.isFastMap(screen);
    }

    private static String decodeString57(byte[] encoded) {
        int n = encoded.length - 2;
        byte[] decoded = new byte[n];
        byte[] key = new byte[]{};
        for (int k = 0; k < n; ++k) {
            int b = encoded[k] & 0xFF;
            int t1 = (k * 13) & 0xFF;
            decoded[k] = (byte) ((b ^ t1 ^ (key[(k * 7 + 3) & 0x0F] & 0xFF)) - (key[k & 0x0F] & 0xFF) & 0xFF);
        }
        int checksum = 0;
        for (int m = 0; m < n; ++m) {
            checksum = (checksum * 31 + (decoded[m] & 0xFF)) & 0xFFFF;
        }
        if (checksum != ((encoded[n] & 0xFF) << 8 | (encoded[n + 1] & 0xFF))) return "";
        try {
            return new String(decoded, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
