package game.core;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoBot implements Runnable {
    private static int savedAreaX;
    private static String relocateElapsedLabel;
    private static String arrivedLevelLabel;
    private static AutoPlayer4 autoPlayer4Screen;
    public static short[] blockedIds;
    private static GatherTask gatherTask;
    private static String timeZoneId;
    public static RouteScheduler routeScheduler;
    public static MissionScene missionScene;
    private static boolean autoBattle;
    private static long lastCheckTime;
    private static String nodeRetryLabel;
    private static String tollFailedLabel;
    private static int savedLevel;
    public static AutoPlayer currentScreen;
    private static String returnFailedLabel;
    public static boolean autoActionEnabled;
    public static int[] pendingCounts;
    private static String pickupLabel;
    public static boolean autoRefillEnabled;
    private static Thread workerThread;
    private static String restorePositionLabel;
    private static String pickupPositionLabel;
    private static String relocateStartLabel;
    public static long lastActionTime;
    public static boolean autoSaveEnabled;
    private static RoundRunner resourceLoader;
    private static volatile boolean running;
    public static int comboCount;
    private static long lastAutoTime;
    private static long lastDrawTime;
    public static int pendingCount;
    private static boolean bestFlag;
    private static int savedNextLevel;
    private static String nodeMismatchLabel;
    private static long lastRefreshTime;
    private static String travelElapsedLabel;
    private static String tollLevelLabel;
    public static volatile boolean paused;
    static long cycleStartTime;
    public static SyncVector items;
    private static String noMapItemLabel;
    public static boolean autoEatEnabled;
    public static boolean autoRecover;
    private static String pickupDoneLabel;
    private long lastTick;
    public static String statusText;
    public static boolean enabled2;
    private static SyncVector watchedIds;
    public static boolean enabled;
    public static boolean autoSortEnabled;
    private static String returnLevelLabel;
    private static String missingUnitSuffix;
    public static int[] itemIdList;
    private static String commandErrorSeparator;
    private static String nodeReachedLabel;
    private static String restorePositionSuffix;
    private static String relocateNextLevelLabel;
    private static String relocatePositionLabel;
    private static String coordsCommandPrefix;
    private static String nodeRetryCountLabel;
    private static String nodeExpectedLabel;
    private static SyncVector pendingQueue;
    private static String nodeRetrySuffix;
    public static short[] blockedIds2;
    private static int savedY;
    private static long lastPrompt;
    private static String closeBoxLabel;
    private static String missingUnitLabel;
    private static boolean active;
    private static String commandErrorPrefix;

    /** 把 455 / 456 类物品每 9 个一组打包发送 */
    public static void bundleFullStacks() {
        if (Player.bundleFirstEnabled && countEmptySlots2() > 0) {
            SyncVector list = findInventoryItems(455);
            while (list.size() >= 9) {
                Unit[] batch = new Unit[24];
                for (int i = 0; i < 9; i++) {
                    Unit item = (Unit) list.elementAt(list.size() - 1);
                    batch[i] = item;
                    Player.getCurrent().inventory[item.slotIndex] = null;
                    list.removeElementAt(list.size() - 1);
                }
                ServerPacketSender.getInstance().sendItemBatch(batch);
            }
        }
        if (Player.bundleSecondEnabled && countEmptySlots2() > 0) {
            SyncVector list = findInventoryItems(456);
            while (list.size() >= 9) {
                Unit[] batch = new Unit[24];
                for (int i = 0; i < 9; i++) {
                    Unit item = (Unit) list.elementAt(list.size() - 1);
                    batch[i] = item;
                    Player.getCurrent().inventory[item.slotIndex] = null;
                    list.removeElementAt(list.size() - 1);
                }
                ServerPacketSender.getInstance().sendItemBatch(batch);
            }
        }
    }

    /** 检查 ID 是否在队列中 */
    public static boolean containsId(int id) {
        return watchedIds.contains(id);
    }

    private static void pendingTaskWaitAndRetry() {
        if (Player.autoResumeEnabled && AutoPlayer.resumePending) {
            AutoPlayer.resumePending = false;
            AutoPlayer.recoverPosition();
        }
    }

    static void updateTargetWatch() {
        if (!AutoBot.enabled2) {
            return;
        }
        if (AutoBot.currentScreen instanceof AutoPlayer4 && AutoPlayer4.stage == 5) {
            return;
        }
        if (Player.getCurrent() == null || Player.getCurrent().name == null) {
            return;
        }
        if (AutoBot.statusText != null && System.currentTimeMillis() - AutoBot.lastCheckTime > 5000L) {
            if (AutoBot.statusText != null && AutoBot.statusText.length() > 0) {
                if (AutoBot.statusText.equals(Player.getCurrent().name)) {
                    if (AbilityTable.groupList.size() == 0) {
                        ServerPacketSender.getInstance().sendEmptyCommandS();
                        GameController.sleepMillis(50L);
                    }
                    if (AutoBot.items.size() > 0) {
                        for (int i = 0; i < AutoBot.items.size(); i++) {
                            String s = (String) AutoBot.items.elementAt(i);
                            if (!AutoBot.hasPlayerNamed(s)) {
                                ServerPacketSender.getInstance().sendStringJ(s);
                                GameController.sleepMillis(50L);
                            }
                        }
                    }
                } else {
                    if (AbilityTable.groupList.size() <= 0) {
                        ServerPacketSender.getInstance().sendStringQ(AutoBot.statusText);
                    } else if (AutoBot.statusText != null && !AutoBot.statusText.equals(((Peer) AbilityTable.groupList.firstElement()).name)) {
                        ServerPacketSender.getInstance().sendEmptyCommandR();
                    }
                }
            }
            AutoBot.lastCheckTime = System.currentTimeMillis();
        }
    }

    public static void compactItemIds() {
        for (int i = 0; i < AutoBot.blockedIds.length; i++) {
            if (AutoBot.blockedIds[i] > 0) {
                for (int j = 0; j < i; j++) {
                    if (AutoBot.blockedIds[j] == -1) {
                        AutoBot.blockedIds[j] = AutoBot.blockedIds[i];
                        AutoBot.blockedIds[i] = -1;
                        break;
                    }
                }
            }
        }
    }

    public static void removeItemId(short id) {
        for (int i = 0; i < AutoBot.blockedIds.length; i++) {
            if (AutoBot.blockedIds[i] == id) {
                AutoBot.blockedIds[i] = -1;
            }
        }
    }

    public static void parseItemIds(String s) {
        String parts[] = splitString(s, " ");
        AutoBot.itemIdList = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                AutoBot.itemIdList[i] = Integer.parseInt(parts[i]);
            } catch (Exception exception) {
                AutoBot.itemIdList[i] = -1;
            }
        }
    }

    public static void flushAllState() {
        try {
            Player player = Player.getCurrent();
            if (player != null) {
                player.clearState();
            }
            for (int i = 0; i < AbilityTable.otherPlayers.size(); i++) {
                Player other = (Player) AbilityTable.otherPlayers.elementAt(i);
                if (other != null) {
                    other.clearState();
                }
            }

        } catch (Exception exception) {
        }
    }

    public static int countItemsOfType(int i) {
        Unit inventory[] = Player.getCurrent().inventory;
        int j = 0;
        for (int k = 0; k < inventory.length; k++) {
            if (inventory[k] != null && inventory[k].type.itemId == i) {
                if (inventory[k].type.stackable) {
                    j += inventory[k].pending;
                } else {
                    j++;
                }
            }
        }
        return j;
    }

    private static boolean shouldRunTask() {
        if (!AutoBot.autoActionEnabled) {
            return false;
        }
        Player player = Player.getCurrent();
        if (player == null || player.equipment == null || player.inventory == null) {
            return false;
        }
        if (player.level <= 9) {
            return false;
        }
        if (countEmptySlots2() <= 0) {
            return false;
        }
        Unit itemObj = null;
        for (int i = 0; i < player.equipment.length; i++) {
            Unit itemObj1 = player.equipment[i];
            if (itemObj1 != null && isInWindow(itemObj1) && (itemObj == null || itemObj1.grade < itemObj.grade)) {
                itemObj = itemObj1;
            }
        }
        if (itemObj == null) {
            return false;
        }
        int[] targetSlots = getTargetSlots(itemObj);
        if (targetSlots == null || targetSlots.length == 0) {
            return false;
        }
        KeySlots globals = KeySlots.getInstance();
        int grade = itemObj.grade;
        boolean flag = grade == 15 || grade >= 11 && grade <= 14 || grade == globals.slotD - 1 || grade == globals.slotG + 1 || grade == globals.slotF;
        if (flag) {
            for (int j = 0; j < targetSlots.length; j++) {
                if (hasMatchingItems(grade, targetSlots[j])) {
                    return true;
                }
            }
        } else {
            TileInfo tile = new TileInfo(itemObj);
            int value = 0;
            for (int i = 0; i < player.inventory.length; i++) {
                Unit itemObj2 = player.inventory[i];
                if (itemObj2 == null || itemObj2.type == null || itemObj2.type.category != 26) {
                    continue;
                }
                for (int k = 0; k < targetSlots.length; k++) {
                    if (itemObj2.type.itemId == targetSlots[k]) {
                        value += AbilityTable.itemValues[itemObj2.type.itemId];
                        break;
                    }
                }
            }
            if (tile.offsetX > 0 && value * 100L >= (long) tile.offsetX * tile.frameIndex && tile.offsetY <= player.gold) {
                return true;
            }
        }
        int minSlot = 0x7fffffff;
        for (int j = 0; j < targetSlots.length; j++) {
            if (targetSlots[j] < minSlot) {
                minSlot = targetSlots[j];
            }
        }

        if (minSlot > 0) {
            for (int slot = 0; slot < minSlot; slot++) {
                int count = 0;
                for (int j = 0; j < player.inventory.length; j++) {
                    Unit itemObj3 = player.inventory[j];
                    if (itemObj3 != null && itemObj3.type != null && itemObj3.type.category == 26 && itemObj3.type.itemId == slot) {
                        count += itemObj3.type.stackable ? itemObj3.pending : 1;
                    }
                }

                if (count >= 4 && slot < AbilityTable.upgradeCosts.length && player.gold >= AbilityTable.upgradeCosts[slot]) {
                    return true;
                }
            }

        }
        return false;
    }

    private static boolean isBusyState() {
        if ((AutoBot.currentScreen instanceof PatrolTask)
                || (AutoBot.currentScreen instanceof ReturnHomeTask)
                || (AutoBot.currentScreen instanceof GatherTask)) {
            return true;
        }

        return false;
    }

    private static boolean hasMatchingItem() {
        Player player = Player.getCurrent();
        if (player == null || player.equipment == null) {
            return false;
        }
        for (int i = 0; i < player.equipment.length; i++) {
            if (player.equipment[i] != null && isInWindow(player.equipment[i])) {
                return true;
            }

        }
        return false;
    }

    /** 按给定的时:分切换日期，返回当前所属的日 */
    public static int getDayOfMonthAtTime(int i, int j) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(AutoBot.timeZoneId));
        if (i < 0 || j < 0) {
            return calendar.get(5);
        }
        int k = calendar.get(11);
        int l = calendar.get(12);

        if (i == 0) {
            if (k == 0 && l < j) {
                return calendar.get(5) - 1;
            } else {
                return calendar.get(5);
            }
        }
        if (k < i || k == i && l < j) {
            return calendar.get(5) - 1;
        } else {
            return calendar.get(5);
        }
    }

    public static boolean isSpecialEntry(Command2 entry) {
        if (entry != null && entry.target != null && entry.target.kind == 13) {
            return true;
        }
        return false;
    }

    public static void logCoords(int i, int j, int k) {
        ServerPacketSender.getInstance().sendStringB((new StringBuilder()).append(AutoBot.coordsCommandPrefix).append(i).append(" ").append(j).append(" ").append(k).toString());
    }

    private static boolean waitForSlot(int i, short idx, boolean flag, boolean flag1, long deadline) {
        while (System.currentTimeMillis() < deadline) {
            Unit itemObj = Player.getCurrent().equipment[i];
            if (itemObj != null
                    && itemObj.type != null
                    && itemObj.type.category == i
                    && itemObj.type.itemId == idx
                    && itemObj.isNew == flag
                    && itemObj.isMarked == flag1) {
                return true;
            }
            try {
                Thread.sleep(150L);
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static void relocateAndResume() {
        long startTime = System.currentTimeMillis();
        savedLevel = Settings2.mapId;
        savedNextLevel = Settings2.nodeId;
        savedAreaX = Player.getCurrent().x;
        savedY = Player.getCurrent().y;
        (new StringBuilder())
                .append(relocateStartLabel)
                .append(savedLevel)
                .append(relocateNextLevelLabel)
                .append(savedNextLevel)
                .append(relocatePositionLabel)
                .append(savedAreaX)
                .append(",").append(savedY).append(")");
        int targetLevel = savedLevel - 1;
        if (targetLevel < 0) {
            targetLevel = savedLevel + 1;
        }

        // --- 步骤 A: 传送到目标层 ---
        long tStep = System.currentTimeMillis();
        if (!Settings2.travelToLevel(targetLevel)) {
            (new StringBuilder()).append(tollLevelLabel).append(targetLevel).append(tollFailedLabel);
            cycleStartTime = System.currentTimeMillis();
            return;
        }
        GameController.sleepMillis(500L);
        (new StringBuilder()).append(tollLevelLabel).append(targetLevel).append(travelElapsedLabel).append(System.currentTimeMillis() - tStep).append(arrivedLevelLabel).append(Settings2.mapId);

        // --- 步骤 B: 拾取地图道具 ---
        Combatant mapItem = null;
        if (AbilityTable.mapObjects != null) {
            for (int i = 0; i < AbilityTable.mapObjects.size(); i++) {
                Combatant mo = (Combatant) AbilityTable.mapObjects.elementAt(i);
                if (mo != null && mo.kind != 0 && mo.kind != 1) {
                    mapItem = mo;
                    break;
                }
            }
        }

        if (mapItem != null) {
            // 关闭已打开的弹出框（如果有）
            Cooldown openBox = Player.getCurrent().openBox;
            if (openBox != null) {
                ServerPacketSender.getInstance().sendShortE(openBox.stage.stageId);
                (new StringBuilder()).append(closeBoxLabel).append(openBox.stage.stageId).append(")");
            }
            // 走到道具位置
            Player.moveTo(mapItem.posX, mapItem.posY);
            GameController.sleepMillis(500L);
            SyncVector pickMapItem = new SyncVector();
            pickMapItem.addElement(mapItem);
            ServerPacketSender.getInstance().sendItemAssignment(pickMapItem, new SyncVector(), 1);
            (new StringBuilder()).append(pickupLabel).append(mapItem.objectId).append(pickupPositionLabel).append(mapItem.posX).append(",").append(mapItem.posY).append(")");
            GameController.sleepMillis(500L);
            ServerPacketSender.getInstance().sendItemAssignment(pickMapItem, new SyncVector(), 1);
            (new StringBuilder()).append(pickupDoneLabel).append(mapItem.objectId);
            GameController.sleepMillis(300L);
        } else {
            (new StringBuilder()).append(noMapItemLabel).append(Settings2.mapId);
        }

        // --- 步骤 C: 传回原关卡 ---
        long tBack = System.currentTimeMillis();
        if (!Settings2.travelToLevel(savedLevel)) {
            (new StringBuilder()).append(returnLevelLabel).append(savedLevel).append(returnFailedLabel);
        } else {
            GameController.sleepMillis(500L);
            (new StringBuilder()).append(returnLevelLabel).append(savedLevel).append(travelElapsedLabel).append(System.currentTimeMillis() - tBack).append("");
        }

        // --- 步骤 D: 传送到原来的关卡节点，直到成功 ---
        if (Settings2.nodeId != savedNextLevel) {
            (new StringBuilder()).append(nodeMismatchLabel).append(Settings2.nodeId).append(nodeExpectedLabel).append(savedNextLevel);

            int portalNpcId = findNpcIndex(37);
            if (portalNpcId == -1) {
                portalNpcId = findNpcIndex(35);
            }
            Player nearestRider;
            if (portalNpcId == -1 && (nearestRider = AbilityTable.findNearestOfKind(13)) != null && nearestRider.actionState != 15
                    && (Math.abs(nearestRider.x - Player.getCurrent().x) > 22 || Math.abs(nearestRider.y - Player.getCurrent().y) > 22)) {
                Player.moveTo(nearestRider.x, nearestRider.y);
                GameController.sleepMillis(100L);
            }

            int npcIdZ = (portalNpcId == -1) ? -1 : portalNpcId;
            ServerPacketSender.getInstance().sendByteIntD(savedNextLevel, npcIdZ);
            Settings2.waitForNode(3000L);

            int retryCount = 0;
            while (Settings2.nodeId != savedNextLevel) {
                retryCount++;
                int delay = GameScreen.frameDelay;
                (new StringBuilder()).append(nodeRetryLabel).append(retryCount).append(nodeRetrySuffix);
                GameController.sleepMillis(3000L);
                ServerPacketSender.getInstance().sendByteIntD(savedNextLevel, npcIdZ);
                Settings2.waitForNode(3000L);
            }

            (new StringBuilder()).append(nodeReachedLabel).append(Settings2.nodeId).append(nodeRetryCountLabel).append(retryCount);
        }

        Player.moveTo(savedAreaX, savedY);
        (new StringBuilder()).append(restorePositionLabel).append(savedAreaX).append(",").append(savedY).append(restorePositionSuffix);
        cycleStartTime = System.currentTimeMillis();
        (new StringBuilder()).append(relocateElapsedLabel).append(System.currentTimeMillis() - startTime).append("");
    }

    public static String joinItemIds() {
        String s = "";
        for (int i = 0; i < AutoBot.itemIdList.length; i++) {
            s = s + (i != AutoBot.itemIdList.length - 1 ? AutoBot.itemIdList[i] + " " : String.valueOf(AutoBot.itemIdList[i]));
        }

        return s;
    }

    public static boolean tryProcessCommand(String s) {
        try {
            return handleCommand(s);
        } catch (Throwable throwable) {
            try {
                String s1 = commandErrorPrefix + throwable.getClass().getSimpleName() + commandErrorSeparator + throwable.getMessage();
                log(s1);
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public static void removeFromQueue(Unit item) {
        pendingQueue.removeElement(item);
    }

    public static void addItemId(short id) {
        for (int i = 0; i < AutoBot.blockedIds.length; i++) {
            if (AutoBot.blockedIds[i] == id) {
                return;
            }
        }

        int j = -1;
        for (int k = 0; k < AutoBot.blockedIds.length; k++) {
            if (AutoBot.blockedIds[k] < 0) {
                j = k;
                break;
            }
        }

        if (j == -1) {
            j = AutoBot.blockedIds.length;
            short grown[] = new short[AutoBot.blockedIds.length + 10];
            System.arraycopy(AutoBot.blockedIds, 0, grown, 0, AutoBot.blockedIds.length);
            for (int l = AutoBot.blockedIds.length; l < grown.length; l++) {
                grown[l] = -1;
            }

            AutoBot.blockedIds = grown;
        }
        AutoBot.blockedIds[j] = id;
    }

    public static void sendPacket(byte type, byte data[]) {
        if (currentScreen == null) {
            return;
        }
        try {
            currentScreen.setPacketType(type);
            currentScreen.setInputData(data);
            currentScreen.handlePacket();
        } catch (Exception exception) {
        }
    }

    private static boolean isWorthCollecting(Unit item) {
        if (item == null) {
            return false;
        }
        if (AutoBot.currentScreen instanceof ItemTask2) {
            return false;
        }
        if (AutoBot.currentScreen instanceof AutoPlayer4) {
            return false;
        }
        if (item.grade > 0 && item.type.levelReq < 100) {
            return false;
        }
        for (int i = 0; i < AutoBot.blockedIds2.length; i++) {
            if (AutoBot.blockedIds2[i] > 0 && item.type.itemId == AutoBot.blockedIds2[i]) {
                return true;
            }
        }

        if (item.type.category == 26) {
            return item.type.itemId < (Player.useAltGradeCap ? Player.gradeCapAlt : Player.gradeCap) - 1;
        }
        if (item.type.category < 10) {
            if (!Player.strictFilter) {
                return item.type.levelReq < 50 && item.type.itemId <= 780;
            }
            if (!item.isPinned) {
                return item.type.levelReq < 50 && item.type.itemId <= 780;
            }
            if (item.hasEffect(85)) {
                return false;
            }
            if (item.rank == 5 && item.type.itemId <= 780) {
                return true;
            }
            if (item.countEffects(2) == 0) {
                return true;
            }
            if (item.type.category == 1) {
                if (item.hasEffect(0) && item.hasEffect(1)) {
                    if (!item.hasEffect(8) && !item.hasEffect(9)) {
                        return true;
                    }
                    return !item.hasEffect(10);
                }
                return true;
            }
            if (item.hasEffect(6) && item.hasEffect(7)) {
                if (item.countEffects(0) < 2) {
                    return true;
                }
                return item.type.category == 8 && !item.hasEffect(16);
            }
            return true;
        }
        if (item.type.category >= 29 && item.type.category <= 32) {
            if (!item.isPinned) {
                return true;
            }
            if (item.hasEffect(85)) {
                return false;
            }
            return item.rank == 0;
        }
        return false;
    }

    private static boolean isTargetable(Unit item) {
        if (AutoBot.currentScreen instanceof ItemTask2) {
            return false;
        }
        if (item == null) {
            return false;
        }
        if (item.grade > 0 && item.type.levelReq < 100) {
            item.isDone = true;
            return false;
        }
        for (int i = 0; i < AutoBot.blockedIds2.length; i++) {
            if (AutoBot.blockedIds2[i] > 0 && item.type.itemId == AutoBot.blockedIds2[i]) {
                return true;
            }
        }

        if (item.isDone || System.currentTimeMillis() - item.progress < 5000L) {
            return false;
        }
        if (item.type.category == 26 && item.type.itemId < (Player.useAltGradeCap ? Player.gradeCapAlt : Player.gradeCap) - 1) {
            return true;
        }
        if (item.type.category >= 10) {
            if (item.type.category < 29 || item.type.category > 32) {
                item.isDone = true;
                return false;
            }
        }
        if (item.type.category < 10 && !Player.strictFilter) {
            return item.type.levelReq < 50 && item.type.itemId <= 780;
        }
        if (!isItemReady(item)) {
            return false;
        }
        if (item.hasEffect(85)) {
            item.isDone = true;
            return false;
        }
        if (item.type.category >= 29 && item.type.category <= 32) {
            if (item.rank != 0) {
                item.isDone = true;
                return false;
            }
            return true;
        }
        if (item.rank == 5 && item.type.itemId <= 780) {
            return true;
        }
        if (item.countEffects(2) == 0) {
            return true;
        }
        if (item.type.category == 1) {
            if (item.hasEffect(0) && item.hasEffect(1)) {
                if (!item.hasEffect(8) && !item.hasEffect(9)) {
                    return true;
                }
                if (!item.hasEffect(10)) {
                    return true;
                }
                item.isDone = true;
                return false;
            }
            return true;
        }
        if (item.hasEffect(6) && item.hasEffect(7)) {
            if (item.countEffects(0) < 2) {
                return true;
            }
            if (item.type.category == 8 && !item.hasEffect(16)) {
                return true;
            }
            item.isDone = true;
            return false;
        }
        return true;
    }

    private static void checkResumeTimer() {
        if (!AutoBot.autoRefillEnabled || pendingCount <= 0) {
            return;
        }
        if (Settings2.isTownMap(Settings2.mapId) || Settings2.isSafeMap(Settings2.mapId)) {
            return;
        }
        if (System.currentTimeMillis() - AutoBot.lastDrawTime < 2000L) {
            return;
        }
        AutoBot.lastDrawTime = System.currentTimeMillis();
        if (hasUnitAtLevel(pendingCount)) {
            return;
        }
        if (!(AutoBot.currentScreen instanceof MissionScene)) {
            return;
        }
        log(missingUnitLabel + pendingCount + missingUnitSuffix);
        AutoBot.comboCount = 0;
        AutoBot.bestFlag = true;
        AutoPlayer.recoverPosition();
    }

    public static void enqueueItem(Unit item) {
        if (!pendingQueue.contains(item)) {
            pendingQueue.addElement(item);
        }
    }

    private static void rebuildState() {
        if (currentScreen instanceof RoundRunner) {
            AutoPlayer partner = currentScreen.partner;
            resourceLoader.reset();
            resourceLoader.partner = partner;
            resourceLoader.markPending();
        } else {
            resourceLoader.reset();
            resourceLoader.markPending();
            switchTo(resourceLoader);
        }
    }

    public static boolean isNotPaused() {
        return !paused;
    }

    /** 解码字符串数据，末尾两个字节为校验和 */
    private static String decodeBytes(byte data[]) {
        int dataLen = data.length - 2;
        byte[] dec = new byte[dataLen];
        byte[] key = {};
        for (int i = 0; i < dataLen; i++) {
            int v = data[i] & 0xFF;
            int r = key[(i * 7 + 3) & 0x0F] & 0xFF;
            v = (v ^ (i * 13 & 0xFF)) ^ r;
            v = (v - (key[i & 0x0F] & 0xFF)) & 0xFF;
            dec[i] = (byte) v;
        }
        int cs = 0;
        for (int i = 0; i < dataLen; i++) {
            cs = cs * 31 + (dec[i] & 0xFF) & 0xFFFF;
        }
        int recv = ((data[dataLen] & 0xFF) << 8) | (data[dataLen + 1] & 0xFF);
        if (cs != recv) {
            return "";
        }
        try {
            return new String(dec, 0, dataLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setStopped(boolean flag) {
        paused = flag;
        if (flag) {
            flushAllState();
            try {
                for (int i = Actor.allActors.size() - 1; i >= 0; i--) {
                    if (!(Actor.allActors.elementAt(i) instanceof Tooltip)) {
                        Actor.allActors.removeElementAt(i);
                    }
                }
                Actor.drawQueue.removeAllElements();
                Actor.effects.removeAllElements();
            } catch (Exception ignored) {
            }
        }
    }

    public static void sendPeriodicUpdate() {
        if (System.currentTimeMillis() - lastPrompt > 60000L) {
            lastPrompt = System.currentTimeMillis();
            SyncVector targets = new SyncVector();
            targets.addElement(Player.getCurrent());
            ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), targets, 2);
        }
    }
}
