package game3;

public class FarmTask extends Screen {
    private long nextAllowedTime = 0L;
    private static String msgDone;
    private static String msgAborted;
    private long lastUseTime;
    private int slot;
    private String targetName;
    private static String msgNoUnits;
    private static String labelSlot;
    private static String labelAny;
    private static String msgComplete;

    static {
        initStrings();
    }

    public FarmTask(String playerName, int slot) {
        resetState();

            targetName = playerName;
            this.slot = slot;
    }

    public FarmTask(String playerName) {
        resetState();

            targetName = playerName;
            slot = -1;
    }

    private void updateStats(boolean success, String message, int usedUnits) {
        if (!isSequenceActive()) {
            return;
        }

        Settings.selectedIndex = slot;

        Settings.selectedRow = usedUnits;

        if (success) {
            Settings.selectedCol = 0;
            return;
        }

        Settings.selectedCol++;

        if (Settings.pendingCount > 0) {
            Settings.pendingCount--;
        }
    }

    // Decodes an obfuscated string; returns "" when the trailing checksum does not match.
    private static String decryptString(byte[] data) {
        int length = data.length - 2;
        byte[] out = new byte[length];
        byte[] key = new byte[]{
                
        };

        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;

            b ^= ((i * 13) & 0xFF);
            b ^= (key[(i * 7 + 3) & 0xF] & 0xFF);
            b -= (key[i & 0xF] & 0xFF);
            out[i] = (byte) (b & 0xFF);
        }

        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum = (sum * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int check = ((data[length] & 0xFF) << 8)
                | (data[length + 1] & 0xFF);
        if (sum != check) {
            return "";
        }

        try {
            return new String(out, 0, length, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public Item2[] isInIgnoredArea(int limit, int kind) {
        Item2[] inv = Player.getLocalPlayer().inventory;
        Item2[] result = new Item2[12];

        int idx = 0;

        for (int i = 0; i < inv.length; i++) {
            if ((inv[i] != null)
                    && (inv[i].selected == false)
                    && (limit > 0)
                    && ((kind == -1)
                    || (inv[i].def.kind == kind))) {
                result[(idx++)] = inv[i];
                limit--;
            }
        }
        return result;
    }

    private int isOwnTurnEnabled() {
        Item2[] inv = Player.getLocalPlayer().inventory;
        int res = 0;

        for (int i = 0; i < inv.length; i++) {
            if ((inv[i] != null)
                    && (!inv[i].selected)) {
                res++;
            }
        }
        return res;
    }

    @Override
    protected void runTick() {
        boolean useStats = isSequenceActive();

        boolean hasUnits = slot == -1 ? hasUnits() : countOfType(slot) > 0;

        if (isDead(Player.getLocalPlayer())) {
            refreshTargets(false);
        } else if (hasUnits) {
            Item2[] itemsToSend = new Item2[12];

            Player p;
            if ((p = Delay.findPlayer(targetName)) != null) {
                if ((Math.abs(p.tileX - Player.getLocalPlayer().tileX) <= 50)
                        && (Math.abs(p.tileY - Player.getLocalPlayer().tileY) <= 50)) {

                    if ((System.currentTimeMillis() - lastUseTime >= 500L)
                            && ((nextAllowedTime == 0L)
                            || (System.currentTimeMillis() - nextAllowedTime >= 0L))) {
                        Network.getInstance().sendIntValueI(p.playerId);
                        lastUseTime = System.currentTimeMillis();
                    }
                } else {
                    Player.walkTo(p.tileX, p.tileY);
                }
            }

            if (GameState2.pending) {
                int countToSend1;

                int countToSend = (countToSend1 = slot == -1 ? isOwnTurnEnabled() : countOfType(slot)) >= 12 ? 12 : countToSend1;

                GameState2.getBoard().flagA = 0;

                itemsToSend = isInIgnoredArea(countToSend, slot);

                int selectedCount;

                if ((selectedCount = countNonNull(itemsToSend)) <= 0) {
                    if (useStats) {
                        Logger2.currentScreen = null;
                    }
                    return;
                }

                GameState2.selectedItems = itemsToSend;

                Network.getInstance().sendIntAndItems(0, GameState2.selectedItems);

                    GameState2.getBoard().flagB = 1;

                long waitStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - waitStart < 300L) {
                    Delay.sleepMillis(100L);
                    if (!GameState2.pending) {
                        if (useStats) {
                            finish(msgAborted, selectedCount, false);
                        }
                        return;
                    }
                }
                Network.getInstance().sendEmptyAction20();

                    GameState2.getBoard().flagB = 1;

                if (!useStats) {
                    for (int i = 0; i < 12; i++) {
                        if (itemsToSend[i] != null) {
                            int idx = itemsToSend[i].cost;
                            Player.getLocalPlayer().inventory[idx] = null;
                        }
                    }
                }

                if (useStats) {
                    waitStart = System.currentTimeMillis();
                    while ((GameState2.pending)
                            && (System.currentTimeMillis() - waitStart < 15000L)) {
                        Delay.sleepMillis(200L);
                    }
                    if (GameState2.pending) {
                        finish(msgDone, selectedCount, true);
                        return;
                    }
                    for (int i = 0; i < 12; i++) {
                        if (itemsToSend[i] != null) {
                            int idx = itemsToSend[i].cost;
                            Player.getLocalPlayer().inventory[idx] = null;
                        }
                    }
                    updateStats(true, msgComplete, selectedCount);
                    nextAllowedTime = System.currentTimeMillis();
                } else {
                    while (GameState2.pending) {
                        Delay.sleepMillis(200L);
                    }
                }

            }

        } else {
            Logger2.showMessage(msgNoUnits);
            Logger2.currentScreen = null;
        }
    }

    private void finish(String msg, int unitsUsed, boolean resetPending) {
        updateStats(false, msg, unitsUsed);

        if (resetPending) {
            if (GameState2.pending) {
                GameState2.getBoard().resetFlags();
            }
        }
        Logger2.currentScreen = null;
    }

    private static void initStrings() {
            msgAborted = decryptString(new byte[]{

            });

            msgDone = decryptString(new byte[]{

            });

            msgComplete = decryptString(new byte[]{             });
            msgNoUnits = decryptString(new byte[]{

            });

            labelAny = decryptString(new byte[]{

            });
            labelSlot = decryptString(new byte[]{

            });
    }

    private boolean isSequenceActive() {
        if ((linkedBot instanceof SequenceTask)
                && (slot != -1)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        if (slot == -1) {
            return labelAny + targetName;
        }
        return labelSlot
                + slot + "/" + targetName;
    }

    private int countNonNull(Item2[] arr) {
        int count = 0;
        if (arr == null) {
            return 0;
        }
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                count++;
            }
        }
        return count;
    }

    private int countOfType(int kind) {
        Item2[] inv = Player.getLocalPlayer().inventory;
        int total = 0;

        Item2 item;

        for (int i = 0; i < inv.length; i++) {
            if (((item = inv[i]) != null)
                    && (item.selected == false)) {
                if (item.def.kind == kind) {
                    if (item.def.stackable) {
                        total += item.quantity;
                    } else {
                        total++;
                    }
                }
            }
        }
        return total;
    }

    private boolean hasUnits() {
        boolean res = false;
        Item2[] inv = Player.getLocalPlayer().inventory;

        for (int i = 0; i < inv.length; i++) {
            if ((inv[i] != null)
                    && (inv[i].selected == false)) {
                return true;
            }
        }
        return res;
    }
}
