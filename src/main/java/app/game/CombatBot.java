package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class CombatBot {
    protected long lastAttackTime = 0L;
    private long lastCastTime;
    public int worldId;
    public long serverStamp;
    public long lastUpdateTime;
    public boolean isFollowing;
    public int lastPosX;
    public int lastPosY;
    private int savedPosX;
    private int savedPosY;
    public int stance;
    public int chosenSpell;
    public CombatBot partner;
    public boolean isRanged;
    private static boolean cooldownActive = false;
    private static long cooldownStart = 0L;
    private long lastReportTime;
    private byte packetType;
    private ByteArrayInputStream inputBuffer;
    private DataInputStream dataIn;
    public static SyncVector pendingTargets = new SyncVector();
    private static SyncVector recentPlayers = new SyncVector();
    public static SyncVector selectedTargets = new SyncVector();
    public static SyncVector secondaryTargets = new SyncVector();
    private static SyncVector candidateList = new SyncVector();
    private static long lastAutoTime = 0L;
    private static int lastTargetId = -1;
    // ids of recently requested slots and the time until which each one is skipped
    private static int[] recentIds = new int[16];
    private static long[] recentExpiries = new long[16];
    public static Effect2 currentTarget;
    private boolean waitingForRelease;
    protected abstract void doAction();
    public static boolean busy = false;
    private static String prefixText;
    private static String suffixText;
    private static String alertMsg;
    private static String chatPrefix;
    private static String warnText;

    static {
        CombatBot.initStrings();
    }

    private static boolean isWithinRange(Player player1, Player player2) {
        return Math.abs(player1.x - player2.x) <= 50 && Math.abs(player1.y - player2.y) <= 50;
    }

    private void selectNextSpell() {
        if (AutoConfig.isEnabled()) {
            int[] ids = AutoConfig.getIds();
            int index = AutoConfig.getLevel();
            if (ids != null && ids.length != 0) {
                if (index < 0 || index >= ids.length) {
                    index = 0;
                }
                int spellId = ids[index];
                if (Board.screenId == spellId) {
                    if (++index >= ids.length) {
                        index = 0;
                    }
                    AutoConfig.setLevel(index);
                } else {
                    this.chosenSpell = spellId;
                    this.selectSpellById(spellId);
                    if (this.isFollowingTarget()) {
                        PacketSender.instance().sendStringB(new StringBuilder(chatPrefix).append(this.chosenSpell).toString());
                    }
                }
            } else {
                this.cycleSpellSelection(Board.screenId);
            }
        } else {
            this.cycleSpellSelection(Board.screenId);
        }
    }

    private static String decodeText(byte[] data) {
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        // string key (placeholder)
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < length; ++i) {
            decoded[i] = (byte)((data[i] & 255) ^ i * 13 & 255 ^ key[i * 7 + 3 & 15] & 255);
            decoded[i] = (byte)((decoded[i] & 255) - (key[i & 15] & 255) & 255);
        }
        int checksum = 0;
        for (int i = 0; i < length; ++i) {
            checksum = checksum * 31 + (decoded[i] & 255) & 65535;
        }
        int expected = (data[length] & 255) << 8 | data[length + 1] & 255;
        if (checksum != expected) {
            return "";
        }
        try {
            return new String(decoded, 0, length, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    public static void dispatchSelection(FrameSet frameSet) {
        if (selectedTargets.size() > 0 || secondaryTargets.size() > 0) {
            Slot[] slots = new Slot[selectedTargets.size() + secondaryTargets.size()];
            for (int i = 0; i < selectedTargets.size(); ++i) {
                slots[i] = new Slot();
                slots[i].layout = Display2.layouts[frameSet.count - 1];
                slots[i].tile = (ActiveEffect)selectedTargets.elementAt(i);
            }
            for (int i = 0; i < secondaryTargets.size(); ++i) {
                slots[i + selectedTargets.size()] = new Slot();
                slots[i + selectedTargets.size()].layout = Display2.layouts[frameSet.count - 1];
                slots[i + selectedTargets.size()].owner = (Player)secondaryTargets.elementAt(i);
            }
            if (slots.length > 1) {
                MapCell origin = new MapCell();
                if (slots[0].tile != null) {
                    origin = new MapCell(slots[0].tile.tileX, slots[0].tile.tileY);
                } else if (slots[0].owner != null) {
                    origin = new MapCell(slots[0].owner.x, slots[0].owner.y);
                }
                SyncVector points = new SyncVector();
                for (int i = 1; i < slots.length; ++i) {
                    if (slots[i].tile != null) {
                        points.addElement(new MapCell(slots[i].tile.tileX, slots[i].tile.tileY));
                    } else if (slots[i].owner != null) {
                        points.addElement(new MapCell(slots[i].owner.x, slots[i].owner.y));
                    }
                    if (i > 5) {
                        break;
                    }
                }
                WebEffect.spawn(points, origin, true, Player.current().getRange());
            }
            Player.current().slotSet = slots;
        }
    }

    public static void useHealingSpells() {
        if (!CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 275)) && GameLoop.findPlayerById(275) != null) {
            PacketSender.instance().sendByteP(GameLoop.findPlayerById(275).code);
            GameHelper.sleepQuietly(200L);
            CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 275));
            return;
        }
        if (!CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 276)) && GameLoop.findPlayerById(276) != null) {
            PacketSender.instance().sendByteP(GameLoop.findPlayerById(276).code);
            GameHelper.sleepQuietly(200L);
            CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 276));
            return;
        }
        if (!CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 277)) && GameLoop.findPlayerById(277) != null) {
            PacketSender.instance().sendByteP(GameLoop.findPlayerById(277).code);
            GameHelper.sleepQuietly(200L);
            CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 277));
            return;
        }
        if (!CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 278)) && GameLoop.findPlayerById(278) != null) {
            PacketSender.instance().sendByteP(GameLoop.findPlayerById(278).code);
            GameHelper.sleepQuietly(200L);
            CombatBot.hasEffectOf(UnitTypes.getUnitType((short) 278));
        }
    }

    public final void setPacketType(byte type) {
        this.packetType = type;
    }

    static Player findValidPlayer() {
        for (int i = 0; i < Display2.players.size(); ++i) {
            Player player = (Player)Display2.players.elementAt(i);
            if (player == null || player.isGhost() || player.role != 3 && Player.current().id != player.groupId && player.role != 1) continue;
            return player;
        }
        return null;
    }

    public static void addPendingTarget(ActiveEffect activeEffect) {
        if (!(activeEffect.isReady || activeEffect.kind != 0 && activeEffect.priority != 3 && activeEffect.rank != activeEffect.getType().tier)) {
            return;
        }
        if (!activeEffect.isReady && activeEffect.priority == 0) {
            if (activeEffect.rank == 10 * activeEffect.getType().tier) {
                activeEffect.priority = 1;
            } else if (activeEffect.rank == 100 * activeEffect.getType().tier || activeEffect.typeId == 89) {
                activeEffect.priority = 2;
            } else {
                return;
            }
        }
        if (!pendingTargets.contains(activeEffect)) {
            pendingTargets.addElement(activeEffect);
        }
    }

    protected static boolean hasDebuff() {
        Player player = Player.current();
        if (player.inSession) {
            for (int i = 0; i < player.effects.size(); ++i) {
                Effect effect = (Effect)player.effects.elementAt(i);
                if (effect == null || effect.data.typeId != 10 || effect.data.subId != 14) continue;
                return true;
            }
        }
        return false;
    }

    private static void initStrings() {
        prefixText = CombatBot.decodeText(new byte[0]);
        suffixText = CombatBot.decodeText(new byte[0]);
        alertMsg = CombatBot.decodeText(new byte[0]);
        chatPrefix = CombatBot.decodeText(new byte[0]);
        warnText = CombatBot.decodeText(new byte[0]);
    }

    protected void onTick() {
    }

    @Override
    public abstract String toString();

    private static boolean hasEffectOf(UnitType unitType) {
        Player player = Player.current();
        for (int i = 0; i < player.effects.size(); ++i) {
            Effect effect = (Effect)player.effects.elementAt(i);
            if (effect == null || effect.data.upkeepValue != unitType.upkeep) continue;
            return true;
        }
        return false;
    }

    private static boolean isFlagBlocked(int priority, int flags) {
        if (flags < 0) {
            return true;
        }
        if (priority == 0 && (flags & 1) > 0) {
            return true;
        }
        if (priority == 1 && (flags & 2) > 0) {
            return true;
        }
        if (priority == 2 && (flags & 4) > 0) {
            return true;
        }
        if (priority == 3 && (flags & 8) > 0) {
            return true;
        }
        return false;
    }

    public static void attackTarget(ActiveEffect activeEffect) {
        SyncVector targets = new SyncVector();
        if (activeEffect != null && Player.walkTo(activeEffect.tileX, activeEffect.tileY)) {
            Player.current().target = activeEffect;
            targets.addElement(Player.current().target);
            Effect2 skill = Player.current().activeSkill;
            if (System.currentTimeMillis() - skill.startTime >= skill.duration) {
                skill.startTime = System.currentTimeMillis();
                PacketSender.instance().sendItemLists(targets, new SyncVector(), 1);
                skill.blinking = true;
                Player player = Player.current();
                player.mana -= skill.colorIndex;
                if (player.mana < 0) {
                    player.mana = 0;
                }
                if (!GameLoop.enabledFlag) {
                    player.pressKey(Display2.keyCodes[skill.room.skillId], 0);
                }
            }
        }
    }

    public static void switchPlayer(Player player) {
        Player.current().target = null;
        Player.current().clearTarget();
        Player.current().targetSlot = null;
        Player.current();
        Player.hasPendingMove = true;
        Player.current().targetPlayer = player;
    }

    private boolean isFollowingTarget() {
        return this.isFollowing && Display2.partyMembers.size() > 0 && ((PartyMember)Display2.partyMembers.firstElement()).id == Player.current().id;
    }

    protected final void walkTo(ActiveEffect activeEffect) {
        if (activeEffect == null) {
            return;
        }
        int targetX = activeEffect.x;
        int targetY = activeEffect.y;
        Player player = Player.current();
        if (Board.areaId == 35) {
            if (activeEffect.x == 1428 && activeEffect.y == 528) {
                targetX = 1452;
                targetY = 552;
            } else if (activeEffect.x == 1284 && activeEffect.y == 528) {
                targetX = 1308;
                targetY = 552;
            } else if (activeEffect.x == 1836 && activeEffect.y == 648) {
                targetX = 1812;
                targetY = 672;
            }
        } else if (Board.areaId == 37) {
            if ((activeEffect.x == 876 || activeEffect.x == 900) && activeEffect.y == 408) {
                targetX = 900;
                targetY = 432;
            } else if ((activeEffect.x == 828 || activeEffect.x == 852) && activeEffect.y == 360) {
                targetX = 852;
                targetY = 384;
            } else if ((activeEffect.x == 924 || activeEffect.x == 876) && activeEffect.y == 624) {
                targetX = 924;
                targetY = 648;
            } else if (activeEffect.x == 732 && activeEffect.y == 600 || activeEffect.x == 756 && activeEffect.y == 576) {
                targetX = 756;
                targetY = 600;
            }
        }
        if (Player.isWalkable(targetX, Board.groundAt(targetX, targetY))) {
            this.savedPosX = this.lastPosX;
            this.savedPosY = this.lastPosY;
            this.lastPosX = player.x;
            this.lastPosY = player.y;
            player.target = activeEffect;
            GameHelper.sleepQuietly(10L);
        } else {
            player.target = null;
        }
    }

    public static void clearPending() {
        pendingTargets.removeAllElements();
    }

    public void attackNearbyCreatures(int unitId) {
        Player player = Player.current();
        if (CombatBot.hasStatusBlock()) {
            return;
        }
        if (GameLoop.bGFlag) {
            this.selectBestNearby(player, unitId);
            return;
        }
        candidateList.removeAllElements();
        int flags = this.buildFlags(Player.mapX, Player.mapY, Player.mapZ);
        for (int i = 0; i < Display2.slots.size(); ++i) {
            Transition transition = (Transition)Display2.slots.elementAt(i);
            if (!transition.done
                    && (player.state.role == 1 && transition.unitType.id == 218
                        || (GameLoop.isExcludedItem(transition.unitType) || transition.unitType.id == unitId
                            || this instanceof AutoPlayer && AutoPlayer.currentMode == 4 && transition.unitType.category == 26)
                        && (GameLoop.countEmptySlots2() > 2 || transition.unitType.category == 19
                            || transition.unitType.special && GameLoop.hasUnitInRow(transition.unitType.id)))
                    && !this.isPositionBlocked(flags, transition.endX, transition.endY)
                    && !this.isNearBlocked(transition.endX, transition.endY)
                    && (GameLoop.activeItem < 0 || MathUtil.distance(player.x, player.y, transition.endX, transition.endY) < GameLoop.activeItem)) {
                candidateList.addElement(transition);
            }
        }
        if (candidateList.size() > 0) {
            int startX = player.x;
            int startY = player.y;
            ActiveEffect previousTarget = player.target;
            int index = 0;
            candidates:
            while (index < candidateList.size()) {
                Transition transition = (Transition)candidateList.elementAt(index);
                Player.walkTo(transition.endX, Board.groundAt(transition.endX, transition.endY));
                player.targetSlot = transition;
                int attempt = 0;
                while (true) {
                    if (attempt < 4 && transition.mode != 2 && !transition.done) {
                        PacketSender.instance().sendTargetId(transition.id);
                        PacketSender.instance().sendTargetId(transition.id);
                        if (!ThreadGate.waitShortAndCheck()) {
                            if (!this.isNearBlocked(player.x, player.y) && player.hp > 0) {
                                ++attempt;
                                continue;
                            }
                            break candidates;
                        }
                    }
                    transition.done = true;
                    transition.elapsed = System.currentTimeMillis();
                    ++index;
                    continue candidates;
                }
            }
            Player.walkTo(startX, startY);
            player.target = previousTarget;
        }
    }

    public static void clearBlocked() {
        recentPlayers.removeAllElements();
    }

    private boolean isNearBlocked(int x, int y) {
        if (Player.hasPendingFollow) {
            for (int i = 0; i < recentPlayers.size(); ++i) {
                Player player = (Player)recentPlayers.elementAt(i);
                if (CombatBot.isDead(player) || MathUtil.absValue(x - player.x) > 300 || MathUtil.absValue(y - player.y) > 300) continue;
                return true;
            }
        }
        return false;
    }

    protected void checkLeader() {
        if (!this.isFollowing) {
            return;
        }
        if (this instanceof AttackAction) {
            return;
        }
        if (Display2.partyMembers.size() == 0) {
            return;
        }
        PartyMember partyMember = (PartyMember)Display2.partyMembers.firstElement();
        Player player = Player.current();
        if (player.id == partyMember.id) {
            return;
        }
        Player leader = partyMember.player;
        if (leader != null && leader.hp > 0) {
            ActiveEffect leaderTarget = leader.target;
            if (leaderTarget != null && leaderTarget.health > 0 && leaderTarget.kind != 0) {
                player.target = leaderTarget;
            }
        }
    }

    protected ActiveEffect findBestTarget(Player player, int filter, int flags, Player leader, boolean allowSwitch) {
        if (GameLoop.hudEnabled && GameLoop.groupIds[Board.areaId].size() > 0) {
            this.walkToSpellSlot(flags, allowSwitch);
            return CombatBot.findNearestObject(player.x, player.y);
        }
        int playerY = player.y;
        int playerX = player.x;
        int bestKey = -1;
        int bestX = -1;
        int bestRank = -1;
        ActiveEffect best = null;
        SyncVector targets = Display2.targets;
        ActiveEffect chosen;
        int i = 0;
        while (true) {
            if (i >= targets.size()) {
                chosen = best;
                break;
            }
            ActiveEffect candidate = (ActiveEffect)targets.elementAt(i);
            if (candidate != null && candidate.health > 0 && candidate.kind != 0 && candidate.kind != 1
                    && CombatBot.matchesFilter(candidate, filter) && CombatBot.isFlagBlocked(candidate.priority, flags)
                    && !SettingsForm5.shouldSkip(candidate)
                    && (leader == null || leader.id == Player.current().id || MathUtil.distance(candidate.x, candidate.y, leader.x, leader.y) <= 1000)
                    && !this.isPositionBlocked(flags, candidate.tileX, candidate.tileY)
                    && !this.isNearBlocked(candidate.tileX, candidate.tileY)) {
                if (this.isRanged) {
                    if (this.stance != 157 && this.stance != 158 && this.stance != 159) {
                        if (bestKey == -1 || candidate.priority < bestRank || candidate.y < bestKey || candidate.y == bestKey && candidate.x < bestX) {
                            bestRank = candidate.priority;
                            bestKey = candidate.y;
                            bestX = candidate.x;
                            best = candidate;
                        }
                    } else if (candidate.isReady) {
                        chosen = candidate;
                        break;
                    }
                } else if (GameLoop.activeIndex == -1 || MathUtil.distance(GameLoop.dropCount, GameLoop.nextIndex, candidate.x, candidate.y) <= GameLoop.activeIndex) {
                    int neighbours = 0;
                    for (int j = 0; j < targets.size(); ++j) {
                        ActiveEffect other = (ActiveEffect)targets.elementAt(j);
                        if (other != null && other.health > 0 && other.kind != 0 && other.kind != 1
                                && CombatBot.matchesFilter(candidate, filter) && CombatBot.isFlagBlocked(candidate.priority, flags)
                                && !SettingsForm5.shouldSkip(candidate)
                                && MathUtil.absValue(other.tileX - candidate.tileX) <= 100 && MathUtil.absValue(other.tileY - candidate.tileY) <= 50) {
                            ++neighbours;
                        }
                    }
                    if (neighbours > currentTarget.sourceX) {
                        neighbours = currentTarget.sourceX;
                    }
                    int rank = candidate.priority << 4 | neighbours & 15;
                    int distance = leader != null && leader.id != Player.current().id ? MathUtil.distance(leader.x, leader.y, candidate.x, candidate.y) : MathUtil.distance(playerX, playerY, candidate.x, candidate.y);
                    if (rank > bestRank || rank == bestRank && distance < bestKey) {
                        bestRank = rank;
                        bestKey = distance;
                        best = candidate;
                    }
                }
            }
            ++i;
        }
        if (chosen != null) {
            if (Board.isRestricted(Board.areaId)) {
                if (!chosen.isReady) {
                    this.walkTo(chosen);
                    return chosen;
                }
                return null;
            }
            this.walkTo(chosen);
            return chosen;
        }
        if (System.currentTimeMillis() - this.lastAttackTime >= 1000L && !this.hasMonsterInRange()) {
            if (this.isRanged) {
                int route = Board.routeIndex(Board.areaId);
                if (route >= 0) {
                    this.stance = route;
                }
                this.lastPosY = -1;
                this.lastPosX = -1;
            } else if (allowSwitch && AutoConfig.isFastMode()) {
                this.selectNextSpell();
            }
        }
        return null;
    }

    public final void setInputData(byte[] data) {
        this.inputBuffer = new ByteArrayInputStream(data);
        this.dataIn = new DataInputStream(this.inputBuffer);
    }

    protected static void resetCombat(boolean checkParty) {
        Player player = Player.current();
        if (GameLoop.bKFlag && player.buffCount > 0) {
            pendingTargets.removeAllElements();
            busy = false;
            ThreadGate.enabled = true;
            PacketSender.instance().sendQueryJ();
            ThreadGate.enabled = false;
            return;
        }
        if (checkParty) {
            if (cooldownActive) {
                if (System.currentTimeMillis() - cooldownStart < 2000L) {
                    return;
                }
                cooldownActive = false;
            } else if (Player.partyMode && Display2.partyMembers.size() > 0) {
                for (int i = 0; i < Display2.partyMembers.size(); ++i) {
                    PartyMember partyMember = (PartyMember)Display2.partyMembers.elementAt(i);
                    if (partyMember.id == player.id || partyMember.player == null || partyMember.player.hp <= 0 || partyMember.player.state.role != 6) continue;
                    GameLoop.log(alertMsg);
                    cooldownStart = System.currentTimeMillis();
                    cooldownActive = true;
                    return;
                }
            }
        }
        pendingTargets.removeAllElements();
        busy = false;
        ThreadGate.enabled = true;
        PacketSender.instance().sendQueryN();
        Board.resetWorld();
        ThreadGate.enabled = false;
    }

    private boolean isValidTarget(Player player, int unitId, int flags, Transition transition) {
        return transition != null && !transition.done
                && (player.state.role == 1 && transition.unitType.id == 218
                    || (GameLoop.isExcludedItem(transition.unitType) || transition.unitType.id == unitId
                        || this instanceof AutoPlayer && AutoPlayer.currentMode == 4 && transition.unitType.category == 26)
                    && (GameLoop.countEmptySlots2() > 2 || transition.unitType.category == 19
                        || transition.unitType.special && GameLoop.hasUnitInRow(transition.unitType.id)))
                && !this.isPositionBlocked(flags, transition.endX, transition.endY)
                && !this.isNearBlocked(transition.endX, transition.endY);
    }

    private static boolean isRecentlyUsed(int id, long now) {
        for (int i = 0; i < recentIds.length; ++i) {
            if (recentIds[i] != id || now >= recentExpiries[i]) continue;
            return true;
        }
        return false;
    }

    private static Player findClosestPlayer(Player player) {
        Player owner = player;
        int x = player.x;
        int y = player.y;
        Player closest = null;
        Player self = Player.current();
        int left = x - self.halfWidth() - 10;
        int right = x + self.halfWidth() + 10;
        int top = y - self.halfHeight() - (self.state.role == 0 || self.state.role == 1 || self.state.role == 3 || self.state.role == 5 ? 40 : 0);
        int bottom = y + self.halfHeight() + (self.state.role == 0 || self.state.role == 1 || self.state.role == 3 || self.state.role == 5 ? 40 : 0);
        int bestDistance = -1;
        for (int i = 0; i < Display2.players.size(); ++i) {
            Player other = (Player)Display2.players.elementAt(i);
            int dx = Math.abs(x - other.x);
            int dy = Math.abs(y - other.y);
            int distance = dx > dy ? dx : dy;
            if (other == null || left > other.x || other.x > right || top > other.y || other.y > bottom || CombatBot.isDead(other) || !CombatBot.canAttackPlayer(self, other) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || bestDistance != -1 && distance >= bestDistance) continue;
            closest = other;
            bestDistance = distance;
        }
        owner.targetPlayer = closest;
        return closest;
    }

    private static Player findNextTarget() {
        Player player = Player.current();
        for (int i = 0; i < Display2.players.size(); ++i) {
            Player other = (Player)Display2.players.elementAt(i);
            if (other == null || CombatBot.isDead(other) || other == Player.current()) continue;
            if (Board.isDuelMode()) {
                if (other.isGhost() || SavedNameMenu.containsName(other.name) || (player.role != 4 || other.role != 5) && (player.role != 5 || other.role != 4)) continue;
                if (!CombatBot.anyTargetable()) {
                    Player.current().targetPlayer = other;
                    return other;
                }
                if (HistoryMenu.containsEntry(other.name)) {
                    Player.current().targetPlayer = other;
                    return other;
                }
                continue;
            }
            if (GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name)) continue;
            // in this mode only team members and own group qualify
            if (SettingsScreen.levelIndex == 2 && other.role != 3 && Player.current().id != other.groupId && other.role != 1) continue;
            if (SettingsScreen.detailIndex == 1) {
                if (SettingsScreen.modeIndex == 1) {
                    if (HistoryMenu.containsEntry(other.name) && CombatBot.isInView(other)) {
                        Player.current().targetPlayer = other;
                        return other;
                    }
                } else if (HistoryMenu.containsEntry(other.name)) {
                    Player.current().targetPlayer = other;
                    return other;
                }
            } else {
                if (SettingsScreen.modeIndex != 1) {
                    Player.current().targetPlayer = other;
                    return other;
                }
                if (CombatBot.isInView(other)) {
                    Player.current().targetPlayer = other;
                    return other;
                }
            }
        }
        return null;
    }

    private static boolean canAttackPlayer(Player player, Player player2) {
        return player2.type != 14 && player2.type != 5 && player2.type != 15 && (player2.role == 3 || player.role == 3 || player2.role == 1 && player.role == 1 || player2.role == 5 && player.role == 4 || player2.role == 4 && player.role == 5 || player.groupId >= 0 && player.groupId == player2.id || player.allyId >= 0 && player.allyId == player2.id || player2.groupId >= 0 && player2.groupId == player.id);
    }

    private static boolean isInView(Player player) {
        Player self = Player.current();
        int x = self.x;
        int y = self.y;
        int left = x - self.halfWidth();
        int right = x + self.halfWidth();
        int top = y - self.halfHeight();
        int bottom = y + self.halfHeight();
        Math.abs(x - player.x);
        Math.abs(y - player.y);
        return player != null && left <= player.x && player.x <= right && top <= player.y && player.y <= bottom;
    }

    protected final void handlePacket() {
        try {
            switch (this.packetType) {
                case 60:
                case 61:
                    if (Player.current().activeSkill != null && Player.current().id == this.dataIn.readInt() && Player.current().mp > Player.current().activeSkill.colorIndex) {
                        Player.current().mp -= Player.current().activeSkill.colorIndex;
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            // malformed packets are ignored
        }
    }

    public static void removePending(ActiveEffect activeEffect) {
        pendingTargets.removeElement(activeEffect);
    }

    protected final void runCombatLoop(int filter, int flags) {
        Player player = Player.current();
        if (CombatBot.hasStatusBlock()) {
            return;
        }
        Player leader = this.isFollowing && Display2.partyMembers.size() > 0 ? ((PartyMember)Display2.partyMembers.firstElement()).player : null;
        boolean allowSwitch = !this.isFollowing || GameLoop.playerName == null || player.name.equals(GameLoop.playerName);
        ActiveEffect target = player.target;
        if (GameLoop.hudEnabled && GameLoop.groupIds[Board.areaId].size() > 0 && GameLoop.maxRetries < 0) {
            this.walkToSpellSlot(flags, allowSwitch);
            return;
        }
        boolean leftBlockedSpot = false;
        boolean selfBlocked = this.isPositionBlocked(flags, player.x, player.y);
        boolean nearBlocked = this.isNearBlocked(player.x, player.y);
        boolean targetBlocked = target != null && this.isPositionBlocked(flags, target.tileX, target.tileY);
        if (selfBlocked || nearBlocked || targetBlocked) {
            GameLoop.log(warnText);
            boolean switched = false;
            if ((selfBlocked || targetBlocked) && (this instanceof AutoPlayer || this instanceof RespawnTask)) {
                switched = false;
            } else if (AutoConfig.isFastMode() && allowSwitch) {
                this.selectNextSpell();
                switched = true;
            }
            if (switched) {
                return;
            }
            leftBlockedSpot = true;
            target = null;
        }
        if (target == null || target.kind == 0 || target.health <= 0 || SettingsForm5.shouldSkip(target) || !CombatBot.matchesFilter(target, filter) || !CombatBot.isFlagBlocked(target.priority, flags) || System.currentTimeMillis() - this.lastAttackTime > 5000L) {
            target = this.findBestTarget(player, filter, flags, leader, allowSwitch);
        }
        if (target == null && leftBlockedSpot && this.savedPosX > 0 && this.savedPosY > 0) {
            Player.walkTo(this.savedPosX, this.savedPosY);
        }
        if (Player.partyMode && Display2.partyMembers.size() > 0 && player.state.role == 6 && player.hp > 0) {
            for (int i = 0; i < player.allSkills.size(); ++i) {
                Effect2 skill = (Effect2)player.allSkills.elementAt(i);
                if (skill != null && skill.room.skillKind == 4) {
                    if (!skill.isActive()) {
                        for (int k = 0; k < Display2.partyMembers.size(); ++k) {
                            PartyMember partyMember = (PartyMember)Display2.partyMembers.elementAt(k);
                            if (partyMember.id == player.id || partyMember.player == null || partyMember.player.hp > 0) continue;
                            Player fallen = partyMember.player;
                            if (Math.abs(player.x - fallen.x) > 50 || Math.abs(player.y - fallen.y) > 50) {
                                Player.walkTo(fallen.x, fallen.y);
                            }
                            GameHelper.sleepQuietly(500L);
                            PacketSender.instance().sendIntW(partyMember.id);
                            skill.startTime = System.currentTimeMillis();
                            skill.blinking = true;
                            player.pressKey(Display2.keyCodes[skill.room.skillId], 0);
                            GameHelper.sleepQuietly(1000L);
                            return;
                        }
                    }
                    break;
                }
            }
        }
        if (Player.lootMode && !this.isRanged && (target == null || target.priority == 0 && (flags & 6) != 0)) {
            boolean wantBlue = (flags & 2) != 0;
            boolean wantGold = (flags & 4) != 0;
            for (int i = 0; i < pendingTargets.size(); ++i) {
                ActiveEffect pending = (ActiveEffect)pendingTargets.elementAt(i);
                if (pending.health <= 0 || pending.kind == 0 || pending.kind == 1 || this.isPositionBlocked(flags, pending.tileX, pending.tileY) || this.isNearBlocked(pending.tileX, pending.tileY) || !CombatBot.matchesFilter(pending, filter) || !(wantBlue && pending.priority == 1 || wantGold && pending.priority == 2) || SettingsForm5.shouldSkip(pending)) continue;
                target = pending;
                this.walkTo(pending);
                break;
            }
        }
        if (currentTarget == null) {
            return;
        }
        Effect2 skill = currentTarget;
        if (skill.isActive()) {
            if (GameLoop.hasUnitInRow(545) && Player.autoFlag) {
                for (int i = 0; i < player.skills.size(); ++i) {
                    Effect2 candidate = (Effect2)player.skills.elementAt(i);
                    if (candidate == null || candidate.room.skillId < 67 || candidate.room.skillId > 72 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                    skill = candidate;
                    break;
                }
            }
            if (Player.autoCast) {
                if (player.state.role == 6) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillKind != 2 || candidate.room.skillId >= 67 && candidate.room.skillId <= 72 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 4) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillKind != 2 || candidate.room.skillKind == 31 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 3) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 25 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 2) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 13 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 1) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 7 && candidate.room.skillId != 6 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 5) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 42 && candidate.room.skillId != 43 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
            }
        }
        if (System.currentTimeMillis() - skill.startTime < skill.duration) {
            return;
        }
        if (skill.room.skillKind == 2) {
            PacketSender.instance().sendShortC(skill.room.skillId);
            PacketSender.instance().sendSelectedAD();
            skill.startTime = System.currentTimeMillis();
            skill.blinking = true;
            GameHelper.sleepQuietly(500L);
            return;
        }
        if (target == null || target.health <= 0 || !CombatBot.matchesFilter(target, filter) || !CombatBot.isFlagBlocked(target.priority, flags)) {
            return;
        }
        if (skill.room.skillKind != 1 && skill.room.skillKind != 3 || MathUtil.absValue(player.x - target.x) <= skill.sourceY + 30 && MathUtil.absValue(player.y - target.y) <= skill.baseHeight + 30) {
            int rangeX = skill.sourceY;
            int rangeY = skill.baseHeight;
            selectedTargets.removeAllElements();
            secondaryTargets.removeAllElements();
            selectedTargets.addElement(target);
            for (int i = 0; i < Display2.targets.size() && selectedTargets.size() + secondaryTargets.size() < skill.sourceX; ++i) {
                ActiveEffect other = (ActiveEffect)Display2.targets.elementAt(i);
                if (other.kind == 0 || other.kind == 1 || other.equals(target) || target.x - 100 > other.x || other.x > target.x + 100 || target.y - 50 > other.y || other.y > target.y + 50 || !CombatBot.isFlagBlocked(other.priority, flags) || !CombatBot.matchesFilter(other, filter)) continue;
                selectedTargets.addElement(other);
            }
            for (int i = 0; i < Display2.players.size() && selectedTargets.size() + secondaryTargets.size() < skill.sourceX; ++i) {
                Player other = (Player)Display2.players.elementAt(i);
                if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.role != 3 && player.role != 3 && (other.role != 1 || player.role != 1) && (player.groupId < 0 || player.groupId != other.id) && (player.allyId < 0 || player.allyId != other.id) && other.groupId != player.id || GameLoop.isKnownPlayer(other.name) || target.tileX - rangeX > other.x || other.x > target.tileX + rangeX || target.tileY - rangeY > other.y || other.y > target.tileY + rangeY) continue;
                secondaryTargets.addElement(other);
            }
            PacketSender.instance().sendShortC(skill.room.skillId);
            PacketSender.instance().sendItemLists(selectedTargets, new SyncVector(), 1);
            skill.startTime = System.currentTimeMillis();
            skill.blinking = true;
            if (!GameLoop.enabledFlag) {
                int keyIndex = GameLoop.keyOverrideEnabled && GameLoop.keyOverrideIndex > 0 && GameLoop.keyOverrideIndex < Display2.keyCodes.length ? GameLoop.keyOverrideIndex : skill.room.skillId;
                player.pressKey(Display2.keyCodes[keyIndex], 0);
            }
            this.lastAttackTime = System.currentTimeMillis();
            return;
        }
        this.walkTo(target);
    }

    static boolean anyTargetable() {
        for (int i = 0; i < Display2.players.size(); ++i) {
            if (!HistoryMenu.containsEntry(((Player)Display2.players.elementAt(i)).name)) continue;
            return true;
        }
        return false;
    }

    protected boolean hasMonsterInRange() {
        Player player = Player.current();
        int range = GameLoop.bGFlag ? GameLoop.maxCacheSize : (GameLoop.activeItem < 0 ? -1 : GameLoop.activeItem);
        for (int i = 0; i < Display2.slots.size(); ++i) {
            Transition transition = (Transition)Display2.slots.elementAt(i);
            if (!transition.done
                    && (player.state.role == 1 && transition.unitType.id == 218 || transition.unitType.category == 19
                        || GameLoop.isExcludedItem(transition.unitType) && (GameLoop.countEmptySlots2() > 2 || transition.unitType.special && GameLoop.hasUnitInRow(transition.unitType.id)))
                    && (range < 0 || MathUtil.distance(player.x, player.y, transition.endX, transition.endY) <= range)
                    && !this.isNearBlocked(transition.endX, transition.endY)) {
                return true;
            }
        }
        return false;
    }

    private static void recordUsage(int id, long now, long duration) {
        int slot = 0;
        for (int i = 0; i < recentIds.length; ++i) {
            if (recentIds[i] == id || now >= recentExpiries[i]) {
                slot = i;
                break;
            }
            if (recentExpiries[i] >= recentExpiries[slot]) continue;
            slot = i;
        }
        recentIds[slot] = id;
        long expiry = now + duration;
        if (expiry > recentExpiries[slot]) {
            recentExpiries[slot] = expiry;
        }
    }

    public final int buildFlags(boolean first, boolean second, boolean third) {
        if (this.isRanged) {
            return -1;
        }
        int flags = 0;
        if (first) {
            flags = 1;
        }
        if (second) {
            flags |= 2;
        }
        if (third) {
            flags |= 4;
        }
        return flags;
    }

    public void onCommand(int area, int screen, int x, int y) {
        if (area >= 139 && area <= 148 || Board.areaId < 139 || Board.areaId > 148) {
            if (Board.areaId != area) {
                if (!Board.canEnter(area)) {
                    if (Board.isRestricted(area)) {
                        GameHelper.sleepQuietly(100L);
                    }
                    return;
                }
                GameHelper.sleepQuietly(100L);
                return;
            }
            if (Board.screenId != screen) {
                if (screen == -1) {
                    if (GameLoop.isBusy) {
                        int[] spellIds = GameLoop.intList;
                        GameLoop.currentLevel = 0;
                        this.chosenSpell = spellIds[0];
                        this.selectSpellById(this.chosenSpell);
                        return;
                    }
                    this.cycleSpellSelection(screen);
                    return;
                }
                if (screen >= 0) {
                    this.selectSpellById(screen);
                    return;
                }
            } else if (x > 0 && y > 0) {
                if (this instanceof MenuScreen) {
                    Player.walkTo(x, y);
                    return;
                }
                this.walkTo(CombatBot.findNearestObject(x, y));
            }
            return;
        }
        CombatBot.waitForMove();
    }

    public static boolean isLeaderActive() {
        return Display2.partyMembers.size() > 0 && ((PartyMember)Display2.partyMembers.firstElement()).id == Player.current().id;
    }

    protected static ActiveEffect findNearestObject(int x, int y) {
        ActiveEffect result = null;
        Player player = Player.current();
        int left = x - player.halfWidth() - 10;
        int right = x + player.halfWidth() + 10;
        int top = y - player.halfHeight() - (player.state.role == 0 || player.state.role == 1 || player.state.role == 3 || player.state.role == 5 ? 40 : 0);
        int bottom = y + player.halfHeight();
        if (bottom > y + 30) {
            bottom = y + 30;
        }
        int bestDistance = -1;
        for (int i = 0; i < Display2.targets.size(); ++i) {
            ActiveEffect candidate = (ActiveEffect)Display2.targets.elementAt(i);
            int dx = Math.abs(x - candidate.tileX);
            int dy = Math.abs(y - candidate.tileY);
            int distance = dx > dy ? dx : dy;
            if (left > candidate.tileX || candidate.tileX > right || top > candidate.tileY || candidate.tileY > bottom || candidate.kind == 0 || candidate.kind == 1 || bestDistance != -1 && distance >= bestDistance) continue;
            result = candidate;
            bestDistance = distance;
        }
        return result;
    }

    protected final void updateCombat() {
        Player player = Player.current();
        if (player.level >= SettingsScreen.count && SettingsScreen.flagTwo && System.currentTimeMillis() - this.lastReportTime >= 1500L && GameLoop.findPlayerById(257) != null) {
            this.lastReportTime = System.currentTimeMillis();
            PacketSender.instance().sendByteP(GameLoop.findPlayerById(257).code);
        }
        if (CombatBot.hasStatusBlock() || CombatBot.hasDebuff()) {
            return;
        }
        Player target = player.targetPlayer;
        secondaryTargets.removeAllElements();
        selectedTargets.removeAllElements();
        if (target == null) {
            if (Player.current().role == 3 && SettingsScreen.levelIndex != 3) {
                PacketSender.instance().sendByteF(0);
            }
            Player found = CombatBot.findNextTarget();
            if (found == null && SettingsScreen.sizeIndex == 0) {
                this.runCombatLoop(-1, this.buildFlags(Player.mapX, Player.mapY, Player.mapZ));
                return;
            }
            GameHelper.resetPlayerTo(found);
            if (SettingsScreen.modeIndex == 0) {
                CombatBot.holdAt(found, 10L);
            }
            return;
        }
        if (SettingsScreen.modeIndex == 1 && !CombatBot.isInView(target)) {
            player.targetPlayer = null;
            return;
        }
        if (SavedNameMenu.containsName(target.name)) {
            player.targetPlayer = null;
            return;
        }
        if (SettingsScreen.detailIndex == 1 && !HistoryMenu.containsEntry(target.name)) {
            player.targetPlayer = null;
            return;
        }
        if (System.currentTimeMillis() - this.lastCastTime >= GameLoop.autoSaveDelay && SettingsScreen.modeIndex == 0) {
            CombatBot.holdAt(target, GameLoop.retryTimeout);
            this.lastCastTime = System.currentTimeMillis();
        }
        Effect2 skill = Player.autoCast ? currentTarget : Player.current().activeSkill;
        if (skill == null) {
            return;
        }
        if (skill.isActive()) {
            if (GameLoop.hasUnitInRow(545) && Player.autoFlag && Player.current().pendingCast == null) {
                for (int i = 0; i < player.skills.size(); ++i) {
                    Effect2 candidate = (Effect2)player.skills.elementAt(i);
                    if (candidate == null || candidate.room.skillId < 67 || candidate.room.skillId > 72 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                    skill = candidate;
                    GameHelper.sleepQuietly(500L);
                }
            }
            if (Player.autoCast) {
                if (player.state.role == 3) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 24 || System.currentTimeMillis() - candidate.startTime < candidate.duration) continue;
                        secondaryTargets.removeAllElements();
                        secondaryTargets.addElement(target);
                        skill = candidate;
                        PacketSender.instance().sendShortC(candidate.room.skillId);
                        PacketSender.instance().sendItemLists(new SyncVector(), secondaryTargets, 2);
                        candidate.startTime = System.currentTimeMillis();
                        candidate.blinking = true;
                        if (!GameLoop.enabledFlag) {
                            player.pressKey(Display2.keyCodes[candidate.room.skillId], 0);
                        }
                    }
                }
                if (player.state.role == 6) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillKind != 2 || candidate.room.skillId >= 67 && candidate.room.skillId <= 72 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 4) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillKind != 2 || candidate.room.skillKind == 31 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 3) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 25 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 2) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 13 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 1) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 7 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 5) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 42 && candidate.room.skillId != 43 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
            } else if (player.state.role == 6) {
                for (int i = 0; i < player.skills.size(); ++i) {
                    Effect2 candidate = (Effect2)player.skills.elementAt(i);
                    if (candidate == null || candidate.room.skillId != 51 && candidate.room.skillId != 52 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                    skill = candidate;
                    GameHelper.sleepQuietly(500L);
                }
            }
        }
        int rangeX = skill.sourceY;
        int rangeY = skill.baseHeight;
        if (skill.room.skillKind == 2) {
            PacketSender.instance().sendShortC(skill.room.skillId);
            PacketSender.instance().sendSelectedAD();
            skill.startTime = System.currentTimeMillis();
            skill.blinking = true;
            if (!GameLoop.enabledFlag) {
                player.pressKey(Display2.keyCodes[skill.room.skillId], 0);
            }
            GameHelper.sleepQuietly(500L);
            return;
        }
        if (!Board.isDuelMode()) {
            switch (SettingsScreen.levelIndex) {
                case 0:
                    if (Player.current().groupId != target.id || Player.current().id != target.groupId) {
                        PacketSender.instance().sendIntT(target.id);
                        break;
                    }
                    // already grouped with the target: continue with the team check
                case 1:
                    if (Player.current().role != 3 || target.role != 3) {
                        PacketSender.instance().sendByteF(3);
                    }
                    break;
                case 3:
                    if (Player.current().role != 3) {
                        PacketSender.instance().sendByteF(3);
                    }
                    break;
                default:
                    break;
            }
        }
        secondaryTargets.removeAllElements();
        secondaryTargets.addElement(target);
        if (SettingsScreen.detailIndex == 1) {
            if (SettingsScreen.modeIndex != 1) {
                for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                    Player other = (Player)Display2.players.elementAt(i);
                    if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(target) || other.role != 3 && player.role != 3 && (other.role != 1 || player.role != 1) && (player.groupId < 0 || player.groupId != other.id) && (player.allyId < 0 || player.allyId != other.id) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !HistoryMenu.containsEntry(other.name)) continue;
                    secondaryTargets.addElement(other);
                }
            } else {
                for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                    Player other = (Player)Display2.players.elementAt(i);
                    if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(player) || other.role != 3 && player.role != 3 && (other.role != 1 || player.role != 1) && (player.groupId < 0 || player.groupId != other.id) && (player.allyId < 0 || player.allyId != other.id) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !CombatBot.isInView(other) || !HistoryMenu.containsEntry(other.name)) continue;
                    secondaryTargets.addElement(other);
                }
                for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                    Player other = (Player)Display2.players.elementAt(i);
                    if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(target) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !CombatBot.isWithinRange(other, target)) continue;
                    secondaryTargets.addElement(other);
                }
            }
        } else if (SettingsScreen.modeIndex != 1) {
            for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                Player other = (Player)Display2.players.elementAt(i);
                if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(target) || other.role != 3 && player.role != 3 && (other.role != 1 || player.role != 1) && (player.groupId < 0 || player.groupId != other.id) && (player.allyId < 0 || player.allyId != other.id) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || target.x - rangeX > other.x || other.x > target.x + rangeX || target.y - rangeY > other.y || other.y > target.y + rangeY) continue;
                secondaryTargets.addElement(other);
            }
            for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                Player other = (Player)Display2.players.elementAt(i);
                if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(target) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !CombatBot.isWithinRange(other, target)) continue;
                secondaryTargets.addElement(other);
            }
        } else {
            for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                Player other = (Player)Display2.players.elementAt(i);
                if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(player) || other.role != 3 && player.role != 3 && (other.role != 1 || player.role != 1) && (player.groupId < 0 || player.groupId != other.id) && (player.allyId < 0 || player.allyId != other.id) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !CombatBot.isInView(other)) continue;
                secondaryTargets.addElement(other);
            }
            for (int i = 0; i < Display2.players.size() && secondaryTargets.size() < skill.sourceX; ++i) {
                Player other = (Player)Display2.players.elementAt(i);
                if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(target) || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !CombatBot.isWithinRange(other, target)) continue;
                secondaryTargets.addElement(other);
            }
        }
        if (secondaryTargets.size() > 0 && System.currentTimeMillis() - skill.startTime >= skill.duration) {
            PacketSender.instance().sendShortC(skill.room.skillId);
            PacketSender.instance().sendItemLists(new SyncVector(), secondaryTargets, 2);
            skill.startTime = System.currentTimeMillis();
            skill.blinking = true;
            if (!GameLoop.enabledFlag) {
                player.pressKey(Display2.keyCodes[skill.room.skillId], 0);
            }
        }
    }

    public void prepareSpells() {
        this.stance = -1;
        this.chosenSpell = -1;
        this.partner = null;
        currentTarget = Player.current().activeSkill;
        Effect2 activeSkill = Player.current().activeSkill;
        boolean anyBound = false;
        byte[] bindings = new byte[5];
        for (int i = 0; i < SettingsForm6.values.length; ++i) {
            int skillId = SettingsForm6.values[i];
            if (skillId != -1) {
                Effect2 skill = Player.current().findSkill(skillId);
                if (skill == null && i == 0) {
                    for (int attempt = 0; attempt < 5 && skill == null; ++attempt) {
                        GameHelper.sleepQuietly(300L);
                        skill = Player.current().findSkill(skillId);
                    }
                    if (skill == null) {
                        GameLoop.log(new StringBuilder(prefixText).append(skillId).append(suffixText).toString());
                    }
                }
                if (skill != null) {
                    if (i == 0) {
                        currentTarget = skill;
                    }
                    bindings[i] = (byte)skillId;
                    anyBound = true;
                    continue;
                }
                bindings[i] = 0;
                continue;
            }
            bindings[i] = 0;
        }
        if (anyBound) {
            Display2.getInstance().setBindings(bindings);
            if (currentTarget != null) {
                PacketSender.instance().sendShortC(currentTarget.room.skillId);
            }
        }
        GameLoop.maxRetries = -1;
        GameLoop.currentLevel = 0;
        this.worldId = Player.current().worldCode;
        this.serverStamp = Player.current().extra;
        this.lastUpdateTime = System.currentTimeMillis();
        busy = false;
        this.isFollowing = false;
        boolean inSession = Player.current().inSession;
        this.onTick();
    }

    protected static boolean hasStatusBlock() {
        Player player = Player.current();
        if (player.inSession) {
            for (int i = 0; i < player.effects.size(); ++i) {
                Effect effect = (Effect)player.effects.elementAt(i);
                if (effect == null || effect.data.typeId != 12) continue;
                return true;
            }
        }
        return false;
    }

    protected static void holdAt(Player player, long delay) {
        if (player != null) {
            Player self = Player.current();
            Player.walkTo(player.x, Board.groundAt(player.x, player.y));
            self.targetPlayer = player;
            GameHelper.sleepQuietly(delay);
        }
    }

    protected void selectSpellById(int spellId) {
        if (Board.screenId == spellId) {
            return;
        }
        int npcIndex = GameLoop.indexOfPlayerById(37);
        if (npcIndex == -1) {
            npcIndex = GameLoop.indexOfPlayerById(35);
        }
        Player npc = Display2.findById(13);
        if (npc == null || npc.type == 15) {
            if (Board.areaId != 99 && Board.areaId != 103 && Board.areaId != 134 && Board.areaId != 135 && Board.areaId != 136 && Board.areaId != 137 || npcIndex < 0) {
                return;
            }
        } else if (npcIndex == -1 && (Math.abs(npc.x - Player.current().x) > 22 || Math.abs(npc.y - Player.current().y) > 22)) {
            Player.walkTo(npc.x, npc.y);
            GameHelper.sleepQuietly(100L);
        }
        PacketSender.instance().sendTwoBytesB(spellId, npcIndex);
        Board.setCooldown(10000L);
    }

    protected static boolean isLocalPlayerBusy() {
        return CombatBot.isDead(Player.current());
    }

    public static boolean isDead(Player player) {
        return player.hp <= 0 || player.type == 14 || player.type == 5;
    }

    public static void refreshTargets(boolean checkParty) {
        CombatBot.resetCombat(checkParty);
    }

    private void selectBestNearby(Player player, int unitId) {
        long now = System.currentTimeMillis();
        if (now - lastAutoTime >= GameLoop.delayMs) {
            int flags = this.buildFlags(Player.mapX, Player.mapY, Player.mapZ);
            Transition best = null;
            int bestDistance = GameLoop.maxCacheSize + 1;
            int count = Display2.slots.size();
            for (int i = 0; i < count; ++i) {
                Transition transition = (Transition)Display2.slots.elementAt(i);
                if (!this.isValidTarget(player, unitId, flags, transition) || CombatBot.isRecentlyUsed(transition.id, now)) continue;
                int distance = MathUtil.distance(player.x, player.y, transition.endX, transition.endY);
                if (distance > GameLoop.maxCacheSize || distance >= bestDistance) continue;
                bestDistance = distance;
                best = transition;
            }
            if (best != null) {
                lastTargetId = best.id;
                player.targetSlot = best;
                PacketSender.instance().sendTargetId(best.id);
                lastAutoTime = now;
                CombatBot.recordUsage(best.id, now, 500L);
            }
        }
    }

    private static boolean matchesFilter(ActiveEffect target, int kind) {
        if (target.typeId == 0xCA && target.kind == 8
                || target.typeId == 0xE1) {
            return false;
        }
        if (GameLoop.drawGrid && kind == -1) {
            boolean hasTypes = false;
            for (int i = 0; i < GameLoop.pollCounters.length; i++) {
                if (GameLoop.pollCounters[i] > 0) {
                    hasTypes = true;
                    if (target.typeId == GameLoop.pollCounters[i]) {
                        return true;
                    }
                }
            }
            return !hasTypes;
        }
        if (kind < 0) {
            return true;
        }
        return target.typeId == kind;
    }

    private static Player findLastAvailable() {
        Player player = Player.current();
        Player last = null;
        for (int i = 0; i < Display2.players.size(); ++i) {
            Player other = (Player)Display2.players.elementAt(i);
            if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || !HistoryMenu.containsEntry(other.name)) continue;
            last = other;
        }
        player.targetPlayer = last;
        return last;
    }

    public static void onMessageReceived(String message) {
        if (GameLoop.bGFlag && lastTargetId >= 0) {
            long now = System.currentTimeMillis();
            CombatBot.recordUsage(lastTargetId, now, 3000L);
            lastTargetId = -1;
        }
    }

    protected static void waitForMove() {
        Player player = Player.current();
        if (!GameLoop.hasUnitInRow(37) && !GameLoop.hasUnitInRow(35)) {
            Player npc = Display2.findById(13);
            if (npc != null && Math.abs(npc.x - player.x) <= 400 && Math.abs(npc.y - player.y) <= 400) {
                Player.walkTo(npc.x > 400 ? npc.x - 400 : npc.x + 400, npc.y);
            }
            PacketSender.instance().sendResetB();
        } else {
            Player.walkTo(player.x, Board.safeY);
        }
        long start = System.currentTimeMillis();
        while (player.hp > 0 && System.currentTimeMillis() - start < 5000L) {
            GameHelper.sleepQuietly(100L);
        }
    }

    protected final void useSpecialAttack() {
        if (Board.areaId != 22) {
            this.onCommand(22, -2, -1, -1);
            return;
        }
        Player player = Player.current();
        if (player.pendingCast != null) {
            Display2.openScreen(12, 3, 0);
            ThreadGate.waitFor(500L);
            return;
        }
        for (int i = 0; i < player.allSkills.size(); ++i) {
            Effect2 skill = (Effect2)player.allSkills.elementAt(i);
            if (skill == null || skill.isActive() || skill.room.skillId < 67 || skill.room.skillId > 72) continue;
            PacketSender.instance().sendShortC(skill.room.skillId);
            PacketSender.instance().sendSelectedAD();
            ThreadGate.waitFor(500L);
            break;
        }
        GameHelper.sleepQuietly(200L);
    }

    protected final void cycleSpellSelection(int current) {
        if (this.isFollowing && GameLoop.playerName != null && !Player.current().name.equals(GameLoop.playerName)) {
            return;
        }
        int npcIndex = GameLoop.indexOfPlayerById(37);
        if (npcIndex == -1) {
            npcIndex = GameLoop.indexOfPlayerById(35);
        }
        Display2 display = Display2.getInstance();
        Player npc = Display2.findById(13);
        if (npc != null && npc.type != 15) {
            if (npcIndex == -1 && (Math.abs(npc.x - Player.current().x) > 22 || Math.abs(npc.y - Player.current().y) > 22)) {
                Player.walkTo(npc.x, npc.y);
                GameHelper.sleepQuietly(100L);
            }
        } else if (Board.areaId != 99 && Board.areaId != 103 && Board.areaId != 134 && Board.areaId != 135 && Board.areaId != 136 && Board.areaId != 137) {
            this.chosenSpell = Board.screenId;
            return;
        }
        if (npcIndex != -1) {
            Display2.getInstance().refreshCatalog();
        } else {
            PacketSender.instance().sendResetB();
        }
        for (int i = 0; i < 50; ++i) {
            GameHelper.sleepQuietly(100L);
            if (Display2.getInstance().levels != null) {
                break;
            }
        }
        if (Display2.getInstance().levels == null) {
            this.chosenSpell = Board.screenId;
            return;
        }
        int next = -1;
        if (current < 0) {
            current = display.levels.length - 1;
        } else if (current >= display.levels.length) {
            current = 0;
        }
        if (this instanceof CollectTask) {
            next = (current / 5 + 1) * 5 % display.levels.length;
        } else {
            int lowest = -1;
            for (int i = (current + 1) % display.levels.length; i != current; i = (i + 1) % display.levels.length) {
                if (lowest != -1 && display.levels[i] >= lowest) continue;
                next = i;
                lowest = display.levels[i];
            }
        }
        PacketSender.instance().sendTwoBytesB(next, npcIndex);
        Board.setCooldown(10000L);
        this.chosenSpell = next;
        if (this.isFollowingTarget()) {
            PacketSender.instance().sendStringB(chatPrefix.concat(String.valueOf(next)));
        }
    }

    protected final void walkToSpellSlot(int flags, boolean allowSwitch) {
        if (GameLoop.maxRetries < 0 || GameLoop.maxRetries >= GameLoop.groupIds[Board.areaId].size()) {
            GameLoop.maxRetries = 0;
        }
        while (true) {
            int spotX = (Integer)GameLoop.groupIds[Board.areaId].elementAt(GameLoop.maxRetries);
            int spotY = (Integer)GameLoop.groupCounts[Board.areaId].elementAt(GameLoop.maxRetries);
            ActiveEffect activeEffect = CombatBot.findNearestObject(spotX, spotY);
            if (!this.isPositionBlocked(flags, spotX, spotY) && !this.isNearBlocked(spotX, spotY) && activeEffect != null && !this.isPositionBlocked(flags, activeEffect.tileX, activeEffect.tileY)) {
                this.savedPosX = Player.current().x;
                this.savedPosY = Player.current().y;
                Player.walkTo(spotX, spotY);
                Player.current().target = activeEffect;
                PacketSender.instance().sendShortByteB(activeEffect.slotCode);
                GameHelper.sleepQuietly(50L);
                return;
            }
            GameHelper.sleepQuietly(50L);
            if (++GameLoop.maxRetries == GameLoop.groupIds[Board.areaId].size()) {
                GameLoop.maxRetries = 0;
                if (AutoConfig.isFastMode() && allowSwitch) {
                    this.selectNextSpell();
                }
            }
        }
    }

    private boolean isPositionBlocked(int flags, int x, int y) {
        if (flags >= 4) {
            return false;
        }
        for (int i = 0; i < pendingTargets.size(); ++i) {
            ActiveEffect activeEffect = (ActiveEffect)pendingTargets.elementAt(i);
            if (activeEffect.priority == 0 || activeEffect.health <= 0 || activeEffect.kind == 0) {
                CombatBot.pendingTargets.removeElement(activeEffect);
                --i;
                continue;
            }
            boolean unwanted = activeEffect.priority == 3 ? false : (activeEffect.isReady && (flags & 6) != 6 || activeEffect.priority == 1 && (flags & 2) == 0 || activeEffect.priority == 2 && (flags & 4) == 0);
            if (!unwanted || MathUtil.absValue(x - activeEffect.x) > 200 || MathUtil.absValue(y - activeEffect.y) > 100) continue;
            return true;
        }
        return false;
    }

    protected void runStrategy(int mode) {
        Player player = Player.current();
        if (CombatBot.hasStatusBlock() || CombatBot.hasDebuff()) {
            return;
        }
        Player target = player.targetPlayer;
        if (target == null && this.waitingForRelease) {
            this.waitingForRelease = false;
            PacketSender.instance().sendByteF(0);
        }
        if (player.targetPlayer == null) {
            if (mode == 1) {
                CombatBot.findFreeTarget();
            } else if (mode == 0) {
                CombatBot.findClosestPlayer(player);
            } else if (mode == 2 || mode == 3) {
                CombatBot.findLastAvailable();
            }
            if (mode == 3 && player.targetPlayer == null) {
                this.runCombatLoop(-1, this.buildFlags(Player.mapX, Player.mapY, Player.mapZ));
                return;
            }
        } else {
            if (currentTarget == null) {
                return;
            }
            CombatBot.switchPlayer(target);
            Effect2 skill = mode == 1 ? Player.current().activeSkill : currentTarget;
            if (currentTarget.isActive() && mode != 1) {
                if (player.state.role == 3) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate != null && candidate.room.skillId == 25 && System.currentTimeMillis() - candidate.startTime >= candidate.duration - 300L) {
                            skill = candidate;
                            GameHelper.sleepQuietly(500L);
                        }
                        Effect2 buff = (Effect2)player.skills.elementAt(i);
                        if (buff != null && buff.room.skillId == 24 && System.currentTimeMillis() - buff.startTime >= buff.duration) {
                            secondaryTargets.removeAllElements();
                            secondaryTargets.addElement(target);
                            skill = buff;
                            PacketSender.instance().sendShortC(buff.room.skillId);
                            PacketSender.instance().sendItemLists(new SyncVector(), secondaryTargets, 2);
                            buff.startTime = System.currentTimeMillis();
                            buff.blinking = true;
                            if (!GameLoop.enabledFlag) {
                                player.pressKey(Display2.keyCodes[buff.room.skillId], 0);
                            }
                        }
                    }
                }
                if (player.state.role == 1) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 7 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 4) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 34 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 5) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillId != 43 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
                if (player.state.role == 6) {
                    for (int i = 0; i < player.skills.size(); ++i) {
                        Effect2 candidate = (Effect2)player.skills.elementAt(i);
                        if (candidate == null || candidate.room.skillKind != 2 || candidate.room.skillId >= 67 && candidate.room.skillId <= 72 || System.currentTimeMillis() - candidate.startTime < candidate.duration - 300L) continue;
                        skill = candidate;
                        GameHelper.sleepQuietly(500L);
                    }
                }
            }
            if (skill.room.skillKind == 2) {
                if (System.currentTimeMillis() - skill.startTime >= skill.duration) {
                    PacketSender.instance().sendShortC(skill.room.skillId);
                    PacketSender.instance().sendSelectedAD();
                    skill.startTime = System.currentTimeMillis();
                    skill.blinking = true;
                    GameHelper.sleepQuietly(100L);
                    return;
                }
            } else {
                if ((skill.room.skillKind == 1 || skill.room.skillKind == 3) && (Math.abs(player.x - target.x) > skill.sourceY || Math.abs(player.y - target.y) > skill.baseHeight)) {
                    if (mode != 1 && mode != 2 && mode != 3 && mode != -1) {
                        return;
                    }
                    if (System.currentTimeMillis() - this.lastCastTime >= 300L) {
                        CombatBot.holdAt(target, 25L);
                        this.lastCastTime = System.currentTimeMillis();
                        return;
                    }
                }
                if (HistoryMenu.containsEntry(target.name) && (mode == 2 || mode == 3)) {
                    if (!GameLoop.isDebug) {
                        if (player.role != 3 && target.role != 3) {
                            PacketSender.instance().sendByteF(3);
                            this.waitingForRelease = true;
                        }
                    } else if (Player.current().groupId != target.id || Player.current().id != target.groupId) {
                        PacketSender.instance().sendIntT(target.id);
                    }
                }
                int rangeX = skill.sourceY;
                int rangeY = skill.baseHeight;
                secondaryTargets.removeAllElements();
                selectedTargets.removeAllElements();
                secondaryTargets.addElement(target);
                for (int i = 0; i < Display2.players.size() && selectedTargets.size() + secondaryTargets.size() < skill.sourceX; ++i) {
                    Player other = (Player)Display2.players.elementAt(i);
                    if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || other.equals(target) || other.role != 3 && player.role != 3 && (other.role != 1 || player.role != 1) && (player.groupId < 0 || player.groupId != other.id) && (player.allyId < 0 || player.allyId != other.id) && other.groupId != player.id || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name) || target.x - rangeX > other.x || other.x > target.x + rangeX || target.y - rangeY > other.y || other.y > target.y + rangeY) continue;
                    secondaryTargets.addElement(other);
                }
                for (int i = 0; i < Display2.targets.size() && selectedTargets.size() + secondaryTargets.size() < skill.sourceX; ++i) {
                    ActiveEffect activeEffect = (ActiveEffect)Display2.targets.elementAt(i);
                    if (activeEffect.kind == 0 || activeEffect.kind == 1 || target.x - 100 > activeEffect.x || activeEffect.x > target.x + 100 || target.y - 50 > activeEffect.y || activeEffect.y > target.y + 50 || !CombatBot.isFlagBlocked(activeEffect.priority, 8)) continue;
                    selectedTargets.addElement(activeEffect);
                }
                PacketSender.instance().sendShortC(skill.room.skillId);
                PacketSender.instance().sendItemLists(selectedTargets, secondaryTargets, 2);
            }
            if (System.currentTimeMillis() - skill.startTime >= skill.duration) {
                skill.startTime = System.currentTimeMillis();
                skill.blinking = true;
            }
        }
    }

    private static Player findFreeTarget() {
        Player player = Player.current();
        Player last = null;
        for (int i = 0; i < Display2.players.size(); ++i) {
            Player other = (Player)Display2.players.elementAt(i);
            if (other.hp <= 0 || other.type == 14 || other.type == 5 || other.type == 15 || GameLoop.isKnownPlayer(other.name) || SavedNameMenu.containsName(other.name)) continue;
            if (Board.isDuelMode()) {
                if (CombatBot.canAttackPlayer(player, other)) {
                    last = other;
                }
            } else {
                last = other;
            }
        }
        player.targetPlayer = last;
        return last;
    }
}
