package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Abstract base of the automated player tasks. Holds the shared target queues
 * and the routines for picking targets, moving to them and casting skills.
 */
public abstract class AutoBot
{

    public AutoBot partner;
    /**
     * The skill used for attacking, taken from the skill bar when the task starts.
     */
    public static CooldownSlot currentSkill;
    /**
     * The map id at the time the task was started.
     */
    public int level;
    /**
     * Targets collected for the next area attack.
     */
    public static SyncVector selectedObjects;
    /**
     * Players collected for the next area attack.
     */
    public static SyncVector selectedPlayers;
    private static String chatPrefix;
    /**
     * The channel that was last selected.
     */
    public int selectedId;
    /**
     * The x coordinate we stood at before the last walk to a target.
     */
    public int lastX;
    /**
     * The y coordinate we stood at before the last walk to a target.
     */
    public int lastY;
    /**
     * Targets reported to us that are kept in a queue.
     */
    public static SyncVector pendingTargets;
    private long lastCheckTime;
    private ByteArrayInputStream inputBuffer;
    private static String scanPrefix;
    private static String scanSuffix;
    private static long lastAttemptTime;
    private static String warningText;

    private static int lastMarkedId;

    private static final int MAX_RECENT = 16;

    private static int[] recentIds;
    private static long[] recentUntil;
    public boolean enabled;
    public boolean blocked;
    public static boolean hasPending;
    private static SyncVector candidateList;
    private static SyncVector nearbyPlayers;
    public int preferredMode;
    private static String alertText;
    private boolean waitingRetry;
    protected long lastActionTime = 0L;
    private long lastSwitchTime;
    private int prevX;
    public long lastTick;
    public long lastUpdateTime;
    private byte state;
    private DataInputStream dataInput;
    private static boolean cooldownActive;
    private static long cooldownStart;
    private int prevY;

    static
    {
        initStrings();
        selectedObjects = new SyncVector();
        selectedPlayers = new SyncVector();
        candidateList = new SyncVector();
        lastAttemptTime = 0;
        lastMarkedId = -1;
        recentIds = new int[MAX_RECENT];
        recentUntil = new long[MAX_RECENT];
        cooldownActive = false;
        cooldownStart = 0;
        pendingTargets = new SyncVector();
        nearbyPlayers = new SyncVector();
        hasPending = false;
    }

    public final void setInput(byte[] aByteArray8)
    {
        inputBuffer = new ByteArrayInputStream(aByteArray8);
        dataInput = new DataInputStream(inputBuffer);
    }

