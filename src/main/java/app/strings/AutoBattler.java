package app.strings;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Drives repeated target cycles.
 *
 * Each cycle accepts a target, equips, withdraws or buys the required item,
 * works until the progress goal is reached, and restores the saved equipment
 * when the run ends.
 */
public final class AutoBattler extends Screen {
    // ── Pre-computed decoded strings ───────────────────────────────────────────
    private static String timeZoneId, resultSignature, capMessageA, capMessageB, levelLimitMsg, noItemMsgA,
        costMsg, missingMsg, shopNotFoundMsg, noTargetMsg, blockedMsg,
        lowStockMsg, noSettingMsg, stageMsgA, stageMsgB, stageMsgC, stageMsgD,
        finishedMsg, displayPrefix, suffix1, suffix2, suffix3, suffix4, suffix5,
        slotPrefix, slotSuffix, slotMiddle, stopPrefix, stopSuffix,
        unknownPrefix, parseErrorMsg, prefixTrim;

    // ── Target message markers ─────────────────────────────────────────────────
    private static String nameKeyA, detailKeyA;
    private static String titleKeyB, titleSeparator, prefixLevelB, levelKeyC,
        markerPairOneA, markerPairOneB, markerPairTwoA, markerPairTwoB;

    // ── Message classification tokens (parallel arrays indexed by variant) ─────
    private static String stopToken;
    private static String stopTokensSource, startTokensSource, successTokensSource,
        endMarkersSource, tokensSource, pathMarkersSource, hintMarkersSource,
        menuLabelsSource, levelPrefixesSource, keywordsSource, levelSuffixesSource;
    private static String[] defaultNames, stopTokens, startTokens, successTokens,
        endMarkers, tokens, pathMarkers, hintMarkers, menuLabels,
        levelPrefixes, keywords, levelSuffixes;

    static {
        initStrings();
        defaultNames = new String[] { "", "" };
        String semi = ";";
        stopTokens = Logger2.split(stopTokensSource, semi);
        startTokens = Logger2.split(startTokensSource, semi);
        successTokens = Logger2.split(successTokensSource, semi);
        endMarkers = Logger2.split(endMarkersSource, semi);
        tokens = Logger2.split(tokensSource, semi);
        pathMarkers = Logger2.split(pathMarkersSource, semi);
        hintMarkers = Logger2.split(hintMarkersSource, semi);
        menuLabels = Logger2.split(menuLabelsSource, semi);
        levelPrefixes = Logger2.split(levelPrefixesSource, semi);
        keywords = Logger2.split(keywordsSource, semi);
        levelSuffixes = Logger2.split(levelSuffixesSource, semi);
    }

    // ── Instance (local) fields ────────────────────────────────────────────────
    private MapSpot currentSpot;
    private int lastIndex = -1;
    private Item2[] slots;
    private int[] slotLevels;
    private short[] slotIds;
    private byte[] slotSecondary;
    private boolean[] slotBoosted;
    private boolean[] slotLocked;
    private boolean[] slotActive;
    private boolean cacheValid;
    private boolean resetRequested = false;
    private boolean busy5 = false;
    private boolean waitingForAck = false;

    // ── Static (shared) fields ─────────────────────────────────────────────────
    public static AbilityDef currentTarget;
    public static int state = -2;
    private static Item2 pendingUseItem = null;
    private static Item2 pendingFetchItem = null;
    private static Item2 replacedItem = null;
    private static boolean reachedTarget = false;
    private static boolean failed = false;
    private static boolean levelCapped = false;
    private static int successCount = 0;
    private static int attempts = 0;
    private static int currentProgress = 0;
    private static int targetProgress = 0;
    private static int displayedProgress = 0;
    private static int displayedTarget = 0;
    private static byte lastLevel = 0;
    private static byte variant = 0;
    private static final Object monitor = new Object();
    private static boolean waitingForBusy = false;
    private static boolean pauseRequestedB = false;
    private static boolean pauseRequested = false;
    private static boolean pauseRequestedC = false;
    private static boolean pauseRequestedD = false;
    private static boolean pendingRetry;
    private static int lastDay = -1;
    private static boolean transferPending = false;
    private static long lastRetryTime = 0;

    @Override
    public final String toString() {
        String result = new StringBuilder(displayPrefix)
            .append(successCount).append("/").append(attempts).toString();
        if (state > 0 && state <= 5) {
            switch (state) {
                case 1: result += suffix1; break;
                case 2: result += suffix2; break;
                case 3: result += suffix3; break;
                case 4: result += suffix4; break;
                case 5: result += suffix5; break;
            }
            result = result + displayedProgress + "/" + displayedTarget;
        }
        return result;
    }

    public static void wakeWaiterP() {
        if (pauseRequestedD) {
            synchronized (monitor) { monitor.notifyAll(); }
            pauseRequestedD = false;
        }
    }

    private static boolean waitForBattleStart() {
        pauseRequestedD = true;
        long start = System.currentTimeMillis();
        synchronized (monitor) {
            try { monitor.wait(5000); } catch (InterruptedException e) {}
        }
        return (System.currentTimeMillis() - start < 5000);
    }

