package app.strings;

public class GatherTask2 extends Screen {

    private long lastCheckTime4;

    private long lastGatherTime;

    private String targetName;

    private int stage;

    private static String stageLabel;

    private static String plainLabel;

    private static String completedMessage;

    private static String invalidStageMessage;

    private static String interruptedMessage;

    private static String timeoutMessage;

    public GatherTask2(String name, int stage) {
        lastGatherTime = 0L;
        resetAndSync();
        targetName = name;
        this.stage = stage;
    }

    public GatherTask2(String name) {
        lastGatherTime = 0L;
        resetAndSync();
        targetName = name;
        stage = -1;
    }

    private void finish(boolean success, String message, int collected) {
        if (!isValidStage()) return;
        Settings.lastIndex = stage;
        Settings.slotIndex = collected;
        if (success) {
            Settings.tickCounter = 0;
        } else {
            Settings.tickCounter++;
            if (Settings.menuIndex > 0) {
                Settings.menuIndex--;
            }
        }
    }

    @Override
    public String toString() {
        return stage != -1 ? (new StringBuilder(stageLabel)).append(stage).append("/").append(targetName).toString() : (new StringBuilder(plainLabel)).append(targetName).toString();
    }

    private boolean isValidStage() {
        if ((activeTask instanceof RouteTask) && stage != -1) return true;
        return false;
    }

    private boolean hasItems() {
        Building inv[] = Player.getSelf().inventory;
        for (int i = 0; i < inv.length; i++) {
            if (inv[i] != null && !inv[i].selected) return true;
        }

        return false;
    }

    private int isCurrentTargetAllowed() {
        Building inv[] = Player.getSelf().inventory;
        int count = 0;
        for (int i = 0; i < inv.length; i++) {
            if (inv[i] != null && !inv[i].selected) count++;
        }

        return count;
    }

    private int countOfType(int type) {
        Building inv[] = Player.getSelf().inventory;
        int count = 0;
        for (int i = 0; i < inv.length; i++) {
            Building b;
            if ((b = inv[i]) != null && !b.selected && b.type.id == type) if (b.type.stackable) count += b.progress;
            else count++;
        }

        return count;
    }

    private int countNonNull(Building arr[]) {
        int count = 0;
        if (arr == null) return 0;
        for (int i = 0; i < arr.length; i++) if (arr[i] != null) count++;

        return count;
    }

    public Building[] isPointIgnored(int count, int type) {
        Building inv[] = Player.getSelf().inventory;
        Building result[] = new Building[12];
        int idx = 0;
        for (int i = 0; i < inv.length; i++) {
            if (inv[i] == null || inv[i].selected || count <= 0 || type != -1 && inv[i].type.id != type) continue;
            result[idx++] = inv[i];
            count--;
        }

        return result;
    }

    private void finishWithMessage(String msg, int collected, boolean stopWorker) {
        finish(false, msg, collected);
        if (stopWorker && GameWorld.tradeOpen) {
            GameWorld.getInstance().closeTrade();
        }
        AutoPlayer.currentScreen2 = null;
    }

    @Override
    protected void onTick() {
        boolean validStage = isValidStage();
        boolean hasItems;
        if (stage == -1) hasItems = hasItems();
        else hasItems = countOfType(stage) > 0;
        if (isPlayerDead(Player.getSelf())) {
            refreshTargets(false);
        } else
            if (hasItems) {
                Building allb[] = new Building[12];
                Player offerTarget;
                if ((offerTarget = GameUtil.findPlayer(targetName)) != null) {
                    if (Math.abs(offerTarget.x - Player.getSelf().x) <= 50 && Math.abs(offerTarget.y - Player.getSelf().y) <= 50) {
                        if (System.currentTimeMillis() - lastCheckTime4 >= 500L && (lastGatherTime == 0L || System.currentTimeMillis() - lastGatherTime >= 0L)) {
                            PacketSender.getInstance().sendOffer(offerTarget.id);
                            lastCheckTime4 = System.currentTimeMillis();
                        }
                    } else {
                        Player.moveTo(offerTarget.x, offerTarget.y);
                    }
                }
                if (GameWorld.tradeOpen) {
                    int toSelect;
                    toSelect = stage != -1 ? countOfType(stage) : isCurrentTargetAllowed();
                    if (toSelect >= 12) toSelect = 12;
                    GameWorld.getInstance().pageIndex = 0;
                    Building selected[];
                    int actual;
                    if ((actual = countNonNull(selected = isPointIgnored(toSelect, stage))) <= 0) {
                        if (validStage) AutoPlayer.currentScreen2 = null;
                    } else {
                        GameWorld.tradeItems = selected;
                        PacketSender.getInstance().sendSelection(0, GameWorld.tradeItems);
                        GameWorld.getInstance().lockState = 1;
                        long start = System.currentTimeMillis();
                        while (System.currentTimeMillis() - start < 300L) {
                            GameUtil.sleepMs(100L);
                            if (!GameWorld.tradeOpen) {
                                if (validStage) finishWithMessage(interruptedMessage, actual, false);
                                return;
                            }
                        }
                        PacketSender.getInstance().sendStart();
                        GameWorld.getInstance().lockState = 1;
                        if (!validStage) {
                            for (int i = 0; i < 12; i++) if (selected[i] != null) {
                                int slotIndex = selected[i].costA;
                                Player.getSelf().inventory[slotIndex] = null;
                            }

                        }
                        if (validStage) {
                            long taskStart = System.currentTimeMillis();
                            while (GameWorld.tradeOpen && System.currentTimeMillis() - taskStart < 15000L) {
                                GameUtil.sleepMs(200L);
                            }
                            if (GameWorld.tradeOpen) {
                                finishWithMessage(timeoutMessage, actual, true);
                                return;
                            }
                            for (int i = 0; i < 12; i++) {
                                if (selected[i] != null) {
                                    int slotIndex = selected[i].costA;
                                    Player.getSelf().inventory[slotIndex] = null;
                                }
                            }

                            finish(true, completedMessage, actual);
                            lastGatherTime = System.currentTimeMillis();
                        } else {
                            while (GameWorld.tradeOpen)
                                GameUtil.sleepMs(200L);
                        }
                    }
                }
            } else {
                AutoPlayer.log(invalidStageMessage);
                AutoPlayer.currentScreen2 = null;
            }
    }

    private static void initStrings() {
        interruptedMessage = decodeString45(new byte[]{});
        timeoutMessage = decodeString45(new byte[]{});
        completedMessage = decodeString45(new byte[]{});
        invalidStageMessage = decodeString45(new byte[]{});
        plainLabel = decodeString45(new byte[]{});
        stageLabel = decodeString45(new byte[]{});
    }

    // Decodes an obfuscated string; returns "" if the trailing checksum does not match.
    private static String decodeString45(byte buf[]) {
        int len = buf.length - 2;
        byte out[] = new byte[len];
        byte key[] = {};
        for (int i = 0; i < len; i++) {
            byte v = buf[i];
            out[i] = (byte) (((v & 0xff ^ i * 13 & 0xff ^ key[(i * 7 + 3) & 0xf] & 0xff) - (key[i & 0xf] & 0xff)) & 0xff);
        }

        int s = 0;
        for (int i = 0; i < len; i++) {
            s = (s * 31 + (out[i] & 0xff)) & 0xffff;
        }

        int recordCs = ((buf[len] & 0xff) << 8) | (buf[len + 1] & 0xff);
        if (s != recordCs) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {
        initStrings();
    }
}
