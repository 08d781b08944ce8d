package game.core;

/**
 * A character on the map: the local player (getLocal()) and the other players and NPCs the world
 * lists hold. The static fields further down are the bot's player-related settings.
 */
public class Player {

    /** The character class: jobId 0 has no class yet. */
    public static final class Job {
        public int jobId;
    }

    /** The quest the player is on and the step it has reached. */
    public static final class Quest {
        public int step;
        public int[] steps;
    }

    /** What an NPC is: the template id the server knows it by. */
    public static final class Template {
        public int templateId;
    }

    private static Player local;

    /** The player the menu or a command selected. */
    public static Player target;

    /** The quest/mission entries of the local player, looked up by kind. */
    public static SyncVector entries = new SyncVector();

    /** Part index and x/y offset per pose and body part, used to draw a character from its frames. */
    public static int[][][] anchorOffsets = new int[][][]{};

    // --- identity ---
    public int playerId;
    public String name;
    public int kind;
    public int gender;
    public int faction;
    public Job jobInfo = new Job();
    public Template template = new Template();

    // --- position and size on the map ---
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int halfWidth;
    public int halfHeight;

    // --- state and stats ---
    public int actionState;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int level;
    public long exp;
    public long xpGained;
    public long xpTotal;
    public int gold;
    public int coins;
    public int rank;
    public int stage;
    public int startTime;
    public int maxLevel;
    public int maxQuality;
    public int maxTier;
    public int maxLoad;
    public int carryLimit;
    public int bulkLimit;
    public int pendingAmount;
    public int healCount;
    public int unitCount;
    public int selectedSlot;
    public long lastPotionTime;
    public boolean busy;
    public boolean needsRefresh;
    public boolean effectsEnabled;
    public static int stamina;

    // --- pvp / party ---
    public int team;
    public int allyId;
    public int partyId;

    // --- items ---
    public Unit[] inventory;
    public Unit[] bag;
    public Unit[] equipment;
    public Unit[] equipped;

    // --- skills and effects ---
    public SyncVector skills = new SyncVector();
    public Cooldown activeCooldown;
    public SyncVector skillQueue = new SyncVector();
    public SyncVector effects = new SyncVector();
    public Combatant combatant;
    public Tooltip activeTooltip;

    // --- quest ---
    public Quest task;
    public int taskStage;

    // --- what the player is after ---
    public Combatant pickTarget;
    public Motion moveTarget;
    public Player targetPlayer;
    public Player followTarget;
    public Player targetNpc;
    public Combatant targetDrop;
    public Combatant targetMonster;
    public Player targetMob;
    public Player targetChar;
    public Player trackedTarget;
    public Player mainUnit;
    public Monster[] pendingMonsters;
    public Object pendingAction;

