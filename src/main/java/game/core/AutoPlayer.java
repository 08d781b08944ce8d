package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class AutoPlayer {
    protected long lastActionTime = 0L;

    public long startTime;
    public long startExp;
    public int startGold;
    private long lastHintTime;

    public int lastType;
    public int lastX;
    public int lastY;
    private int prevX;
    private int prevY;
    public boolean paused;
    public AutoPlayer partner;
    public boolean partyMode;
    private long lastAssistTime;
    public int currentSlot;
    public static Cooldown activeSkill;
    public static SyncVector selectedBlocks = new SyncVector();
    public static SyncVector selectedPlayers = new SyncVector();
    private static SyncVector candidateBlocks = new SyncVector();
    private static long lastPickTime = 0L;
    private static int lastAttackedId = -1;
    private static int[] recentSlotIds = new int[16];
    private static long[] slotTimes = new long[16];
    private static boolean cooldownActive = false;
    private static long lastWarnTime = 0L;
    public static SyncVector pendingBlocks = new SyncVector();
    private static SyncVector recentPlayers;
    public static boolean blocksLocked;
    private boolean waitingForSwitch;
    public static boolean resumePending;

    private static String errorPrefix;
    private static String errorSuffix;
    private static String warnMessage;
    private static String slotLogPrefix;
    private static String alertMessage;
    static {
        initStrings();
        recentPlayers = new SyncVector();
        blocksLocked = false;
    }

    private ByteArrayInputStream inputBuffer;
    private byte packetType;
    private DataInputStream dataIn;

    private static boolean isNear(Player first, Player second) {
        if (Math.abs(first.posX - second.posX) > 50 || Math.abs(first.posY - second.posY) > 50)
            return false;
        return true;
    }

    private void cycleTarget() {
        if (TargetSettings.hasSelection()) {
            int[] targets = TargetSettings.getTargets();
            int index = TargetSettings.getIndex();
            if (targets != null && targets.length != 0) {
                if (index < 0 || index >= targets.length) index = 0;
                int target = targets[index];
                if (Settings2.zoneId != target) {
                    currentSlot = target;
                    switchTo(currentSlot);
                    if (isLeader())
                        ServerPacketSender.getInstance().sendStringB(slotLogPrefix + currentSlot);
                } else {
                    index++;
                    if (index >= targets.length) index = 0;
                    TargetSettings.setIndex(index);
                }
                return;
            } else {
                switchSlot(Settings2.zoneId);
                return;
            }
        } else {
            switchSlot(Settings2.zoneId);
            return;
        }
    }

    // Strings are stored scrambled with a 16-byte key and end in a 16-bit checksum.
    private static String decodeString(byte[] data) {
        if (data.length < 2) return "";
        int length = data.length - 2;
        byte[] decoded = new byte[length];
        byte[] key = new byte[16];
        key[0] = 70;
        key[1] = -56;
        key[3] = 65;
        key[4] = -123;
        key[5] = -83;
        key[6] = -81;
        key[7] = -54;
        key[8] = 40;
        key[9] = 9;
        key[10] = -87;
        key[11] = 72;
        key[12] = -3;
        key[13] = -79;
        key[14] = 82;
        key[15] = -86;

        for (int i = 0; i < length; i++) {
            int mask = (i * 13 & 0xff ^ key[i * 7 + 3 & 0xf]) & 0xff;
            decoded[i] = (byte)((data[i] & 0xff ^ mask) - (key[i & 0xf] & 0xff) & 0xff);
        }

        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum = checksum * 31 + (decoded[i] & 0xff) & 0xffff;
        }

        if (checksum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
            return "";
        } else {
            try {
                return new String(decoded, 0, length, "UTF-8");
            } catch (Exception ignored) {
            }
            return "";
        }
    }

    public static void dispatchSelected(FrameSet2 frames) {
        if (selectedBlocks.size() > 0 || selectedPlayers.size() > 0) {
            Monster[] monsters = new Monster[selectedBlocks.size() + selectedPlayers.size()];
            for (int i = 0; i < selectedBlocks.size(); i++) {
                monsters[i] = new Monster();
                monsters[i].animation = AbilityTable.levelRoutes[frames.frameCount - 1];
                monsters[i].cell = (Combatant)selectedBlocks.elementAt(i);
            }
            for (int i = 0; i < selectedPlayers.size(); i++) {
                monsters[i + selectedBlocks.size()] = new Monster();
                monsters[i + selectedBlocks.size()].animation = AbilityTable.levelRoutes[frames.frameCount - 1];
                monsters[i + selectedBlocks.size()].owner = (Player)selectedPlayers.elementAt(i);
            }
            if (monsters.length > 1) {
                Tile origin = new Tile();
                if (monsters[0].cell != null) {
                    origin = new Tile(monsters[0].cell.pixelX, monsters[0].cell.pixelY);
                } else if (monsters[0].owner != null) {
                    origin = new Tile(monsters[0].owner.posX, monsters[0].owner.posY);
                }
                SyncVector points = new SyncVector();
                for (int i = 1; i < monsters.length; i++) {
                    if (monsters[i].cell != null)
                        points.addElement(new Tile(monsters[i].cell.pixelX, monsters[i].cell.pixelY));
                    else if (monsters[i].owner != null)
                        points.addElement(new Tile(monsters[i].owner.posX, monsters[i].owner.posY));
                    if (i > 5) break;
                }
                WebEffect.spawn(points, origin, true, Player.getLocal().getLevelIndex());
            }
            Player.getLocal().pendingMonsters = monsters;
            return;
        } else {
            return;
        }
    }

    @Override
    public abstract String toString();

    public static void useStackedItems() {
        if (!hasAbilityItem(UnitTypes.findType((short)275)))
            if (AutoBot.findInventoryUnit(275) == null) {
            } else {
                ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(275).upgradeLevel);
                GameController.sleepMillis(200L);
                hasAbilityItem(UnitTypes.findType((short)275));
                return;
            }
        if (!hasAbilityItem(UnitTypes.findType((short)276)))
            if (AutoBot.findInventoryUnit(276) == null) {
            } else {
                ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(276).upgradeLevel);
                GameController.sleepMillis(200L);
                hasAbilityItem(UnitTypes.findType((short)276));
                return;
            }
        if (!hasAbilityItem(UnitTypes.findType((short)277)))
            if (AutoBot.findInventoryUnit(277) == null) {
            } else {
                ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(277).upgradeLevel);
                GameController.sleepMillis(200L);
                hasAbilityItem(UnitTypes.findType((short)277));
                return;
            }
        if (!hasAbilityItem(UnitTypes.findType((short)278)))
            if (AutoBot.findInventoryUnit(278) == null) {
            } else {
                ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(278).upgradeLevel);
                GameController.sleepMillis(200L);
                hasAbilityItem(UnitTypes.findType((short)278));
                return;
            }
    }

    public final void setPacketType(byte type) {
        packetType = type;
    }

    static Player findTarget() {
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            Player player;
            if ((player = (Player)AbilityTable.players.elementAt(i)) != null && !player.isDead() && (player.team == 3 || Player.getLocal().playerId == player.partyId || player.team == 1))
                return player;
        }
        return null;
    }

    public static void addPendingBlock(Combatant block) {
        if (!block.locked && (block.state == 0 || block.rank == 3 || block.power == block.getTemplate().level)) {
            return;
        }
        if (!block.locked && block.rank == 0) {
            if (block.power == 10 * block.getTemplate().level)
                block.rank = 1;
            else if (block.power == 100 * block.getTemplate().level || block.typeId == 89)
                block.rank = 2;
            else
                return;
        }
        if (!pendingBlocks.contains(block)) {
            pendingBlocks.addElement(block);
        }
    }

    protected static boolean hasSpecialEffect() {
        Player self;
        if ((self = Player.getLocal()).effectsEnabled) {
            for (int i = 0; i < self.effects.size(); i++) {
                Effect2 effect;
                if ((effect = (Effect2)self.effects.elementAt(i)) != null && effect.sheet.kind == 10 && effect.sheet.level == 14)
                    return true;
            }
        }
        return false;
    }

    private static void initStrings() {
        errorPrefix = decodeString(new byte[] {});
        errorSuffix = decodeString(new byte[] {});
        warnMessage = decodeString(new byte[] {});
        slotLogPrefix = decodeString(new byte[] {});
        alertMessage = decodeString(new byte[] {});
    }

    protected void onReset() {
    }

    /** Drops what the task was in the middle of (queued blocks, a pending switch) so that it starts clean when the worker starts again. */
    public void cancel() {
        pendingBlocks.removeAllElements();
        blocksLocked = false;
        waitingForSwitch = false;
        lastActionTime = 0L;
    }

    private static boolean hasAbilityItem(UnitType type) {
        Player self = Player.getLocal();
        for (int i = 0; i < self.effects.size(); i++) {
            Effect2 effect;
            if ((effect = (Effect2)self.effects.elementAt(i)) != null && effect.sheet.count == type.baseValue)
                return true;
        }
        return false;
    }

    // A negative mask allows every rank; bits 1, 2, 4 and 8 allow ranks 0 to 3.
    private static boolean isAllowedMask(int type, int mask) {
        if (mask >= 0 && (type != 0 || (mask & 1) <= 0) && (type != 1 || (mask & 2) <= 0) && (type != 2 || (mask & 4) <= 0) && (type != 3 || (mask & 8) <= 0))
            return false;
        return true;
    }

    public static void triggerPickup(Combatant block) {
        SyncVector targets = new SyncVector();
        if (block != null && Player.moveTo(block.pixelX, block.pixelY)) {
            Player.getLocal().pickTarget = block;
            targets.addElement(Player.getLocal().pickTarget);
            Cooldown cool = Player.getLocal().activeCooldown;
            if (System.currentTimeMillis() - cool.startTimeMs >= cool.durationMs) {
                cool.startTimeMs = System.currentTimeMillis();
                ServerPacketSender.getInstance().sendItemAssignment(targets, new SyncVector(), 1);
                cool.flashing = true;
                Player self = Player.getLocal();
                Player player = self;
                self.mp -= cool.slot;
                if (player.mp < 0) player.mp = 0;
                if (!AutoBot.autoGather) player.useAction(AbilityTable.actionCodes[cool.stage.skillId], 0);
            }
        }
    }

    public static void setTarget(Player target) {
        Player.getLocal().pickTarget = null;
        Player.getLocal().resetAction();
        Player.getLocal().moveTarget = null;
        Player.pendingRetarget = true;
        Player.getLocal().targetPlayer = target;
    }

    private boolean isLeader() {
        if (partyMode && AbilityTable.partyMembers.size() > 0 && ((Peer)AbilityTable.partyMembers.firstElement()).playerId == Player.getLocal().playerId)
            return true;
        return false;
    }

    protected final void moveToBlock(Combatant block) {
        if (block != null) {
            int x = block.pixelX;
            int y = block.pixelY;
            Player self = Player.getLocal();
            if (Settings2.mapId == 35) {
                if (block.pixelX == 1428 && block.pixelY == 528) {
                    x = 1452;
                    y = 552;
                } else if (block.pixelX == 1284 && block.pixelY == 528) {
                    x = 1308;
                    y = 552;
                } else if (block.pixelX == 1836 && block.pixelY == 648) {
                    x = 1812;
                    y = 672;
                }
            } else if (Settings2.mapId == 37) {
                if ((block.pixelX == 876 || block.pixelX == 900) && block.pixelY == 408) {
                    x = 900;
                    y = 432;
                } else if ((block.pixelX == 828 || block.pixelX == 852) && block.pixelY == 360) {
                    x = 852;
                    y = 384;
                } else if ((block.pixelX == 924 || block.pixelX == 876) && block.pixelY == 624) {
                    x = 924;
                    y = 648;
                } else if (block.pixelX == 732 && block.pixelY == 600 || block.pixelX == 756 && block.pixelY == 576) {
                    x = 756;
                    y = 600;
                }
            }
            if (Player.moveTo(x, Settings2.adjustY(x,  y))) {
                prevX = lastX;
                prevY = lastY;
                lastX = self.posX;
                lastY = self.posY;
                self.pickTarget = block;
                GameController.sleepMillis(10L);
                return;
            }
            self.pickTarget = null;
        }
    }

    public static void clearPending() {
        pendingBlocks.removeAllElements();
    }

    public void scanAndPick(int typeId) {
        Player self = Player.getLocal();
        if (hasStunEffect()) {
            return;
        }
        if (AutoBot.autoPickup) {
            aimAt(self, typeId);
            return;
        }
        candidateBlocks.removeAllElements();
        int flags = buildFlags(Player.shiftHeld, Player.ctrlHeld, Player.altHeld);
        for (int i = 0; i < AbilityTable.motions.size(); i++) {
            Motion motion;
            if ((motion = (Motion)AbilityTable.motions.elementAt(i)).isDone || (self.jobInfo.jobId != 1 || motion.unitType.typeId != 218) && (!AutoBot.isValidTarget(motion.unitType) && motion.unitType.typeId != typeId && (!(this instanceof AutoPlayer2) || AutoPlayer2.phase != 4 || motion.unitType.category != 26) || AutoBot.countEmptyInventorySlots() <= 2 && motion.unitType.category != 19 && (!motion.unitType.isHidden || !AutoBot.hasUnitAtLevel(motion.unitType.typeId))) || isBlockedAt(flags, motion.x, motion.targetY) || isNearRecentPlayer(motion.x, motion.targetY) || AutoBot.lastSelected >= 0 && MathUtil.distance(self.posX, self.posY, motion.x, motion.targetY) >= AutoBot.lastSelected)
                continue;
            candidateBlocks.addElement(motion);
        }

        if (candidateBlocks.size() <= 0) {
            return;
        }

        int startX = self.posX;
        int startY = self.posY;
        Combatant savedTarget = self.pickTarget;

        scan:
        for (int i = 0; i < candidateBlocks.size(); i++) {
            Motion motion = (Motion)candidateBlocks.elementAt(i);
            Player.moveTo(motion.x, Settings2.adjustY(motion.x, motion.targetY));
            self.moveTarget = motion;
            for (int attempt = 0; attempt < 4 && motion.mode != 2 && !motion.isDone; attempt++) {
                ServerPacketSender.getInstance().sendShortF(motion.id);
                ServerPacketSender.getInstance().sendShortF(motion.id);
                if (WaitGate.waitShortAndCheck())
                    break;
                // Give up the whole scan near a tracked player or once dead.
                if (isNearRecentPlayer(self.posX, self.posY) || self.hp <= 0)
                    break scan;
            }

            motion.isDone = true;
            motion.lastTime = System.currentTimeMillis();
        }

        Player.moveTo(startX, startY);
        self.pickTarget = savedTarget;
    }

    public static void clearRecent() {
        recentPlayers.removeAllElements();
    }

    private boolean isNearRecentPlayer(int x, int y) {
        if (Player.autoFight) {
            for (int i = 0; i < recentPlayers.size(); i++) {
                Player player;
                if (!isDead(player = (Player)recentPlayers.elementAt(i)) && MathUtil.abs(x - player.posX) <= 300 && MathUtil.abs(y - player.posY) <= 300)
                    return true;
            }
            return false;
        }
        return false;
    }

    protected void followPartner() {
        if (!partyMode || (this instanceof AttackTask) || AbilityTable.partyMembers.size() == 0) return;
        Peer leader = (Peer)AbilityTable.partyMembers.firstElement();
        Player self = Player.getLocal();
        if (self.playerId == leader.playerId) return;
        Player leaderPlayer;
        if ((leaderPlayer = leader.player) != null && leaderPlayer.hp > 0) {
            Combatant target;
            if ((target = leaderPlayer.pickTarget) != null && target.health > 0 && target.state != 0) self.pickTarget = target;
        } else
            return;
    }

    protected Combatant findBestBlock(Player self, int typeId, int mask, Player leader, boolean allowSwitch) {
        if (AutoBot.optionEnabled && AutoBot.bufferQueues[Settings2.mapId].size() > 0) {
            advanceSlot(mask, allowSwitch);
            return findBlockAt(self.posX, self.posY);
        }
        Player reference = leader;
        int flags = mask;
        int filter = typeId;
        int selfY = self.posY;
        int selfX = self.posX;
        int bestDistance = -1;
        int bestX = -1;
        int bestScore = -1;
        Combatant best = null;
        SyncVector combatants = AbilityTable.combatants;
        for (int i = 0; i < combatants.size(); i++) {
            Combatant block;
            if ((block = (Combatant)combatants.elementAt(i)) == null || block.health <= 0 || block.state == 0 || block.state == 1 || !matchesFilter(block, filter) || !isAllowedMask(block.rank, flags) || OptionsScreen.needsProtection(block) || reference != null && reference.playerId != Player.getLocal().playerId && MathUtil.distance(block.pixelX, block.pixelY, reference.posX, reference.posY) > 1000 || isBlockedAt(flags, block.pixelX, block.pixelY) || isNearRecentPlayer(block.pixelX, block.pixelY))
                continue;
            if (paused) {
                if (lastType == 157 || lastType == 158 || lastType == 159) {
                    if (block.locked) {
                        best = block;
                        break;
                    }
                } else if (bestDistance == -1 || block.rank < bestScore || block.pixelY < bestDistance || block.pixelY == bestDistance && block.pixelX < bestX) {
                    bestScore = block.rank;
                    bestDistance = block.pixelY;
                    bestX = block.pixelX;
                    best = block;
                }
                continue;
            }
            if (AutoBot.lastSlot != -1 && MathUtil.distance(AutoBot.loopCount, AutoBot.itemSlot, block.pixelX, block.pixelY) > AutoBot.lastSlot)
                continue;
            SyncVector others = combatants;
            Combatant candidate = block;
            int nearby = 0;
            for (int j = 0; j < others.size(); j++) {
                Combatant other;
                if ((other = (Combatant)others.elementAt(j)) == null || other.health <= 0 || other.state == 0 || other.state == 1 || !matchesFilter(candidate, filter) || !isAllowedMask(candidate.rank, flags) || OptionsScreen.needsProtection(candidate) || MathUtil.abs(other.pixelX - candidate.pixelX) > 100 || MathUtil.abs(other.pixelY - candidate.pixelY) > 50)
                    continue;
                nearby++;
            }

            if (nearby > activeSkill.kind)
                nearby = activeSkill.kind;
            int score = candidate.rank << 4 | nearby & 0xf;
            int distance = reference == null || reference.playerId == Player.getLocal().playerId ? MathUtil.distance(selfX, selfY, block.pixelX, block.pixelY) : MathUtil.distance(reference.posX, reference.posY, block.pixelX, block.pixelY);
            if (score > bestScore || score == bestScore && distance < bestDistance) {
                bestScore = score;
                bestDistance = distance;
                best = block;
            }
        }
        if (best != null)
        {
            if (Settings2.isSpecialMap(Settings2.mapId) && best.locked)
                return null;
            moveToBlock(best);
            return best;
        }
        if ((System.currentTimeMillis() - lastActionTime) < 1000 || hasNearbyTarget())
            return null;
        if (paused) {
            int row;
            if ((row = Settings2.findTargetRow(Settings2.mapId)) >= 0)
                lastType = row;
            lastY = -1;
            lastX = -1;
        } else if (allowSwitch && TargetSettings.isAutoMode())
            cycleTarget();
        return null;
    }
    public final void setInputData(byte[] data) {
        inputBuffer = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(inputBuffer);
    }

    protected static void resetState(boolean checkParty) {
        Player self = Player.getLocal();
        if (AutoBot.dirty && self.unitCount > 0) {
            pendingBlocks.removeAllElements();
            blocksLocked = false;
            WaitGate.enabled = true;
            ServerPacketSender.getInstance().sendEmptyCommandT();
            WaitGate.enabled = false;
            return;
        }
        if (checkParty) {
            if (cooldownActive) {
                if (System.currentTimeMillis() - lastWarnTime < 2000L)
                    return;
                cooldownActive = false;
            } else if (Player.partyEnabled && AbilityTable.partyMembers.size() > 0) {
                for (int i = 0; i < AbilityTable.partyMembers.size(); i++) {
                    Peer peer;
                    if ((peer = (Peer)AbilityTable.partyMembers.elementAt(i)).playerId != self.playerId && peer.player != null && peer.player.hp > 0 && peer.player.jobInfo.jobId == 6) {
                        AutoBot.log(warnMessage);
                        lastWarnTime = System.currentTimeMillis();
                        cooldownActive = true;
                        return;
                    }
                }
            }
        }
        pendingBlocks.removeAllElements();
        blocksLocked = false;
        WaitGate.enabled = true;
        ServerPacketSender.getInstance().sendEmptyCommandW();
        Settings2.resetMap();
        WaitGate.enabled = false;
    }

    private static boolean isRecentlyUsed(int id, long now) {
        for (int i = 0; i < recentSlotIds.length; i++) {
            if (recentSlotIds[i] == id && now < slotTimes[i])
                return true;
        }

        return false;
    }

    private static Player findNearestTarget(Player origin) {
        Player holder = origin;
        int x = origin.posX;
        int y = origin.posY;
        Player nearest = null;
        Player self = Player.getLocal();
        int left = x - self.halfWidth - 10;
        int right = x + self.halfWidth + 10;
        int top = y - self.halfHeight - (self.jobInfo.jobId != 0 && self.jobInfo.jobId != 1 && self.jobInfo.jobId != 3 && self.jobInfo.jobId != 5 ? 0 : 40);
        int bottom = y + self.halfHeight + (self.jobInfo.jobId != 0 && self.jobInfo.jobId != 1 && self.jobInfo.jobId != 3 && self.jobInfo.jobId != 5 ? 0 : 40);
        int nearestDistance = -1;
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            Player player = (Player)AbilityTable.players.elementAt(i);
            int dx = Math.abs(x - player.posX);
            int dy = Math.abs(y - player.posY);
            int distance = dx <= dy ? dy : dx;
            if (player != null && left <= player.posX && player.posX <= right && top <= player.posY && player.posY <= bottom && !isDead(player) && isValidPair(self, player) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && (nearestDistance == -1 || distance < nearestDistance)) {
                nearest = player;
                nearestDistance = distance;
            }
        }

        holder.targetPlayer = nearest;
        return nearest;
    }

    private static Player selectNextTarget() {
        Player self = Player.getLocal();
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            Player player;
            if ((player = (Player)AbilityTable.players.elementAt(i)) != null && !isDead(player) && player != Player.getLocal())
                if (Settings2.isPvpMode()) {
                    if (!player.isDead() && !NameListMenu.containsItem(player.name) && (self.team == 4 && player.team == 5 || self.team == 5 && player.team == 4))
                        if (!hasSpecialPlayer()) {
                            Player.getLocal().targetPlayer = player;
                            return player;
                        } else if (NameList.containsName(player.name)) {
                            Player.getLocal().targetPlayer = player;
                            return player;
                        }
                } else if (!AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name))
                    if (SettingsForm5.savedMode == 2) {
                        if (player.team == 3 || Player.getLocal().playerId == player.partyId || player.team == 1)
                            if (SettingsForm5.savedLayout == 1) {
                                if (SettingsForm5.savedSpeed == 1) {
                                    if (NameList.containsName(player.name) && isInRangeOfSelf(player)) {
                                        Player.getLocal().targetPlayer = player;
                                        return player;
                                    }
                                } else if (NameList.containsName(player.name)) {
                                    Player.getLocal().targetPlayer = player;
                                    return player;
                                }
                            } else if (SettingsForm5.savedSpeed == 1) {
                                if (isInRangeOfSelf(player)) {
                                    Player.getLocal().targetPlayer = player;
                                    return player;
                                }
                            } else {
                                Player.getLocal().targetPlayer = player;
                                return player;
                            }
                    } else if (SettingsForm5.savedLayout == 1) {
                        if (SettingsForm5.savedSpeed == 1) {
                            if (NameList.containsName(player.name) && isInRangeOfSelf(player)) {
                                Player.getLocal().targetPlayer = player;
                                return player;
                            }
                        } else if (NameList.containsName(player.name)) {
                            Player.getLocal().targetPlayer = player;
                            return player;
                        }
                    } else if (SettingsForm5.savedSpeed == 1) {
                        if (isInRangeOfSelf(player)) {
                            Player.getLocal().targetPlayer = player;
                            return player;
                        }
                    } else {
                        Player.getLocal().targetPlayer = player;
                        return player;
                    }
        }

        return null;
    }

    private static boolean isValidPair(Player self, Player other) {
        if (other.actionState == 14 || other.actionState == 5 || other.actionState == 15)
            return false;
        return other.team == 3 || self.team == 3 || other.team == 1 && self.team == 1 || other.team == 5 && self.team == 4 || other.team == 4 && self.team == 5 || self.partyId >= 0 && self.partyId == other.playerId || self.allyId >= 0 && self.allyId == other.playerId || other.partyId >= 0 && other.partyId == self.playerId;
    }

    private static boolean isInRangeOfSelf(Player player) {
        Player self = Player.getLocal();
        int x = self.posX;
        int y = self.posY;
        int left = x - self.halfWidth;
        int right = x + self.halfWidth;
        int top = y - self.halfHeight;
        int bottom = y + self.halfHeight;
        int dx = Math.abs(x - player.posX);
        int dy = Math.abs(y - player.posY);
        if (player != null && left <= player.posX && player.posX <= right && top <= player.posY && player.posY <= bottom)
            return true;
        return false;
    }

    protected final void handlePacket() {
        try {
            switch (packetType) {
                case ImageDecoder.MSG_ATTACK_MONSTERS:
                case ImageDecoder.MSG_ATTACK_PLAYERS:
                    if (Player.getLocal().activeCooldown != null && Player.getLocal().playerId == dataIn.readInt() && Player.getLocal().mp > Player.getLocal().activeCooldown.slot)
                        Player.getLocal().mp -= Player.getLocal().activeCooldown.slot;
                    break;
            }
        } catch (Exception ignored) {
        }
        return;
    }

    public static void removePending(Combatant block) {
        pendingBlocks.removeElement(block);
    }

    protected final void performAction(int typeId, int mask) {
        Player self = Player.getLocal();
        if (hasStunEffect()) {
            return;
        }
        Player leader = partyMode && AbilityTable.partyMembers.size() > 0 ? ((Peer)AbilityTable.partyMembers.firstElement()).player : null;
        boolean canSwitch = !partyMode || AutoBot.statusText == null || self.name.equals(AutoBot.statusText);
        boolean retreat = false;
        Combatant target = self.pickTarget;
        if (AutoBot.optionEnabled && AutoBot.bufferQueues[Settings2.mapId].size() > 0 && AutoBot.waitCounter < 0) {
            advanceSlot(mask, canSwitch);
            return;
        }
        boolean selfBlocked = isBlockedAt(mask, self.posX, self.posY);
        boolean nearPlayer = isNearRecentPlayer(self.posX, self.posY);
        boolean targetBlocked = target != null && isBlockedAt(mask, target.pixelX, target.pixelY);
        if (selfBlocked || nearPlayer || targetBlocked) {
            AutoBot.log(alertMessage);
            if ((selfBlocked || targetBlocked) && (this instanceof AutoPlayer2 || this instanceof RoundRunner)) {
                retreat = false;
            } else if (TargetSettings.isAutoMode() && canSwitch) {
                cycleTarget();
                retreat = true;
            }
            if (retreat)
                return;
            target = null;
            retreat = true;
        }
        if (target == null || target.state == 0 || target.health <= 0 || OptionsScreen.needsProtection(target) || !matchesFilter(target, typeId) || !isAllowedMask(target.rank, mask) || System.currentTimeMillis() - lastActionTime > 5000L) {
            target = findBestBlock(self, typeId, mask, leader, canSwitch);
        }
        if (target == null && retreat && prevX > 0 && prevY > 0)
            Player.moveTo(prevX, prevY);
        if (Player.partyEnabled && AbilityTable.partyMembers.size() > 0 && self.jobInfo.jobId == 6 && self.hp > 0) {
            for (int i = 0; i < self.skills.size(); i++) {
                Cooldown revive;
                if ((revive = (Cooldown)self.skills.elementAt(i)) == null || revive.stage.skillType != 4)
                    continue;
                if (!revive.isRunning()) {
                    for (int j = 0; j < AbilityTable.partyMembers.size(); j++) {
                        Peer peer;
                        if ((peer = (Peer)AbilityTable.partyMembers.elementAt(j)).playerId == self.playerId || peer.player == null || peer.player.hp > 0)
                            continue;
                        Player fallen = peer.player;
                        if (Math.abs(self.posX - fallen.posX) > 50 || Math.abs(self.posY - fallen.posY) > 50)
                            Player.moveTo(fallen.posX, fallen.posY);
                        GameController.sleepMillis(500L);
                        ServerPacketSender.getInstance().sendIntW(peer.playerId);
                        revive.startTimeMs = System.currentTimeMillis();
                        revive.flashing = true;
                        self.useAction(AbilityTable.actionCodes[revive.stage.skillId], 0);
                        GameController.sleepMillis(1000L);
                        return;
                    }
                }
                break;
            }
        }
        if (Player.autoLoot && !paused && (target == null || target.rank == 0 && (mask & 6) != 0)) {
            boolean allowRankOne = (mask & 2) != 0;
            boolean allowRankTwo = (mask & 4) != 0;
            for (int i = 0; i < pendingBlocks.size(); i++) {
                Combatant pending;
                if ((pending = (Combatant)pendingBlocks.elementAt(i)).health <= 0 || pending.state == 0 || pending.state == 1 || isBlockedAt(mask, pending.pixelX, pending.pixelY) || isNearRecentPlayer(pending.pixelX, pending.pixelY) || !matchesFilter(pending, typeId) || (!allowRankOne || pending.rank != 1) && (!allowRankTwo || pending.rank != 2) || OptionsScreen.needsProtection(pending))
                    continue;
                target = pending;
                moveToBlock(pending);
                break;
            }
        }
        if (activeSkill != null) {
            Cooldown skill = activeSkill;
            if (skill.isRunning()) {
                if (AutoBot.hasUnitAtLevel(545) && Player.bonusEnabled) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId >= 67 && candidate.stage.skillId <= 72 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            break;
                        }
                    }
                }
                if (Player.advancedSkills) {
                    if (self.jobInfo.jobId == 6) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillType == 2 && (candidate.stage.skillId < 67 || candidate.stage.skillId > 72) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }
                    }
                    if (self.jobInfo.jobId == 4) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillType == 2 && candidate.stage.skillType != 31 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }
                    }
                    if (self.jobInfo.jobId == 3) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 25 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }
                    }
                    if (self.jobInfo.jobId == 2) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 13 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }
                    }
                    if (self.jobInfo.jobId == 1) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && (candidate.stage.skillId == 7 || candidate.stage.skillId == 6) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }
                    }
                    if (self.jobInfo.jobId == 5) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && (candidate.stage.skillId == 42 || candidate.stage.skillId == 43) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }
                    }
                }
            }
            if (System.currentTimeMillis() - skill.startTimeMs >= skill.durationMs) {
                if (skill.stage.skillType == 2) {
                    ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                    ServerPacketSender.getInstance().sendSelectedItem();
                    skill.startTimeMs = System.currentTimeMillis();
                    skill.flashing = true;
                    GameController.sleepMillis(500L);
                    return;
                }
                if (target == null || target.health <= 0 || !matchesFilter(target, typeId) || !isAllowedMask(target.rank, mask)) {
                    return;
                }
                if ((skill.stage.skillType == 1 || skill.stage.skillType == 3) && (MathUtil.abs(self.posX - target.pixelX) > skill.baseWidth + 30 || MathUtil.abs(self.posY - target.pixelY) > skill.baseHeight + 30)) {
                    moveToBlock(target);
                    return;
                }
                int width = skill.baseWidth;
                int height = skill.baseHeight;
                selectedBlocks.removeAllElements();
                selectedPlayers.removeAllElements();
                selectedBlocks.addElement(target);
                for (int i = 0; i < AbilityTable.combatants.size() && selectedBlocks.size() + selectedPlayers.size() < skill.kind; i++) {
                    Combatant other;
                    if ((other = (Combatant)AbilityTable.combatants.elementAt(i)).state != 0 && other.state != 1 && !other.equals(target) && target.pixelX - 100 <= other.pixelX && other.pixelX <= target.pixelX + 100 && target.pixelY - 50 <= other.pixelY && other.pixelY <= target.pixelY + 50 && isAllowedMask(other.rank, mask) && matchesFilter(other, typeId))
                        selectedBlocks.addElement(other);
                }

                for (int i = 0; i < AbilityTable.players.size() && selectedBlocks.size() + selectedPlayers.size() < skill.kind; i++) {
                    Player player;
                    if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && (player.team == 3 || self.team == 3 || player.team == 1 && self.team == 1 || self.partyId >= 0 && self.partyId == player.playerId || self.allyId >= 0 && self.allyId == player.playerId || player.partyId == self.playerId) && !AutoBot.isSelfOrPartyMember(player.name) && target.pixelX - width <= player.posX && player.posX <= target.pixelX + width && target.pixelY - height <= player.posY && player.posY <= target.pixelY + height)
                        selectedPlayers.addElement(player);
                }

                ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                ServerPacketSender.getInstance().sendItemAssignment(selectedBlocks, new SyncVector(), 1);
                skill.startTimeMs = System.currentTimeMillis();
                skill.flashing = true;
                if (!AutoBot.autoGather) {
                    int actionIndex;
                    if (AutoBot.debugMode && AutoBot.debugLevel > 0 && AutoBot.debugLevel < AbilityTable.actionCodes.length)
                        actionIndex = AutoBot.debugLevel;
                    else
                        actionIndex = (int)skill.stage.skillId;
                    self.useAction(AbilityTable.actionCodes[actionIndex], 0);
                }
                lastActionTime = System.currentTimeMillis();
                return;
            }
        }
    }

    static boolean hasSpecialPlayer() {
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            if (NameList.containsName(((Player)AbilityTable.players.elementAt(i)).name))
                return true;
        }

        return false;
    }

    protected boolean hasNearbyTarget() {
        Player self = Player.getLocal();
        int range = AutoBot.autoPickup ? AutoBot.maxPollLimit : AutoBot.lastSelected < 0 ? -1 : AutoBot.lastSelected;
        for (int i = 0; i < AbilityTable.motions.size(); i++) {
            Motion motion;
            if ((motion = (Motion)AbilityTable.motions.elementAt(i)).isDone)
                continue;
            if (self.jobInfo.jobId != 1 || motion.unitType.typeId != 218) {
                if (motion.unitType.category != 19) {
                    if (!AutoBot.isValidTarget(motion.unitType) || AutoBot.countEmptyInventorySlots() <= 2 && (!motion.unitType.isHidden || !AutoBot.hasUnitAtLevel(motion.unitType.typeId)))
                        continue;
                }
            }
            if (range < 0 || MathUtil.distance(self.posX, self.posY, motion.x, motion.targetY) <= range)
                if (!isNearRecentPlayer(motion.x, motion.targetY))
                    return true;
        }

        return false;
    }

    private static void recordUse(int id, long now, long duration) {
        int slot = 0;
        for (int i = 0; i < recentSlotIds.length; i++) {
            if (recentSlotIds[i] == id || now >= slotTimes[i]) {
                slot = i;
                break;
            }
            if (slotTimes[i] < slotTimes[slot])
                slot = i;
        }

        recentSlotIds[slot] = id;
        long until = now + duration;

        if (until > slotTimes[slot])
            slotTimes[slot] = until;
    }

    public final int buildFlags(boolean shift, boolean ctrl, boolean alt) {
        if (paused) {
            return -1;
        }
        int flags = 0;
        if (shift) {
            flags |= 1;
        }
        if (ctrl) {
            flags |= 2;
        }
        if (alt) {
            flags |= 4;
        }

        return flags;
    }

    public void handleCommand(int subScreen, int itemSlot, int pickId, int targetId) {
        if ((subScreen < 139 || subScreen > 148) && Settings2.mapId >= 139 && Settings2.mapId <= 148) {
            recoverPosition();
            return;
        }
        if (Settings2.mapId != subScreen) {
            if (!Settings2.canEnter(subScreen)) {
                if (Settings2.isSpecialMap(subScreen))
                    GameController.sleepMillis(100L);
                return;
            }
            GameController.sleepMillis(100L);
            return;
        }
        if (Settings2.zoneId != itemSlot) {
            if (itemSlot == -1) {
                if (AutoBot.autoAttack) {
                    int[] itemIds = AutoBot.itemIdList;
                    AutoBot.levelCount = 0;
                    currentSlot = itemIds[0];
                    switchTo(currentSlot);
                    return;
                } else {
                    switchSlot(itemSlot);
                    return;
                }
            }
            if (itemSlot >= 0) {
                switchTo(itemSlot);
                return;
            }
        } else if (pickId > 0 && targetId > 0)
            if (this instanceof Fighter)
                Player.moveTo(pickId, targetId);
            else
                moveToBlock(findBlockAt(pickId, targetId));
    }

    public static boolean isLeaderActive() {
        if (AbilityTable.partyMembers.size() > 0 && ((Peer)AbilityTable.partyMembers.firstElement()).playerId == Player.getLocal().playerId)
            return true;
        return false;
    }

    protected static Combatant findBlockAt(int x, int y) {
        Combatant best = null;
        Player self = Player.getLocal();
        int left = x - self.halfWidth - 10;
        int right = x + self.halfWidth + 10;
        int top = y - self.halfHeight - (self.jobInfo.jobId != 0 && self.jobInfo.jobId != 1 && self.jobInfo.jobId != 3 && self.jobInfo.jobId != 5 ? 0 : 40);
        int bottom = y + self.halfHeight;
        if (bottom > y + 30)
            bottom = y + 30;
        int bestDistance = -1;
        for (int i = 0; i < AbilityTable.combatants.size(); i++) {
            Combatant block = (Combatant)AbilityTable.combatants.elementAt(i);
            int dx = Math.abs(x - block.pixelX);
            int dy = Math.abs(y - block.pixelY);
            int distance = dx <= dy ? dy : dx;
            if (left <= block.pixelX && block.pixelX <= right && top <= block.pixelY && block.pixelY <= bottom && block.state != 0 && block.state != 1)
                if (bestDistance == -1 || distance < bestDistance) {
                    bestDistance = distance;
                    best = block;
                }
        }

        return best;
    }

    protected final void autoPlay() {
        Player self;
        if ((self = Player.getLocal()).startTime >= SettingsForm5.savedCount && SettingsForm5.savedFlagTwo && System.currentTimeMillis() - lastHintTime >= 1500L && AutoBot.findInventoryUnit(257) != null) {
            lastHintTime = System.currentTimeMillis();
            ServerPacketSender.getInstance().sendByteO(AutoBot.findInventoryUnit(257).upgradeLevel);
        }

        if (hasStunEffect()) {
            return;
        }
        if (hasSpecialEffect()) {
            return;
        }

        Player target = self.targetPlayer;
        selectedPlayers.removeAllElements();
        selectedBlocks.removeAllElements();
        if (target == null) {
            if (Player.getLocal().team == 3 && SettingsForm5.savedMode != 3)
                ServerPacketSender.getInstance().sendByteE(0);
            Player found;
            if ((found = selectNextTarget()) == null && SettingsForm5.savedSpeed == 0) {
                performAction(-1, buildFlags(Player.shiftHeld, Player.ctrlHeld, Player.altHeld));
                return;
            }
            GameController.resetPlayer(found);
            if (SettingsForm5.savedSpeed == 0)
                setTargetWithDelay(found, 10L);
            return;
        }
        if (SettingsForm5.savedSpeed == 1 && !isInRangeOfSelf(target))
            self.targetPlayer = null;
        else if (NameListMenu.containsItem(target.name))
            self.targetPlayer = null;
        else if (SettingsForm5.savedLayout == 1 && !NameList.containsName(target.name))
            self.targetPlayer = null;
        else {
            if (System.currentTimeMillis() - lastAssistTime >= AutoBot.nextEventTime && SettingsForm5.savedSpeed == 0) {
                setTargetWithDelay(target, AutoBot.refreshIntervalMs);
                lastAssistTime = System.currentTimeMillis();
            }
            Cooldown skill;
            if (Player.advancedSkills)
                skill = activeSkill;
            else
                skill = Player.getLocal().activeCooldown;
            if (skill == null)
                return;
            if (skill.isRunning()) {
                if (AutoBot.hasUnitAtLevel(545) && Player.bonusEnabled && Player.getLocal().pendingAction == null) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId >= 67 && candidate.stage.skillId <= 72 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                    }

                }
                if (Player.advancedSkills) {
                    if (self.jobInfo.jobId == 3) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 24 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs) {
                                selectedPlayers.removeAllElements();
                                selectedPlayers.addElement(target);
                                skill = candidate;
                                ServerPacketSender.getInstance().sendShortE(candidate.stage.skillId);
                                ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), selectedPlayers, 2);
                                candidate.startTimeMs = System.currentTimeMillis();
                                candidate.flashing = true;
                                if (!AutoBot.autoGather) {
                                    self.useAction(AbilityTable.actionCodes[candidate.stage.skillId], 0);
                                }
                            }
                        }

                    }
                    if (self.jobInfo.jobId == 6) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillType == 2 && (candidate.stage.skillId < 67 || candidate.stage.skillId > 72) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }

                    }
                    if (self.jobInfo.jobId == 4) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillType == 2 && candidate.stage.skillType != 31 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }

                    }
                    if (self.jobInfo.jobId == 3) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 25 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }

                    }
                    if (self.jobInfo.jobId == 2) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 13 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }

                    }
                    if (self.jobInfo.jobId == 1) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 7 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }

                    }
                    if (self.jobInfo.jobId == 5) {
                        for (int i = 0; i < self.skills.size(); i++) {
                            Cooldown candidate;
                            if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && (candidate.stage.skillId == 42 || candidate.stage.skillId == 43) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                                skill = candidate;
                                GameController.sleepMillis(500L);
                            }
                        }

                    }
                } else if (self.jobInfo.jobId == 6) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && (candidate.stage.skillId == 51 || candidate.stage.skillId == 52) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                    }

                }
            }
            int width = skill.baseWidth;
            int height = skill.baseHeight;
            if (skill.stage.skillType == 2) {
                ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                ServerPacketSender.getInstance().sendSelectedItem();
                skill.startTimeMs = System.currentTimeMillis();
                skill.flashing = true;
                if (!AutoBot.autoGather) {
                    self.useAction(AbilityTable.actionCodes[skill.stage.skillId], 0);
                }
                GameController.sleepMillis(500L);
                return;
            }
            if (!Settings2.isPvpMode()) {
                switch (SettingsForm5.savedMode) {
                    case 0:
                        if (Player.getLocal().partyId != target.playerId || Player.getLocal().playerId != target.partyId) {
                            ServerPacketSender.getInstance().sendIntT(target.playerId);
                            break;
                        }
                        if (Player.getLocal().team != 3 || target.team != 3)
                            ServerPacketSender.getInstance().sendByteE(3);
                        break;
                    case 1:
                        if (Player.getLocal().team != 3 || target.team != 3)
                            ServerPacketSender.getInstance().sendByteE(3);
                        break;
                    case 3:
                        if (Player.getLocal().team != 3)
                            ServerPacketSender.getInstance().sendByteE(3);
                        break;
                }
            }
            selectedPlayers.removeAllElements();
            selectedPlayers.addElement(target);
            if (SettingsForm5.savedLayout == 1) {
                if (SettingsForm5.savedSpeed != 1) {
                    for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                        Player player;
                        if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(target) && (player.team == 3 || self.team == 3 || player.team == 1 && self.team == 1 || self.partyId >= 0 && self.partyId == player.playerId || self.allyId >= 0 && self.allyId == player.playerId) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && NameList.containsName(player.name))
                            selectedPlayers.addElement(player);
                    }

                } else {
                    for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                        Player player;
                        if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(self) && (player.team == 3 || self.team == 3 || player.team == 1 && self.team == 1 || self.partyId >= 0 && self.partyId == player.playerId || self.allyId >= 0 && self.allyId == player.playerId) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && isInRangeOfSelf(player) && NameList.containsName(player.name))
                            selectedPlayers.addElement(player);
                    }

                    for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                        Player player;
                        if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(target) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && isNear(player, target))
                            selectedPlayers.addElement(player);
                    }

                }
            } else if (SettingsForm5.savedSpeed != 1) {
                for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                    Player player;
                    if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(target) && (player.team == 3 || self.team == 3 || player.team == 1 && self.team == 1 || self.partyId >= 0 && self.partyId == player.playerId || self.allyId >= 0 && self.allyId == player.playerId) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && target.posX - width <= player.posX && player.posX <= target.posX + width && target.posY - height <= player.posY && player.posY <= target.posY + height)
                        selectedPlayers.addElement(player);
                }

                for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                    Player player;
                    if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(target) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && isNear(player, target))
                        selectedPlayers.addElement(player);
                }

            } else {
                for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                    Player player;
                    if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(self) && (player.team == 3 || self.team == 3 || player.team == 1 && self.team == 1 || self.partyId >= 0 && self.partyId == player.playerId || self.allyId >= 0 && self.allyId == player.playerId) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && isInRangeOfSelf(player))
                        selectedPlayers.addElement(player);
                }

                for (int i = 0; i < AbilityTable.players.size() && selectedPlayers.size() < skill.kind; i++) {
                    Player player;
                    if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(target) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && isNear(player, target))
                        selectedPlayers.addElement(player);
                }

            }
            if (selectedPlayers.size() > 0 && System.currentTimeMillis() - skill.startTimeMs >= skill.durationMs) {
                ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), selectedPlayers, 2);
                skill.startTimeMs = System.currentTimeMillis();
                skill.flashing = true;
                if (!AutoBot.autoGather)
                    self.useAction(AbilityTable.actionCodes[skill.stage.skillId], 0);
            }
            return;
        }
    }

    public void beginRound() {
        lastType = -1;
        currentSlot = -1;
        partner = null;
        activeSkill = Player.getLocal().activeCooldown;
        Cooldown primary = Player.getLocal().activeCooldown;
        boolean found = false;
        byte[] slots = new byte[5];
        for (int i = 0; i < SettingsForm6.values.length; i++) {
            int skillId;
            if ((skillId = SettingsForm6.values[i]) != -1) {
                Cooldown skill;
                if ((skill = Player.getLocal().findSkill(skillId)) == null && i == 0) {
                    for (int attempt = 0; attempt < 5 && skill == null; attempt++) {
                        GameController.sleepMillis(300L);
                        skill = Player.getLocal().findSkill(skillId);
                    }

                    if (skill == null)
                        AutoBot.log(errorPrefix + skillId + errorSuffix);
                }
                if (skill != null) {
                    if (i == 0)
                        primary = activeSkill = skill;
                    slots[i] = (byte)skillId;
                    found = true;
                } else {
                    slots[i] = 0;
                }
            } else {
                slots[i] = 0;
            }
        }

        if (found) {
            AbilityTable.getInstance().applyBytes(slots);
            if (primary != null)
                ServerPacketSender.getInstance().sendShortE(primary.stage.skillId);
        }
        AutoBot.waitCounter = -1;
        AutoBot.levelCount = 0;
        startGold = Player.getLocal().gold;
        startExp = Player.getLocal().exp;
        startTime = System.currentTimeMillis();
        blocksLocked = false;
        partyMode = false;
        boolean effectsEnabled = Player.getLocal().effectsEnabled;
        onReset();
    }

    protected static boolean hasStunEffect() {
        Player self;
        if ((self = Player.getLocal()).effectsEnabled) {
            for (int i = 0; i < self.effects.size(); i++) {
                Effect2 effect;
                if ((effect = (Effect2)self.effects.elementAt(i)) != null && effect.sheet.kind == 12)
                    return true;
            }
        }

        return false;
    }

    protected static void setTargetWithDelay(Player target, long delay) {
        if (target != null) {
            Player self = Player.getLocal();
            Player.moveTo(target.posX, Settings2.adjustY(target.posX, target.posY));
            self.targetPlayer = target;
            GameController.sleepMillis(delay);
        }
    }

    protected void switchTo(int slot) {
        if (Settings2.zoneId == slot) {
            return;
        }
        int gate = AutoBot.inventorySlotOf(37);
        if (gate == -1)
            gate = AutoBot.inventorySlotOf(35);
        Player keeper;
        if ((keeper = AbilityTable.findNpc(13)) != null && keeper.actionState != 15) {
            if (gate == -1 && (Math.abs(keeper.posX - Player.getLocal().posX) > 22 || Math.abs(keeper.posY - Player.getLocal().posY) > 22)) {
                Player.moveTo(keeper.posX, keeper.posY);
                GameController.sleepMillis(100L);
            }
        } else {
            if (Settings2.mapId != 99 && Settings2.mapId != 103 && Settings2.mapId != 134 && Settings2.mapId != 135 && Settings2.mapId != 136 && Settings2.mapId != 137) {
                return;
            }
            if (gate < 0) {
                return;
            }
        }
        ServerPacketSender.getInstance().sendByteIntD(slot, gate);
        Settings2.waitForZone(10000L);
    }

    protected static boolean isSelfDead() {
        return isDead(Player.getLocal());
    }

    public static boolean isDead(Player player) {
        if (player.hp <= 0 || player.actionState == 14 || player.actionState == 5)
            return true;
        return false;
    }

    public static void onStep(boolean checkParty) {
        resetState(checkParty);
    }

    private void aimAt(Player self, int typeId) {
        long now;
        if ((now = System.currentTimeMillis()) - lastPickTime < AutoBot.baseDelayMs) {
            return;
        }

        int flags = buildFlags(Player.shiftHeld, Player.ctrlHeld, Player.altHeld);
        Motion nearest = null;
        int nearestDistance = AutoBot.maxPollLimit + 1;
        int count = AbilityTable.motions.size();
        for (int i = 0; i < count; i++) {
            Motion motion;
            if (!isPickable(self, typeId, flags, motion = (Motion)AbilityTable.motions.elementAt(i)) || isRecentlyUsed(motion.id, now))
                continue;
            int distance;
            if ((distance = MathUtil.distance(self.posX, self.posY, motion.x, motion.targetY)) > AutoBot.maxPollLimit)
                continue;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = motion;
            }
        }

        if (nearest != null) {
            lastAttackedId = nearest.id;
            self.moveTarget = nearest;
            ServerPacketSender.getInstance().sendShortF(nearest.id);
            lastPickTime = now;
            recordUse(nearest.id, now, 500L);
        }
    }

    private static boolean matchesFilter(Combatant block, int typeId) {
        if (block.typeId == 202 && block.state == 8) {
            return false;
        }
        if (block.typeId == 225) {
            return false;
        }
        if (AutoBot.autoRecover && typeId == -1) {
            boolean anyConfigured = false;
            for (int i = 0; i < AutoBot.pendingCounts.length; i++) {
                if (AutoBot.pendingCounts[i] <= 0)
                    continue;
                anyConfigured = true;
                if (block.typeId == AutoBot.pendingCounts[i])
                    return true;
            }

            if (!anyConfigured) {
                return true;
            }

            return false;
        } else {
            if (typeId >= 0 && block.typeId != typeId) {
                return false;
            }
            return true;
        }
    }

    private static Player findLastTarget() {
        Player self = Player.getLocal();
        Player last = null;
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            Player player;
            if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && NameList.containsName(player.name))
                last = player;
        }

        self.targetPlayer = last;
        return last;
    }

    public static void clearLastTarget(String s) {
        if (AutoBot.autoPickup && lastAttackedId >= 0) {
            long now = System.currentTimeMillis();
            recordUse(lastAttackedId, now, 3000L);
            lastAttackedId = -1;
        }
    }

    protected static void recoverPosition() {
        Player self = Player.getLocal();
        if (AutoBot.hasUnitAtLevel(37) || AutoBot.hasUnitAtLevel(35)) {
            Player.moveTo(self.posX, Settings2.homeY);
        } else {
            Player keeper;
            if ((keeper = AbilityTable.findNpc(13)) != null && Math.abs(keeper.posX - self.posX) <= 400 && Math.abs(keeper.posY - self.posY) <= 400)
                Player.moveTo(keeper.posX <= 400 ? keeper.posX + 400 : keeper.posX - 400, keeper.posY);
            ServerPacketSender.getInstance().sendEmptyCommandJ();
        }
        long start = System.currentTimeMillis();
        for (; self.hp > 0 && System.currentTimeMillis() - start < 5000L; GameController.sleepMillis(100L)) {
        }
    }

    protected final void useHealSkill() {
        if (Settings2.mapId != 22) {
            handleCommand(22, -2, -1, -1);
            return;
        }
        Player self;
        if ((self = Player.getLocal()).pendingAction != null) {
            AbilityTable.setView(12, 3, 0);
            WaitGate.waitMillis(500L);
            return;
        }
        for (int i = 0; i < self.skills.size(); i++) {
            Cooldown skill;
            if ((skill = (Cooldown)self.skills.elementAt(i)) != null && !skill.isRunning() && skill.stage.skillId >= 67 && skill.stage.skillId <= 72) {
                ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                ServerPacketSender.getInstance().sendSelectedItem();
                WaitGate.waitMillis(500L);
                break;
            }
        }

        GameController.sleepMillis(200L);
    }

    protected final void switchSlot(int slot) {
        if (!partyMode || AutoBot.statusText == null || Player.getLocal().name.equals(AutoBot.statusText)) {
            int gate = AutoBot.inventorySlotOf(37);
            if (gate == -1)
                gate = AutoBot.inventorySlotOf(35);
            AbilityTable abilitytable = AbilityTable.getInstance();
            Player keeper;
            if ((keeper = AbilityTable.findNpc(13)) != null && keeper.actionState != 15) {
                if (gate == -1 && (Math.abs(keeper.posX - Player.getLocal().posX) > 22 || Math.abs(keeper.posY - Player.getLocal().posY) > 22)) {
                    Player.moveTo(keeper.posX, keeper.posY);
                    GameController.sleepMillis(100L);
                }
            } else if (Settings2.mapId != 99 && Settings2.mapId != 103 && Settings2.mapId != 134 && Settings2.mapId != 135 && Settings2.mapId != 136 && Settings2.mapId != 137) {
                currentSlot = Settings2.zoneId;
                return;
            }

            if (gate != -1)
                AbilityTable.getInstance().refreshView();
            else
                ServerPacketSender.getInstance().sendEmptyCommandJ();
            for (int i = 0; i < 50; i++) {
                GameController.sleepMillis(100L);
                if (AbilityTable.getInstance().ranks != null)
                    break;
            }

            if (AbilityTable.getInstance().ranks == null) {
                currentSlot = Settings2.zoneId;
                return;
            }
            int next = -1;
            if (slot < 0) {
                slot = abilitytable.ranks.length - 1;
            } else if (slot >= abilitytable.ranks.length) {
                slot = 0;
            }
            if (this instanceof HuntTask) {
                next = (slot / 5 + 1) * 5 % abilitytable.ranks.length;
            } else {
                int lowest = -1;
                for (int i = (slot + 1) % abilitytable.ranks.length; i != slot; i = (i + 1) % abilitytable.ranks.length) {
                    if (lowest == -1 || abilitytable.ranks[i] < lowest) {
                        lowest = abilitytable.ranks[i];
                        next = i;
                    }
                }

            }
            ServerPacketSender.getInstance().sendByteIntD(next, gate);
            Settings2.waitForZone(10000L);
            currentSlot = next;
            if (isLeader())
                ServerPacketSender.getInstance().sendStringB(slotLogPrefix + next);
            return;
        }
    }

    protected final void advanceSlot(int mask, boolean allowSwitch) {
        if (AutoBot.waitCounter < 0 || AutoBot.waitCounter >= AutoBot.bufferQueues[Settings2.mapId].size()) {
            AutoBot.waitCounter = 0;
        }
        while (true) {
            int x = (Integer)AutoBot.bufferQueues[Settings2.mapId].elementAt(AutoBot.waitCounter);
            int y = (Integer)AutoBot.bufferSizes[Settings2.mapId].elementAt(AutoBot.waitCounter);
            Combatant block = findBlockAt(x, y);
            if (isBlockedAt(mask, x, y) || isNearRecentPlayer(x, y) || block == null || isBlockedAt(mask, block.pixelX, block.pixelY))
            {
                GameController.sleepMillis(50L);
                AutoBot.waitCounter++;
                if (AutoBot.waitCounter == AutoBot.bufferQueues[Settings2.mapId].size())
                {
                    AutoBot.waitCounter = 0;
                    if (TargetSettings.isAutoMode() && allowSwitch) {
                        cycleTarget();
                    }
                }
                continue;
            }

            prevX = Player.getLocal().posX;
            prevY = Player.getLocal().posY;
            Player.moveTo(x, y);
            Player.getLocal().pickTarget = block;
            ServerPacketSender.getInstance().sendByteL((byte) block.id);
            GameController.sleepMillis(50L);
            return;
        }
    }

    private boolean isBlockedAt(int mask, int x, int y) {
        if (mask >= 4) {
            return false;
        }
        for (int i = 0; i < pendingBlocks.size(); i++) {
            Combatant block;
            if ((block = (Combatant)pendingBlocks.elementAt(i)).rank == 0 || block.health <= 0 || block.state == 0) {
                pendingBlocks.removeElement(block);
                i--;
            } else {
                boolean blocking;
                if (block.rank == 3)
                    blocking = false;
                else
                    blocking = block.locked && (mask & 6) != 6 || block.rank == 1 && (mask & 2) == 0 || block.rank == 2 && (mask & 4) == 0;
                if (blocking && MathUtil.abs(x - block.pixelX) <= 200 && MathUtil.abs(y - block.pixelY) <= 100)
                    return true;
            }
        }

        return false;
    }

    protected abstract void update();

    private boolean isPickable(Player self, int typeId, int flags, Motion motion) {
        if (motion != null && !motion.isDone && (self.jobInfo.jobId == 1 && motion.unitType.typeId == 218 || (AutoBot.isValidTarget(motion.unitType) || motion.unitType.typeId == typeId || this instanceof AutoPlayer2 && AutoPlayer2.phase == 4 && motion.unitType.category == 26) && (AutoBot.countEmptyInventorySlots() > 2 || motion.unitType.category == 19 || motion.unitType.isHidden && AutoBot.hasUnitAtLevel(motion.unitType.typeId))) && !isBlockedAt(flags, motion.x, motion.targetY) && !isNearRecentPlayer(motion.x, motion.targetY)) {
            return true;
        }

        return false;
    }

    protected void handleAction(int mode) {
        Player self = Player.getLocal();
        if (hasStunEffect()) {
            return;
        }
        if (hasSpecialEffect()) {
            return;
        }

        Player target = self.targetPlayer;
        if (target == null && waitingForSwitch) {
            waitingForSwitch = false;
            ServerPacketSender.getInstance().sendByteE(0);
        }
        if (self.targetPlayer == null) {
            if (mode == 1) {
                findBestTarget();
            } else if (mode == 0) {
                findNearestTarget(self);
            } else if (mode == 2 || mode == 3) {
                findLastTarget();
            }
            if (mode == 3 && self.targetPlayer == null) {
                performAction(-1, buildFlags(Player.shiftHeld, Player.ctrlHeld, Player.altHeld));
                return;
            }
        } else if (activeSkill != null) {
            setTarget(target);
            Cooldown skill;
            if (mode == 1)
                skill = Player.getLocal().activeCooldown;
            else
                skill = activeSkill;
            if (activeSkill.isRunning() && mode != 1)
            {
                if (self.jobInfo.jobId == 3) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 25 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                        Cooldown burst;
                        if ((burst = (Cooldown)self.skills.elementAt(i)) != null && burst.stage.skillId == 24 && System.currentTimeMillis() - burst.startTimeMs >= burst.durationMs) {
                            selectedPlayers.removeAllElements();
                            selectedPlayers.addElement(target);
                            skill = burst;
                            ServerPacketSender.getInstance().sendShortE(burst.stage.skillId);
                            ServerPacketSender.getInstance().sendItemAssignment(new SyncVector(), selectedPlayers, 2);
                            burst.startTimeMs = System.currentTimeMillis();
                            burst.flashing = true;
                            if (!AutoBot.autoGather) {
                                self.useAction(AbilityTable.actionCodes[burst.stage.skillId], 0);
                            }
                        }
                    }

                }
                if (self.jobInfo.jobId == 1) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 7 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                    }

                }
                if (self.jobInfo.jobId == 4) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 34 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                    }

                }
                if (self.jobInfo.jobId == 5) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillId == 43 && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                    }

                }
                if (self.jobInfo.jobId == 6) {
                    for (int i = 0; i < self.skills.size(); i++) {
                        Cooldown candidate;
                        if ((candidate = (Cooldown)self.skills.elementAt(i)) != null && candidate.stage.skillType == 2 && (candidate.stage.skillId < 67 || candidate.stage.skillId > 72) && System.currentTimeMillis() - candidate.startTimeMs >= candidate.durationMs - 300L) {
                            skill = candidate;
                            GameController.sleepMillis(500L);
                        }
                    }

                }
            }
            if (skill.stage.skillType == 2) {
                if (System.currentTimeMillis() - skill.startTimeMs >= skill.durationMs) {
                    ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                    ServerPacketSender.getInstance().sendSelectedItem();
                    skill.startTimeMs = System.currentTimeMillis();
                    skill.flashing = true;
                    GameController.sleepMillis(100L);
                    return;
                }
            } else {
                if ((skill.stage.skillType == 1 || skill.stage.skillType == 3) && (Math.abs(self.posX - target.posX) > skill.baseWidth || Math.abs(self.posY - target.posY) > skill.baseHeight)) {
                    if (mode != 1 && mode != 2 && mode != 3 && mode != -1) {
                        return;
                    }
                    if (System.currentTimeMillis() - lastAssistTime >= 300L) {
                        setTargetWithDelay(target, 25L);
                        lastAssistTime = System.currentTimeMillis();
                        return;
                    }
                }
                if (NameList.containsName(target.name) && (mode == 2 || mode == 3)) {
                    if (!AutoBot.chatEnabled) {
                        if (self.team != 3 && target.team != 3) {
                            ServerPacketSender.getInstance().sendByteE(3);
                            waitingForSwitch = true;
                        }
                    } else if (Player.getLocal().partyId != target.playerId || Player.getLocal().playerId != target.partyId) {
                        ServerPacketSender.getInstance().sendIntT(target.playerId);
                    }
                }
                int width = skill.baseWidth;
                int height = skill.baseHeight;
                selectedPlayers.removeAllElements();
                selectedBlocks.removeAllElements();
                selectedPlayers.addElement(target);
                for (int i = 0; i < AbilityTable.players.size() && selectedBlocks.size() + selectedPlayers.size() < skill.kind; i++) {
                    Player player;
                    if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !player.equals(target) && (player.team == 3 || self.team == 3 || player.team == 1 && self.team == 1 || self.partyId >= 0 && self.partyId == player.playerId || self.allyId >= 0 && self.allyId == player.playerId || player.partyId == self.playerId) && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name) && target.posX - width <= player.posX && player.posX <= target.posX + width && target.posY - height <= player.posY && player.posY <= target.posY + height)
                        selectedPlayers.addElement(player);
                }

                for (int i = 0; i < AbilityTable.combatants.size() && selectedBlocks.size() + selectedPlayers.size() < skill.kind; i++) {
                    Combatant block;
                    if ((block = (Combatant)AbilityTable.combatants.elementAt(i)).state != 0 && block.state != 1 && target.posX - 100 <= block.pixelX && block.pixelX <= target.posX + 100 && target.posY - 50 <= block.pixelY && block.pixelY <= target.posY + 50 && isAllowedMask(block.rank, 8))
                        selectedBlocks.addElement(block);
                }

                ServerPacketSender.getInstance().sendShortE(skill.stage.skillId);
                ServerPacketSender.getInstance().sendItemAssignment(selectedBlocks, selectedPlayers, 2);
            }
            if (System.currentTimeMillis() - skill.startTimeMs >= skill.durationMs) {
                skill.startTimeMs = System.currentTimeMillis();
                skill.flashing = true;
            }
            return;
        }
    }

    private static Player findBestTarget() {
        Player self = Player.getLocal();
        Player chosen = null;
        for (int i = 0; i < AbilityTable.players.size(); i++) {
            Player player;
            if ((player = (Player)AbilityTable.players.elementAt(i)).hp > 0 && player.actionState != 14 && player.actionState != 5 && player.actionState != 15 && !AutoBot.isSelfOrPartyMember(player.name) && !NameListMenu.containsItem(player.name))
                if (Settings2.isPvpMode())
                {
                    if (isValidPair(self, player))
                        chosen = player;
                } else {
                    chosen = player;
                }
        }

        self.targetPlayer = chosen;
        return chosen;
    }

}