    private static String decodeText(byte[] encrypted)
    {
        int textLen = encrypted.length - 2;
        byte[] decoded = new byte[textLen];
        // decoding key
        byte[] mask = new byte[16];
        byte[] maskRef = mask;
        for (int k = 0; k < textLen; k++)
        {
            int v = (encrypted[k] & 0xFF)
                    ^ ((k * 13) & 0xFF)
                    ^ (maskRef[(k * 7 + 3) & 0x0F] & 0xFF);
            decoded[k] = (byte) ((v - (maskRef[k & 0x0F] & 0xFF)) & 0xFF);
        }
        int checksum = 0;
        for (int k = 0; k < textLen; k++)
        {
            checksum = (checksum * 31 + (decoded[k] & 0xFF)) & 0xFFFF;
        }
        int expected = ((encrypted[textLen] & 0xFF) << 8)
                | (encrypted[textLen + 1] & 0xFF);
        if (checksum != expected)
        {
            return "";
        }
        try
        {
            return new String(decoded, 0, textLen, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static void initStrings()
    {
        scanPrefix = decodeText(new byte[]{});
        scanSuffix = decodeText(new byte[]{});
        warningText = decodeText(new byte[]{});
        chatPrefix = decodeText(new byte[]{});
        alertText = decodeText(new byte[]{});
    }

    /**
     * Handles the message stored by setInput, according to the current state.
     */
    protected final void handleNetworkPacket()
    {
        try
        {
            switch (state)
            {
                case 60:
                case 61:
                    if (Avatar.current().activeSkill != null
                            && Avatar.current().teamId == dataInput.readInt()
                            && Avatar.current().energy > Avatar.current().activeSkill.stack)
                    {
                        Avatar.current().energy -= Avatar.current().activeSkill.stack;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    protected void k()
    {
    }

    static Avatar findPartyPlayer()
    {
        for (int i = 0; i < EffectTypes.players.size(); i++)
        {
            Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
            if (ci != null && !ci.isGhost() && (ci.role == 3 || Avatar.current().teamId == ci.partyId || ci.role == 1))
            {
                return ci;
            }
        }
        return null;
    }

    public static void queueTarget(Target target)
    {
        if (target.elite || target.kind != 0 && target.typeId != 3 && target.maxHp != target.getStats().level)
        {
            if (!target.elite && target.typeId == 0)
            {
                if (target.maxHp == target.getStats().level * 10)
                {
                    target.typeId = 1;
                }
                else if (target.maxHp == target.getStats().level * 100 || target.templateId == 89)
                {
                    target.typeId = 2;
                }
                else
                {
                    return;
                }
            }
            // add each target only once
            if (!pendingTargets.contains(target))
            {
                pendingTargets.addElement(target);
            }
        }
    }

    public static void removePending(Target target)
    {
        pendingTargets.removeElement(target);
    }

    public static void clearPending()
    {
        pendingTargets.removeAllElements();
    }

    public static void clearNearby()
    {
        nearbyPlayers.removeAllElements();
    }

    public static void resetTarget(Avatar aCharacterInfo0)
    {
        Avatar.current().partner = null;
        Avatar.current().clearTarget();
        Avatar.current().pendingSlot = null;
        Avatar.current();
        Avatar.targetChanged = true;
        Avatar.current().currentTarget = aCharacterInfo0;
    }

    protected static boolean hasStunEffect()
    {
        Avatar current = Avatar.current();
        if (current.hasEffects)
        {
            for (int i = 0; i < current.effects.size(); ++i)
            {
                SpawnInfo effect = (SpawnInfo) current.effects.elementAt(i);
                if (effect != null && effect.template.type == 10 && effect.template.subtype == 14)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasAbility(CardType card)
    {
        Avatar ci = Avatar.current();
        for (int i = 0; i < ci.effects.size(); i++)
        {
            SpawnInfo effect = (SpawnInfo) ci.effects.elementAt(i);
            if (effect == null)
            {
                continue;
            }
            if (effect.template.cost == card.baseCost)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isRecent(int kind, long now)
    {
        for (int k = 0; k < recentIds.length; ++k)
        {
            if (recentIds[k] == kind && now < recentUntil[k])
            {
                return true;
            }
        }
        return false;
    }

    public static void tryStrikeTarget(Target pos)
    {
        SyncVector targets = new SyncVector();
        if (pos == null)
        {
            return;
        }
        if (!Avatar.moveTo(pos.tileX, pos.tileY))
        {
            return;
        }
        Avatar.current().partner = pos;
        targets.addElement(Avatar.current().partner);
        CooldownSlot active = Avatar.current().activeSkill;
        if (System.currentTimeMillis() - active.startTime < active.durationMs)
        {
            return;
        }
        active.startTime = System.currentTimeMillis();
        Client.instance().sendAttack(targets, new SyncVector(), 1);
        active.flashing = true;
        Avatar current = Avatar.current();
        current.mana -= active.stack;
        if (current.mana < 0)
        {
            current.mana = 0;
        }
        if (!Logger2.debugMode)
        {
            current.useAbility(EffectTypes.skillIds[active.iconDef.code], 0);
        }
    }

    private static void recordRecent(int kind, long now, long duration)
    {
        int j = 0;
        for (int k = 0; k < recentIds.length; ++k)
        {
            if (recentIds[k] == kind || now >= recentUntil[k])
            {
                j = k;
                break;
            }
            if (recentUntil[k] < recentUntil[j])
            {
                j = k;
            }
        }
        recentIds[j] = kind;
        long until = now + duration;
        if (until > recentUntil[j])
        {
            recentUntil[j] = until;
        }
    }

    private static Avatar findClosestPlayer(Avatar current)
    {
        int centerX = current.posX;
        int centerY = current.posY;
        Avatar best = null;
        Avatar player = Avatar.current();
        int minX = centerX - player.getHalfWidth() - 10;
        int maxX = centerX + player.getHalfWidth() + 10;
        int minY = centerY - player.getHalfHeight() - (player.status.code == 0 || player.status.code == 1 || player.status.code == 3 || player.status.code == 5 ? 40 : 0);
        int maxY = centerY + player.getHalfHeight() + (player.status.code == 0 || player.status.code == 1 || player.status.code == 3 || player.status.code == 5 ? 40 : 0);
        int bestDist = -1;
        for (int i = 0; i < EffectTypes.players.size(); i++)
        {
            Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
            int dx = Math.abs(centerX - ci.posX);
            int dy = Math.abs(centerY - ci.posY);
            int dist = dx > dy ? dx : dy;
            if (ci == null || minX > ci.posX || ci.posX > maxX || minY > ci.posY || ci.posY > maxY)
            {
                continue;
            }
            if (isDead(ci))
            {
                continue;
            }
            if (!canAssist(player, ci))
            {
                continue;
            }
            if (Logger2.isKnownPlayer(ci.name))
            {
                continue;
            }
            if (AchievementManager.containsItem(ci.name))
            {
                continue;
            }
            if (bestDist != -1 && dist >= bestDist)
            {
                continue;
            }
            best = ci;
            bestDist = dist;
        }
        current.currentTarget = best;
        return best;
    }

    private static Avatar findNextTarget()
    {
        Avatar player = Avatar.current();
        for (int i = 0; i < EffectTypes.players.size(); i++)
        {
            Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
            if (ci == null)
            {
                continue;
            }
            if (isDead(ci))
            {
                continue;
            }
            if (ci == Avatar.current())
            {
                continue;
            }
            if (MapInfo.isBattleMode())
            {
                if (ci.isGhost())
                {
                    continue;
                }
                if (AchievementManager.containsItem(ci.name))
                {
                    continue;
                }
                if ((player.role == 4 && ci.role == 5)
                        || (player.role == 5 && ci.role == 4))
                {
                    if (hasMonsterNearby())
                    {
                        if (HistoryMenu.containsEntry(ci.name))
                        {
                            Avatar.current().currentTarget = ci;
                            return ci;
                        }
                    }
                    else
                    {
                        Avatar.current().currentTarget = ci;
                        return ci;
                    }
                }
                continue;
            }
            if (Logger2.isKnownPlayer(ci.name))
            {
                continue;
            }
            if (AchievementManager.containsItem(ci.name))
            {
                continue;
            }
            if (AutoConfig.speedIndex == 2)
            {
                if (!(ci.role == 3 || Avatar.current().teamId == ci.partyId || ci.role == 1))
                {
                    continue;
                }
                if (AutoConfig.vibrateIndex == 1)
                {
                    if (AutoConfig.soundIndex == 1)
                    {
                        if (!HistoryMenu.containsEntry(ci.name))
                        {
                            continue;
                        }
                        if (!isInRange(ci))
                        {
                            continue;
                        }
                        Avatar.current().currentTarget = ci;
                        return ci;
                    }
                    if (!HistoryMenu.containsEntry(ci.name))
                    {
                        continue;
                    }
                    Avatar.current().currentTarget = ci;
                    return ci;
                }
                else if (AutoConfig.soundIndex == 1)
                {
                    if (!isInRange(ci))
                    {
                        continue;
                    }
                    Avatar.current().currentTarget = ci;
                    return ci;
                }
                else
                {
                    Avatar.current().currentTarget = ci;
                    return ci;
                }
            }
            else if (AutoConfig.vibrateIndex == 1)
            {
                if (AutoConfig.soundIndex == 1)
                {
                    if (!HistoryMenu.containsEntry(ci.name))
                    {
                        continue;
                    }
                    if (!isInRange(ci))
                    {
                        continue;
                    }
                    Avatar.current().currentTarget = ci;
                    return ci;
                }
                if (!HistoryMenu.containsEntry(ci.name))
                {
                    continue;
                }
                Avatar.current().currentTarget = ci;
                return ci;
            }
            else if (AutoConfig.soundIndex == 1)
            {
                if (!isInRange(ci))
                {
                    continue;
                }
                Avatar.current().currentTarget = ci;
                return ci;
            }
            else
            {
                Avatar.current().currentTarget = ci;
                return ci;
            }
        }
        return null;
    }

    private static boolean canAssist(Avatar player, Avatar target)
    {
        return (target.classId != 14
                && target.classId != 5
                && target.classId != 15
                && (target.role == 3
                || player.role == 3
                || target.role == 1
                && player.role == 1
                || target.role == 5
                && player.role == 4
                || target.role == 4
                && player.role == 5
                || player.partyId >= 0
                && player.partyId == target.teamId
                || player.clanId >= 0
                && player.clanId == target.teamId
                || target.partyId >= 0
                && target.partyId == player.teamId));
    }

    private static boolean isInRange(Avatar target)
    {
        Avatar ci = Avatar.current();
        int centerX = ci.posX;
        int centerY = ci.posY;
        int minX = centerX - ci.getHalfWidth();
        int maxX = centerX + ci.getHalfWidth();
        int minY = centerY - ci.getHalfHeight();
        int maxY = centerY + ci.getHalfHeight();
        int dx = Math.abs(centerX - target.posX);
        int dy = Math.abs(centerY - target.posY);

        if (target != null)
        {
            if (minX <= target.posX && target.posX <= maxX
                    && minY <= target.posY && target.posY <= maxY)
            {
                return true;
            }
        }
        return false;
    }

    public final void setState(byte nextState)
    {
        state = nextState;
    }

    /**
     * Loads the configured skill bar, sends it and resets the task state.
     */
    public void sendSkillBar()
    {
        preferredMode = -1;
        selectedId = -1;
        partner = null;

        currentSkill = Avatar.current().activeSkill;

        CooldownSlot active = Avatar.current().activeSkill;
        boolean hasSkill = false;
        byte[] skillBar = new byte[5];
        for (int i = 0; i < SettingsForm8.offsets.length; i++)
        {
            int skillId = SettingsForm8.offsets[i];
            if (skillId == -1)
            {
                skillBar[i] = 0;
                continue;
            }
            CooldownSlot cooldown = Avatar.current().findSkill(skillId);
            if (cooldown == null)
            {
                if (i == 0)
                {
                    int attempts = 0;
                    while (attempts < 5 && cooldown == null)
                    {
                        BotController.sleepQuietly(300);
                        cooldown = Avatar.current().findSkill(skillId);
                        attempts++;
                    }
                    if (cooldown == null)
                    {
                        StringBuilder sb = new StringBuilder(scanPrefix);
                        sb.append(skillId);
                        sb.append(scanSuffix);
                        Logger2.showMessage(sb.toString());
                    }
                }
            }
            if (cooldown != null)
            {
                if (i == 0)
                {
                    currentSkill = cooldown;
                }
                skillBar[i] = (byte) skillId;
                hasSkill = true;
            }
            else
            {
                skillBar[i] = 0;
            }
        }
        if (hasSkill)
        {
            EffectTypes.getSession().setSkillBar(skillBar);

            if (currentSkill != null)
            {
                Client.instance().castSkill(currentSkill.iconDef.code);
            }
        }
        Logger2.queueIndex = -1;
        Logger2.queueOffset = 0;
        level = Avatar.current().mapId;
        lastTick = Avatar.current().worldTime;
        lastUpdateTime = System.currentTimeMillis();
        hasPending = false;
        enabled = false;

        boolean ag = Avatar.current().hasEffects;
        k();
    }

    @Override
    public abstract String toString();

    /**
     * Takes over the target of the party leader while the leader is alive.
     */
    protected void followLeader()
    {
        if (!enabled)
        {
            return;
        }
        if (this instanceof AttackTask)
        {
            return;
        }
        if (EffectTypes.partyMembers.size() == 0)
        {
            return;
        }
        Session leaderSession = (Session) EffectTypes.partyMembers.firstElement();
        Avatar current = Avatar.current();
        if (current.teamId == leaderSession.teamId)
        {
            return;
        }

        Avatar ci = leaderSession.avatar;
        if (ci == null || ci.hp <= 0)
        {
            return;
        }
        Target leaderTarget = ci.partner;
        if (leaderTarget == null || leaderTarget.health <= 0)
        {
            return;
        }
        if (leaderTarget.kind == 0)
        {
            return;
        }

        current.partner = leaderTarget;
    }

    /**
     * Builds the target type flags. Returns -1 while the task is blocked.
     *
     * @param hasItem
     * @param hasWanted
     * @param hasHiddenUnit
     * @return
     */
    public final int buildFlags(boolean hasItem, boolean hasWanted, boolean hasHiddenUnit)
    {
        if (blocked)
        {
            return -1;
        }
        int n = 0;
        if (hasItem)
        {
            n = 1;
        }
        if (hasWanted)
        {
            n |= 2;
        }
        if (hasHiddenUnit)
        {
            n |= 4;
        }
        return n;
    }

    /**
     * @param kind map id
     * @param s channel
     * @param x
     * @param y
     */
    public void handleClick(int kind, int s, int x, int y)
    {
        if (!(kind >= 139 && kind <= 148) && MapInfo.mapId >= 139 && MapInfo.mapId <= 148)
        {
            waitForMove();
            return;
        }
        if (MapInfo.mapId == kind)
        {
            if (MapInfo.stateId == s)
            {
                if (x > 0 && y > 0)
                {
                    if (this instanceof ResultScreen)
                    {
                        Avatar.moveTo(x, y);
                    }
                    else
                    {
                        Target aTargetClass31 = findTargetAt(x, y);
                        tryWalkTo(aTargetClass31);
                    }
                }
                return;
            }
            else if (s == -1)
            {
                if (Logger2.itemListEnabled)
                {
                    int[] ids = Logger2.itemIdList;
                    Logger2.queueOffset = 0;
                    selectedId = ids[0];
                    selectTarget(selectedId);
                    return;
                }
                cycleSkill(s);
                return;
            }
            else if (s >= 0)
            {
                selectTarget(s);
                return;
            }
            return;
        }
        else
        {
            if (!MapInfo.canTravel(kind))
            {
                if (MapInfo.isSafeMap(kind))
                {
                    BotController.sleepQuietly(100L);
                }
                return;
            }
            else
            {
                BotController.sleepQuietly(100L);
                return;
            }
        }
    }

    /**
     * Walks to the given target, using fixed standing spots on maps 35 and 37.
     */
    protected final void tryWalkTo(Target pos)
    {
        if (pos == null)
        {
            return;
        }
        int tX = pos.worldX;
        int tY = pos.worldY;
        Avatar self = Avatar.current();
        if (MapInfo.mapId == 35)
        {
            if (pos.worldX == 1428 && pos.worldY == 528)
            {
                tX = 1452;
                tY = 552;
            }
            else if (pos.worldX == 1284 && pos.worldY == 528)
            {
                tX = 1308;
                tY = 552;
            }
            else if (pos.worldX == 1836 && pos.worldY == 648)
            {
                tX = 1812;
                tY = 672;
            }
        }
        else if (MapInfo.mapId == 37)
        {
            if ((pos.worldX == 876 || pos.worldX == 900) && pos.worldY == 408)
            {
                tX = 900;
                tY = 432;
            }
            else if ((pos.worldX == 828 || pos.worldX == 852) && pos.worldY == 360)
            {
                tX = 852;
                tY = 384;
            }
            else if ((pos.worldX == 924 || pos.worldX == 876) && pos.worldY == 624)
            {
                tX = 924;
                tY = 648;
            }
            else if ((pos.worldX == 732 && pos.worldY == 600) || (pos.worldX == 756 && pos.worldY == 576))
            {
                tX = 756;
                tY = 600;
            }
        }
        if (Avatar.canStandAt(tX, MapInfo.fitY(tX, tY)))
        {
            prevX = lastX;
            prevY = lastY;
            lastX = self.posX;
            lastY = self.posY;
            self.partner = pos;
            BotController.sleepQuietly(10);
        }
        else
        {
            self.partner = null;
        }
    }

    public static void useHealingItems()
    {
        if (!hasAbility(ItemId.find((short) 275)) && Logger2.findUnitById(275) != null)
        {
            Client.instance().useItem(Logger2.findUnitById(275).itemKey);
            BotController.sleepQuietly(200L);
            hasAbility(ItemId.find((short) 275));
        }
        else if (!hasAbility(ItemId.find((short) 276)) && Logger2.findUnitById(276) != null)
        {
            Client.instance().useItem(Logger2.findUnitById(276).itemKey);
            BotController.sleepQuietly(200L);
            hasAbility(ItemId.find((short) 276));
        }
        else if (!hasAbility(ItemId.find((short) 277)) && Logger2.findUnitById(277) != null)
        {
            Client.instance().useItem(Logger2.findUnitById(277).itemKey);
            BotController.sleepQuietly(200L);
            hasAbility(ItemId.find((short) 277));
        }
        else if (!hasAbility(ItemId.find((short) 278)) && Logger2.findUnitById(278) != null)
        {
            Client.instance().useItem(Logger2.findUnitById(278).itemKey);
            BotController.sleepQuietly(200L);
            hasAbility(ItemId.find((short) 278));
        }
    }

    public void collectLoot(int look)
    {
        Avatar current = Avatar.current();
        if (hasSilenceEffect())
        {
            return;
        }
        if (Logger2.autoCollect)
        {
            aimAtNearest(current, look);
            return;
        }
        candidateList.removeAllElements();
        int flags = buildFlags(Avatar.hasItem, Avatar.hasWanted, Avatar.hasHiddenUnit);
        for (int i = 0; i < EffectTypes.slots.size(); i++)
        {
            Slot slot = (Slot) EffectTypes.slots.elementAt(i);
            if (!slot.finished && (current.status.code == 1 && slot.sourceType.id == 218
                    || (Logger2.shouldShowItem(slot.sourceType)
                    || slot.sourceType.id == look
                    || this instanceof AutoPlayer && AutoPlayer.currentMode == 4 && slot.sourceType.category == 26)
                    && (Logger2.countEmptySlots2() > 2
                    || slot.sourceType.category == 19
                    || slot.sourceType.unique && Logger2.hasUnitInZone(slot.sourceType.id)))
                    && !isNearProtected(flags, slot.endX, slot.endY)
                    && !isNearbyBlocked(slot.endX, slot.endY)
                    && (Logger2.maxRange < 0 || MathUtil.distance(current.posX, current.posY, slot.endX, slot.endY) < Logger2.maxRange))
            {
                candidateList.addElement(slot);
            }
        }
        if (candidateList.size() > 0)
        {
            int startX = current.posX;
            int startY = current.posY;
            Target startTarget = current.partner;
            int index = 0;
            nextSlot:
            while (index < candidateList.size())
            {
                Slot slot = (Slot) candidateList.elementAt(index);
                Avatar.moveTo(slot.endX, MapInfo.fitY(slot.endX, slot.endY));
                current.pendingSlot = slot;
                int attempts = 0;
                while (true)
                {
                    if (attempts < 4 && slot.state != 2 && !slot.finished)
                    {
                        Client.instance().useSlot(slot.kind);
                        Client.instance().useSlot(slot.kind);
                        if (!ThreadGate.hasSignal())
                        {
                            // retry while the spot is free and we are alive
                            if (!isNearbyBlocked(current.posX, current.posY) && current.hp > 0)
                            {
                                attempts++;
                                continue;
                            }
                            break;
                        }
                    }
                    slot.finished = true;
                    slot.finishedAt = System.currentTimeMillis();
                    index++;
                    continue nextSlot;
                }
                break;
            }
            Avatar.moveTo(startX, startY);
            current.partner = startTarget;
            return;
        }
    }

    protected static boolean hasSilenceEffect()
    {
        Avatar current = Avatar.current();
        if (current.hasEffects)
        {
            for (int i = 0; i < current.effects.size(); ++i)
            {
                SpawnInfo effect = (SpawnInfo) current.effects.elementAt(i);
                if (effect != null && effect.template.type == 12)
                {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void moveToward(Avatar target, long delay)
    {
        if (target != null)
        {
            Avatar current = Avatar.current();

            Avatar.moveTo(target.posX, MapInfo.fitY(target.posX, target.posY));
            current.currentTarget = target;
            BotController.sleepQuietly(delay);
            return;
        }
    }

    protected void selectTarget(int slotIndex)
    {
        if (MapInfo.stateId == slotIndex)
        {
            return;
        }
        int itemId = Logger2.findSlotIndex(37);
        if (itemId == -1)
        {
            itemId = Logger2.findSlotIndex(35);
        }
        Avatar ci = EffectTypes.findAvatar(13);
        if (ci == null || ci.classId == 15)
        {
            if (MapInfo.mapId == 99 || MapInfo.mapId == 103 || MapInfo.mapId == 134 || MapInfo.mapId == 135 || MapInfo.mapId == 136 || MapInfo.mapId == 137)
            {
                if (itemId < 0)
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }
        else if (itemId == -1 && (Math.abs(ci.posX - Avatar.current().posX) > 22 || Math.abs(ci.posY - Avatar.current().posY) > 22))
        {
            Avatar.moveTo(ci.posX, ci.posY);
            BotController.sleepQuietly(100);
        }
        Client client = Client.instance();
        client.switchChannel(slotIndex, itemId);
        MapInfo.waitMapChange(10 * 1000);
    }

    protected static boolean isCurrentBlocked()
    {
        return isDead(Avatar.current());
    }

    public static void flushQueue(boolean z)
    {
        resetQueue(z);
    }

    protected final void cycleSkill(int slotIndex)
    {
        if (enabled && Logger2.targetName != null && !Avatar.current().name.equals(Logger2.targetName))
        {
            return;
        }
        int itemId = Logger2.findSlotIndex(37);
        if (itemId == -1)
        {
            itemId = Logger2.findSlotIndex(35);
        }
        EffectTypes session = EffectTypes.getSession();
        Avatar ci = EffectTypes.findAvatar(13);
        if (ci == null || ci.classId == 15)
        {
            if (MapInfo.mapId == 99 || MapInfo.mapId == 103 || MapInfo.mapId == 134 || MapInfo.mapId == 135 || MapInfo.mapId == 136 || MapInfo.mapId == 137)
            {
                ;
            }
            else
            {
                selectedId = MapInfo.stateId;
                return;
            }
        }
        else if (itemId == -1 && (Math.abs(ci.posX - Avatar.current().posX) > 22 || Math.abs(ci.posY - Avatar.current().posY) > 22))
        {
            Avatar.moveTo(ci.posX, ci.posY);
            BotController.sleepQuietly(100L);
        }
        if (itemId != -1)
        {
            EffectTypes.getSession().refresh();
        }
        else
        {
            Client.instance().sendIdle();
        }
        for (int i = 0; i < 50; i++)
        {
            BotController.sleepQuietly(100);
            if (EffectTypes.getSession().slotOrder != null)
            {
                break;
            }
        }
        if (EffectTypes.getSession().slotOrder == null)
        {
            selectedId = MapInfo.stateId;
            return;
        }
        int k = -1;
        if (slotIndex < 0)
        {
            slotIndex = session.slotOrder.length - 1;
        }
        else if (slotIndex >= session.slotOrder.length)
        {
            slotIndex = 0;
        }
        if (this instanceof TargetTask)
        {
            k = ((slotIndex / 5) + 1) * 5 % session.slotOrder.length;
        }
        else
        {
            // pick the channel with the lowest load
            int lowest = -1;
            for (int i = (slotIndex + 1) % session.slotOrder.length;
                    i != slotIndex;
                    i = (i + 1) % session.slotOrder.length)
            {
                if (lowest == -1 || session.slotOrder[i] < lowest)
                {
                    k = i;
                    lowest = session.slotOrder[i];
                }
            }
        }
        Client client = Client.instance();
        client.switchChannel(k, itemId);
        MapInfo.waitMapChange(10 * 1000);
        selectedId = k;
        if (isLeaderNear())
        {
            StringBuilder sb = new StringBuilder(chatPrefix);
            sb.append(k);
            Client.instance().sendChat(sb.toString());
        }
    }

    /**
     * Shows the selected targets and players as a path effect.
     */
    public static void sendSelection(EntryTable level)
    {
        if (selectedObjects.size() > 0 || selectedPlayers.size() > 0)
        {
            PathFollower[] paths = new PathFollower[selectedObjects.size() + selectedPlayers.size()];
            for (int i = 0; i < selectedObjects.size(); i++)
            {
                paths[i] = new PathFollower();
                paths[i].path = EffectTypes.pathTable[level.count - 1];
                paths[i].sprite = (Target) selectedObjects.elementAt(i);
            }
            for (int i = 0; i < selectedPlayers.size(); i++)
            {
                paths[i + selectedObjects.size()] = new PathFollower();
                paths[i + selectedObjects.size()].path = EffectTypes.pathTable[level.count - 1];
                paths[i + selectedObjects.size()].owner = (Avatar) selectedPlayers.elementAt(i);
            }
            if (paths.length > 1)
            {
                GridCell point1 = new GridCell();
                if (paths[0].sprite != null)
                {
                    point1 = new GridCell(paths[0].sprite.tileX, paths[0].sprite.tileY);
                }
                else if (paths[0].owner != null)
                {
                    point1 = new GridCell(paths[0].owner.posX, paths[0].owner.posY);
                }
                SyncVector pts = new SyncVector();
                for (int i = 1; i < paths.length; i++)
                {
                    if (paths[i].sprite != null)
                    {
                        pts.addElement(new GridCell(paths[i].sprite.tileX, paths[i].sprite.tileY));
                    }
                    else if (paths[i].owner != null)
                    {
                        pts.addElement(new GridCell(paths[i].owner.posX, paths[i].owner.posY));
                    }
                    if (i > 5)
                    {
                        break;
                    }
                }
                LightningEffect.spawnEffect(pts, point1, true, Avatar.current().getBranchCount());
            }
            Avatar.current().paths = paths;
        }
    }

    protected static void resetQueue(boolean loggedIn)
    {
        Avatar current = Avatar.current();
        if (Logger2.dirty && current.reloadCount > 0)
        {
            pendingTargets.removeAllElements();
            hasPending = false;
            ThreadGate.ready = true;
            Client.instance().reloadMap();
            ThreadGate.ready = false;
            return;
        }

        if (loggedIn)
        {
            if (cooldownActive)
            {
                if (System.currentTimeMillis() - cooldownStart < 2000)
                {
                    return;
                }
                cooldownActive = false;
            }
            else if (Avatar.partyActive && EffectTypes.partyMembers.size() > 0)
            {
                for (int i = 0; i < EffectTypes.partyMembers.size(); i++)
                {
                    Session p = (Session) EffectTypes.partyMembers.elementAt(i);
                    if (p.teamId == current.teamId)
                    {
                        continue;
                    }
                    if (p.avatar == null || p.avatar.hp <= 0)
                    {
                        continue;
                    }
                    if (p.avatar.status.code == 6)
                    {
                        Logger2.showMessage(warningText);
                        cooldownStart = System.currentTimeMillis();
                        cooldownActive = true;
                        return;
                    }
                }
            }
        }

        pendingTargets.removeAllElements();
        hasPending = false;

        ThreadGate.ready = true;
        Client.instance().resetSession();
        MapInfo.clearRoute();
        ThreadGate.ready = false;
    }

    static boolean hasMonsterNearby()
    {
        for (int i = 0; i < EffectTypes.players.size(); i += 1)
        {
            Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
            if (HistoryMenu.containsEntry(ci.name))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isLeaderPresent()
    {
        if (EffectTypes.partyMembers.size() > 0)
        {
            Session p0 = (Session) EffectTypes.partyMembers.firstElement();
            if (p0.teamId == Avatar.current().teamId)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isLeaderNear()
    {
        if (enabled && EffectTypes.partyMembers.size() > 0)
        {
            Session p = (Session) EffectTypes.partyMembers.firstElement();
            if (p.teamId == Avatar.current().teamId)
            {
                return true;
            }
        }
        return false;
    }

    protected static Target findTargetAt(int tX, int tY)
    {
        Target best = null;
        Avatar player = Avatar.current();
        int minX = tX - player.getHalfWidth() - 10;
        int maxX = tX + player.getHalfWidth() + 10;
        int minY = tY - player.getHalfHeight() - ((player.status.code != 0 && player.status.code != 1 && player.status.code != 3 && player.status.code != 5) ? 0 : 40);
        int maxY = tY + player.getHalfHeight();
        if (maxY > tY + 30)
        {
            maxY = tY + 30;
        }
        int bestDist = -1;
        for (int i = 0; i < EffectTypes.targets.size(); i++)
        {
            Target current = (Target) EffectTypes.targets.elementAt(i);
            int dx = Math.abs(tX - current.tileX);
            int dy = Math.abs(tY - current.tileY);
            int dist = dx > dy ? dx : dy;
            if (minX > current.tileX || current.tileX > maxX || minY > current.tileY || current.tileY > maxY)
            {
                continue;
            }
            if (current.kind == 0 || current.kind == 1)
            {
                continue;
            }
            if (bestDist != -1 && dist >= bestDist)
            {
                continue;
            }
            best = current;
            bestDist = dist;
        }
        return best;
    }

    protected boolean hasPendingLoot()
    {
        Avatar player = Avatar.current();
        int maxRange = Logger2.autoCollect ? Logger2.sleepLimit : (Logger2.maxRange < 0 ? -1 : Logger2.maxRange);
        for (int i = 0; i < EffectTypes.slots.size(); i++)
        {
            Slot current = (Slot) EffectTypes.slots.elementAt(i);
            if (current.finished)
            {
                continue;
            }
            if (!(player.status.code == 1 && current.sourceType.id == 218
                    || current.sourceType.category == 19
                    || Logger2.shouldShowItem(current.sourceType)
                    && (Logger2.countEmptySlots2() > 2
                    || current.sourceType.unique && Logger2.hasUnitInZone(current.sourceType.id))))
            {
                continue;
            }
            if (maxRange >= 0 && MathUtil.distance(player.posX, player.posY, current.endX, current.endY) > maxRange)
            {
                continue;
            }
            if (isNearbyBlocked(current.endX, current.endY))
            {
                continue;
            }
            return true;
        }
        return false;
    }

    private boolean isNearbyBlocked(int x, int y)
    {
        if (!Avatar.isPvpArea)
        {
            return false;
        }
        for (int i = 0; i < nearbyPlayers.size(); i++)
        {
            Avatar current = (Avatar) nearbyPlayers.elementAt(i);
            if (isDead(current))
            {
                continue;
            }
            if (MathUtil.abs(x - current.posX) > 300 || MathUtil.abs(y - current.posY) > 300)
            {
                continue;
            }
            return true;
        }
        return false;
    }

    protected final void walkToNextSpot(int y, boolean canSwitchTarget)
    {
        int tX;
        int tY;
        Target target;
        if (Logger2.queueIndex < 0 || Logger2.queueIndex >= Logger2.queues[MapInfo.mapId].size())
        {
            Logger2.queueIndex = 0;
        }
        while (true)
        {
            tX = ((Integer) Logger2.queues[MapInfo.mapId].elementAt(Logger2.queueIndex)).intValue();
            tY = ((Integer) Logger2.queueGroups[MapInfo.mapId].elementAt(Logger2.queueIndex)).intValue();
            target = findTargetAt(tX, tY);
            if (!isNearProtected(y, tX, tY) && !isNearbyBlocked(tX, tY) && target != null && !isNearProtected(y, target.tileX, target.tileY))
            {
                break;
            }
            BotController.sleepQuietly(50);
            Logger2.queueIndex++;
            if (Logger2.queueIndex == Logger2.queues[MapInfo.mapId].size())
            {
                Logger2.queueIndex = 0;
                if (HopSettings.isMembersRequired() && canSwitchTarget)
                {
                    cycleTarget();
                }
            }
        }
        prevX = Avatar.current().posX;
        prevY = Avatar.current().posY;
        Avatar.moveTo(tX, tY);
        Avatar.current().partner = target;
        Client.instance().sendPath(target.pathId);
        BotController.sleepQuietly(50);
    }

    protected final void runAttackLoop(int targetLevel, int look)
    {

        Avatar current = Avatar.current();
        if (!hasSilenceEffect())
        {
            Avatar leader = enabled && EffectTypes.partyMembers.size() > 0 ? ((Session) EffectTypes.partyMembers.firstElement()).avatar : null;
            boolean canSwitchTarget = !enabled || Logger2.targetName == null || current.name.equals(Logger2.targetName);
            Target target = current.partner;
            if (Logger2.debugOn && Logger2.queues[MapInfo.mapId].size() > 0 && Logger2.queueIndex < 0)
            {
                walkToNextSpot(look, canSwitchTarget);
                return;
            }
            boolean handled = false;

            boolean s1 = isNearProtected(look, current.posX, current.posY);
            boolean s2 = isNearbyBlocked(current.posX, current.posY);
            boolean s3 = target != null && isNearProtected(look, target.tileX, target.tileY);
            if (s1 || s2 || s3)
            {
                Logger2.showMessage(alertText);
                if ((!(s1 || s3)) || !((this instanceof AutoPlayer) || (this instanceof Mage)))
                {
                    if (HopSettings.isMembersRequired() && canSwitchTarget)
                    {
                        cycleTarget();
                        return;
                    }
                }

                handled = true;
                target = null;
            }
            if (target == null || target.kind == 0 || target.health <= 0 || Filter.shouldAutoUse(target) || !isValidTarget(target, targetLevel) || !isAllowedFlags(target.typeId, look) || System.currentTimeMillis() - lastActionTime > 5000)
            {
                target = findBestTarget(current, targetLevel, look, leader, canSwitchTarget);
            }
            if (target == null && handled && prevX > 0 && prevY > 0)
            {
                Avatar.moveTo(prevX, prevY);
            }
            if (Avatar.partyActive && EffectTypes.partyMembers.size() > 0)
            {
                if (current.status.code == 6 && current.hp > 0)
                {
                    for (int i = 0; i < current.skills.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skills.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.kind == 4)
                        {
                            if (!cs.isCoolingDown())
                            {
                                // revive the first dead party member
                                for (int j = 0; j < EffectTypes.partyMembers.size(); j++)
                                {
                                    Session p = (Session) EffectTypes.partyMembers.elementAt(j);
                                    if (p.teamId == current.teamId)
                                    {
                                        continue;
                                    }
                                    if (p.avatar == null || p.avatar.hp > 0)
                                    {
                                        continue;
                                    }
                                    Avatar ci = p.avatar;
                                    if (Math.abs(current.posX - ci.posX) > 50 || Math.abs(current.posY - ci.posY) > 50)
                                    {
                                        Avatar.moveTo(ci.posX, ci.posY);
                                    }
                                    BotController.sleepQuietly(500L);
                                    Client.instance().sendInvite(p.teamId);
                                    cs.startTime = System.currentTimeMillis();
                                    cs.flashing = true;
                                    current.useAbility(EffectTypes.skillIds[cs.iconDef.code], 0);
                                    BotController.sleepQuietly(1000L);
                                    return;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if (Avatar.autoLoot && !this.blocked && (target == null || target.typeId == 0 && (look & 6) != 0))
            {
                boolean useFood = (look & 2) != 0;
                boolean useWine = (look & 4) != 0;
                for (int i = 0; i < pendingTargets.size(); i++)
                {
                    Target t = (Target) pendingTargets.elementAt(i);
                    if (t.health <= 0 || t.kind == 0 || t.kind == 1)
                    {
                        continue;
                    }
                    if (isNearProtected(look, t.tileX, t.tileY) || isNearbyBlocked(t.tileX, t.tileY))
                    {
                        continue;
                    }
                    if (!isValidTarget(t, targetLevel))
                    {
                        continue;
                    }
                    if (!(useFood && t.typeId == 1 || useWine && t.typeId == 2))
                    {
                        continue;
                    }
                    if (Filter.shouldAutoUse(t))
                    {
                        continue;
                    }
                    target = t;
                    tryWalkTo(t);
                    break;
                }
            }
            if (currentSkill != null)
            {
                CooldownSlot active = currentSkill;
                if (active.isCoolingDown())
                {
                    if (Logger2.hasUnitInZone(545) && Avatar.autoBuff)
                    {
                        for (int i = 0; i < current.skillBar.size(); i++)
                        {
                            CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                            if (cs == null)
                            {
                                continue;
                            }
                            if (cs.iconDef.code >= 67 && cs.iconDef.code <= 72)
                            {
                                if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                {
                                    active = cs;
                                    break;
                                }
                            }
                        }
                    }
                    if (Avatar.combatMode)
                    {
                        if (current.status.code == 6)
                        {
                            for (int i = 0; i < current.skillBar.size(); i++)
                            {
                                CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                                if (cs == null)
                                {
                                    continue;
                                }
                                if (cs.iconDef.kind == 2 && (cs.iconDef.code < 67 || cs.iconDef.code > 72))
                                {
                                    if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                    {
                                        active = cs;
                                        BotController.sleepQuietly(500L);
                                    }
                                }
                            }
                        }
                        if (current.status.code == 4)
                        {
                            for (int i = 0; i < current.skillBar.size(); i++)
                            {
                                CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                                if (cs == null)
                                {
                                    continue;
                                }
                                if (cs.iconDef.kind == 2 && cs.iconDef.kind != 31)
                                {
                                    if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                    {
                                        active = cs;
                                        BotController.sleepQuietly(500L);
                                    }
                                }
                            }
                        }
                        if (current.status.code == 3)
                        {
                            for (int i = 0; i < current.skillBar.size(); i++)
                            {
                                CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                                if (cs == null)
                                {
                                    continue;
                                }
                                if (cs.iconDef.code == 25)
                                {
                                    if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                    {
                                        active = cs;
                                        BotController.sleepQuietly(500L);
                                    }
                                }
                            }
                        }
                        if (current.status.code == 2)
                        {
                            for (int i = 0; i < current.skillBar.size(); i++)
                            {
                                CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                                if (cs == null)
                                {
                                    continue;
                                }
                                if (cs.iconDef.code == 13)
                                {
                                    if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                    {
                                        active = cs;
                                        BotController.sleepQuietly(500L);
                                    }
                                }
                            }
                        }
                        if (current.status.code == 1)
                        {
                            for (int i = 0; i < current.skillBar.size(); i++)
                            {
                                CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                                if (cs == null)
                                {
                                    continue;
                                }
                                if (cs.iconDef.code == 7 || cs.iconDef.code == 6)
                                {
                                    if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                    {
                                        active = cs;
                                        BotController.sleepQuietly(500L);
                                    }
                                }
                            }
                        }
                        if (current.status.code == 5)
                        {
                            for (int i = 0; i < current.skillBar.size(); i++)
                            {
                                CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                                if (cs == null)
                                {
                                    continue;
                                }
                                if (cs.iconDef.code == 42 || cs.iconDef.code == 43)
                                {
                                    if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                                    {
                                        active = cs;
                                        BotController.sleepQuietly(500L);
                                    }
                                }
                            }
                        }
                    }
                }
                if (System.currentTimeMillis() - active.startTime >= active.durationMs)
                {
                    if (active.iconDef.kind == 2)
                    {
                        Client.instance().castSkill(active.iconDef.code);
                        Client.instance().confirmUse();
                        active.startTime = System.currentTimeMillis();
                        active.flashing = true;
                        BotController.sleepQuietly(500L);
                        return;
                    }
                    if (target == null || target.health <= 0)
                    {
                        return;
                    }
                    if (!isValidTarget(target, targetLevel) || !isAllowedFlags(target.typeId, look))
                    {
                        return;
                    }

                    if ((active.iconDef.kind == 1 || active.iconDef.kind == 3) && (MathUtil.abs(current.posX - target.worldX) > active.baseLimitH + 30 || MathUtil.abs(current.posY - target.worldY) > active.baseLimitV + 30))
                    {
                        tryWalkTo(target);
                        return;
                    }
                    int skillLimitH = active.baseLimitH;
                    int skillLimitV = active.baseLimitV;
                    selectedObjects.removeAllElements();
                    selectedPlayers.removeAllElements();
                    selectedObjects.addElement(target);
                    for (int i = 0; i < EffectTypes.targets.size() && selectedObjects.size() + selectedPlayers.size() < active.tier; i++)
                    {
                        Target t = (Target) EffectTypes.targets.elementAt(i);
                        if (t.kind == 0 || t.kind == 1)
                        {
                            continue;
                        }
                        if (t.equals(target))
                        {
                            continue;
                        }
                        if (target.worldX - 100 <= t.worldX && t.worldX <= target.worldX + 100 && target.worldY - 50 <= t.worldY && t.worldY <= target.worldY + 50)
                        {
                            if (!isAllowedFlags(t.typeId, look))
                            {
                                continue;
                            }
                            if (!isValidTarget(t, targetLevel))
                            {
                                continue;
                            }
                            selectedObjects.addElement(t);
                        }
                    }
                    for (int i = 0; i < EffectTypes.players.size() && selectedObjects.size() + selectedPlayers.size() < active.tier; i++)
                    {
                        Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                        if (ci.hp <= 0)
                        {
                            continue;
                        }
                        if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                        {
                            continue;
                        }
                        if (!(ci.role == 3 || current.role == 3 || ci.role == 1 && current.role == 1 || current.partyId >= 0 && current.partyId == ci.teamId || current.clanId >= 0 && current.clanId == ci.teamId || ci.partyId == current.teamId))
                        {
                            continue;
                        }
                        if (Logger2.isKnownPlayer(ci.name))
                        {
                            continue;
                        }
                        if (target.tileX - skillLimitH > ci.posX || ci.posX > target.tileX + skillLimitH || target.tileY - skillLimitV > ci.posY || ci.posY > target.tileY + skillLimitV)
                        {
                            continue;
                        }
                        selectedPlayers.addElement(ci);
                    }

                    Client.instance().castSkill(active.iconDef.code);
                    Client.instance().sendAttack(selectedObjects, new SyncVector(), 1);
                    active.startTime = System.currentTimeMillis();
                    active.flashing = true;
                    int skillId = (int) active.iconDef.code;
                    if (!Logger2.debugMode)
                    {
                        if (Logger2.feedOn && Logger2.feedIndex > 0 && Logger2.feedIndex < EffectTypes.skillIds.length)
                        {
                            skillId = Logger2.feedIndex;
                        }
                        current.useAbility(EffectTypes.skillIds[skillId], 0);
                    }
                    lastActionTime = System.currentTimeMillis();
                }
            }
        }
    }

    private static boolean isAllowedFlags(int typeId, int filters)
    {
        return filters < 0 || typeId == 0 && (filters & 1) > 0 || typeId == 1 && (filters & 2) > 0 || typeId == 2 && (filters & 4) > 0 || typeId == 3 && (filters & 8) > 0;
    }

    private boolean isNearProtected(int filters, int tX, int tY)
    {
        if (filters >= 4)
        {
            return false;
        }
        for (int i = 0; i < pendingTargets.size(); i++)
        {
            Target t = (Target) pendingTargets.elementAt(i);
            if (t.typeId == 0 || t.health <= 0 || t.kind == 0)
            {
                pendingTargets.removeElement(t);
                i--;
                continue;
            }

            boolean forbidden = false;
            if (t.typeId == 3)
            {
                forbidden = false;
            }
            else if (t.elite && (filters & 6) != 6 || t.typeId == 1 && (filters & 2) == 0 || t.typeId == 2 && (filters & 4) == 0)
            {
                forbidden = true;
            }
            if (!forbidden)
            {
                continue;
            }
            if (MathUtil.abs(tX - t.worldX) > 200)
            {
                continue;
            }
            if (MathUtil.abs(tY - t.worldY) > 100)
            {
                continue;
            }
            return true;
        }
        return false;
    }

    protected abstract void t();

    public static boolean isDead(Avatar ci)
    {
        if (ci.hp > 0 && ci.classId != 14 && ci.classId != 5)
        {
            return false;
        }
        return true;
    }

    private boolean isValidTargetFor(Avatar current, int look, int targetLevel, Slot pos)
    {
        if (pos == null || pos.finished)
        {
            return false;
        }

        boolean lootable = (current.status.code == 1 && pos.sourceType.id == 218
                || (Logger2.shouldShowItem(pos.sourceType)
                || pos.sourceType.id == look
                || (this instanceof AutoPlayer)
                && AutoPlayer.currentMode == 4
                && pos.sourceType.category == 26)
                && (Logger2.countEmptySlots2() > 2
                || pos.sourceType.category == 19
                || pos.sourceType.unique
                && Logger2.hasUnitInZone(pos.sourceType.id)));
        if (!lootable)
        {
            return false;
        }
        if (isNearProtected(targetLevel, pos.endX, pos.endY))
        {
            return false;
        }
        if (isNearbyBlocked(pos.endX, pos.endY))
        {
            return false;
        }
        return true;
    }

    private void aimAtNearest(Avatar current, int look)
    {
        long now = System.currentTimeMillis();
        if (now - lastAttemptTime < Logger2.nextRefreshTime)
        {
            return;
        }
        int targetLevel = buildFlags(Avatar.hasItem, Avatar.hasWanted, Avatar.hasHiddenUnit);
        Slot best = null;
        int bestDist = Logger2.sleepLimit + 1;
        int count = EffectTypes.slots.size();
        for (int i = 0; i < count; ++i)
        {
            Slot ui = (Slot) EffectTypes.slots.elementAt(i);
            if (!isValidTargetFor(current, look, targetLevel, ui))
            {
                continue;
            }
            if (isRecent(ui.kind, now))
            {
                continue;
            }

            int dist = MathUtil.distance(current.posX, current.posY, ui.endX, ui.endY);
            if (dist <= Logger2.sleepLimit && dist < bestDist)
            {
                best = ui;
                bestDist = dist;
            }
        }
        if (best == null)
        {
            return;
        }
        lastMarkedId = best.kind;
        current.pendingSlot = best;
        Client.instance().useSlot(best.kind);
        lastAttemptTime = now;
        recordRecent(best.kind, now, 500L);
    }

    protected Target findBestTarget(Avatar current, int targetLevel, int look, Avatar leader, boolean canSwitchTarget)
    {
        if (Logger2.debugOn && Logger2.queues[MapInfo.mapId].size() > 0)
        {
            walkToNextSpot(look, canSwitchTarget);
            return findTargetAt(current.posX, current.posY);
        }
        AutoBot self = this;
        Avatar lead = leader;
        Target best = null;
        int bestTier = -1;
        int bestDist = -1;
        int bestKey = -1;
        SyncVector targets = EffectTypes.targets;
        for (int i = 0; i < targets.size(); i++)
        {
            Target t = (Target) targets.elementAt(i);
            if (t == null || t.health <= 0 || t.kind == 0 || t.kind == 1)
            {
                continue;
            }
            if (!isValidTarget(t, targetLevel))
            {
                continue;
            }
            if (!isAllowedFlags(t.typeId, look))
            {
                continue;
            }
            if (Filter.shouldAutoUse(t))
            {
                continue;
            }
            if (lead != null && lead.teamId != Avatar.current().teamId
                    && MathUtil.distance(t.worldX, t.worldY, lead.posX, lead.posY) > 1000)
            {
                continue;
            }
            if (self.isNearProtected(look, t.tileX, t.tileY))
            {
                continue;
            }
            if (self.isNearbyBlocked(t.tileX, t.tileY))
            {
                continue;
            }
            if (self.blocked)
            {
                if (self.preferredMode == 157
                        || self.preferredMode == 158
                        || self.preferredMode == 159)
                {
                    if (t.elite)
                    {
                        best = t;
                        break;
                    }
                    continue;
                }
                if (bestDist != -1
                        && t.typeId >= bestKey
                        && !(t.worldY < bestDist || t.worldY == bestDist && t.worldX < bestTier))
                {
                    continue;
                }
                bestKey = t.typeId;
                bestDist = t.worldY;
                bestTier = t.worldX;
                best = t;
                continue;
            }
            if (Logger2.selectedSlot2 != -1)
            {
                int dist0 = MathUtil.distance(Logger2.savedX, Logger2.savedY, t.worldX, t.worldY);
                if (dist0 > Logger2.selectedSlot2)
                {
                    continue;
                }
            }

            // number of targets grouped around this one
            int density = 0;
            SyncVector swarm = targets;
            Target ka = t;
            for (int j = 0; j < swarm.size(); j++)
            {
                Target kb = (Target) swarm.elementAt(j);
                if (kb == null || kb.health <= 0 || kb.kind == 0 || kb.kind == 1)
                {
                    continue;
                }
                if (!isValidTarget(ka, targetLevel))
                {
                    continue;
                }
                if (!isAllowedFlags(ka.typeId, look))
                {
                    continue;
                }
                if (Filter.shouldAutoUse(ka))
                {
                    continue;
                }
                if (MathUtil.abs(kb.tileX - ka.tileX) > 100)
                {
                    continue;
                }
                if (MathUtil.abs(kb.tileY - ka.tileY) > 50)
                {
                    continue;
                }
                ++density;
            }

            if (density > currentSkill.tier)
            {
                density = currentSkill.tier;
            }
            int key = ka.typeId << 4 | density & 0xF;
            int dist = lead != null && lead.teamId != Avatar.current().teamId
                    ? MathUtil.distance(lead.posX, lead.posY, t.worldX, t.worldY)
                    : MathUtil.distance(current.posX, current.posY, t.worldX, t.worldY);
            boolean better = key > bestKey || key == bestKey && dist < bestDist;
            if (!better)
            {
                continue;
            }
            bestKey = key;
            bestDist = dist;
            best = t;
        }
        if (best != null)
        {
            if (!MapInfo.isSafeMap(MapInfo.mapId))
            {
                tryWalkTo(best);
                return best;
            }
            if (!best.elite)
            {
                tryWalkTo(best);
                return best;
            }
            return null;
        }
        if (System.currentTimeMillis() - lastActionTime < 1000)
        {
            return null;
        }
        if (hasPendingLoot())
        {
            return null;
        }
        if (self.blocked)
        {
            int spawnIndex;
            if ((spawnIndex = MapInfo.findSpawnIndex(MapInfo.mapId)) >= 0)
            {
                self.preferredMode = spawnIndex;
            }
            self.lastY = -1;
            self.lastX = -1;
            return null;
        }
        if (canSwitchTarget && HopSettings.isMembersRequired())
        {
            cycleTarget();
            return null;
        }
        return null;
    }

    private static boolean isValidTarget(Target t, int look)
    {
        if (t.templateId == 202 && t.kind == 8)
        {
            return false;
        }
        if (t.templateId == 225)
        {
            return false;
        }
        if (Logger2.pvpEnabled && look == -1)
        {
            boolean has = false;
            for (int i = 0; i < Logger2.excludedIds.length; i++)
            {
                if (Logger2.excludedIds[i] > 0)
                {
                    has = true;
                    if (t.templateId == Logger2.excludedIds[i])
                    {
                        return true;
                    }
                }
            }
            if (!has)
            {
                return true;
            }
            return false;
        }
        if (look >= 0 && t.templateId != look)
        {
            return false;
        }
        return true;
    }

    private static Avatar findListedPlayer()
    {
        Avatar current = Avatar.current();
        Avatar found = null;
        for (int i = 0; i < EffectTypes.players.size(); i++)
        {
            Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
            if (ci.hp > 0 && ci.classId != 14 && ci.classId != 5 && ci.classId != 15 && !Logger2.isKnownPlayer(ci.name)
                    && !AchievementManager.containsItem(ci.name) && HistoryMenu.containsEntry(ci.name))
            {
                found = ci;
            }
        }
        current.currentTarget = found;
        return found;
    }

    private void cycleTarget()
    {
        if (HopSettings.isMembersOnly())
        {
            int[] worlds = HopSettings.getWorldIds();
            int selectedWorldIndex = HopSettings.getCurrentIndex();
            if (worlds != null && worlds.length != 0)
            {
                if (selectedWorldIndex < 0 || selectedWorldIndex >= worlds.length)
                {
                    selectedWorldIndex = 0;
                }
                if (MapInfo.stateId != worlds[selectedWorldIndex])
                {
                    selectedId = worlds[selectedWorldIndex];
                    selectTarget(selectedId);

                    if (isLeaderNear())
                    {
                        StringBuilder sb = new StringBuilder(chatPrefix);
                        sb.append(selectedId);
                        Client.instance().sendChat(sb.toString());
                    }
                    return;
                }
                selectedWorldIndex++;
                if (selectedWorldIndex >= worlds.length)
                {
                    selectedWorldIndex = 0;
                }
                HopSettings.setCurrentIndex(selectedWorldIndex);
                return;
            }
            cycleSkill(MapInfo.stateId);
            return;
        }
        cycleSkill(MapInfo.stateId);
    }

    public static void onMessage(String text)
    {
        if (Logger2.autoCollect && lastMarkedId >= 0)
        {
            long now = System.currentTimeMillis();
            recordRecent(lastMarkedId, now, 3000);
            lastMarkedId = -1;
        }
    }

    protected final void useSpecialSkillAlt()
    {
        if (MapInfo.mapId != 22)
        {
            handleClick(22, -2, -1, -1);
            return;
        }
        Avatar current = Avatar.current();
        if (current.pendingSkill != null)
        {
            EffectTypes.requestScreen(12, 3, 0);
            ThreadGate.waitFor(500);
            return;
        }
        for (int i = 0; i < current.skills.size(); i++)
        {
            CooldownSlot slot = (CooldownSlot) current.skills.elementAt(i);
            if (slot != null)
            {
                if (slot.isCoolingDown())
                {
                    continue;
                }
                if (slot.iconDef.code < 67 || slot.iconDef.code > 72)
                {
                    continue;
                }
                Client.instance().castSkill(slot.iconDef.code);
                Client.instance().confirmUse();
                ThreadGate.waitFor(500);
                break;
            }
        }

        BotController.sleepQuietly(200);
    }

    protected final void useSpecialSkill()
    {
        Avatar current = Avatar.current();
        if (current.coins >= AutoConfig.numericValue && AutoConfig.flagB
                && System.currentTimeMillis() - lastCheckTime >= 1500
                && Logger2.findUnitById(257) != null)
        {
            lastCheckTime = System.currentTimeMillis();
            Client.instance().useItem(Logger2.findUnitById(257).itemKey);
        }
        if (hasSilenceEffect() || hasStunEffect())
        {
            return;
        }
        Avatar target = current.currentTarget;
        selectedPlayers.removeAllElements();
        selectedObjects.removeAllElements();
        if (target == null)
        {
            if (Avatar.current().role == 3 && AutoConfig.speedIndex != 3)
            {
                Client.instance().setStance(0);
            }

            Avatar t = findNextTarget();
            if (t == null && AutoConfig.autoIndex == 0)
            {
                // no player target, attack monsters instead
                runAttackLoop(-1, buildFlags(Avatar.hasItem, Avatar.hasWanted, Avatar.hasHiddenUnit));
                return;
            }
            else
            {
                BotController.setPlayer(t);
                if (AutoConfig.soundIndex == 0)
                {
                    moveToward(t, 10);
                }
                return;
            }
        }
        else
        {
            if (AutoConfig.soundIndex == 1)
            {
                if (!isInRange(target))
                {
                    current.currentTarget = null;
                    return;
                }
            }
            if (AchievementManager.containsItem(target.name))
            {
                current.currentTarget = null;
                return;
            }
            if (AutoConfig.vibrateIndex == 1)
            {
                if (!HistoryMenu.containsEntry(target.name))
                {
                    current.currentTarget = null;
                    return;
                }
            }

            // follow the target around
            if (System.currentTimeMillis() - lastSwitchTime >= Logger2.timestamp && AutoConfig.soundIndex == 0)
            {
                moveToward(target, Logger2.moveDelay);
                lastSwitchTime = System.currentTimeMillis();
            }
        }

        CooldownSlot active;
        if (Avatar.combatMode)
        {
            active = currentSkill;
        }
        else
        {
            active = Avatar.current().activeSkill;
        }
        if (active == null)
        {
            return;
        }
        if (active.isCoolingDown())
        {
            if (Logger2.hasUnitInZone(545) && Avatar.autoBuff && Avatar.current().pendingSkill == null)
            {
                for (int i = 0; i < current.skillBar.size(); i++)
                {
                    CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                    if (cs == null)
                    {
                        continue;
                    }
                    if (cs.iconDef.code >= 67 && cs.iconDef.code <= 72)
                    {
                        if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                        {
                            active = cs;
                            BotController.sleepQuietly(500L);
                        }
                    }
                }
            }
            if (Avatar.combatMode)
            {
                if (current.status.code == 3)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.code == 24 && System.currentTimeMillis() - cs.startTime >= cs.durationMs)
                        {
                            selectedPlayers.removeAllElements();
                            selectedPlayers.addElement(target);
                            active = cs;
                            Client.instance().castSkill(cs.iconDef.code);
                            Client.instance().sendAttack(new SyncVector(), selectedPlayers, 2);
                            cs.startTime = System.currentTimeMillis();
                            cs.flashing = true;
                            if (!Logger2.debugMode)
                            {
                                current.useAbility(EffectTypes.skillIds[cs.iconDef.code], 0);
                            }
                        }
                    }
                }
                if (current.status.code == 6)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.kind == 2 && (cs.iconDef.code < 67 || cs.iconDef.code > 72))
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
                if (current.status.code == 4)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.kind == 2 && cs.iconDef.kind != 31)
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
                if (current.status.code == 3)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.code == 25)
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
                if (current.status.code == 2)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.code == 13)
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
                if (current.status.code == 1)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.code == 7)
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
                if (current.status.code == 5)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.code == 42 || cs.iconDef.code == 43)
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
            }
            else
            {
                if (current.status.code == 6)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs == null)
                        {
                            continue;
                        }
                        if (cs.iconDef.code == 51 || cs.iconDef.code == 52)
                        {
                            if (System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                            {
                                active = cs;
                                BotController.sleepQuietly(500L);
                            }
                        }
                    }
                }
            }
        }

        int skillRangeH = active.baseLimitH;
        int skillRangeV = active.baseLimitV;

        if (active.iconDef.kind == 2)
        {
            Client.instance().castSkill(active.iconDef.code);
            Client.instance().confirmUse();
            active.startTime = System.currentTimeMillis();
            active.flashing = true;
            int skillId = (int) active.iconDef.code;
            if (!Logger2.debugMode)
            {
                current.useAbility(EffectTypes.skillIds[skillId], 0);
            }
            BotController.sleepQuietly(500L);
            return;
        }

        if (!MapInfo.isBattleMode())
        {
            switch (AutoConfig.speedIndex)
            {
                case 0:
                    if (Avatar.current().partyId == target.teamId && Avatar.current().teamId == target.partyId)
                    {
                        if (Avatar.current().role != 3 || target.role != 3)
                        {
                            Client.instance().setStance(3);
                        }
                        break;
                    }
                    Client.instance().sendFollow(target.teamId);
                    break;
                case 1:
                    if (Avatar.current().role != 3 || target.role != 3)
                    {
                        Client.instance().setStance(3);
                    }
                    break;
                case 3:
                    if (Avatar.current().role != 3)
                    {
                        Client.instance().setStance(3);
                    }
                    break;
                default:
                    break;
            }
        }
        selectedPlayers.removeAllElements();
        selectedPlayers.addElement(target);
        if (AutoConfig.vibrateIndex == 1)
        {
            if (AutoConfig.soundIndex != 1)
            {
                for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
                {
                    Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                    if (ci.hp <= 0)
                    {
                        continue;
                    }
                    if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                    {
                        continue;
                    }
                    if (ci.equals(target))
                    {
                        continue;
                    }
                    if (!(ci.role == 3 || current.role == 3 || ci.role == 1 && current.role == 1 || current.partyId >= 0 && current.partyId == ci.teamId || current.clanId >= 0 && current.clanId == ci.teamId))
                    {
                        continue;
                    }
                    if (Logger2.isKnownPlayer(ci.name))
                    {
                        continue;
                    }
                    if (AchievementManager.containsItem(ci.name))
                    {
                        continue;
                    }
                    if (!HistoryMenu.containsEntry(ci.name))
                    {
                        continue;
                    }
                    selectedPlayers.addElement(ci);
                }
            }
            else
            {

                for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
                {
                    Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                    if (ci.hp <= 0)
                    {
                        continue;
                    }
                    if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                    {
                        continue;
                    }
                    if (ci.equals(current))
                    {
                        continue;
                    }
                    if (!(ci.role == 3 || current.role == 3 || ci.role == 1 && current.role == 1 || current.partyId >= 0 && current.partyId == ci.teamId || current.clanId >= 0 && current.clanId == ci.teamId))
                    {
                        continue;
                    }
                    if (Logger2.isKnownPlayer(ci.name))
                    {
                        continue;
                    }
                    if (AchievementManager.containsItem(ci.name))
                    {
                        continue;
                    }
                    if (!isInRange(ci))
                    {
                        continue;
                    }
                    if (!HistoryMenu.containsEntry(ci.name))
                    {
                        continue;
                    }
                    selectedPlayers.addElement(ci);
                }
                for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
                {
                    Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                    if (ci.hp <= 0)
                    {
                        continue;
                    }
                    if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                    {
                        continue;
                    }
                    if (ci.equals(target))
                    {
                        continue;
                    }
                    if (Logger2.isKnownPlayer(ci.name))
                    {
                        continue;
                    }
                    if (AchievementManager.containsItem(ci.name))
                    {
                        continue;
                    }
                    if (!isNear(ci, target))
                    {
                        continue;
                    }
                    selectedPlayers.addElement(ci);
                }
            }
        }
        else if (AutoConfig.soundIndex != 1)
        {
            for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
            {
                Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                if (ci.hp <= 0)
                {
                    continue;
                }
                if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                {
                    continue;
                }
                if (ci.equals(target))
                {
                    continue;
                }
                if (!(ci.role == 3 || current.role == 3 || ci.role == 1 && current.role == 1 || current.partyId >= 0 && current.partyId == ci.teamId || current.clanId >= 0 && current.clanId == ci.teamId))
                {
                    continue;
                }
                if (Logger2.isKnownPlayer(ci.name))
                {
                    continue;
                }
                if (AchievementManager.containsItem(ci.name))
                {
                    continue;
                }
                if (target.posX - skillRangeH > ci.posX || ci.posX > target.posX + skillRangeH)
                {
                    continue;
                }
                if (target.posY - skillRangeV > ci.posY || ci.posY > target.posY + skillRangeV)
                {
                    continue;
                }
                selectedPlayers.addElement(ci);
            }

            for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
            {
                Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                if (ci.hp <= 0)
                {
                    continue;
                }
                if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                {
                    continue;
                }
                if (ci.equals(target))
                {
                    continue;
                }
                if (Logger2.isKnownPlayer(ci.name))
                {
                    continue;
                }
                if (AchievementManager.containsItem(ci.name))
                {
                    continue;
                }
                if (!isNear(ci, target))
                {
                    continue;
                }
                selectedPlayers.addElement(ci);
            }
        }
        else
        {
            for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
            {
                Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                if (ci.hp <= 0)
                {
                    continue;
                }
                if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                {
                    continue;
                }
                if (ci.equals(current))
                {
                    continue;
                }
                if (!(ci.role == 3 || current.role == 3 || ci.role == 1 && current.role == 1 || current.partyId >= 0 && current.partyId == ci.teamId || current.clanId >= 0 && current.clanId == ci.teamId))
                {
                    continue;
                }
                if (Logger2.isKnownPlayer(ci.name))
                {
                    continue;
                }
                if (AchievementManager.containsItem(ci.name))
                {
                    continue;
                }
                if (!isInRange(ci))
                {
                    continue;
                }
                selectedPlayers.addElement(ci);
            }

            for (int i = 0; i < EffectTypes.players.size() && selectedPlayers.size() < active.tier; i++)
            {
                Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                if (ci.hp <= 0)
                {
                    continue;
                }
                if (ci.classId == 14 || ci.classId == 5 || ci.classId == 15)
                {
                    continue;
                }
                if (ci.equals(target))
                {
                    continue;
                }
                if (Logger2.isKnownPlayer(ci.name))
                {
                    continue;
                }
                if (AchievementManager.containsItem(ci.name))
                {
                    continue;
                }
                if (!isNear(ci, target))
                {
                    continue;
                }
                selectedPlayers.addElement(ci);
            }
        }
        if (selectedPlayers.size() > 0 && System.currentTimeMillis() - active.startTime >= active.durationMs)
        {
            Client.instance().castSkill(active.iconDef.code);
            Client.instance().sendAttack(new SyncVector(), selectedPlayers, 2);
            active.startTime = System.currentTimeMillis();
            active.flashing = true;
            int skillId = (int) active.iconDef.code;
            if (!Logger2.debugMode)
            {
                current.useAbility(EffectTypes.skillIds[skillId], 0);
            }
        }
    }

    private static boolean isNear(Avatar player, Avatar target)
    {
        if (Math.abs(player.posX - target.posX) > 50
                || Math.abs(player.posY - target.posY) > 50)
        {
            return false;
        }
        return true;
    }

    protected static void waitForMove()
    {
        Avatar current = Avatar.current();

        if (!Logger2.hasUnitInZone(37) && !Logger2.hasUnitInZone(35))
        {
            Avatar ci = EffectTypes.findAvatar(13);
            if (ci != null)
            {
                if (Math.abs(ci.posX - current.posX) <= 400
                        && Math.abs(ci.posY - current.posY) <= 400)
                {
                    Avatar.moveTo(ci.posX > 400 ? ci.posX - 400 : ci.posX + 400, ci.posY);
                }
            }

            Client.instance().sendIdle();
        }
        else
        {
            Avatar.moveTo(current.posX, MapInfo.safeY);
        }
        // wait up to five seconds while alive
        long now = System.currentTimeMillis();
        while (current.hp > 0 && System.currentTimeMillis() - now < 5000L)
        {
            BotController.sleepQuietly(100L);
        }
    }

    protected void attackPlayers(int mode)
    {
        Avatar current = Avatar.current();
        if (hasSilenceEffect() || hasStunEffect())
        {
            return;
        }
        Avatar target = current.currentTarget;
        if (target == null && waitingRetry)
        {
            waitingRetry = false;
            Client.instance().setStance(0);
        }
        if (current.currentTarget == null)
        {
            if (mode == 1)
            {
                findAttackablePlayer();
            }
            else if (mode == 0)
            {
                findClosestPlayer(current);
            }
            else if (mode == 2 || mode == 3)
            {
                findListedPlayer();
            }
            if (mode == 3 && current.currentTarget == null)
            {
                runAttackLoop(-1, buildFlags(Avatar.hasItem, Avatar.hasWanted, Avatar.hasHiddenUnit));
                return;
            }
        }
        else if (currentSkill != null)
        {
            resetTarget(target);
            CooldownSlot active;
            if (mode == 1)
            {
                active = Avatar.current().activeSkill;
            }
            else
            {
                active = currentSkill;
            }
            if (currentSkill.isCoolingDown() && mode != 1)
            {
                if (current.status.code == 3)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs != null && cs.iconDef.code == 25
                                && System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                        {
                            active = cs;
                            BotController.sleepQuietly(500L);
                        }
                        CooldownSlot cs2 = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs2 != null && cs2.iconDef.code == 24
                                && System.currentTimeMillis() - cs2.startTime >= cs2.durationMs)
                        {
                            selectedPlayers.removeAllElements();
                            selectedPlayers.addElement(target);
                            active = cs2;
                            Client.instance().castSkill(cs2.iconDef.code);
                            Client.instance().sendAttack(new SyncVector(), selectedPlayers, 2);
                            cs2.startTime = System.currentTimeMillis();
                            cs2.flashing = true;
                            if (!Logger2.debugMode)
                            {
                                current.useAbility(EffectTypes.skillIds[cs2.iconDef.code], 0);
                            }
                        }
                    }
                }
                if (current.status.code == 1)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs != null && cs.iconDef.code == 7
                                && System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                        {
                            active = cs;
                            BotController.sleepQuietly(500L);
                        }
                    }
                }
                if (current.status.code == 4)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs != null && cs.iconDef.code == 34
                                && System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                        {
                            active = cs;
                            BotController.sleepQuietly(500L);
                        }
                    }
                }
                if (current.status.code == 5)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs != null && cs.iconDef.code == 43
                                && System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                        {
                            active = cs;
                            BotController.sleepQuietly(500L);
                        }
                    }
                }
                if (current.status.code == 6)
                {
                    for (int i = 0; i < current.skillBar.size(); i++)
                    {
                        CooldownSlot cs = (CooldownSlot) current.skillBar.elementAt(i);
                        if (cs != null && cs.iconDef.kind == 2
                                && (cs.iconDef.code < 67 || cs.iconDef.code > 72)
                                && System.currentTimeMillis() - cs.startTime >= cs.durationMs - 300L)
                        {
                            active = cs;
                            BotController.sleepQuietly(500L);
                        }
                    }
                }
            }
            if (active.iconDef.kind == 2)
            {
                if (System.currentTimeMillis() - active.startTime >= active.durationMs)
                {
                    Client.instance().castSkill(active.iconDef.code);
                    Client.instance().confirmUse();
                    active.startTime = System.currentTimeMillis();
                    active.flashing = true;
                    BotController.sleepQuietly(100L);
                    return;
                }
            }
            else
            {
                if ((active.iconDef.kind == 1 || active.iconDef.kind == 3)
                        && (Math.abs(current.posX - target.posX) > active.baseLimitH || Math.abs(current.posY - target.posY) > active.baseLimitV))
                {
                    if (mode != 1 && mode != 2 && mode != 3 && mode != -1)
                    {
                        return;
                    }
                    if (System.currentTimeMillis() - lastSwitchTime >= 300L)
                    {
                        moveToward(target, 25L);
                        lastSwitchTime = System.currentTimeMillis();
                        return;
                    }
                }
                if (HistoryMenu.containsEntry(target.name) && (mode == 2 || mode == 3))
                {
                    if (!Logger2.followMode)
                    {
                        if (current.role != 3 && target.role != 3)
                        {
                            Client.instance().setStance(3);
                            waitingRetry = true;
                        }
                    }
                    else if (Avatar.current().partyId != target.teamId || Avatar.current().teamId != target.partyId)
                    {
                        Client.instance().sendFollow(target.teamId);
                    }
                }
                int skillLimitH = active.baseLimitH;
                int skillLimitV = active.baseLimitV;
                selectedPlayers.removeAllElements();
                selectedObjects.removeAllElements();
                selectedPlayers.addElement(target);
                for (int i = 0; i < EffectTypes.players.size() && selectedObjects.size() + selectedPlayers.size() < active.tier; i++)
                {
                    Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
                    if (ci.hp > 0 && ci.classId != 14 && ci.classId != 5 && ci.classId != 15
                            && !ci.equals(target)
                            && (ci.role == 3 || current.role == 3 || ci.role == 1 && current.role == 1
                            || current.partyId >= 0 && current.partyId == ci.teamId
                            || current.clanId >= 0 && current.clanId == ci.teamId
                            || ci.partyId == current.teamId)
                            && !Logger2.isKnownPlayer(ci.name) && !AchievementManager.containsItem(ci.name)
                            && target.posX - skillLimitH <= ci.posX && ci.posX <= target.posX + skillLimitH
                            && target.posY - skillLimitV <= ci.posY && ci.posY <= target.posY + skillLimitV)
                    {
                        selectedPlayers.addElement(ci);
                    }
                }
                for (int i = 0; i < EffectTypes.targets.size() && selectedObjects.size() + selectedPlayers.size() < active.tier; i++)
                {
                    Target t = (Target) EffectTypes.targets.elementAt(i);
                    if (t.kind != 0 && t.kind != 1
                            && target.posX - 100 <= t.worldX && t.worldX <= target.posX + 100
                            && target.posY - 50 <= t.worldY && t.worldY <= target.posY + 50
                            && isAllowedFlags(t.typeId, 8))
                    {
                        selectedObjects.addElement(t);
                    }
                }
                setState(active.iconDef.code);
                Client.instance().sendAttack(selectedObjects, selectedPlayers, 2);
            }
            if (System.currentTimeMillis() - active.startTime >= active.durationMs)
            {
                active.startTime = System.currentTimeMillis();
                active.flashing = true;
            }
        }
    }

    private static Avatar findAttackablePlayer()
    {
        Avatar current = Avatar.current();
        Avatar found = null;
        for (int i = 0; i < EffectTypes.players.size(); i++)
        {
            Avatar ci = (Avatar) EffectTypes.players.elementAt(i);
            if (ci.hp > 0 && ci.classId != 14 && ci.classId != 5 && ci.classId != 15 && !Logger2.isKnownPlayer(ci.name)
                    && !AchievementManager.containsItem(ci.name))
            {
                if (MapInfo.isBattleMode())
                {
                    if (canAssist(current, ci))
                    {
                        found = ci;
                    }
                }
                else
                {
                    found = ci;
                }
            }
        }
        current.currentTarget = found;
        return found;
    }
}