    // --- bot settings ---
    public static boolean autoEnabled;
    public static boolean autoFight;
    public static boolean autoLoot;
    public static boolean autoReturn;
    public static boolean autoHpEnabled;
    public static boolean autoManaEnabled;
    public static boolean autoResumeEnabled;
    public static boolean autoSellWhenFull;
    public static boolean autoTrade;
    public static boolean autoCraft;
    public static boolean autoCollect;
    public static boolean autoAssemble;
    public static boolean autoBuy;
    public static int autoBuyItemId;
    public static int assembleGrade;
    public static boolean advancedSkills;
    public static boolean bonusEnabled;
    public static boolean partyEnabled;
    public static boolean bundleFirstEnabled;
    public static boolean bundleSecondEnabled;
    public static boolean strictFilter;
    public static boolean useAltGradeCap;
    public static int gradeCap;
    public static int gradeCapAlt;
    public static boolean waitWhenBusy;
    public static boolean inCombat;
    public static boolean frozen;
    public static boolean pathArmed;
    public static boolean pauseOnStart;
    public static boolean resumeOnStart;
    public static boolean resumeFlag;
    public static boolean pendingRetarget;
    public static int healPercent;
    public static int manaPercent;
    public static int hpThresholdPercent;
    public static int manaThresholdPercent;
    public static int delaySetting;
    public static int rangeSetting;
    public static int levelSetting;
    public static int countSetting;
    public static int slotCount;
    public static int itemTypeCount;
    // pick-up filter
    public static boolean pickBasic;
    public static boolean pickRare;
    public static boolean pickNamed;
    public static boolean pickOther;
    public static boolean pickCategory16;
    // category 19 (the boss chests): no copy has a screen that sets it, and the bot counts such an item as one to pick
    // whatever the filter (AutoPlayer.hasNearbyTarget) and the boss route waits for it to be picked: on
    public static boolean pickCategory19 = true;
    public static boolean pickCategory26;
    public static int minTierBasic;
    public static int minTierCategory16;
    public static int minIdCategory26;
    // the three rank switches (rank 0, 1 and 2) the tasks pass to buildFlags; no copy has the
    // settings screen that sets them, so the tasks fight normal monsters (rank 0) and keep away
    // from elites and bosses (AutoPlayer.isBlockedAt)
    public static boolean shiftHeld = true;
    public static boolean ctrlHeld;
    public static boolean altHeld;
    public static boolean allowedZero = true;
    public static boolean allowedOne;
    public static boolean allowedTwo;
    public static boolean searchMode = true;
    public static boolean searchRange;
    public static boolean searchFlag;
    public static boolean homeX = true;
    public static boolean homeY;
    public static boolean homeZ;
    public static boolean cellX = true;
    public static boolean cellY;
    public static boolean cellZ;
    // saved by GameController.saveSettings
    public static boolean settingFlag1;
    public static boolean settingFlag2;
    public static boolean settingFlag3;
    public static boolean settingFlag4;
    public static boolean settingFlag5;
    public static boolean settingFlag6;
    public static boolean settingFlag7;
    public static boolean settingFlag8;
    public static boolean settingFlag9;
    public static boolean settingFlag10;
    public static boolean settingFlag11;
    public static boolean settingFlag12;
    public static boolean settingFlag13;
    public static boolean settingFlag14;
    public static boolean settingFlag15;
    public static boolean settingFlag16;
    public static boolean settingFlag17;
    public static boolean settingFlag18;
    public static boolean settingFlag19;
    public static boolean settingFlag20;
    public static boolean settingFlag21;
    public static boolean settingFlag22;
    public static boolean settingFlag23;
    public static boolean settingFlag24;
    public static boolean settingFlag25;
    public static boolean settingFlag26;
    public static boolean settingFlag27;
    public static boolean settingFlag28;
    public static boolean settingFlag29;
    public static boolean settingFlag30;
    public static int settingInt1;
    public static int settingInt2;
    public static int settingInt3;
    public static int settingInt4;
    public static int settingInt5;
    public static int settingInt6;
    public static int settingInt7;

    public static Player getLocal() {
        return local;
    }

    /** Makes the character the server described the local player (the message handler). */
    public static void setLocal(Player player) {
        local = player;
    }

    /** Forgets the local player, the selection and the entries (on a new game / logout). */
    public static void resetAll() {
        local = null;
        target = null;
        entries.removeAllElements();
    }

    /** Movement is not sent while there is no local player or it is dead. */
    public static boolean isMoveBlocked() {
        return local == null || local.isDead();
    }

    public static boolean isBusy() {
        return local != null && local.busy;
    }

    /** Walks the local player to (x, y): moves it there and sends the move; false when it cannot move. */
    public static boolean moveTo(int x, int y) {
        if (isMoveBlocked()) {
            return false;
        }
        local.posX = x;
        local.posY = y;
        ServerPacketSender.getInstance().sendPosition(x, y);
        return true;
    }

    /** True when the other player is in the local player's party or alliance. */
    public static boolean isFriend(Player other) {
        Player self = local;
        if (self == null || other == null) {
            return false;
        }
        return other.playerId == self.playerId
            || self.partyId >= 0 && self.partyId == other.playerId
            || self.allyId >= 0 && self.allyId == other.playerId
            || other.partyId >= 0 && other.partyId == self.playerId
            || self.partyId >= 0 && self.partyId == other.partyId;
    }

    /** How many items of the type the local player carries (the counts summed). */
    public static int countItem(int typeId) {
        int total = 0;
        Unit[] items;
        if (local == null || (items = local.inventory) == null) {
            return 0;
        }
        for (int i = 0; i < items.length; i++) {
            Unit unit = items[i];
            if (unit != null && unit.type != null && unit.type.typeId == typeId) {
                total += unit.count > 0 ? unit.count : 1;
            }
        }
        return total;
    }

    /** The first item of the type in the local player's inventory, or null. */
    public static Unit getItem(int typeId) {
        Unit[] items;
        if (local == null || (items = local.inventory) == null) {
            return null;
        }
        for (int i = 0; i < items.length; i++) {
            Unit unit = items[i];
            if (unit != null && unit.type != null && unit.type.typeId == typeId) {
                return unit;
            }
        }
        return null;
    }