    private static void initStrings() {
        timeZoneId = decodeString44(new byte[] {});
        slotPrefix = decodeString44(new byte[] {});
        slotSuffix = decodeString44(new byte[] {});
        slotMiddle = decodeString44(new byte[] {});
        stopPrefix = decodeString44(new byte[] {});
        stopSuffix = decodeString44(new byte[] {});
        nameKeyA = decodeString44(new byte[] {});
        detailKeyA = decodeString44(new byte[] {});
        unknownPrefix = decodeString44(new byte[] {});
        parseErrorMsg = decodeString44(new byte[] {});
        titleKeyB = decodeString44(new byte[] {});
        titleSeparator = decodeString44(new byte[] {});
        prefixLevelB = decodeString44(new byte[] {});
        levelKeyC = decodeString44(new byte[] {});
        markerPairOneA = decodeString44(new byte[] {});
        markerPairOneB = decodeString44(new byte[] {});
        markerPairTwoA = decodeString44(new byte[] {});
        markerPairTwoB = decodeString44(new byte[] {});
        byte[] b = new byte[70];
        b[0] = 44; b[1] = -91; b[2] = -51; b[3] = -93; b[4] = -77; b[5] = -99; b[6] = 37;
        b[8] = 74; b[9] = 47; b[10] = -31; b[11] = -26; b[12] = 28; b[13] = 50; b[14] = 112;
        b[15] = -52; b[16] = 101; b[17] = 57; b[18] = 121; b[19] = 46; b[20] = -47; b[21] = 103;
        b[22] = -58; b[23] = -125; b[24] = 36; b[25] = -125; b[26] = -61; b[27] = 54; b[28] = -113;
        b[29] = -73; b[30] = 83; b[31] = -43; b[32] = 107; b[33] = -109; b[34] = 116; b[35] = 84;
        b[36] = 81; b[37] = 61; b[38] = 86; b[39] = -91; b[40] = -44; b[41] = 17; b[42] = 76;
        b[43] = 30; b[44] = -40; b[45] = -75; b[46] = 27; b[47] = -126; b[48] = -89; b[49] = 2;
        b[50] = 10; b[51] = 65; b[52] = -74; b[53] = 11; b[54] = -92; b[55] = -40; b[56] = 15;
        b[57] = -25; b[58] = -100; b[59] = 13; b[60] = -9; b[61] = -21; b[62] = -25; b[63] = 117;
        b[64] = -102; b[65] = 115; b[66] = -107; b[67] = -26; b[69] = -125;
        resultSignature = decodeString44(b);
        capMessageA = decodeString44(new byte[] {});
        capMessageB = decodeString44(new byte[] {});
        levelLimitMsg = decodeString44(new byte[] {});
        noItemMsgA = decodeString44(new byte[] {});
        costMsg = decodeString44(new byte[] {});
        missingMsg = decodeString44(new byte[] {});
        shopNotFoundMsg = decodeString44(new byte[] {});
        noTargetMsg = decodeString44(new byte[] {});
        blockedMsg = decodeString44(new byte[] {});
        lowStockMsg = decodeString44(new byte[] {});
        noSettingMsg = decodeString44(new byte[] {});
        stageMsgA = decodeString44(new byte[] {});
        stageMsgB = decodeString44(new byte[] {});
        stageMsgC = decodeString44(new byte[] {});
        finishedMsg = decodeString44(new byte[] {});
        byte[] b2 = new byte[20];
        b2[0] = 44; b2[1] = -91; b2[2] = -51; b2[3] = -93; b2[4] = -77; b2[5] = -99; b2[6] = 37;
        b2[8] = 74; b2[9] = 47; b2[10] = -31; b2[11] = -26; b2[12] = 28; b2[13] = 18; b2[14] = -114;
        b2[15] = -87; b2[16] = -22; b2[17] = -94; b2[18] = -120; b2[19] = -25;
        stageMsgD = decodeString44(b2);
        stopToken = decodeString44(new byte[] {});
        prefixTrim = decodeString44(new byte[] {});
        displayPrefix = decodeString44(new byte[] {});
        suffix1 = decodeString44(new byte[] {});
        suffix2 = decodeString44(new byte[] {});
        suffix3 = decodeString44(new byte[] {});
        byte[] b3 = new byte[18];
        b3[0] = 116; b3[1] = 103; b3[2] = 110; b3[3] = -35; b3[4] = 4; b3[5] = 3; b3[6] = 35;
        b3[7] = 15; b3[8] = -23; b3[9] = 104; b3[10] = 84; b3[11] = 84; b3[12] = -103; b3[13] = 52;
        b3[14] = -94; b3[15] = -123; b3[16] = -99;
        suffix4 = decodeString44(b3);
        suffix5 = decodeString44(new byte[] {});
        stopTokensSource = decodeString44(new byte[] {});
        byte[] b4 = new byte[38];
        b4[0] = 1; b4[1] = 114; b4[2] = 77; b4[3] = 64; b4[4] = 116; b4[5] = -99; b4[6] = 37;
        b4[8] = 40; b4[9] = -64; b4[10] = -10; b4[11] = -66; b4[12] = -46; b4[13] = 60; b4[14] = -5;
        b4[15] = 35; b4[16] = 81; b4[17] = 116; b4[18] = -98; b4[19] = 39; b4[20] = -103; b4[21] = -80;
        b4[22] = 15; b4[23] = 117; b4[24] = -110; b4[25] = -97; b4[26] = -16; b4[27] = 110; b4[28] = 15;
        b4[29] = -11; b4[30] = 70; b4[31] = -43; b4[32] = 120; b4[33] = 19; b4[34] = 5; b4[35] = 6;
        b4[36] = -72;
        startTokensSource = decodeString44(b4);
        byte[] b5 = new byte[36];
        b5[0] = 56; b5[1] = -69; b5[2] = -51; b5[3] = -71; b5[4] = -70; b5[5] = -99; b5[6] = 21;
        b5[7] = 1; b5[8] = 40; b5[9] = -64; b5[10] = -118; b5[11] = 18; b5[12] = 28; b5[13] = 53;
        b5[14] = 111; b5[15] = 42; b5[16] = 37; b5[17] = 107; b5[18] = -91; b5[19] = -13; b5[20] = -75;
        b5[21] = 22; b5[22] = 75; b5[23] = 125; b5[24] = -8; b5[25] = 75; b5[26] = -61; b5[27] = 57;
        b5[28] = 35; b5[29] = -30; b5[30] = 93; b5[31] = -87; b5[32] = 105; b5[34] = 85; b5[35] = 108;
        successTokensSource = decodeString44(b5);
        endMarkersSource = decodeString44(new byte[] {});
        tokensSource = decodeString44(new byte[] {});
        pathMarkersSource = decodeString44(new byte[] {});
        hintMarkersSource = decodeString44(new byte[] {});
        menuLabelsSource = decodeString44(new byte[] {});
        levelPrefixesSource = decodeString44(new byte[] {});
        keywordsSource = decodeString44(new byte[] {});
        levelSuffixesSource = decodeString44(new byte[] {});
    }

    public AutoBattler() { cacheValid = false; busy5 = false; }

