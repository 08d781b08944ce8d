package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class BotController {
    private static String logPrefix;
    private static int[] targetIds;
    private ByteArrayInputStream byteStream;
    private static String messageSuffix;
    private static long lastRetryTime;
    public static ObjectList pendingBuildings;
    private long lastItemUseTime;
    private static ObjectList candidateTransitions;
    private static ObjectList ignoredUnits;
    private static String errorPrefix;
    public boolean autoEnabled;
    public boolean fastMode;
    public long lastUpdateTime;
    private static String noticeText;
    public static ObjectList selectedUnits;
    protected long lastActionTime = 0L;
    public int savedX;
    private boolean pendingSwitch;
    public static ObjectList selectedBuildings;
    private static boolean partyNoticeShown;
    private static long[] targetExpiries;
    public static boolean needsRefresh;
    private int prevY;
    public long gameTime;
    private long lastOrderTime;
    private DataInputStream dataStream;
    public int pendingScreen;
    private int prevX;
    public int savedY;
    public int targetIndex;
    public BotController linkedController;
    private static String warningText;
    private byte commandCode;
    public static AbilitySlot activeSkill;
    public int totalUnits;
    private static int lastTargetId;
    private static long partyNoticeTime;

    static {
        initStrings();
        selectedBuildings = new ObjectList();
        selectedUnits = new ObjectList();
        candidateTransitions = new ObjectList();
        lastRetryTime = 0L;
        lastTargetId = -1;
        targetIds = new int[16];
        targetExpiries = new long[16];
        partyNoticeShown = false;
        partyNoticeTime = 0L;
        pendingBuildings = new ObjectList();
        ignoredUnits = new ObjectList();
        needsRefresh = false;
    }

    @Override
    public abstract String toString();

    protected abstract void update();

    protected void onReset() {}

    protected final void updateTarget(int buildingType, int phase) {
        Player me = Player.current();
        if (hasRecallEffect()) return;
        // The party leader's player, when there is a party
        Player leader = null;
        if (autoEnabled && EffectTypes.party.size() > 0) {
            leader = ((PartyMember) EffectTypes.party.firstElement()).player;
        }
        boolean runMode = (!autoEnabled
                || GameLoop.leaderName == null
                || me.name.equals(GameLoop.leaderName));
        Unit currentTarget = me.targetUnit;
        if (GameLoop.useSpots && GameLoop.spotXs[GameState4.mapId].size() > 0 && GameLoop.spotIndex < 0) {
           moveToNextSpot(phase, runMode);
            return;
        }
        boolean blocked = false;
        boolean ignoreResult = isIgnoredAt(phase, me.x, me.y);
        boolean badPosition = isIgnoredAt(me.x, me.y);
        boolean badTarget = (currentTarget != null
                && isIgnoredAt(phase, currentTarget.centerX, currentTarget.centerY));

        boolean leaderRefreshed = false;

        if ((ignoreResult || badPosition || badTarget)) {
            GameLoop.log(warningText);

            // Switch channel unless this controller handles the blocked spot itself
            if (!(ignoreResult || badTarget) || !(this instanceof AutoPlayer) && !(this instanceof Mage)) {
                if (Utils.canSwitchChannel() && runMode) {
                    cycleTarget();
                    leaderRefreshed = true;
                }
            }
            if (leaderRefreshed) return;
            blocked = true;
            currentTarget = null;
        }

        if (currentTarget == null || currentTarget.state == 0
                || currentTarget.hp <= 0 || Filter.isExcluded(currentTarget)
                || !matchesBuildingFilter(currentTarget, buildingType)
                || !isOutsideGrid(currentTarget.lootClass, phase)
                || (System.currentTimeMillis() - lastActionTime > 5000L)) {
            currentTarget = findBestBuilding(me, buildingType, phase, leader, runMode);
        }

        // Return to where we were before if nothing was found
        if (currentTarget == null
                && blocked
                && prevX > 0 && prevY > 0) {
            Player.moveTo(prevX, prevY);
        }
        // Revive a fallen party member
        if (Player.partyRevive && EffectTypes.party.size() > 0 && me.job.type == 6 && me.hp > 0) {
            for (int i = 0; i < me.specialSkills.size(); i++) {
                AbilitySlot holytemplar = (AbilitySlot) me.specialSkills.elementAt(i);
                if (holytemplar != null && holytemplar.info.targetType == 4) {
                    if (!holytemplar.isCoolingDown()) {
                        for (int j = 0; j < EffectTypes.party.size(); j++) {
                            PartyMember member = (PartyMember) EffectTypes.party.elementAt(j);
                            if (member.id != me.id && member.player != null && member.player.hp <= 0) {
                                Player target = member.player;
                                if (Math.abs(me.x - target.x) > 50 || Math.abs(me.y - target.y) > 50) {
                                    Player.moveTo(target.x, target.y);
                                }
                                GameController.sleepQuietly(500);
                                PacketSender.getInstance().revive(member.id);
                                holytemplar.lastUsed = System.currentTimeMillis();
                                holytemplar.used = true;
                                me.playEffect(EffectTypes.skillEffects[holytemplar.info.skillId], 0);
                                GameController.sleepQuietly(1000);
                                return;
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Pick up a queued item of a wanted class
        if (Player.queueLoot && !fastMode
                && (currentTarget == null
                || (currentTarget.lootClass == 0 && (phase & 6) != 0))) {
            boolean check2 = ((phase & 2) != 0);
            boolean check1 = ((phase & 4) != 0);
            for (int i = 0; i < pendingBuildings.size(); i++) {
                Unit m = (Unit) pendingBuildings.elementAt(i);
                if (m.hp > 0
                        && m.state != 0
                        && m.state != 1
                        && !isIgnoredAt(phase, m.centerX, m.centerY)
                        && !isIgnoredAt(m.centerX, m.centerY)
                        && (matchesBuildingFilter(m, buildingType) && ((check2 && m.lootClass == 1)
                        || (check1 && m.lootClass == 2)))
                        && !Filter.isExcluded(m)) {
                    currentTarget = m;
                    moveToBuilding(m);
                    break;
                }
            }
        }
        if (activeSkill != null) {
            AbilitySlot holytemplar = activeSkill;
            // Look for a ready replacement while the main skill cools down
            if (holytemplar.isCoolingDown()) {
                if (GameLoop.hasFlag(545) && Player.useSpecialSkills) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        AbilitySlot t18 =
                                (AbilitySlot) me.skills.elementAt(i);
                        if (t18 != null && t18.info.skillId >= 67
                                && t18.info.skillId <= 72) {
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                holytemplar = t18;
                                break;
                            }
                        }
                    }
                }

                if (Player.useBuffs) {
                    if (me.job.type == 6) {
                        for (int i = 0; i < me.skills.size(); i++) {
                            AbilitySlot t18 =
                                    (AbilitySlot) me.skills.elementAt(i);

                            if (t18 != null && t18.info.targetType == 2) {
                                if ((t18.info.skillId >= 67 && t18.info.skillId <= 72))
                                {
                                    continue;
                                }

                                if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                    holytemplar = t18;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    }
                    if (me.job.type == 4) {
                        for (int i = 0; i < me.skills.size(); i++) {
                             AbilitySlot t18 =
                                     (AbilitySlot) me.skills.elementAt(i);
                            if (t18 != null &&
                                    t18.info.targetType == 2 && t18.info.targetType != 31) {
                                if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                    holytemplar = t18;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    }
                    if (me.job.type == 3) {
                        for (int i = 0; i < me.skills.size(); i++) {
                             AbilitySlot t18 = (AbilitySlot) me.skills.elementAt(i);
                            if (t18 != null && t18.info.skillId == 25) {
                                if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                    holytemplar = t18;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    }
                    if (me.job.type == 2) {
                        for (int i = 0; i < me.skills.size(); i++) {
                            AbilitySlot t18 = (AbilitySlot) me.skills.elementAt(i);
                            if (t18 != null && t18.info.skillId == 13) {
                                if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                    holytemplar = t18;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    }
                    if (me.job.type == 1) {
                        for (int i = 0; i < me.skills.size(); i++) {
                             AbilitySlot t18 = (AbilitySlot) me.skills.elementAt(i);
                            if (t18 != null
                                    && (t18.info.skillId == 7 || t18.info.skillId == 6)) {
                                if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                    holytemplar = t18;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    }
                    if (me.job.type == 5) {
                        for (int i = 0; i < me.skills.size(); i++) {
                             AbilitySlot t18 =
                                     (AbilitySlot) me.skills.elementAt(i);
                            if (t18 != null &&(
                                    t18.info.skillId == 42 ||
                                    t18.info.skillId == 43)) {
                                if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                    holytemplar = t18;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    }
                }
            }

            if (System.currentTimeMillis() - holytemplar.lastUsed >= holytemplar.cooldown) {
                // Self-targeted skill
                if (holytemplar.info.targetType == 2) {
                    PacketSender.getInstance().selectSkill(holytemplar.info.skillId);
                    PacketSender.getInstance().castOnSelf();
                    holytemplar.lastUsed = System.currentTimeMillis();
                    holytemplar.used = true;
                    GameController.sleepQuietly(500);
                    return;
                }
                if (currentTarget != null && currentTarget.hp > 0 && matchesBuildingFilter(currentTarget, buildingType)
                        && isOutsideGrid(currentTarget.lootClass, phase)) {
                    if (holytemplar.info.targetType != 1 && holytemplar.info.targetType != 3
                            || MathUtil.abs(me.x - currentTarget.x) <= holytemplar.rangeX + 30
                            && MathUtil.abs(me.y - currentTarget.y) <= holytemplar.rangeY + 30) {
                        int skillRange = holytemplar.rangeX;
                        int skillHeight = holytemplar.rangeY;
                        selectedBuildings.removeAllElements();
                        selectedUnits.removeAllElements();

                        // First add to the attack list
                        selectedBuildings.addElement(currentTarget);
                        // Add nearby objects
                        for (int i = 0; i < EffectTypes.units.size(); i++) {
                            if (selectedBuildings.size() + selectedUnits.size() >= holytemplar.maxTargets) {
                                break;
                            }
                            Unit m = (Unit) EffectTypes.units.elementAt(i);
                            if (m.state != 0 && m.state != 1
                                    && !m.equals(currentTarget)
                                    && currentTarget.x - 100 <= m.x && m.x <= currentTarget.x + 100
                                    && currentTarget.y - 50 <= m.y && m.y <= currentTarget.y + 50
                                    && isOutsideGrid(m.lootClass, phase)
                                    && matchesBuildingFilter(m, buildingType)) {
                                selectedBuildings.addElement(m);
                            }
                        }

                        // Add attackable players in range
                        for (int i = 0; i < EffectTypes.players.size(); i++) {
                            if (selectedBuildings.size() + selectedUnits.size() >= holytemplar.maxTargets) {
                                break;
                            }
                            Player p = (Player) EffectTypes.players.elementAt(i);
                            if (p.hp <= 0
                                    || p.status == 14
                                    || p.status == 5
                                    || p.status == 15)
                                continue;

                            if ((p.combatMode == 3
                                    || me.combatMode == 3
                                    || (p.combatMode == 1 && me.combatMode == 1)
                                    || (me.duelTargetId >= 0 && me.duelTargetId == p.id)
                                    || (me.duelSourceId >= 0 && me.duelSourceId == p.id)
                                    || p.duelTargetId == me.id)
                                    && !GameLoop.isFriend(p.name)) {
                                if (currentTarget.centerX - skillRange <= p.x && p.x <= currentTarget.centerX + skillRange
                                        && currentTarget.centerY - skillHeight <= p.y && p.y <= currentTarget.centerY + skillHeight)
                                    selectedUnits.addElement(p);
                            }
                        }

                        PacketSender.getInstance().selectSkill(holytemplar.info.skillId);
                        PacketSender.getInstance().castOnTargets(selectedBuildings, new ObjectList(), 1);
                        holytemplar.lastUsed = System.currentTimeMillis();
                        holytemplar.used = true;
                        if (!GameLoop.muteEffects) {
                            int anum = GameLoop.overrideEffect && GameLoop.effectOverrideId > 0
                                    && GameLoop.effectOverrideId < EffectTypes.skillEffects.length
                                    ? GameLoop.effectOverrideId : (int) holytemplar.info.skillId;

                            me.playEffect(
                                    EffectTypes.skillEffects[anum], 0);
                        }
                        lastActionTime = System.currentTimeMillis();
                        return;
                    }
                    moveToBuilding(currentTarget);
                    return;
                }
                return;
            }
        }
    }

    public final void setMode(byte p) {commandCode = p;}

    public final void setData(byte[] data) {
        byteStream = new ByteArrayInputStream(data);
        dataStream = new DataInputStream(byteStream);
    }

    public void reset() {
        pendingScreen = -1;
        targetIndex = -1;
        linkedController = null;

        activeSkill = Player.current().mainSkill;
        boolean resetQuickSlot = false;
        AbilitySlot quick_slot_skill = Player.current().mainSkill;
        byte arr[] = new byte[5];
        for (int i = 0; i < SettingsForm8.quickSlots.length; i++) {
            if (SettingsForm8.quickSlots[i] != -1) {
               AbilitySlot skill = Player.current().findSkill(SettingsForm8.quickSlots[i]);
                int tryCount = 0;
                if (skill == null && i == 0) {
                    while (tryCount++ < 5 && skill == null) {
                        GameController.sleepQuietly(300);
                        skill = Player.current().findSkill(SettingsForm8.quickSlots[i]);
                    }

                    if (skill == null) {
                        GameLoop.log(errorPrefix + SettingsForm8.quickSlots[i] + messageSuffix);
                    }
                }

                if (skill != null) {
                    if ( i == 0) activeSkill = skill;
                    arr[i] = (byte) SettingsForm8.quickSlots[i];
                    resetQuickSlot = true;
                }
                else arr[i] = 0;
            }
            else arr[i] = 0;
        }
        // Apply the found skills to the quick slots
        if (resetQuickSlot) {
            EffectTypes.getInstance().setQuickSlots(arr);
            if (activeSkill != null) PacketSender.getInstance().selectSkill(activeSkill.info.skillId);
        }
        GameLoop.spotIndex = -1;
        GameLoop.channelIndex = 0;
        totalUnits = Player.current().level;
        gameTime = Player.current().experience;
        lastUpdateTime = System.currentTimeMillis();
        needsRefresh = false;
        autoEnabled = false;

        boolean replaceHoly = Player.current().buffed;
        onReset();
    }

    // Switch to the next configured channel
    private void cycleTarget() {
        if (Utils.hasChannelList()) {
            int[] targets = Utils.getChannels();
            int index = Utils.getChannelIndex();
            if (targets == null || targets.length == 0) {
                selectNearestTarget(GameState4.channel);
                return;
            }
            if (index < 0 || index >= targets.length) {
                index = 0;
            }
            int newid = targets[index];

            if (GameState4.channel != newid) {
                targetIndex = newid;
                selectTarget(newid);
                if (isLeaderTurn())
                    PacketSender.getInstance().sendStringB(logPrefix + targetIndex);
            } else {
                index++;
                if (index >= targets.length) index = 0;
                Utils.setChannelIndex(index);
            }
        } else {
            selectNearestTarget(GameState4.channel);
        }
    }

    private boolean isLeaderTurn() {
        if (autoEnabled && EffectTypes.party.size() > 0) {
            if (((PartyMember) EffectTypes.party.firstElement()).id == Player.current().id) {
                return true;
            }
        }
        return false;
    }

    public static void queueBuilding(Unit m) {
        if (!m.ownedByMe) {
            if (m.state == 0 || m.lootClass == 3 || m.value == m.getTemplate().baseValue)
                return;
        }
        if (!m.ownedByMe && m.lootClass == 0) {
            if (m.value == 10 * m.getTemplate().baseValue) {
                m.lootClass = 1;
            } else if (m.value == 100 * m.getTemplate().baseValue
                    || m.typeId == 89)
            {
                m.lootClass = 2;
            } else
                return;
        }
        if (!pendingBuildings.contains(m)) pendingBuildings.addElement(m);
    }

    public static void clearPending() {
        pendingBuildings.removeAllElements();
    }

    public static void removeBuilding(Unit m) {
        pendingBuildings.removeElement(m);
    }

    public static void clearIgnored() {
        BotController.ignoredUnits.removeAllElements();
    }

    // Use the first of the healing items that is not already active
    public static void useHealingItems() {
        if (!hasItemOfType(UnitTypes.get((short) 275))
                && GameLoop.findPlayer(275) != null) {
            PacketSender.getInstance().sendByteO(GameLoop.findPlayer(275).slot);
            GameController.sleepQuietly(200);
            hasItemOfType(UnitTypes.get((short) 275));
            return;
        }
        if (!hasItemOfType(UnitTypes.get((short) 276))
                && GameLoop.findPlayer(276) != null) {
            PacketSender.getInstance().sendByteO(GameLoop.findPlayer(276).slot);
            GameController.sleepQuietly(200);
            hasItemOfType(UnitTypes.get((short) 276));
            return;
        }
        if (!hasItemOfType(UnitTypes.get((short) 277))
                && GameLoop.findPlayer(277) != null) {
            PacketSender.getInstance().sendByteO(GameLoop.findPlayer(277).slot);
            GameController.sleepQuietly(200);
            hasItemOfType(UnitTypes.get((short) 277));
            return;
        }
        if (!hasItemOfType(UnitTypes.get((short) 278))
                && GameLoop.findPlayer(278) != null) {
            PacketSender.getInstance().sendByteO(GameLoop.findPlayer(278).slot);
            GameController.sleepQuietly(200);
            hasItemOfType(UnitTypes.get((short) 278));
        }
    }

    // Whether an effect of this item type is active on the player
    private static boolean hasItemOfType(UnitType type) {
        Player player = Player.current();
        for (int i = 0; i < player.effects.size(); i++) {
            TimedEffect e = (TimedEffect) player.effects.elementAt(i);
            if (e != null && e.info.itemId == type.id) {
                return true;
            }
        }
        return false;
    }

    protected boolean hasPendingTask() {
        Player player = Player.current();
        int cDistance = GameLoop.useTransitions ? GameLoop.transitionRange
                : (GameLoop.maxTransitionDistance < 0 ? -1 : GameLoop.maxTransitionDistance);
        for (int i = 0; i < EffectTypes.transitions.size(); i++) {
            Transition trans = (Transition) EffectTypes.transitions.elementAt(i);
            if (trans.used) continue;
            if ((player.job.type == 1 && trans.info.id == 218)
                    || trans.info.kind == 19
                    || (GameLoop.isWanted(trans.info)
                    && (GameLoop.difficulty() > 2
                    || (trans.info.special && GameLoop.hasFlag(trans.info.id))))) {
                if (cDistance >= 0 && MathUtil.distance(player.x, player.y, trans.x, trans.y) > cDistance) continue;
                if (isIgnoredAt(trans.x, trans.y)) continue;
                return true;
            }
        }
        return false;
    }

    protected static void moveToSafeSpot() {
        Player player = Player.current();
        if (!GameLoop.hasFlag(37) &&
                !GameLoop.hasFlag(35)) {
            Player gatekeeper;
            if ((gatekeeper = EffectTypes.findNpc(13)) != null
                    && Math.abs(gatekeeper.x - player.x) <= 400
                    && Math.abs(gatekeeper.y - player.y) <= 400) {
                Player.moveTo((gatekeeper.x > 400 ?
                        gatekeeper.x - 400 : gatekeeper.x + 400),
                        gatekeeper.y);
            }
            PacketSender.getInstance().requestChannelList();
        } else {
            Player.moveTo(player.x, GameState4.safeY);
        }
        long start = System.currentTimeMillis();
        while (player.hp >
                0 && (System.currentTimeMillis() - start) < 5000L)
            GameController.sleepQuietly(100);
    }

    protected final void cancelEventSquad() {
        if (GameState4.mapId != 22) {
            setCommand(22, -2, -1, -1);
            return;
        }

        Player player;
        if ((player = Player.current()).activeForm != null) {
            EffectTypes.sendMenu(12, 3, 0);
            WaitNotifier.waitFor(500);
            return;
        }

        for (int i = 0; i < player.specialSkills.size(); i++) {
             AbilitySlot t18 = (AbilitySlot) player.specialSkills.elementAt(i);
            if (t18 != null && !t18.isCoolingDown() && (t18.info.skillId >= 67 && t18.info.skillId <= 72)) {
                PacketSender.getInstance().selectSkill(t18.info.skillId);
                PacketSender.getInstance().castOnSelf();
                WaitNotifier.waitFor(500);
                break;
            }
        }
        GameController.sleepQuietly(200);
    }

    public void setCommand(int screen, int keeper, int x, int y) {
        if (!((screen >= 139 && screen <= 148) ||
                GameState4.mapId < 139 || GameState4.mapId > 148)) {
            moveToSafeSpot();
            return;
        }
        if (GameState4.mapId != screen) {
            if (!GameState4.isReachable(screen)) {
                if (GameState4.isSpecialMap(screen)) {
                    GameController.sleepQuietly(100);
                }
                return;
            }
            GameController.sleepQuietly(100);
            return;
        }
        if (GameState4.channel == keeper) {
            if (x > 0 && y > 0) {
                if (this instanceof WaitAction) {
                    Player.moveTo(x, y);
                    return;
                }
                Unit m = findBuildingAt(x, y);
                moveToBuilding(m);
            }
        } else if (keeper == -1) {
            if (GameLoop.useChannelList) {
                int[] targets = GameLoop.channelList;
                GameLoop.channelIndex = 0;
                selectTarget(targetIndex = targets[0]);
            } else
                selectNearestTarget(keeper);
        } else if (keeper >= 0) {
            selectTarget(keeper);
        }
    }

    private boolean isValidTarget(Player p, int buildingType, int phase,
                                         Transition m) {
        if (m == null || m.used)
            return false;

        if ((p.job.type == 1 && m.info.id == 218)
                || ((GameLoop.isWanted(m.info)
                || m.info.id == buildingType
                || (this instanceof AutoPlayer
                        && AutoPlayer.stage == 4
                        && m.info.kind == 26))
                ) && (GameLoop.difficulty() > 2
                || m.info.kind == 19
                || (m.info.special
                && GameLoop.hasFlag(m.info.id)))
                ) {
            if (isIgnoredAt(phase, m.x, m.y)) return
                    false;
            if (isIgnoredAt(m.x, m.y)) return
                    false;
        } else return false;
        return true;
    }

    private static boolean isOutsideGrid(int m, int phase) {
        if (phase < 0) {
            return true;
        }
        if ((m == 0 && (phase & 1) > 0) ||
                (m == 1 && (phase & 2) > 0) ||
                (m == 2 && (phase & 4) > 0) ||
                (m == 3 && (phase & 8) > 0)) {
            return true;
        }
        return false;
    }

    // Enter the closest usable transition that is not cooling down
    private void castAbility(Player player, int buildingType) {
        long cTime = System.currentTimeMillis();
        if (cTime - lastRetryTime >= GameLoop.transitionInterval) {
            int phase = lootFlags(Player.lootNormal, Player.lootRare, Player.lootSpecial);
            Transition target = null;
            int cDistance = GameLoop.transitionRange + 1;
            int cnt = EffectTypes.transitions.size();
            for (int i = 0; i < cnt; i++) {
                Transition trans = (Transition) EffectTypes.transitions.elementAt(i);
                if (!isValidTarget(player, buildingType, phase, trans)) continue;
                if (isCooling(trans.id, cTime)) continue;
                int d = MathUtil.distance(player.x, player.y, trans.x, trans.y);
                if (d > GameLoop.transitionRange) continue;
                if (d < cDistance) {
                    cDistance = d;
                    target = trans;
                }
            }
            if (target != null) {
                lastTargetId = target.id;
                player.targetTransition = target;
                PacketSender.getInstance().requestTransition(target.id);
                lastRetryTime = cTime;
                setCooldown(target.id, cTime, 500L);
            }
        }
    }

    public void useTransitions(int buildingType) {
        Player player = Player.current();
        if (!hasRecallEffect()) {
            if (GameLoop.useTransitions) {
                castAbility(player, buildingType);
                return;
            }
            candidateTransitions.removeAllElements();
            int phase = lootFlags(Player.lootNormal, Player.lootRare, Player.lootSpecial);
            for (int i = 0; i < EffectTypes.transitions.size(); i++) {
                Transition trans = (Transition) EffectTypes.transitions.elementAt(i);
                if (!trans.used && (player.job.type == 1 && trans.info.id == 218 || (GameLoop.isWanted(trans.info)
                        || trans.info.id == buildingType
                        || this instanceof AutoPlayer && AutoPlayer.stage == 4 && trans.info.kind == 26)
                        && (GameLoop.difficulty() > 2 || trans.info.kind == 19
                        || trans.info.special && GameLoop.hasFlag(trans.info.id)))
                        && !isIgnoredAt(phase, trans.x, trans.y) && !isIgnoredAt(trans.x, trans.y)
                        && (GameLoop.maxTransitionDistance < 0
                        || MathUtil.distance(player.x, player.y, trans.x, trans.y) < GameLoop.maxTransitionDistance)) {
                    candidateTransitions.addElement(trans);
                }
            }
            if (candidateTransitions.size() > 0) {
                int startX = player.x;
                int startY = player.y;
                Unit startTarget = player.targetUnit;
                int i = 0;
                candidates: while (i < candidateTransitions.size()) {
                    Transition trans = (Transition) candidateTransitions.elementAt(i);
                    Player.moveTo(trans.x, GameState4.groundY(trans.x, trans.y));
                    player.targetTransition = trans;
                    int tries = 0;
                    while (true) {
                        if (tries < 4 && trans.state != 2 && !trans.used) {
                            PacketSender.getInstance().requestTransition(trans.id);
                            PacketSender.getInstance().requestTransition(trans.id);
                            if (!WaitNotifier.mapChanged()) {
                                if (!isIgnoredAt(player.x, player.y) && player.hp > 0) {
                                    tries++;
                                    continue;
                                }
                                break;
                            }
                        }
                        trans.used = true;
                        trans.usedAt = System.currentTimeMillis();
                        i++;
                        continue candidates;
                    }
                    break;
                }
                Player.moveTo(startX, startY);
                player.targetUnit = startTarget;
                return;
            }
        }
    }

    public static void onTransitionFailed(String message) {
        if (GameLoop.useTransitions && lastTargetId >= 0) {
            long cTime = System.currentTimeMillis();
            setCooldown(lastTargetId, cTime, 3000L);
            lastTargetId = -1;
        }
    }

    protected final void handleCommand() {
        try {
            switch (this.commandCode) {
                case 60:
                case 61:
                    if (Player.current().mainSkill != null &&
                            Player.current().id == dataStream.readInt() &&
                            Player.current().mp > Player.current().mainSkill.manaCost)
                        Player.current().mp -= Player.current().mainSkill.manaCost;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {  }
    }

    private static void initStrings() {
        BotController.errorPrefix = decodeString(new byte[]{}); 
        BotController.messageSuffix = decodeString(new byte[]{}); 
        BotController.noticeText = decodeString(new byte[]{});
        BotController.logPrefix = decodeString(new byte[]{});
        BotController.warningText = decodeString(new byte[]{});
    }

    private static String decodeString(byte[] data) {
        int srcLen = data.length - 2;
        byte[] plain = new byte[srcLen];
        // placeholder key
        byte[] key = new byte[16];
        for (int i = 0; i < srcLen; i++) {
            int x = (data[i] & 0xFF);
            int k = (i * 13) & 0xFF;
            int s = key[(i * 7 + 3) % 16] & 0xFF;
            x ^= k;
            x ^= s;
            x -= (key[i % 16] & 0xFF);
            plain[i] = (byte) (x & 0xFF);
        }
        int actualChecksum = 0;
        for (int i = 0; i < srcLen; i++)
            actualChecksum = (actualChecksum * 31 + (plain[i] & 0xFF)) & 0xFFFF;
        int expectedChecksum = ((data[srcLen] & 0xFF) << 8) | (data[srcLen + 1] & 0xFF);
        if (actualChecksum != expectedChecksum) {
            return "";
        }
        try {
            return new String(plain, 0, srcLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void showAttackEffect(HitEvent event) {
        if (selectedBuildings.size() > 0 || selectedUnits.size() > 0) {
            AttackTarget[] targets = new AttackTarget[selectedBuildings.size() + selectedUnits.size()];
            for (int i = 0; i < selectedBuildings.size(); i++) {
                targets[i] = new AttackTarget();
                targets[i].effect = EffectTypes.hitEffects[event.effectIndex - 1];
                targets[i].unit = (Unit) selectedBuildings.elementAt(i);
            }
            for (int i = 0; i < selectedUnits.size(); i++) {
                targets[i + selectedBuildings.size()] = new AttackTarget();
                targets[i + selectedBuildings.size()].effect = EffectTypes.hitEffects[event.effectIndex - 1];
                targets[i + selectedBuildings.size()].player = (Player) selectedUnits.elementAt(i);
            }
            if (targets.length > 1) {
                MapPoint origin = new MapPoint();
                if (targets[0].unit != null) {
                    origin = new MapPoint(targets[0].unit.centerX, targets[0].unit.centerY);
                } else if (targets[0].player != null) {
                    origin = new MapPoint(targets[0].player.x, targets[0].player.y);
                }
                ObjectList points = new ObjectList();
                for (int i = 1; i < targets.length; i++) {
                    if (targets[i].unit != null) {
                        points.addElement(new MapPoint(targets[i].unit.centerX, targets[i].unit.centerY));
                    } else if (targets[i].player != null) {
                        points.addElement(new MapPoint(targets[i].player.x, targets[i].player.y));
                    }
                    if (i > 5) {
                        break;
                    }
                }
                EffectRenderer.drawChain(points, origin, true, Player.current().facing());
            }
            Player.current().attackTargets = targets;
        }
    }

    // First visible player that is open to attack
    static Player findHostilePlayer() {
        for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player p;
            if ((p = (Player) EffectTypes.players.elementAt(i)) != null && !p.isHidden()
                    && (p.combatMode == 3 || Player.current().id == p.duelTargetId || p.combatMode == 1)) {
                return p;
            }
        }
        return null;
    }

    public static void castOnUnit(Unit target) {
        ObjectList list = new ObjectList();
        if (target != null && Player.moveTo(target.centerX, target.centerY)) {
            Player.current().targetUnit = target;
            list.addElement(Player.current().targetUnit);
            AbilitySlot skill = Player.current().mainSkill;
            if (System.currentTimeMillis() - skill.lastUsed >= skill.cooldown) {
                skill.lastUsed = System.currentTimeMillis();
                PacketSender.getInstance().castOnTargets(list, new ObjectList(), 1);
                skill.used = true;
                Player me = Player.current();
                me.mpDisplay -= skill.manaCost;
                if (me.mpDisplay < 0) {
                    me.mpDisplay = 0;
                }
                if (!GameLoop.muteEffects) {
                    me.playEffect(EffectTypes.skillEffects[skill.info.skillId], 0);
                }
            }
        }
    }

    // Target the party leader's current target
    protected void followLeaderTarget() {
        if (!autoEnabled) {
            return;
        }
        if (this instanceof IndependentPlayer) {
            return;
        }
        if (EffectTypes.party.size() == 0) {
            return;
        }
        PartyMember leader = (PartyMember) EffectTypes.party.firstElement();
        Player me;
        if ((me = Player.current()).id == leader.id) {
            return;
        }
        Player leaderPlayer;
        if ((leaderPlayer = leader.player) != null && leaderPlayer.hp > 0) {
            Unit target;
            if ((target = leaderPlayer.targetUnit) != null && target.hp > 0 && target.state != 0) {
                me.targetUnit = target;
            }
        }
    }

    protected static void stopActions(boolean checkParty) {
        Player me = Player.current();
        if (GameLoop.pauseOnPenalty && me.penalty > 0) {
            pendingBuildings.removeAllElements();
            needsRefresh = false;
            WaitNotifier.silent = true;
            PacketSender.getInstance().sendPause();
            WaitNotifier.silent = false;
            return;
        }
        if (checkParty) {
            if (partyNoticeShown) {
                if (System.currentTimeMillis() - partyNoticeTime < 2000L) {
                    return;
                }
                partyNoticeShown = false;
            } else if (Player.partyRevive && EffectTypes.party.size() > 0) {
                for (int i = 0; i < EffectTypes.party.size(); i++) {
                    PartyMember member;
                    if ((member = (PartyMember) EffectTypes.party.elementAt(i)).id != me.id && member.player != null
                            && member.player.hp > 0 && member.player.job.type == 6) {
                        GameLoop.log(noticeText);
                        partyNoticeTime = System.currentTimeMillis();
                        partyNoticeShown = true;
                        return;
                    }
                }
            }
        }
        pendingBuildings.removeAllElements();
        needsRefresh = false;
        WaitNotifier.silent = true;
        PacketSender.getInstance().sendStop();
        GameState4.resetState();
        WaitNotifier.silent = false;
    }

    public static void stop(boolean checkParty) {
        stopActions(checkParty);
    }

    private static Player findClosestUnit(Player source) {
        int x = source.x, y = source.y;
        Player ret = null;
        Player target = Player.current();
        int xx1 = x - target.rangeWidth() - 10;
        int xx2 = x + target.rangeWidth() + 10;
        int yy1 = y - target.rangeHeight() -
                ((target.job.type == 0 || target.job.type == 1 ||
                        target.job.type == 3 || target.job.type == 5) ?
                        40 : 0);
        int yy2 = y + target.rangeHeight() +
                ((target.job.type == 0 || target.job.type == 1 ||
                        target.job.type == 3 || target.job.type == 5) ?
                        40 : 0);

        int cDistance = -1;
        for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player p = (Player) EffectTypes.players.elementAt(i);
            int d1 = Math.abs(x - p.x);
            int d2 = Math.abs(y - p.y);
            int d = (d1 > d2) ? d1 : d2;
            if (p == null || xx1 > p.x || p.x > xx2 || yy1 > p.y || p.y > yy2)
                continue;
            if (isDead(p)) continue;
            if (!canAttackUnit(target, p)) continue;
            if (GameLoop.isFriend(p.name)
                    || AchievementManager.isIgnored(p.name)) continue;
            if (cDistance == -1 || d < cDistance) {
                ret = p;
                cDistance = d;
            }
        }
        source.targetPlayer = ret;
        return ret;
    }

    private static Player findTarget() {
        Player me = Player.current();
        for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player p;
            if ((p = (Player) EffectTypes.players.elementAt(i)) != null && !isDead(p) && p != Player.current()) {
                if (GameState4.isPvpMap()) {
                    if (!p.isHidden() && !AchievementManager.isIgnored(p.name)
                            && (me.combatMode == 4 && p.combatMode == 5 || me.combatMode == 5 && p.combatMode == 4)) {
                        if (!hasArmedEnemy()) {
                            Player.current().targetPlayer = p;
                            return p;
                        }
                        if (Faction.isEnemy(p.name)) {
                            Player.current().targetPlayer = p;
                            return p;
                        }
                    }
                } else if (!GameLoop.isFriend(p.name) && !AchievementManager.isIgnored(p.name)) {
                    if (AutoConfig.pvpMode == 2) {
                        if (p.combatMode == 3 || Player.current().id == p.duelTargetId || p.combatMode == 1) {
                            if (AutoConfig.enemyOnly == 1) {
                                if (AutoConfig.rangeOnly == 1) {
                                    if (Faction.isEnemy(p.name) && isInRange(p)) {
                                        Player.current().targetPlayer = p;
                                        return p;
                                    }
                                } else if (Faction.isEnemy(p.name)) {
                                    Player.current().targetPlayer = p;
                                    return p;
                                }
                            } else {
                                if (AutoConfig.rangeOnly != 1) {
                                    Player.current().targetPlayer = p;
                                    return p;
                                }
                                if (isInRange(p)) {
                                    Player.current().targetPlayer = p;
                                    return p;
                                }
                            }
                        }
                    } else if (AutoConfig.enemyOnly == 1) {
                        if (AutoConfig.rangeOnly == 1) {
                            if (Faction.isEnemy(p.name) && isInRange(p)) {
                                Player.current().targetPlayer = p;
                                return p;
                            }
                        } else if (Faction.isEnemy(p.name)) {
                            Player.current().targetPlayer = p;
                            return p;
                        }
                    } else {
                        if (AutoConfig.rangeOnly != 1) {
                            Player.current().targetPlayer = p;
                            return p;
                        }
                        if (isInRange(p)) {
                            Player.current().targetPlayer = p;
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Whether any visible player is an enemy
    static boolean hasArmedEnemy() {
        for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player p = (Player) EffectTypes.players.elementAt(i);
            if (Faction.isEnemy(p.name)) return true;
        }
        return false;
    }

    private static Player findLastEnemy() {
        Player target = Player.current();
        Player ret = null;
        for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player p = (Player) EffectTypes.players.elementAt(i);
            if (p.hp <= 0
                    || p.status == 14
                    || p.status == 5
                    || p.status == 15)
                continue;
            if (!GameLoop.isFriend(p.name)
                    && !AchievementManager.isIgnored(p.name)) {
                if (Faction.isEnemy(p.name)) {
                    ret = p;
                }
            }
        }
        target.targetPlayer = ret;
        return ret;
    }

    private static Player findFirstTarget() {
        Player target = Player.current();
        Player ret = null;
        for (int i = 0; i < EffectTypes.players.size(); i++) {
            Player p = (Player) EffectTypes.players.elementAt(i);
            if (p.hp <= 0
                    || p.status == 14
                    || p.status == 5
                    || p.status == 15)
                continue;

            if (GameLoop.isFriend(p.name)
                    || AchievementManager.isIgnored(p.name)) {
                continue;
            }

            if (GameState4.isPvpMap()) {
                if (canAttackUnit(target, p)) {
                    ret = p;
                }
            } else
                ret = p;
        }
        target.targetPlayer = ret;
        return ret;
    }

    private static boolean canAttackUnit(Player myChar, Player target) {
        if (target.status == 14
                || target.status == 5
                || target.status == 15) return false;
        return target.combatMode == 3 || myChar.combatMode == 3 ||
                (target.combatMode == 1 && myChar.combatMode == 1) ||
                (target.combatMode == 5 && myChar.combatMode == 4) ||
                (target.combatMode == 4 && myChar.combatMode == 5) ||
                (myChar.duelTargetId >= 0 && myChar.duelTargetId == target.id) ||
                (myChar.duelSourceId >= 0 && myChar.duelSourceId == target.id) ||
                (target.duelTargetId >= 0 && target.duelTargetId == myChar.id);
    }

    // Whether the player is within my skill range box
    private static boolean isInRange(Player p) {
        Player me;
        int x = (me = Player.current()).x;
        int y = me.y;
        int xx1 = x - me.rangeWidth();
        int xx2 = x + me.rangeWidth();
        int yy1 = y - me.rangeHeight();
        int yy2 = y + me.rangeHeight();
        Math.abs(x - p.x);
        Math.abs(y - p.y);
        if (p != null && xx1 <= p.x && p.x <= xx2 && yy1 <= p.y && p.y <= yy2) {
            return true;
        }
        return false;
    }

    private static boolean isCloseTo(Player p, Player other) {
        if (Math.abs(p.x - other.x) <= 50 && Math.abs(p.y - other.y) <= 50) {
            return true;
        }
        return false;
    }

    protected final void fightPlayers() {
        Player me;
        if ((me = Player.current()).weight >= AutoConfig.weightLimit && AutoConfig.autoUseItem
                && System.currentTimeMillis() - lastItemUseTime >= 1500L && GameLoop.findPlayer(257) != null) {
            lastItemUseTime = System.currentTimeMillis();
            PacketSender.getInstance().sendByteO(GameLoop.findPlayer(257).slot);
        }
        if (!hasRecallEffect() && !hasSpecialEffect()) {
            Player target = me.targetPlayer;
            selectedUnits.removeAllElements();
            selectedBuildings.removeAllElements();
            if (target == null) {
                if (Player.current().combatMode == 3 && AutoConfig.pvpMode != 3) {
                    PacketSender.getInstance().setCombatMode(0);
                }
                Player found;
                if ((found = findTarget()) == null && AutoConfig.fallbackMode == 0) {
                    updateTarget(-1, lootFlags(Player.lootNormal, Player.lootRare, Player.lootSpecial));
                    return;
                }
                GameController.lockOn(found);
                if (AutoConfig.rangeOnly == 0) {
                    moveToUnit(found, 10L);
                }
                return;
            }
            if (AutoConfig.rangeOnly == 1 && !isInRange(target)) {
                me.targetPlayer = null;
                return;
            }
            if (AchievementManager.isIgnored(target.name)) {
                me.targetPlayer = null;
                return;
            }
            if (AutoConfig.enemyOnly == 1 && !Faction.isEnemy(target.name)) {
                me.targetPlayer = null;
                return;
            }
            if (System.currentTimeMillis() - lastOrderTime >= GameLoop.followInterval && AutoConfig.rangeOnly == 0) {
                moveToUnit(target, GameLoop.followDelay);
                lastOrderTime = System.currentTimeMillis();
            }
            AbilitySlot skill;
            if (Player.useBuffs) {
                skill = activeSkill;
            } else {
                skill = Player.current().mainSkill;
            }
            if (skill != null) {
                if (skill.isCoolingDown()) {
                    if (GameLoop.hasFlag(545) && Player.useSpecialSkills && Player.current().activeForm == null) {
                        for (int i = 0; i < me.skills.size(); i++) {
                            AbilitySlot d;
                            if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.skillId >= 67
                                    && d.info.skillId <= 72
                                    && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                skill = d;
                                GameController.sleepQuietly(500);
                            }
                        }
                    }
                    if (Player.useBuffs) {
                        if (me.job.type == 3) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.skillId == 24
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown) {
                                    selectedUnits.removeAllElements();
                                    selectedUnits.addElement(target);
                                    skill = d;
                                    PacketSender.getInstance().selectSkill(d.info.skillId);
                                    PacketSender.getInstance().castOnTargets(new ObjectList(), selectedUnits, 2);
                                    d.lastUsed = System.currentTimeMillis();
                                    d.used = true;
                                    if (!GameLoop.muteEffects) {
                                        me.playEffect(EffectTypes.skillEffects[d.info.skillId], 0);
                                    }
                                }
                            }
                        }
                        if (me.job.type == 6) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.targetType == 2
                                        && (d.info.skillId < 67 || d.info.skillId > 72)
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                    skill = d;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                        if (me.job.type == 4) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.targetType == 2
                                        && d.info.targetType != 31
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                    skill = d;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                        if (me.job.type == 3) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.skillId == 25
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                    skill = d;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                        if (me.job.type == 2) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.skillId == 13
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                    skill = d;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                        if (me.job.type == 1) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null && d.info.skillId == 7
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                    skill = d;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                        if (me.job.type == 5) {
                            for (int i = 0; i < me.skills.size(); i++) {
                                AbilitySlot d;
                                if ((d = (AbilitySlot) me.skills.elementAt(i)) != null
                                        && (d.info.skillId == 42 || d.info.skillId == 43)
                                        && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                    skill = d;
                                    GameController.sleepQuietly(500);
                                }
                            }
                        }
                    } else if (me.job.type == 6) {
                        for (int i = 0; i < me.skills.size(); i++) {
                            AbilitySlot d;
                            if ((d = (AbilitySlot) me.skills.elementAt(i)) != null
                                    && (d.info.skillId == 51 || d.info.skillId == 52)
                                    && System.currentTimeMillis() - d.lastUsed >= d.cooldown - 300L) {
                                skill = d;
                                GameController.sleepQuietly(500);
                            }
                        }
                    }
                }
                int skillRange = skill.rangeX;
                int skillHeight = skill.rangeY;
                if (skill.info.targetType == 2) {
                    PacketSender.getInstance().selectSkill(skill.info.skillId);
                    PacketSender.getInstance().castOnSelf();
                    skill.lastUsed = System.currentTimeMillis();
                    skill.used = true;
                    if (!GameLoop.muteEffects) {
                        me.playEffect(EffectTypes.skillEffects[skill.info.skillId], 0);
                    }
                    GameController.sleepQuietly(500);
                    return;
                }
                // Get into a state in which the target can be attacked
                modeCheck: {
                    if (!GameState4.isPvpMap()) {
                        forceAttack: {
                            switch (AutoConfig.pvpMode) {
                                case 0:
                                    if (Player.current().duelTargetId == target.id && Player.current().id == target.duelTargetId) {
                                        break;
                                    }
                                    PacketSender.getInstance().requestDuel(target.id);
                                    break modeCheck;
                                case 1:
                                    break;
                                case 3:
                                    break forceAttack;
                                default:
                                    break modeCheck;
                            }
                            if (Player.current().combatMode != 3 || target.combatMode != 3) {
                                PacketSender.getInstance().setCombatMode(3);
                                break modeCheck;
                            }
                        }
                        if (Player.current().combatMode != 3) {
                            PacketSender.getInstance().setCombatMode(3);
                        }
                    }
                }
                selectedUnits.removeAllElements();
                selectedUnits.addElement(target);
                if (AutoConfig.enemyOnly == 1) {
                    if (AutoConfig.rangeOnly != 1) {
                        for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                            Player p;
                            if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                    && p.status != 15 && !p.equals(target)
                                    && (p.combatMode == 3 || me.combatMode == 3 || p.combatMode == 1 && me.combatMode == 1
                                    || me.duelTargetId >= 0 && me.duelTargetId == p.id
                                    || me.duelSourceId >= 0 && me.duelSourceId == p.id)
                                    && !GameLoop.isFriend(p.name) && !AchievementManager.isIgnored(p.name)
                                    && Faction.isEnemy(p.name)) {
                                selectedUnits.addElement(p);
                            }
                        }
                    } else {
                        for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                            Player p;
                            if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                    && p.status != 15 && !p.equals(me)
                                    && (p.combatMode == 3 || me.combatMode == 3 || p.combatMode == 1 && me.combatMode == 1
                                    || me.duelTargetId >= 0 && me.duelTargetId == p.id
                                    || me.duelSourceId >= 0 && me.duelSourceId == p.id)
                                    && !GameLoop.isFriend(p.name) && !AchievementManager.isIgnored(p.name)
                                    && isInRange(p) && Faction.isEnemy(p.name)) {
                                selectedUnits.addElement(p);
                            }
                        }
                        for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                            Player p;
                            if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                    && p.status != 15 && !p.equals(target) && !GameLoop.isFriend(p.name)
                                    && !AchievementManager.isIgnored(p.name) && isCloseTo(p, target)) {
                                selectedUnits.addElement(p);
                            }
                        }
                    }
                } else if (AutoConfig.rangeOnly != 1) {
                    for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                        Player p;
                        if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                && p.status != 15 && !p.equals(target)
                                && (p.combatMode == 3 || me.combatMode == 3 || p.combatMode == 1 && me.combatMode == 1
                                || me.duelTargetId >= 0 && me.duelTargetId == p.id
                                || me.duelSourceId >= 0 && me.duelSourceId == p.id)
                                && !GameLoop.isFriend(p.name) && !AchievementManager.isIgnored(p.name)
                                && target.x - skillRange <= p.x && p.x <= target.x + skillRange
                                && target.y - skillHeight <= p.y && p.y <= target.y + skillHeight) {
                            selectedUnits.addElement(p);
                        }
                    }
                    for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                        Player p;
                        if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                && p.status != 15 && !p.equals(target) && !GameLoop.isFriend(p.name)
                                && !AchievementManager.isIgnored(p.name) && isCloseTo(p, target)) {
                            selectedUnits.addElement(p);
                        }
                    }
                } else {
                    for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                        Player p;
                        if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                && p.status != 15 && !p.equals(me)
                                && (p.combatMode == 3 || me.combatMode == 3 || p.combatMode == 1 && me.combatMode == 1
                                || me.duelTargetId >= 0 && me.duelTargetId == p.id
                                || me.duelSourceId >= 0 && me.duelSourceId == p.id)
                                && !GameLoop.isFriend(p.name) && !AchievementManager.isIgnored(p.name)
                                && isInRange(p)) {
                            selectedUnits.addElement(p);
                        }
                    }
                    for (int i = 0; i < EffectTypes.players.size() && selectedUnits.size() < skill.maxTargets; i++) {
                        Player p;
                        if ((p = (Player) EffectTypes.players.elementAt(i)).hp > 0 && p.status != 14 && p.status != 5
                                && p.status != 15 && !p.equals(target) && !GameLoop.isFriend(p.name)
                                && !AchievementManager.isIgnored(p.name) && isCloseTo(p, target)) {
                            selectedUnits.addElement(p);
                        }
                    }
                }
                if (selectedUnits.size() > 0 && System.currentTimeMillis() - skill.lastUsed >= skill.cooldown) {
                    PacketSender.getInstance().selectSkill(skill.info.skillId);
                    PacketSender.getInstance().castOnTargets(new ObjectList(), selectedUnits, 2);
                    skill.lastUsed = System.currentTimeMillis();
                    skill.used = true;
                    if (!GameLoop.muteEffects) {
                        me.playEffect(EffectTypes.skillEffects[skill.info.skillId], 0);
                    }
                }
            }
        }
    }

    protected void handleSelection(int keeper) {
        Player target = Player.current();
        if (hasRecallEffect() || hasSpecialEffect()) return;
        Player b = target.targetPlayer;
        if (b == null && pendingSwitch) {
            pendingSwitch = false;
            PacketSender.getInstance().setCombatMode(0);
        }
        if (target.targetPlayer == null) {
            if (keeper == 1) {
                findFirstTarget();
            } else if (keeper == 0) {
                findClosestUnit(target);
            } else if (keeper == 2 || keeper == 3) {
                findLastEnemy();
            }
            if (keeper == 3 && target.targetPlayer == null) {
                updateTarget(-1, lootFlags(Player.lootNormal, Player.lootRare, Player.lootSpecial));
                return;
            }
        } else if (activeSkill != null) {
            selectUnit(b);
            AbilitySlot a;
            if (keeper == 1) {
                a = Player.current().mainSkill;
            } else {
                a = activeSkill;
            }
            if (activeSkill.isCoolingDown() && keeper != 1) {
                if (target.job.type == 3) {
                    for (int i = 0; i < target.skills.size(); i++) {
                        AbilitySlot t18 =
                                (AbilitySlot) target.skills.elementAt(i);
                        if (t18 != null &&
                                t18.info.skillId == 25) {
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                a = t18;
                                GameController.sleepQuietly(500);
                            }
                        }
                        t18 =
                                (AbilitySlot) target.skills.elementAt(i);
                        if (t18 != null &&
                                t18.info.skillId == 24) {
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown) {
                                selectedUnits.removeAllElements();
                                selectedUnits.addElement(b);
                                a = t18;
                                PacketSender.getInstance().selectSkill(t18.info.skillId);
                                PacketSender.getInstance().castOnTargets(new ObjectList(),
                                        selectedUnits, 2);
                                t18.lastUsed = System.currentTimeMillis();
                                t18.used = true;
                                if (!GameLoop.muteEffects) {
                                    target.playEffect(
                                            EffectTypes.skillEffects[t18.info.skillId], 0);
                                }
                            }
                        }
                    }
                }
                if (target.job.type == 1) {
                    for (int i = 0; i < target.skills.size(); i++) {
                        AbilitySlot t18 =
                                (AbilitySlot) target.skills.elementAt(i);
                        if (t18 != null &&
                                t18.info.skillId == 7) {
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                a = t18;
                                GameController.sleepQuietly(500);
                            }
                        }
                    }
                }
                if (target.job.type == 4) {
                    for (int i = 0; i < target.skills.size(); i++) {
                        AbilitySlot t18 =
                                (AbilitySlot) target.skills.elementAt(i);
                        if (t18 != null &&
                                t18.info.skillId == 34) {
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                a = t18;
                                GameController.sleepQuietly(500);
                            }
                        }
                    }
                }
                if (target.job.type == 5) {
                    for (int i = 0; i < target.skills.size(); i++) {
                        AbilitySlot t18 =
                                (AbilitySlot) target.skills.elementAt(i);
                        if (t18 != null &&
                                t18.info.skillId == 43) {
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                a = t18;
                                GameController.sleepQuietly(500);
                            }
                        }
                    }
                }
                if (target.job.type == 6) {
                    for (int i = 0; i < target.skills.size(); i++) {
                        AbilitySlot t18 =
                                (AbilitySlot) target.skills.elementAt(i);
                        if (t18 != null &&
                                t18.info.targetType == 2) {
                            if ((t18.info.skillId >= 67 && t18.info.skillId <= 72)) {
                                continue;
                            }
                            if (System.currentTimeMillis() - t18.lastUsed >= t18.cooldown - 300L) {
                                a = t18;
                                GameController.sleepQuietly(500);
                            }
                        }
                    }
                }
            }

            // Self-application
            if (a.info.targetType == 2) {
                if (System.currentTimeMillis() - a.lastUsed >= a.cooldown) {
                    PacketSender.getInstance().selectSkill(a.info.skillId);
                    PacketSender.getInstance().castOnSelf();
                    a.lastUsed = System.currentTimeMillis();
                    a.used = true;
                    GameController.sleepQuietly(100);
                    return;
                }
            } else {
                // Area skills: move closer when the target is out of range
                if (((a.info.targetType == 1 || a.info.targetType == 3) &&
                        (Math.abs(target.x - b.x) > a.rangeX ||
                                Math.abs(target.y - b.y) > a.rangeY))) {
                    if (keeper != 1 && keeper != 2 &&
                            keeper != 3 && keeper != -1) {
                        return;
                    }
                    if (System.currentTimeMillis() - lastOrderTime >= 300L) {
                        moveToUnit(b, 25L);
                        lastOrderTime = System.currentTimeMillis();
                        return;
                    }
                }
                // Switch to attack mode only against enemies
                if (Faction.isEnemy(b.name) &&
                        (keeper == 2 || keeper == 3)) {
                    if (!GameLoop.useDuel) {
                        if (target.combatMode != 3 && b.combatMode != 3) {
                            PacketSender.getInstance().setCombatMode(3);
                            pendingSwitch = true;
                        }
                    } else if (Player.current().duelTargetId != b.id ||
                            Player.current().id != b.duelTargetId) {
                        PacketSender.getInstance().requestDuel(b.id);
                    }
                }
                int skillRange = a.rangeX;
                int skillHeight = a.rangeY;
                selectedUnits.removeAllElements();
                selectedBuildings.removeAllElements();

                // First add to the attack list
                selectedUnits.addElement(b);

                // Add attackable players around the target
                for (int i = 0; i < EffectTypes.players.size(); i++) {
                    if (selectedBuildings.size() + selectedUnits.size()
                            >= a.maxTargets) {
                        break;
                    }
                    Player p = (Player) EffectTypes.players.elementAt(i);
                    if (p.hp <= 0
                            || p.status == 14
                            || p.status == 5
                            || p.status == 15)
                        continue;

                    if (p.equals(b)) continue;

                    if (p.combatMode == 3 || target.combatMode == 3 ||
                            (p.combatMode == 1 && target.combatMode == 1) ||
                            (target.duelTargetId >= 0 && target.duelTargetId == p.id) ||
                            (target.duelSourceId >= 0 && target.duelSourceId == p.id) ||
                            (p.duelTargetId == target.id)) {
                        if (GameLoop.isFriend(p.name)
                                || AchievementManager.isIgnored(p.name))
                            continue;
                        if (b.x - skillRange <= p.x && p.x <= b.x + skillRange
                                && b.y - skillHeight <= p.y && p.y <= b.y + skillHeight)
                            selectedUnits.addElement(p);
                    }
                }

                // Add nearby objects
                for (int i = 0; i < EffectTypes.units.size(); i++) {
                    if (selectedBuildings.size() + selectedUnits.size()
                            >= a.maxTargets) {
                        break;
                    }
                    Unit m = (Unit) EffectTypes.units.elementAt(i);
                    if (m.state != 0 && m.state != 1) {
                        if (b.x - 100 <= m.x && m.x <= b.x + 100
                                && b.y - 50 <= m.y && m.y <= b.y + 50
                                && isOutsideGrid(m.lootClass, 8)) {
                            selectedBuildings.addElement(m);
                        }
                    }
                }

                selectTarget(a.info.skillId);
                PacketSender.getInstance().castOnTargets(selectedBuildings,
                        selectedUnits, 2);
            }
            if (System.currentTimeMillis() - a.lastUsed >= a.cooldown) {
                a.lastUsed = System.currentTimeMillis();
                a.used = true;
            }
        }
    }

    public static boolean isLeaderPresent() {
        if (EffectTypes.party.size() > 0) {
            if (((PartyMember) EffectTypes.party.firstElement()).id == Player.current().id) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isPlayerDead() {
        return isDead(Player.current());
    }

    public static boolean isDead(Player p) {
        return !(p.hp > 0
                && p.status != 14
                && p.status != 5);
    }

    public final int lootFlags(boolean normal, boolean rare, boolean special) {
        if (fastMode) {
            return -1;
        }
        int flags = 0;
        if (normal) {
            flags = 1;
        }
        if (rare) {
            flags |= 2;
        }
        if (special) {
            flags |= 4;
        }
        return flags;
    }

    // Whether a queued item that this phase does not collect lies near the point
    private boolean isIgnoredAt(int phase, int px, int py) {
        if (phase >= 4) {
            return false;
        }
        for (int i = 0; i < pendingBuildings.size(); i++) {
            Unit m = (Unit) pendingBuildings.elementAt(i);

            if (m.lootClass == 0
                    || m.hp <= 0
                    || m.state == 0) {
                pendingBuildings.removeElement(m);
                i--;
                continue;
            }
            boolean blocked;
            if (m.lootClass == 3) {
                blocked = false;
            } else {
                blocked = m.ownedByMe && (phase & 6) != 6
                        || m.lootClass == 1 && (phase & 2) == 0
                        || m.lootClass == 2 && (phase & 4) == 0;
            }
            if (blocked && MathUtil.abs(px - m.x) <= 200
                    && MathUtil.abs(py - m.y) <= 100) return true;
        }
        return false;
    }

    // Whether a living avoided player is near the point
    private boolean isIgnoredAt(int px, int py) {
        if (Player.avoidPlayers) {
            for (int i = 0; i < BotController.ignoredUnits.size(); i++) {
                Player p =
                        (Player) BotController.ignoredUnits.elementAt(i);
                if (isDead(p))
                    continue;
                if (MathUtil.abs(px - p.x) <= 300
                        && MathUtil.abs(py - p.y) <= 300)
                    return true;
            }
        }
        return false;
    }

    protected final void moveToNextSpot(int phase, boolean runMode) {
        if (GameLoop.spotIndex < 0 ||
                GameLoop.spotIndex >= GameLoop.spotXs[GameState4.mapId].size()) {
            GameLoop.spotIndex = 0;
        }
        while (true) {
            final int keeper =
                    (Integer) GameLoop.spotXs[GameState4.mapId].elementAt(GameLoop.spotIndex);
            final int y = (Integer) GameLoop.spotYs[GameState4.mapId].
                    elementAt(GameLoop.spotIndex);
            Unit b = findBuildingAt(keeper, y);
            if (isIgnoredAt(phase, keeper, y)
                    || isIgnoredAt(keeper, y)
                    || b == null
                    || isIgnoredAt(phase, b.centerX, b.centerY)) {
                GameController.sleepQuietly(50);
                if (++GameLoop.spotIndex ==
                        GameLoop.spotXs[GameState4.mapId].size()) {
                    GameLoop.spotIndex = 0;
                    if (Utils.canSwitchChannel()
                            && runMode)
                        cycleTarget();
                }
                continue;
            }
            // Remember where we were
            prevX = Player.current().x;
            prevY = Player.current().y;
            Player.moveTo(keeper, y);
            Player.current().targetUnit = b;
            PacketSender.getInstance().selectObject(
                    b.objectId);
            GameController.sleepQuietly(50);
            break;
        }
    }

    protected static Unit findBuildingAt(int px, int py) {
        Unit b = null;
        Player player = Player.current();
        int distance = -1;

        int xx1 = px - player.rangeWidth() - 10;
        int xx2 = px + player.rangeWidth() + 10;
        int yy1 = py - player.rangeHeight() -
                (player.job.type == 0 || player.job.type == 1 ||
                        player.job.type == 3 || player.job.type == 5 ? 40 : 0);
        int yy2 = py + player.rangeHeight();
        if (yy2 > py + 30) yy2 = py + 30;
        for (int i = 0; i < EffectTypes.units.size(); i++) {
            Unit m = (Unit) EffectTypes.units.elementAt(i);
            int d1 = Math.abs(px - m.centerX);
            int d2 = Math.abs(py - m.centerY);
            int d = (d1 > d2) ? d1 : d2;
            if (xx1 > m.centerX || m.centerX > xx2 || yy1 > m.centerY ||
                    m.centerY > yy2 || m.state == 0 || m.state == 1)
                continue;

            if (distance == -1 || d < distance) {
                distance = d;
                b = m;
            }
        }
        return b;
    }

    protected static void moveToUnit(Player p, long interval) {
        if (p == null) return;
        Player self = Player.current();
        Player.moveTo(p.x, GameState4.groundY(p.x, p.y));
        self.targetPlayer = p;
        GameController.sleepQuietly(interval);
    }

    protected final void moveToBuilding(Unit m) {
        if (m == null) return;
        int keeper = m.x;
        int y = m.y;
        Player player = Player.current();
        // Some spots on these maps are reached from a nearby position
        if (GameState4.mapId == 35) {
            if (m.x == 1428
                    && m.y == 528) {
                keeper = 1452;
                y = 552;
            } else if (m.x == 1284
                    && m.y == 528) {
                keeper = 1308;
                y = 552;
            } else if (m.x == 1836
                    && m.y == 648) {
                keeper = 1812;
                y = 672;
            }
        } else if (GameState4.mapId == 37) {
            if (!((m.x == 876 || m.x == 900)
                    && m.y == 408)) {
                if (!((m.x == 828 || m.x == 852)
                        && m.y == 360)) {
                    if (!((m.x == 924 || m.x == 876)
                            && m.y == 624)) {
                        if ((m.x == 732 &&
                                m.y == 600) ||
                                (m.x == 756 &&
                                        m.y == 576)) {
                            keeper = 756;
                            y = 600;
                        }
                    } else {
                        keeper = 924;
                        y = 648;
                    }
                } else {
                    keeper = 852;
                    y = 384;
                }
            } else {
                keeper = 900;
                y = 432;
            }
        }

        if (Player.walkTo(
                keeper, GameState4.groundY(keeper, y))) {
            prevX = savedX;
            prevY = savedY;

            savedX = player.x;
            savedY = player.y;
            player.targetUnit = m;

            GameController.sleepQuietly(10);
        } else
            player.targetUnit = null;
    }

    protected Unit findBestBuilding(Player player, int buildingType, int phase
            , Player leader, boolean runMode) {
        if (GameLoop.useSpots && GameLoop.spotXs[GameState4.mapId].size() > 0) {
            moveToNextSpot(phase, runMode);
            return findBuildingAt(player.x, player.y);
        }
        int y = player.y, x = player.x;
        BotController t2 = this;
        Unit t6 = null, t6Best = null;
        int bestKey = -1;
        int bestX = -1;
        int bestScore = -1;

        ObjectList objList = EffectTypes.units;
        int i = 0;
        while (true) {
            if (i >= objList.size()) {
                t6 = t6Best;
                break;
            }
            Unit m = (Unit) objList.elementAt(i);
            if (m != null && m.hp > 0 && m.state != 0 && m.state != 1
                    && matchesBuildingFilter(m, buildingType)
                    && isOutsideGrid(m.lootClass, phase)
                    && !Filter.isExcluded(m)
                    // With a leader, stay within 1000 of the leader
                    && (leader == null || leader.id == Player.current().id
                    || MathUtil.distance(m.x, m.y, leader.x, leader.y) <= 1000)
                    && !t2.isIgnoredAt(phase, m.centerX, m.centerY)
                    && !t2.isIgnoredAt(m.centerX, m.centerY)) {
                if (t2.fastMode) {
                    if (t2.pendingScreen != 157 && t2.pendingScreen != 158 && t2.pendingScreen != 159) {
                        // Lowest loot class first, then top-most, then left-most
                        if (bestKey == -1
                                || (m.lootClass < bestScore)
                                || (m.y < bestKey)
                                || (m.y == bestKey && m.x < bestX)) {
                            bestScore = m.lootClass;
                            bestKey = m.y;
                            bestX = m.x;
                            t6Best = m;
                        }
                    } else if (m.ownedByMe) {
                        t6 = m;
                        break;
                    }
                } else if (GameLoop.areaRadius == -1 ||
                        MathUtil.distance(GameLoop.areaX, GameLoop.areaY, m.x, m.y) <= GameLoop.areaRadius) {
                    // Count the objects grouped around this candidate
                    int chests = 0;
                    for (int j = 0; j < objList.size(); j++) {
                        Unit m2 = (Unit) objList.elementAt(j);
                        if (m2 != null && m2.hp > 0 && m2.state != 0 && m2.state != 1
                                && matchesBuildingFilter(m, buildingType)
                                && isOutsideGrid(m.lootClass, phase)
                                && !Filter.isExcluded(m)
                                && MathUtil.abs(m2.centerX - m.centerX) <= 100
                                && MathUtil.abs(m2.centerY - m.centerY) <= 50) {
                            chests++;
                        }
                    }

                    if (chests > activeSkill.maxTargets) chests = activeSkill.maxTargets;

                    // Loot class first, then the size of the group
                    int score = m.lootClass << 4 | chests & 0x0f;
                    int dist = ((leader != null && leader.id != Player.current().id)
                            ? MathUtil.distance(leader.x, leader.y, m.x, m.y)
                            : MathUtil.distance(x, y, m.x, m.y));

                    // Highest score first, then the closest
                    if ((score > bestScore) ||
                            (score == bestScore && dist < bestKey)) {
                        bestScore = score;
                        bestKey = dist;
                        t6Best = m;
                    }
                }
            }
            i++;
        }
        if (t6 != null) {
            if (GameState4.isSpecialMap(GameState4.mapId)) {
                if (!t6.ownedByMe) {
                    moveToBuilding(t6);
                    return t6;
                }
                return null;
            }
            moveToBuilding(t6);
            return t6;
        }
        if (System.currentTimeMillis() - lastActionTime >= 1000L && !hasPendingTask()) {
            if (fastMode) {
                int next = GameState4.nextMap(GameState4.mapId);
                if (next >= 0) pendingScreen = next;
                savedY = -1;
                savedX = -1;
            } else if (runMode) {
                if (Utils.canSwitchChannel())
                    cycleTarget();
            }
        }
        return null;
    }

    private static void setCooldown(int targetId, long cTime, long cool) {
        int a = 0;
        // Reuse the slot of this id or an expired one, else the one expiring first
        for (int i = 0; i < targetIds.length; i++) {
            if (targetIds[i] == targetId || cTime >= targetExpiries[i]) {
                a = i;
                break;
            } else if (targetExpiries[i] < targetExpiries[a])
                a = i;
        }

        targetIds[a] = targetId;

        long d = cTime + cool;
        if (d > targetExpiries[a]) {
            targetExpiries[a] = d;
        }
    }

    private static boolean isCooling(int targetId, long cTime) {
        for (int i = 0; i < targetIds.length; i++) {
            if (targetIds[i] == targetId && cTime < targetExpiries[i]) {
                return true;
            }
        }
        return false;
    }

    protected static boolean hasRecallEffect() {
        Player self = Player.current();
        if (self.buffed) {
            for (int i = 0; i < self.effects.size(); i++) {
                TimedEffect e = (TimedEffect) self.effects.elementAt(i);
                if (e != null && e.info.type == 12)
                    return true;
            }
        }
        return false;
    }

    protected static boolean hasSpecialEffect() {
        Player player = Player.current();
        if (player.buffed) {
            for (int i = 0; i < player.effects.size(); i++) {
                TimedEffect e = (TimedEffect) player.effects.elementAt(i);
                if (e != null && e.info.type == 10 && e.info.subtype == 14)
                    return true;
            }
        }
        return false;
    }

    private static boolean matchesBuildingFilter(Unit m, int buildingType) {
        if (m.typeId == 202 && m.state == 8 || m.typeId == 225) {
            return false;
        }
        if (GameLoop.filterByList && buildingType == -1) {
            boolean hasList = false;
            for (int i = 0; i < GameLoop.wantedTypes.length; i++) {
                if (GameLoop.wantedTypes[i] > 0) {
                    hasList = true;
                    if (m.typeId == GameLoop.wantedTypes[i]) {
                        return true;
                    }
                }
            }
            if (!hasList) {
                return true;
            }
            return false;
        }
        if (buildingType >= 0 && m.typeId != buildingType) {
            return false;
        }
        return true;
    }

    protected void selectTarget(int channel) {
        if (GameState4.channel == channel) {
            return;
        }
        int slot;
        if ((slot = GameLoop.findItemSlot(37)) == -1) {
            slot = GameLoop.findItemSlot(35);
        }
        Player gatekeeper;
        if ((gatekeeper = EffectTypes.findNpc(13)) != null && gatekeeper.status != 15) {
            if (slot == -1 && (Math.abs(gatekeeper.x - Player.current().x) > 22
                    || Math.abs(gatekeeper.y - Player.current().y) > 22)) {
                Player.moveTo(gatekeeper.x, gatekeeper.y);
                GameController.sleepQuietly(100);
            }
        } else {
            if (GameState4.mapId != 99 && GameState4.mapId != 103 && GameState4.mapId != 134
                    && GameState4.mapId != 135 && GameState4.mapId != 136 && GameState4.mapId != 137) {
                return;
            }
            if (slot < 0) {
                return;
            }
        }
        PacketSender.getInstance().changeChannel(channel, slot);
        GameState4.waitForLoad(10000L);
    }

    // Switch to the least loaded channel, or to the next group of channels
    protected final void selectNearestTarget(int current) {
        if (!autoEnabled || GameLoop.leaderName == null || Player.current().name.equals(GameLoop.leaderName)) {
            int slot;
            if ((slot = GameLoop.findItemSlot(37)) == -1) {
                slot = GameLoop.findItemSlot(35);
            }
            EffectTypes world = EffectTypes.getInstance();
            Player gatekeeper;
            if ((gatekeeper = EffectTypes.findNpc(13)) != null && gatekeeper.status != 15) {
                if (slot == -1 && (Math.abs(gatekeeper.x - Player.current().x) > 22
                        || Math.abs(gatekeeper.y - Player.current().y) > 22)) {
                    Player.moveTo(gatekeeper.x, gatekeeper.y);
                    GameController.sleepQuietly(100);
                }
            } else if (GameState4.mapId != 99 && GameState4.mapId != 103 && GameState4.mapId != 134
                    && GameState4.mapId != 135 && GameState4.mapId != 136 && GameState4.mapId != 137) {
                targetIndex = GameState4.channel;
                return;
            }
            if (slot != -1) {
                EffectTypes.getInstance().requestChannels();
            } else {
                PacketSender.getInstance().requestChannelList();
            }
            for (int i = 0; i < 50; i++) {
                GameController.sleepQuietly(100);
                if (EffectTypes.getInstance().channelLoads != null) {
                    break;
                }
            }
            if (EffectTypes.getInstance().channelLoads == null) {
                targetIndex = GameState4.channel;
                return;
            }
            int next = -1;
            if (current < 0) {
                current = world.channelLoads.length - 1;
            } else if (current >= world.channelLoads.length) {
                current = 0;
            }
            if (this instanceof GroupedChannelPlayer) {
                next = (current / 5 + 1) * 5 % world.channelLoads.length;
            } else {
                int lowest = -1;
                for (int i = (current + 1) % world.channelLoads.length; i != current;
                        i = (i + 1) % world.channelLoads.length) {
                    if (lowest == -1 || world.channelLoads[i] < lowest) {
                        next = i;
                        lowest = world.channelLoads[i];
                    }
                }
            }
            PacketSender.getInstance().changeChannel(next, slot);
            GameState4.waitForLoad(10000L);
            targetIndex = next;
            if (isLeaderTurn()) {
                PacketSender.getInstance().sendStringB(logPrefix.concat(String.valueOf(next)));
            }
        }
    }

    public static void selectUnit(Player m) {
        Player.current().targetUnit = null;
        Player.current().clearTargets();
        Player.current().targetTransition = null;
        Player.targetChanged = true;
        Player.current().targetPlayer = m;
    }
}