    /** The entry of the kind, or null. */
    public static EntryData findEntry(int kind) {
        for (int i = 0; i < entries.size(); i++) {
            EntryData entry = (EntryData) entries.elementAt(i);
            if (entry != null && entry.kind == kind) {
                return entry;
            }
        }
        return null;
    }

    /** Asks for the tiles of the default character frame, so a fallback look can be drawn. */
    public static void loadDefaults() {
        SpriteFrame[] frames = AbilityTable.frames;
        if (frames == null || frames.length == 0 || frames[0] == null || frames[0].parts == null) {
            return;
        }
        TileEntry[] parts = frames[0].parts;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                ImageCache2.isTileReady(parts[i].tileIndex);
            }
        }
    }

    /** The frame for the look code when its tiles are loaded, else the default frame. */
    public static SpriteFrame loadSprite(byte code) {
        SpriteFrame[] frames = AbilityTable.frames;
        if (frames == null || frames.length == 0) {
            return null;
        }
        if (code >= 0 && code < frames.length && isFrameReady(frames[code])) {
            return frames[code];
        }
        return frames[0];
    }

    private static boolean isFrameReady(SpriteFrame frame) {
        if (frame == null || frame.parts == null) {
            return false;
        }
        for (int i = 0; i < frame.parts.length; i++) {
            if (frame.parts[i] == null || !ImageCache2.isTileReady(frame.parts[i].tileIndex)) {
                return false;
            }
        }
        return true;
    }

    /** Dead or in one of the lying states (5, 14). */
    public final boolean isDead() {
        return this.hp <= 0 || this.actionState == 14 || this.actionState == 5;
    }

    /** The inventory slot holding an item of the type, or -1. */
    public final int indexOfItem(int typeId) {
        if (this.inventory == null) {
            return -1;
        }
        for (int i = 0; i < this.inventory.length; i++) {
            Unit unit = this.inventory[i];
            if (unit != null && unit.type != null && unit.type.typeId == typeId) {
                return i;
            }
        }
        return -1;
    }

    /** The player's skill with the id, or null. */
    public final Cooldown findSkill(int skillId) {
        for (int i = 0; i < this.skills.size(); i++) {
            Cooldown skill = (Cooldown) this.skills.elementAt(i);
            if (skill != null && skill.stage != null && skill.stage.skillId == skillId) {
                return skill;
            }
        }
        return null;
    }

    /** The level index of the selected skill (0 without one). */
    public final int getLevelIndex() {
        return this.activeCooldown != null ? this.activeCooldown.stageIndex : 0;
    }

    /** True while an effect is on the player. */
    public final boolean hasBonus() {
        return this.effects != null && this.effects.size() > 0;
    }

    /** Presses and releases the key of an action on the game canvas, holding it holdMs. */
    public final void useAction(int keyCode, int holdMs) {
        GameCanvas canvas = GameCanvas.instance;
        if (canvas == null) {
            return;
        }
        canvas.keyPressed(keyCode);
        if (holdMs > 0) {
            GameController.sleepMillis(holdMs);
        }
        canvas.keyReleased(keyCode);
    }

    /** Uses the first item of the category the player carries (16: HP potions, 17: MP potions); false when there is none. */
    public final boolean triggerAction(int category) {
        for (int i = 0; this.inventory != null && i < this.inventory.length; i++) {
            Unit unit = this.inventory[i];
            if (unit != null && unit.type != null && unit.type.category == category) {
                ServerPacketSender.getInstance().sendByteO(unit.upgradeLevel);
                return true;
            }
        }
        return false;
    }

    /** A missile reached the player: the damage comes off the HP. */
    public final void onMissileHit(int damage, int kind, boolean fromPlayer, int weaponType) {
        this.hp -= damage;
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    /** Stops following the tracked mob or character. */
    public final void clearTarget() {
        this.targetMob = null;
        this.targetChar = null;
    }

    /** Halts the pending movement. */
    public final void refresh() {
        this.needsRefresh = false;
    }

    /** Drops the pending action. */
    public final void resetAction() {
        this.pendingAction = null;
    }

    /** Drops the current pick/attack selection. */
    public final void clearSelection() {
        this.pickTarget = null;
        this.moveTarget = null;
        this.targetPlayer = null;
    }

    /** Drops everything the player was doing. */
    public final void clearState() {
        this.clearSelection();
        this.resetAction();
        this.followTarget = null;
        this.targetNpc = null;
        this.targetDrop = null;
        this.targetMonster = null;
        this.trackedTarget = null;
        this.clearTarget();
        this.refresh();
    }
}