    // ── Main tick ──────────────────────────────────────────────────────────────
    @Override
    protected final void onTick() {
        refreshSlots();

        if (transferPending && GameState4.mapId != GameConstants.huntMap) {
            transferPending = false;
        }

        if (Screen.isPlayerDead()) {
            if (GameState4.isTown(GameState4.mapId) || GameState4.isSafeZone(GameState4.mapId)) {
                Screen.refreshTargets(false);
                return;
            }
            if (Player.awaitingRevive) { Screen.refreshTargets(false); return; }
        } else {
            int mode;

            if (resetRequested && (GameState4.isSafeZone(GameState4.mapId) || GameState4.isTown(GameState4.mapId))) {
                resetRequested = false;
            }

            if (levelCapped) {
                if (GameConstants.maxLevelItems > 0 && lastLevel < GameConstants.maxLevelItems) {
                    Item2 rareCandy;
                    if ((rareCandy = Player.findInventoryItem(705)) != null) {
                        ClientCommands.get().equipItem(rareCandy.uid);
                        if (waitForBattleStart()) {
                            lastLevel++;
                            resetState();
                            pendingRetry = true;
                        }
                        return;
                    }
                    if (Player.current().rank >= 5) {
                        if (!GameState4.isTown(GameState4.mapId) && !GameState4.isSafeZone(GameState4.mapId)) {
                            handleCommand(GameConstants.homeMap, -2, -1, -1);
                            return;
                        }
                        GameState2.openDialog(26, 0, 0);
                        BattleController.awaitDialog();

                        int shopIdx = -1;
                        if (GameState2.specialShop != null) {
                            for (int k = 0; k < GameState2.specialShop.length; k++) {
                                if (GameState2.specialShop[k].def.id == 705) { shopIdx = k; break; }
                            }
                        }
                        if (shopIdx >= 0) {
                            ClientCommands.get().buyItem(GameState2.specialShop[shopIdx].listId, GameState2.specialShop[shopIdx].uid, 1);
                            BattleController.awaitPurchase();
                            GameState2.get().close();
                            return;
                        }
                        Logger2.log(shopNotFoundMsg);
                        failed = true;
                    }
                }
                finishStep(false);
                return;
            }

            // Day rollover reset
            int currentDay = calendarFor(variant).get(5);
            if (currentDay != lastDay) {
                attempts = 0;
                successCount = 0;
                lastLevel = 0;
                lastDay = currentDay;
            }

            if (state <= 0 || reachedTarget || failed) {
                if (!GameState4.isTown(GameState4.mapId)) {
                    if (handleReset()) return;

                    if (GameState4.mapId == 111) {
                        // no-op
                    } else if (GameState4.mapId == 129 || GameState4.mapId == 149) {
                        Delay.sleep(1000);
                        Screen.moveToSafeSpot();
                    } else {
                        if (tryAdvance()) return;
                        handleCommand(GameConstants.homeMap, -2, -1, -1);
                    }
                    return;
                }

                if (!pendingRetry && GameConstants.storageMap > 0 &&
                    (GameState4.isSafeZone(GameConstants.storageMap) || GameState4.isTown(GameConstants.storageMap))) {
                    GameState2.openDialog(5, 1, 0);
                    if (BattleController.awaitStorageOpen()) {
                        pendingRetry = true;
                        Delay.sleep(1000);
                    }
                }

                if (state == -2) {
                    Logger2.log(new StringBuilder(stageMsgA).append(attempts + 1).toString());
                    GameState2.openDialog(2, 1, 6);
                    BattleController.awaitDialog();
                    return;
                }
                if (state == -1) {
                    Logger2.log(new StringBuilder(stageMsgB).append(attempts + 1).toString());
                    GameState2.openDialog(2, 1, 0);
                    BattleController.awaitDialog();
                    return;
                }
                if (state == 0) {
                    Logger2.log(new StringBuilder(stageMsgC).append(attempts + 1).toString());
                    GameState2.openTab(2);
                    ClientCommands.get().sendAction(8);
                    BattleController.awaitDialog();
                    state = -1;
                    attempts++;
                    return;
                }

                if (!failed && !reachedTarget) return;

                if (pendingUseItem != null) {
                    if (replacedItem != null) {
                        int savedHc = replacedItem.uid;
                        ClientCommands.get().equipItem(savedHc);
                        if (BattleController.awaitItemUpdate()) {
                            if (Player.current().storage == null) {
                                ClientCommands.get().requestList(4);
                                BattleController.awaitData();
                            }
                            if (Logger2.freeStorageSlots() > 0) {
                                GameState2.openDialog(5, 0, 0);
                                if (waitForSignal()) GameState2.openDialog(5, 0, 0);
                                if (waitForBusyState()) {
                                    Item2 withdrawn;
                                    ClientCommands.get().depositItem((withdrawn = Player.findInventoryItem(pendingUseItem.def.id)) != null ? withdrawn.uid : pendingUseItem.uid);
                                    waitTwoSeconds();
                                    GameState2.get().close();
                                }
                            }
                        }
                        replacedItem = null;
                    } else {
                        if (Player.current().storage == null) {
                            ClientCommands.get().requestList(4);
                            BattleController.awaitData();
                        }
                        if (Logger2.freeStorageSlots() > 0) {
                            GameState2.openDialog(5, 0, 0);
                            if (waitForSignal()) GameState2.openDialog(5, 0, 0);
                            if (waitForBusyState()) {
                                ClientCommands.get().depositItem(pendingUseItem.uid);
                                waitTwoSeconds();
                                GameState2.get().close();
                            }
                        }
                    }
                    pendingUseItem = null;
                } else if (pendingFetchItem != null) {
                    if (replacedItem != null) {
                        ClientCommands.get().equipItem(replacedItem.uid);
                        BattleController.awaitItemUpdate();
                        replacedItem = null;
                    }
                    pendingFetchItem = null;
                }

                if (reachedTarget) {
                    if (state == 4) {
                        GameState2.get().close();
                        Delay.sleep(1500);
                    }
                    if (Logger2.freeInventorySlots() <= 0) {
                        reachedTarget = false;
                        failed = true;
                        Logger2.log(finishedMsg);
                        return;
                    }
                    Logger2.log(new StringBuilder(stageMsgD).append(attempts + 1).toString());
                    GameState2.openDialog(2, 1, 1);
                    BattleController.awaitDialog();
                    attempts++;
                    successCount++;
                    return;
                }

                finishStep(parentState != null && !(parentState instanceof AutoBattler));
                return;
            }

            // ── Active target ──────────────────────────────────────────────────
            if (state < 4) {
                if (Player.current().equipment[currentTarget.type] != null &&
                    Player.current().equipment[currentTarget.type].def.id == currentTarget.id) {

                    if (GameConstants.huntMap <= 0) {
                        if (currentSpot == null) {
                            GameState2.openDialog(25, 1, 0);
                            BattleController.awaitSpotList();
                            currentSpot = Player.findSpot(0);
                        }
                        if (currentSpot != null) {
                            pendingRetry = true;
                            GameConstants.huntMap = currentSpot.mapId;
                            this.isBlocked = GameState4.isBlocked(GameConstants.huntMap);
                        }
                    }

                    if (GameConstants.huntMap <= 0) {
                        Logger2.log(noTargetMsg);
                        failed = true;
                        return;
                    }

                    if (GameState4.mapId == GameConstants.huntMap) {
                        if (!this.isBlocked) {
                            if (GameConstants.huntZone >= 0 && GameState4.zone != GameConstants.huntZone) {
                                selectTarget(GameConstants.huntZone);
                            } else if (GameConstants.huntZone < 0 && System.currentTimeMillis() - lastRetryTime > 30000) {
                                lastRetryTime = System.currentTimeMillis();
                                selectNextSlot(GameState4.zone);
                                return;
                            }
                        }
                        if (currentProgress < targetProgress) {
                            if (!transferPending && !this.isBlocked && Screen.isLeaderSelf() &&
                                GameState2.party.size() > 1 &&
                                (GameConstants.huntZone < 0 || GameState4.zone == GameConstants.huntZone)) {
                                int synd = (GameConstants.huntZone >= 0) ? GameConstants.huntZone : (int) GameState4.zone;
                                Logger2.announceLocation(GameConstants.huntMap, synd, -1);
                                transferPending = true;
                            }
                            if (GameConstants.attackMode == 0) {
                                mode = state == 2 ? 3 : (state == 3 ? 5 : 1);
                            } else {
                                if (!Player.autoHunt) Player.autoHunt = true;
                                mode = nearbyAttackMode(Player.huntX, Player.huntY, Player.huntRange);
                            }
                            attackLoop(-1, mode);
                            attackNearby(-1);
                        } else {
                            reachedTarget = true;
                            if (tryAdvance()) return;
                            handleCommand(GameConstants.homeMap, -2, -1, -1);
                        }
                        return;
                    }

                    if (!pendingRetry && GameConstants.storageMap > 0 &&
                        (GameState4.isSafeZone(GameConstants.storageMap) || GameState4.isTown(GameConstants.storageMap))) {
                        if (GameState4.mapId != GameConstants.storageMap) handleCommand(GameConstants.storageMap, -2, -1, -1);
                        GameState2.openDialog(5, 1, 0);
                        if (BattleController.awaitStorageOpen()) {
                            pendingRetry = true;
                            Delay.sleep(1000);
                        }
                    }
                    handleCommand(GameConstants.huntMap, GameConstants.huntZone, -1, -1);
                    return;
                }
                if (obtainTargetItem()) { failed = true; pendingRetry = true; return; }
                return;
            }

            if (state == 4) {
                if (GameConstants.mode4Setting == 1) {
                    Logger2.log(new StringBuilder(blockedMsg).append(currentTarget.name).toString());
                    failed = true;
                    return;
                }
                if (GameConstants.maxTargetProgress >= targetProgress) {
                    int slotIdx;
                    if ((slotIdx = findSlotIndex(currentTarget.id)) >= 0) {
                        if (currentProgress < targetProgress) {
                            Player p;
                            Item2 slotItem = (p = Player.current()).inventory[slotIdx];
                            int threshold = 0;
                            int needed = 0;
                            if (isUsableItem(slotItem)) {
                                threshold = GameState2.evenThresholds[slotItem.enhance];
                                needed = GameState2.evenCosts[slotItem.enhance];
                            } else if (isTypeTwo(slotItem)) {
                                threshold = GameState2.oddThresholds[slotItem.enhance];
                                needed = GameState2.oddCosts[slotItem.enhance];
                            } else if (isTypeOne(slotItem)) {
                                threshold = GameState2.type1Thresholds[slotItem.enhance];
                                needed = GameState2.type1Costs[slotItem.enhance];
                            }
                            int configamount = GameState2.requiredPercents[slotItem.enhance];

                            float p90 = sumSpecialAmount() * 100 / threshold;
                            if ((p90 >= configamount * 0.9f || Logger2.freeInventorySlots() <= 2 && p90 > 0.0f) && needed <= p.coins) {
                                if (Player.leaveRequired && !GameState4.isSafeZone(GameState4.mapId) && !GameState4.isTown(GameState4.mapId)) {
                                    Screen.moveToSafeSpot();
                                    Delay.sleep(500);
                                } else if (!GameState4.isSafeZone(GameState4.mapId)) {
                                    if (GameConstants.storageMap > 0 && GameState4.isSafeZone(GameConstants.storageMap)) {
                                        handleCommand(GameConstants.storageMap, -2, -1, -1);
                                    } else {
                                        handleCommand(22, -2, -1, -1);
                                    }
                                } else {
                                    GameState2.openDialog(6, 0, 0);
                                    BattleController.awaitItemUpdate();
                                    GameState2.upgradeTarget = slotItem;
                                    GameState2.upgradeMaterials = new Item2[18];
                                    int cnt = 0;
                                    int amount = 0;
                                    float pct = 0.0f;
                                    for (int m = 0; m < p.inventory.length; m++) {
                                        Item2 invItem;
                                        if ((invItem = p.inventory[m]) != null && invItem.def.type == 26 && invItem.def.id <= 4) {
                                            GameState2.lastMaterialIndex = m;
                                            GameState2.upgradeMaterials[cnt] = invItem;
                                            p.inventory[m] = null;
                                            amount += GameState2.materialValues[invItem.def.id];
                                            float fillPct = amount * 100 / threshold;
                                            pct = fillPct;
                                            if (fillPct >= configamount * 0.9f || cnt >= 17) break;
                                            cnt++;
                                        }
                                    }
                                    if (pct > 0.0f) {
                                        Delay.sleep(1000);
                                        ClientCommands.get().upgradeItem(GameState2.upgradeTarget, GameState2.upgradeMaterials, false);
                                        if (BattleController.awaitItemUpdate()) Delay.sleep(1000);
                                    }
                                    GameState2.upgradeTarget = null;
                                }
                                return;
                            }
                            if (GameState2.isDialogOpen()) {
                                GameState2.get().close();
                                Delay.sleep(1500);
                            }
                            if (Logger2.freeInventorySlots() <= 2) {
                                failed = true;
                                Logger2.log(lowStockMsg);
                                return;
                            }
                            if (GameConstants.huntMap <= 0) {
                                if (currentSpot == null) {
                                    GameState2.openDialog(25, 1, 0);
                                    BattleController.awaitSpotList();
                                    currentSpot = Player.findSpot(0);
                                }
                                if (currentSpot != null) {
                                    pendingRetry = true;
                                    GameConstants.huntMap = currentSpot.mapId;
                                    this.isBlocked = GameState4.isBlocked(GameConstants.huntMap);
                                }
                            }
                            if (GameConstants.huntMap <= 0) {
                                Logger2.log(noTargetMsg);
                                failed = true;
                                return;
                            }
                            if (GameState4.mapId == GameConstants.huntMap) {
                                if (!this.isBlocked) {
                                    if (GameConstants.huntZone >= 0 && GameState4.zone != GameConstants.huntZone) {
                                        selectTarget(GameConstants.huntZone);
                                    } else if (GameConstants.huntZone < 0 && System.currentTimeMillis() - lastRetryTime > 30000) {
                                        lastRetryTime = System.currentTimeMillis();
                                        selectNextSlot(GameState4.zone);
                                        return;
                                    }
                                }
                                if (!transferPending && !this.isBlocked && Screen.isLeaderSelf() &&
                                    GameState2.party.size() > 1 &&
                                    (GameConstants.huntZone < 0 || GameState4.zone == GameConstants.huntZone)) {
                                    int synd = (GameConstants.huntZone >= 0) ? GameConstants.huntZone : (int) GameState4.zone;
                                    Logger2.announceLocation(GameConstants.huntMap, synd, -1);
                                    transferPending = true;
                                }
                                attackNearby(-1);
                                if (GameConstants.attackMode == 0) {
                                    attackLoop(-1, 1);
                                } else {
                                    attackLoop(-1, nearbyAttackMode(Player.huntX, Player.huntY, Player.huntRange));
                                }
                                return;
                            }
                            if (!pendingRetry && GameConstants.storageMap > 0 &&
                                (GameState4.isSafeZone(GameConstants.storageMap) || GameState4.isTown(GameConstants.storageMap))) {
                                if (GameState4.mapId != GameConstants.storageMap) handleCommand(GameConstants.storageMap, -2, -1, -1);
                                GameState2.openDialog(5, 1, 0);
                                if (BattleController.awaitStorageOpen()) {
                                    pendingRetry = true;
                                    Delay.sleep(1000);
                                }
                            }
                            handleCommand(GameConstants.huntMap, GameConstants.huntZone, -1, -1);
                        }
                        return;
                    }
                    if (trySpecialItem()) { failed = true; pendingRetry = true; return; }
                    if (state == 0) return;
                } else {
                    state = 0;
                }
                return;
            }

            if (state == 5) {
                if (GameConstants.mode5Setting == null || GameConstants.mode5Setting.length() == 0) {
                    Logger2.log(noSettingMsg);
                    failed = true;
                    return;
                }
                if (GameState2.party.size() > 1 &&
                    ((PartyMember)GameState2.party.firstElement()).name.equals(
                        Player.current().name)) {
                    ClientCommands.get().disbandParty();
                    Delay.sleep(300);
                    return;
                }
                if (Player.current().equipment[currentTarget.type] != null &&
                    Player.current().equipment[currentTarget.type].def.id == currentTarget.id) {
                    if (currentProgress < targetProgress) {
                        Logger2.sideScreen.onTick();
                    }
                } else if (obtainTargetItem()) { failed = true; return; }
            }
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private boolean tryAdvance() {
        if (reachedTarget && !waitingForAck) {
            if (!GameState4.isSafeZone(GameState4.mapId) && !GameState4.isTown(GameState4.mapId)) {
                waitingForAck = true;
                Screen.moveToSafeSpot();
                return true;
            }
        }
        return false;
    }

    private boolean handleReset() {
        if (!resetRequested) return false;
        resetRequested = false;
        if (GameState4.isSafeZone(GameState4.mapId) || GameState4.isTown(GameState4.mapId)) return false;
        Screen.moveToSafeSpot();
        return true;
    }

    private boolean finishStep(boolean b) {
        if (b) Delay.sleep(3000);
        String nextSlot;
        if ((nextSlot = findUnrestoredSlot()) != null) {
            Logger2.log(new StringBuilder(stopPrefix).append(nextSlot).append(stopSuffix).toString());
            Logger2.currentScreen = null;
            BattleController.onAutomationStopped();
            return true;
        }
        clearSlots();
        if (this.parentState != null && !(this.parentState instanceof AutoBattler)) {
            Screen parent = this.parentState;
            boolean joint = parent instanceof BattleState &&
                parent.partyFollow && Screen.isLeaderSelf() &&
                GameState2.party.size() > 1 && parent.targetMap > 0;
            Logger2.restoreParentScreen();
            if (joint) {
                Logger2.announceLocation(parent.targetMap, parent.targetZone,
                    ((BattleState)parent).spotId);
            }
        } else {
            Logger2.currentScreen = null;
            BattleController.onAutomationStopped();
        }
        return true;
    }

    // ── Items / slot rotation ──────────────────────────────────────────────────
    // ── Static parsing ─────────────────────────────────────────────────────────

    private static Calendar calendarFor(int variant) {
        Calendar cal = Calendar.getInstance();
        if (variant == 0) cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return cal;
    }

    private static String trimPrefix(String text) {
        if (text == null) return text;
        text = text.trim();
        if (text.startsWith(prefixTrim)) text = text.substring(9);
        if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
        return text.trim();
    }

    private static boolean hasStopToken(String[] parts) {
        for (int k = 2; k < parts.length; k++) {
            if (parts[k] != null && parts[k].trim().equals(stopToken)) return true;
        }
        return false;
    }

    /**
     * Applies a status message to the progress counters and the level-cap state.
     */
    public static boolean parseStatus(String s) {
        if (s == null) return false;

        boolean capA = s.indexOf(markerPairOneA) >= 0 && s.indexOf(markerPairOneB) >= 0;
        boolean capB = s.indexOf(markerPairTwoA) >= 0 && s.indexOf(markerPairTwoB) >= 0;

        if (capA) {
            levelCapped = true;
            if (GameConstants.maxLevelItems > 0 && lastLevel < GameConstants.maxLevelItems) {
                Logger2.log(capMessageA);
            } else {
                Logger2.log(capMessageB);
            }
            return true;
        }
        if (capB) {
            levelCapped = true;
            lastLevel = GameConstants.maxLevelItems;
            return true;
        }

        if (!s.equals(resultSignature)) {
            int wIndex, slashIndex;
            if (s.indexOf(hintMarkers[variant]) != -1) {
                String extracted;
                if (state < 4) {
                    wIndex = s.indexOf(menuLabels[variant]);
                    slashIndex = s.indexOf(47);
                    if (variant != 0) {
                        extracted = s.substring(wIndex + 7, slashIndex);
                    } else {
                        extracted = s.substring(wIndex + 10, slashIndex);
                    }
                    try {
                        currentProgress = displayedProgress = Integer.parseInt(extracted);
                    } catch (NumberFormatException nfe) {}
                } else if (state == 5) {
                    wIndex = s.indexOf(levelPrefixes[variant]);
                    slashIndex = s.indexOf(47);
                    if (variant != 0) {
                        extracted = s.substring(wIndex + 6, slashIndex);
                    } else {
                        extracted = s.substring(wIndex + 14, slashIndex);
                    }
                    try {
                        currentProgress = displayedProgress = Integer.parseInt(extracted);
                    } catch (NumberFormatException nfe) {}
                }
            } else if (s.indexOf(keywords[variant]) != -1 && state == 4) {
                wIndex = s.indexOf(levelSuffixes[variant]);
                slashIndex = s.indexOf(47);
                String extracted;
                if (variant != 0) {
                    extracted = s.substring(wIndex + 9, slashIndex);
                } else {
                    extracted = s.substring(wIndex + 8, slashIndex);
                }
                try {
                    int parsed = Integer.parseInt(extracted);
                    displayedProgress = parsed;
                    currentProgress = parsed;
                    if (parsed >= targetProgress) reachedTarget = true;
                } catch (NumberFormatException nfe) {}
            }
        } else {
            currentProgress = targetProgress;
            displayedProgress = displayedTarget;
            if (state >= 4) reachedTarget = true;
            if (state <= 4) pendingRetry = false;
        }
        return true;
    }

    /**
     * Parses a target description message and selects the matching target mode.
     */
    public static void onMessage2(String msg) {
        if (state >= 0) {
            if (msg.startsWith("-") || msg.indexOf(stopTokens[variant]) != -1) {
                currentTarget = null;
                reachedTarget = false;
                state = -1;
                BattleController.notifyQuestParsed();
            }
            return;
        }
        if (state == -2 && msg.startsWith(startTokens[variant])) {
            currentTarget = null;
            state = -1;
            BattleController.notifyQuestParsed();
            return;
        }

        int type = 0;
        reachedTarget = false;
        AutoBattler instance;
        if (Logger2.currentScreen instanceof AutoBattler) {
            instance = (AutoBattler) Logger2.currentScreen;
            instance.waitingForAck = false;
        }

        String[] lines = Logger2.split(msg, "\n");
        if (lines[0].equals(successTokens[variant])) {
            type = 1;
        } else if (lines[0].equals(endMarkers[variant]) && !GameConstants.skipType2) {
            type = 2;
        } else if (lines[0].equals(tokens[variant]) && !GameConstants.skipType3) {
            type = 3;
        } else if (lines[0].startsWith(keywords[variant]) && GameConstants.mode4Setting != 0) {
            type = 4;
        } else if (lines[0].equals(pathMarkers[variant]) && !GameConstants.skipType5) {
            type = 5;
        }

        state = type;
        if (type != 0) {
            if (type < 4) {
                boolean isOffline = GameConstants.offline;
                if (lines[1].startsWith(nameKeyA) && lines[2].startsWith(detailKeyA)) {
                    String name = trimPrefix(lines[1].substring(10));
                    String progress = lines[2].substring(12).trim();
                    int slash = progress.indexOf('/');
                    String success = progress.substring(0, slash);
                    int end = progress.indexOf(' ', slash);
                    String target = end > 0
                        ? progress.substring(slash + 1, end)
                        : progress.substring(slash + 1);
                    try {
                        displayedProgress = currentProgress = Integer.parseInt(success);
                        displayedTarget = targetProgress = Integer.parseInt(target);
                        if ((currentTarget = findLevelByName(name, (byte) Player.current().gender)) == null) {
                            throw new Exception(unknownPrefix + name);
                        }
                        if (hasStopToken(lines)) {
                            reachedTarget = true;
                        } else {
                            pendingRetry = false;
                        }
                    } catch (Exception e) {
                        Logger2.log(parseErrorMsg);
                        failed = true;
                    }
                } else {
                    Logger2.log(parseErrorMsg);
                    failed = true;
                }
            } else if (type == 4) {
                boolean isOffline = GameConstants.offline;
                if (lines[1].startsWith(titleKeyB)) {
                    String raw = lines[1].substring(20);
                    int sep = raw.indexOf(titleSeparator);
                    if (sep <= 0) {
                        Logger2.log(parseErrorMsg);
                        failed = true;
                        return;
                    }
                    String name = raw.substring(0, sep);
                    String rest = raw.substring(sep + 9);
                    int slash = rest.indexOf('/');
                    String success = rest.substring(0, slash);
                    String target = rest.substring(slash + 1).trim();
                    try {
                        displayedProgress = currentProgress = Integer.parseInt(success);
                        displayedTarget = targetProgress = Integer.parseInt(target);
                        if ((currentTarget = findLevelByName(name, (byte) Player.current().gender)) == null) {
                            throw new Exception(unknownPrefix + name);
                        }
                        if (hasStopToken(lines)) {
                            reachedTarget = true;
                        } else if (tierSize(currentTarget.level) < targetProgress) {
                            state = 0;
                        }
                    } catch (Exception e) {
                        Logger2.log(parseErrorMsg);
                        failed = true;
                    }
                } else if (lines[1].startsWith(nameKeyA) && lines.length > 2 &&
                    lines[2].startsWith(prefixLevelB)) {
                    String name = trimPrefix(lines[1].substring(10));
                    String progress = lines[2].substring(11).trim();
                    int slash = progress.indexOf('/');
                    String success = progress.substring(0, slash);
                    int end = progress.indexOf(' ', slash);
                    String target = end > 0
                        ? progress.substring(slash + 1, end)
                        : progress.substring(slash + 1);
                    try {
                        displayedProgress = currentProgress = Integer.parseInt(success);
                        displayedTarget = targetProgress = Integer.parseInt(target);
                        if ((currentTarget = findLevelByName(name, (byte) Player.current().gender)) == null) {
                            throw new Exception(unknownPrefix + name);
                        }
                        if (hasStopToken(lines)) {
                            reachedTarget = true;
                        } else if (tierSize(currentTarget.level) < targetProgress) {
                            state = 0;
                        }
                    } catch (Exception e) {
                        Logger2.log(parseErrorMsg);
                        failed = true;
                    }
                } else {
                    Logger2.log(parseErrorMsg);
                    failed = true;
                }
            } else if (type == 5) {
                boolean isOffline = GameConstants.offline;
                if (lines[1].startsWith(nameKeyA) && lines[2].startsWith(levelKeyC)) {
                    String name = trimPrefix(lines[1].substring(10));
                    String stages = lines[2].substring(14).trim();
                    int slash = stages.indexOf('/');
                    String success = stages.substring(0, slash);
                    int end = stages.indexOf(' ', slash);
                    String target = end > 0
                        ? stages.substring(slash + 1, end)
                        : stages.substring(slash + 1);
                    try {
                        displayedProgress = currentProgress = Integer.parseInt(success);
                        displayedTarget = targetProgress = Integer.parseInt(target);
                        if ((currentTarget = findLevelByName(name, (byte) Player.current().gender)) == null) {
                            throw new Exception(unknownPrefix + name);
                        }
                        if (hasStopToken(lines)) {
                            reachedTarget = true;
                        } else {
                            Logger2.sideScreen.resetAndSync();
                        }
                    } catch (Exception e) {
                        Logger2.log(parseErrorMsg);
                        failed = true;
                    }
                } else {
                    Logger2.log(parseErrorMsg);
                    failed = true;
                }
            }

            if (currentTarget != null && currentTarget.level > Player.current().level) state = 0;
        }
        BattleController.notifyQuestParsed();
    }

    /**
     * Sums the material value of the upgrade materials in the inventory.
     */
    private static int sumSpecialAmount() {
        Player p;
        Item2[] savedInv = (p = Player.current()).inventory, items = savedInv;
        int total = 0;
        for (int i = 0; i < items.length; i++) {
            Item2 item;
            if ((item = items[i]) != null && item.def.type == 26 && item.def.id <= 4) {
                total += GameState2.materialValues[item.def.id];
            }
        }
        return total;
    }

    private static Item2 findSameItem(Item2 target, Item2[] items) {
        if (target == null || items == null) return null;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == target) return items[i];
        }
        return null;
    }

    private static AbilityDef findLevelByName(String name, byte forRace) {
        String key = name + " (";
        for (Enumeration e = ItemId.shared.definitions.elements(); e.hasMoreElements(); ) {
            AbilityDef def;
            if ((def = (AbilityDef) e.nextElement()).name != null &&
                (def.name.startsWith(key) || def.name.equals(name)) &&
                (def.gender == 2 || def.gender == forRace)) {
                return def;
            }
        }
        if (name.length() > 1) {
            String shorter = name.substring(0, name.length() - 1);
            key = shorter + " (";
            for (Enumeration e = ItemId.shared.definitions.elements(); e.hasMoreElements(); ) {
                AbilityDef def;
                if ((def = (AbilityDef) e.nextElement()).name != null &&
                    (def.name.startsWith(key) || def.name.equals(shorter)) &&
                    (def.gender == 2 || def.gender == forRace)) {
                    return def;
                }
            }
        }
        for (Enumeration e = ItemId.shared.definitions.elements(); e.hasMoreElements(); ) {
            AbilityDef def;
            if ((def = (AbilityDef) e.nextElement()).name != null &&
                def.name.startsWith(name) &&
                (def.gender == 2 || def.gender == forRace)) {
                return def;
            }
        }
        return null;
    }

    public static void wakeDelayWaiter() {
        if (pauseRequested) {
            synchronized (monitor) { monitor.notifyAll(); }
            pauseRequested = false;
        }
    }

    public static boolean waitForSignal() {
        pauseRequested = true;
        long start = System.currentTimeMillis();
        synchronized (monitor) {
            try { monitor.wait(5000); } catch (InterruptedException e) {}
        }
        return (System.currentTimeMillis() - start < 5000);
    }

    private static String decodeString44(byte[] packed) {
        int n = packed.length - 2;
        byte[] s = new byte[n];
        byte[] k = new byte[] {};
        for (int i = 0; i < n; i++)
            s[i] = (byte)((packed[i] & 255 ^ i * 13 & 255 ^
                    k[i * 7 + 3 & 15] & 255) - (k[i & 15] & 255) & 255);
        int chk = 0;
        for (int i = 0; i < n; i++) chk = (chk * 31 + (s[i] & 255)) & 0xFFFF;
        if (chk != (((packed[n] & 255) << 8) | (packed[n + 1] & 255))) return "";
        try {
            return new String(s, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static int tierSize(byte t) {
        if (t > 0 && t < 20) return 4;
        if (t >= 20 && t < 40) return 8;
        if (t >= 40 && t < 50) return 12;
        if (t >= 50 && t < 60) return 14;
        return 16;
    }

    public static void wakeWaiterM() {
        if (pauseRequestedC) {
            synchronized (monitor) { monitor.notifyAll(); }
            pauseRequestedC = false;
        }
    }

    private static Item2 findSlotById(int id) {
        Player p;
        Item2[] items;
        if ((p = Player.current()).storage == null) { ClientCommands.get().requestList(4); BattleController.awaitData(); }
        if ((items = p.storage) == null) return null;
        for (int i = 0; i < items.length; i++) {
            Item2 item;
            if ((item = items[i]) != null && item.def.id == id) return item;
        }
        return null;
    }

    @Override
    public final void resetAndSync() {
        super.resetAndSync();
        resetState();
        clearSlots();
    }

    private String slotName(int slot) {
        if (slots != null && slots[slot] != null && slots[slot].def != null && slots[slot].def.name != null) {
            return slots[slot].def.name;
        }
        return new StringBuilder(slotPrefix).append(slot).append(slotMiddle)
            .append(slotIds == null ? 0 : slotIds[slot])
            .append(" +").append(slotSecondary == null ? 0 : slotSecondary[slot] & 255)
            .append(")").toString();
    }

    private void refreshSlots() {
        Player p;
        if ((p = Player.current()) == null || p.equipment == null) return;
        int today = calendarFor(variant).get(5);
        if (cacheValid) {
            if (lastIndex == today) return;
            clearSlots();
        }
        refreshSnapshot(today);
    }

    private static boolean isUsableItem(Item2 item) {
        if (item.def.type == 0 || item.def.type == 2 || item.def.type == 4 || item.def.type == 6 || item.def.type == 8) return true;
        return false;
    }

    public static void waitTwoSeconds() {
        waitingForBusy = true;
        synchronized (monitor) {
            try { monitor.wait(2000); } catch (InterruptedException e) {}
        }
    }

    private void clearSlots() {
        slots = null;
        slotIds = null;
        slotSecondary = null;
        slotBoosted = null;
        slotLocked = null;
        slotLevels = null;
        slotActive = null;
        cacheValid = false;
    }

    private static boolean isTypeOne(Item2 item) {
        if (item.def.type == 1) return true;
        return false;
    }

    private String pickNextSlot() {
        Player p;
        if ((p = Player.current()).storage == null) { ClientCommands.get().requestList(4); BattleController.awaitData(); }
        for (int i = 0; i < 16; i++) {
            if (slotActive[i] && !slotUnchanged(i)) {
                if (findItemInSlots(i) != null) continue;
                if (findFallbackItem(i) != null) continue;
                return slotName(i);
            }
        }
        return null;
    }

    private Item2 findItemInSlots(int slot) {
        Player p;
        Item2[] items;
        items = (p = Player.current()).inventory;
        Item2 exact;
        if ((exact = findSameItem(slots[slot], items)) != null) return exact;
        return findMatchingItem(slot, items);
    }

    private boolean slotMatches(int slot, Item2 item) {
        if (item == null || item.def == null) return false;
        if (item.def.id != slotIds[slot]) return false;
        if (item.enhance != (slotSecondary[slot] & 255)) return false;
        if (item.boosted != slotBoosted[slot]) return false;
        if (item.locked != slotLocked[slot]) return false;
        if (item.grade != slotLevels[slot]) return false;
        return true;
    }

    private boolean useNextSlot() {
        if (Logger2.freeInventorySlots() > 0) return true;

        if (Player.current().storage == null) { ClientCommands.get().requestList(4); BattleController.awaitData(); }
        if (Player.current().storage == null) return false;

        GameState2.openDialog(5, 0, 0);
        if (waitForSignal()) GameState2.openDialog(5, 0, 0);
        if (!waitForBusyState()) return false;

        Item2[] items;
        if ((items = Player.current().inventory) == null) return false;

        for (int i = 0; i < items.length; i++) {
            Item2 item;
            if ((item = items[i]) == null || item.def == null) continue;
            if (currentTarget != null && item.def.id == currentTarget.id) continue;

            boolean inSlot = false;
            if (slots != null) {
                for (int j = 0; j < 16; j++) {
                    if (slotActive[j] && (item == slots[j] || slotMatches(j, item))) {
                        inSlot = true;
                        break;
                    }
                }
            }

            if (!inSlot) {
                ClientCommands.get().depositItem(item.uid);
                waitTwoSeconds();
                if (Logger2.freeInventorySlots() > 0) return true;
            }
        }
        return Logger2.freeInventorySlots() > 0;
    }

    private boolean waitForSlot(int slot, int mode, Item2 item) {
        for (int i = 0; i < 20; i++) {
            Item2[] live;
            Item2 current = (live = Player.current().equipment) != null && slot < live.length ? live[slot] : null;
            if (mode == 0 && current == null) return true;
            if (mode == 1) {
                if (current == item) return true;
                if (current != null && slotMatches(slot, current)) return true;
            }
            Delay.sleep(150);
        }
        return false;
    }

    private static boolean isTypeTwo(Item2 item) {
        if (item.def.type != 3 && item.def.type != 5 && item.def.type != 7 && item.def.type != 9) return false;
        return true;
    }

    private boolean useItemFromShop() {
        int minLevel;
        switch (GameConstants.levelLimitSetting) {
            case 0: minLevel = -1; break;
            case 1: minLevel = 40; break;
            case 3: minLevel = 60; break;
            case 4: minLevel = 70; break;
            case 5: minLevel = 0; break;
            default: minLevel = 50; break;
        }

        if (minLevel < 0 || (minLevel > 0 && currentTarget.level >= minLevel)) {
            Logger2.log(new StringBuilder(levelLimitMsg).append(currentTarget.name).toString());
            if (GameConstants.skipOverLevel != 0) {
                state = 0;
                pendingRetry = true;
                return false;
            }
            return true;
        }

        if (!GameState4.isTown(GameState4.mapId)) {
            handleCommand(GameConstants.homeMap, -2, -1, -1);
            return false;
        }

        if (currentTarget.type == 1)
            GameState2.openDialog(0, 0, 0);
        else if (currentTarget.type == 8)
            GameState2.openDialog(1, 0, 4);
        else if (currentTarget.type == 6)
            GameState2.openDialog(1, 0, 3);
        else if (currentTarget.type == 4)
            GameState2.openDialog(1, 0, 2);
        else if (currentTarget.type == 2)
            GameState2.openDialog(1, 0, 1);
        else if (currentTarget.type == 0)
            GameState2.openDialog(1, 0, 0);
        else if (currentTarget.type == 9)
            GameState2.openDialog(2, 0, 3);
        else if (currentTarget.type == 7)
            GameState2.openDialog(2, 0, 2);
        else if (currentTarget.type == 5)
            GameState2.openDialog(2, 0, 1);
        else if (currentTarget.type == 3)
            GameState2.openDialog(2, 0, 0);

        if (!BattleController.awaitDialog()) {
            Logger2.log(new StringBuilder(noItemMsgA).append(currentTarget.name).toString());
            return true;
        }

        byte ty = currentTarget.type;
        int gender = Player.current().gender;
        Item2[] shelf;
        switch (ty) {
            case 0: shelf = gender == 1 ? GameState2.type0ShelfGender1 : GameState2.type0Shelf; break;
            case 1: shelf = GameState2.type1Shelf; break;
            case 2: shelf = gender == 1 ? GameState2.type2ShelfGender1 : GameState2.type2Shelf; break;
            case 3: shelf = GameState2.type3Shelf; break;
            case 4: shelf = gender == 1 ? GameState2.type4ShelfGender1 : GameState2.type4Shelf; break;
            case 5: shelf = GameState2.type5Shelf; break;
            case 6: shelf = gender == 1 ? GameState2.type6ShelfGender1 : GameState2.type6Shelf; break;
            case 7: shelf = GameState2.type7Shelf; break;
            case 8: shelf = gender == 1 ? GameState2.type8ShelfGender1 : GameState2.type8Shelf; break;
            case 9: shelf = GameState2.type9Shelf; break;
            default: shelf = null; break;
        }

        if (shelf == null) {
            Logger2.log(new StringBuilder(noItemMsgA).append(currentTarget.name).toString());
            return true;
        }

        Item2 match = null;
        for (int i = 0; i < shelf.length; i++) {
            if (shelf[i].def.id == currentTarget.id) { match = shelf[i]; break; }
        }

        if (match == null) {
            Logger2.log(new StringBuilder(missingMsg).append(currentTarget.name).toString());
            state = 0;
            pendingRetry = true;
            return false;
        }

        ClientCommands.get().queryPrice(match.listId, match.uid);
        if (BattleController.awaitData() && match.price > Player.current().gold) {
            Logger2.log(new StringBuilder(costMsg).append(match.def.name).toString());
            return true;
        }
        ClientCommands.get().buyItem(match.listId, match.uid, 1);
        BattleController.awaitPurchase();
        return false;
    }

    private Item2 findFallbackItem(int slot) {
        Item2[] items = Player.current().storage;
        Item2 exact;
        if ((exact = findSameItem(slots[slot], items)) != null) return exact;

        return findMatchingItem(slot, items);
    }

    private static boolean waitForLoad() {
        pauseRequestedC = true;
        long start = System.currentTimeMillis();
        synchronized (monitor) {
            try { monitor.wait(5000); } catch (InterruptedException e) {}
        }
        return (System.currentTimeMillis() - start < 5000);
    }

    private void refreshSnapshot(int index) {
        int n = 16;
        slots = new Item2[n];
        slotIds = new short[n];
        slotSecondary = new byte[n];
        slotBoosted = new boolean[n];
        slotLocked = new boolean[n];
        slotLevels = new int[n];
        slotActive = new boolean[n];

        Item2[] items = Player.current().equipment;
        for (int i = 0; i < n; i++) {
            Item2 item;
            if ((item = items != null && i < items.length ? items[i] : null) == null || item.def == null) {
                slotActive[i] = false;
                continue;
            }
            slots[i] = item;
            slotIds[i] = item.def.id;
            slotSecondary[i] = (byte) item.enhance;
            slotBoosted[i] = item.boosted;
            slotLocked[i] = item.locked;
            slotLevels[i] = item.grade;
            slotActive[i] = true;
        }
        lastIndex = index;
        cacheValid = true;
    }

    private boolean slotUnchanged(int slot) {
        Item2[] items;
        Item2 item;
        if ((item = (items = Player.current().equipment) != null && slot < items.length ? items[slot] : null) == null) return false;
        if (item == slots[slot]) return true;
        return slotMatches(slot, item);
    }

    /**
     * Equips the target item from the inventory or the storage, or buys it
     * when neither holds one.
     */
    private boolean obtainTargetItem() {
        replacedItem = Player.current().equipment[currentTarget.type];
        if ((pendingFetchItem = Player.findInventoryItem(currentTarget.id)) != null) {
            ClientCommands.get().equipItem(pendingFetchItem.uid);
            if (BattleController.awaitItemUpdate()) {
                return false;
            }
            pendingFetchItem = null;
            return true;
        }
        if ((pendingUseItem = findSlotById(currentTarget.id)) != null) {
            if (Logger2.freeInventorySlots() > 0) {
                GameState2.openDialog(5, 0, 0);
                if (waitForSignal()) GameState2.openDialog(5, 0, 0);
                if (waitForBusyState()) {
                    ClientCommands.get().withdrawItem(pendingUseItem.uid);
                    if (waitForLoad()) {
                        Item2 withdrawn;
                        int uid = (withdrawn = Player.findInventoryItem(pendingUseItem.def.id)) != null
                            ? withdrawn.uid : pendingUseItem.uid;
                        ClientCommands.get().equipItem(uid);
                        if (BattleController.awaitItemUpdate()) {
                            Delay.sleep(1000);
                            GameState2.get().close();
                            return false;
                        }
                    }
                }
            }
            pendingUseItem = null;
            return true;
        }
        return useItemFromShop();
    }

    private boolean trySpecialItem() {
        if ((pendingUseItem = findSlotById(currentTarget.id)) != null) {
            if (pendingUseItem.enhance > targetProgress &&
                pendingUseItem.enhance > GameConstants.allowedUpgrade) {
                pendingUseItem = null;
                return useItemFromShop();
            }
            if (Logger2.freeInventorySlots() > 0) {
                GameState2.openDialog(5, 0, 0);
                if (waitForSignal()) GameState2.openDialog(5, 0, 0);
                if (waitForBusyState()) {
                    ClientCommands.get().withdrawItem(pendingUseItem.uid);
                    if (waitForLoad()) {
                        Delay.sleep(1000);
                        GameState2.get().close();
                        return false;
                    }
                }
            }
            pendingUseItem = null;
            return true;
        }
        return useItemFromShop();
    }

    private static int findSlotIndex(short itemId) {
        for (int i = 0; i < Player.current().inventory.length; i++) {
            if (Player.current().inventory[i] == null) continue;
            if (Player.current().inventory[i].def.id != itemId) continue;
            if (Player.current().inventory[i].enhance > targetProgress &&
                Player.current().inventory[i].enhance > GameConstants.allowedUpgrade) continue;
            return i;
        }
        return -1;
    }

    private Item2 findMatchingItem(int slot, Item2[] items) {
        if (items == null) return null;
        for (int i = 0; i < items.length; i++) {
            if (slotMatches(slot, items[i])) return items[i];
        }
        return null;
    }

    /**
     * Puts the saved equipment back and returns a description of the first
     * slot that could not be restored, or null when all slots match.
     */
    private String findUnrestoredSlot() {
        if (!cacheValid || slots == null) return null;

        busy5 = true;
        try {
            if (GameConstants.storageMap > 0 &&
                (GameState4.isSafeZone(GameConstants.storageMap) || GameState4.isTown(GameConstants.storageMap))) {
                if (GameState4.mapId != GameConstants.storageMap)
                    handleCommand(GameConstants.storageMap, -2, -1, -1);
                GameState2.openDialog(5, 1, 0);
                if (BattleController.awaitStorageOpen()) Delay.sleep(1000);
            }

            if (Player.current().storage == null) { ClientCommands.get().requestList(4); BattleController.awaitData(); }

            String next;
            if ((next = pickNextSlot()) != null) return next;

            for (int i = 0; i < 16; i++) {
                if (!slotActive[i] && !tryLoadSlot(i))
                    return new StringBuilder(slotPrefix).append(i).append(slotSuffix).toString();
            }
            for (int i = 0; i < 16; i++) {
                if (slotActive[i] && !ensureSlotReady(i))
                    return slotName(i);
            }
            for (int i = 0; i < 16; i++) {
                Item2[] live;
                Item2 item = (live = Player.current().equipment) != null && i < live.length ? live[i] : null;
                if (slotActive[i]) {
                    if (item == null || (item != slots[i] && !slotMatches(i, item)))
                        return slotName(i);
                } else if (item != null) {
                    return new StringBuilder(slotPrefix).append(i).append(slotSuffix).toString();
                }
            }
        } finally {
            busy5 = false;
        }
        return null;
    }

    private boolean tryLoadSlot(int slot) {
        Item2[] live;
        if ((live = Player.current().equipment) != null && slot < live.length && live[slot] != null) {
            if (!useNextSlot()) return false;
            ClientCommands.get().unequipSlot(slot);
            return waitForSlot(slot, 0, null);
        }
        return true;
    }

    private void resetState() {
        state = -2;
        replacedItem = null;
        pendingUseItem = null;
        pendingFetchItem = null;
        reachedTarget = false;
        failed = false;
        levelCapped = false;
        pendingRetry = false;
        resetRequested = false;
        waitingForAck = false;
        transferPending = false;
        lastRetryTime = 0;
        wakeDelayWaiter();
        wakeWaiterO();
        wakeWaiterM();
        wakeWaiterP();
        if (GameConstants.huntMap <= 0) {
            currentSpot = Player.findSpot(0);
        } else {
            this.isBlocked = GameState4.isBlocked(GameConstants.huntMap);
        }
        variant = 0;
        if (GameMidlet.label != null &&
            (GameMidlet.label.equals(defaultNames[0]) ||
             GameMidlet.label.equals(defaultNames[1]))) {
            variant = 1;
        }
        if (lastDay != -1) {
            int currentDay;
            if ((currentDay = calendarFor(variant).get(5)) != lastDay) {
                attempts = successCount = lastLevel = 0;
                lastDay = currentDay;
            }
        } else {
            attempts = successCount = lastLevel = 0;
            lastDay = calendarFor(variant).get(5);
        }
    }

    private boolean ensureSlotReady(int slot) {
        if (slotUnchanged(slot)) return true;

        Item2 item;
        if ((item = findItemInSlots(slot)) != null) {
            ClientCommands.get().equipItem(item.uid);
            BattleController.awaitItemUpdate();
            return waitForSlot(slot, 1, item);
        }

        if (Player.current().storage == null) { ClientCommands.get().requestList(4); BattleController.awaitData(); }
        if ((item = findFallbackItem(slot)) == null) return false;

        if (!useNextSlot()) return false;

        GameState2.openDialog(5, 0, 0);
        if (waitForSignal()) GameState2.openDialog(5, 0, 0);
        if (!waitForBusyState()) return false;

        ClientCommands.get().withdrawItem(item.uid);
        waitForLoad();

        if ((item = findItemInSlots(slot)) == null) return false;
        ClientCommands.get().equipItem(item.uid);
        BattleController.awaitItemUpdate();
        return waitForSlot(slot, 1, item);
    }

    public final void requestRetry() { resetRequested = true; }

    public static boolean isRunning() {
        if (Logger2.currentScreen instanceof AutoBattler)
            return ((AutoBattler) Logger2.currentScreen).busy5;
        return false;
    }

    public static void wakeWaiterL() {
        if (waitingForBusy) {
            synchronized (monitor) { monitor.notifyAll(); }
            waitingForBusy = false;
        }
    }

    public static boolean waitForBusyState() {
        pauseRequestedB = true;
        long start = System.currentTimeMillis();
        synchronized (monitor) {
            try { monitor.wait(5000); } catch (InterruptedException e) {}
        }
        return (System.currentTimeMillis() - start < 5000);
    }

    public static void wakeWaiterO() {
        if (pauseRequestedB) {
            synchronized (monitor) { monitor.notifyAll(); }
            pauseRequestedB = false;
        }
    }
}
