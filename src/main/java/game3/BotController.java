package game3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class BotController {

    public long lastUpdateTime;
    public boolean enabled;
    public boolean paused;
    public int currentTarget;
    public int preferredTarget;
    private int returnX;
    private int returnY;
    public int lastX;
    public int lastY;
    private static int pendingHitId;
    private static int[] cooldownIds;
    private static long[] cooldownTimes;
    private static boolean solutionFound;
    private static long waitIntervalMs;
    private byte mode;
    private DataInputStream dataStream;
    private ByteArrayInputStream inputBuffer;
    protected long mtWait = 0L;
    private boolean pendingMove;
    public static Vector selectedSites;
    public static Vector candidateList;
    private static Vector collectCandidates;
    private static long lastScanTime;
    public static Cooldown activeAbility;
    private long lastHintTime;
    private long lastSpawnTime;
    public int savedState;
    public long savedTicks;
    public static Vector pendingTargets;
    private static Vector ignoredTargets;
    public static boolean targetsDirty;
    public BotController linkedBot;
    private static String missingSkillPrefix;
    private static String missingSkillSuffix;
    private static String allyWaitMessage;
    private static String channelChatPrefix;
    private static String threatMessage;

    protected static void refreshTargets(boolean flag) {
        Player player = Player.getLocal();
        if (AutoBot.musicEnabled && player.mp > 0) {
            pendingTargets.removeAllElements();
            targetsDirty = false;
            WaitLock.ready = true;
            PacketSender.getInstance().stopAction();
            WaitLock.ready = false;
            return;
        }
        if (flag) {
            if (solutionFound) {
                if (System.currentTimeMillis() - waitIntervalMs < 2000L) {
                    return;
                }
                solutionFound = false;
            } else if (Player.partyMode && GameState.partyMembers.size() > 0) {
                for (int i = 0; i < GameState.partyMembers.size(); i++) {
                    Ally member = (Ally)GameState.partyMembers.elementAt(i);
                    if (member.playerId != player.id && member.player != null && member.player.hp > 0
                            && member.player.heroClass.classId == 6) {
                        AutoBot.showMessage(allyWaitMessage);
                        waitIntervalMs = System.currentTimeMillis();
                        solutionFound = true;
                        return;
                    }
                }
            }
        }
        pendingTargets.removeAllElements();
        targetsDirty = false;
        WaitLock.ready = true;
        PacketSender.getInstance().stopAttack();
        GameConstants.resetCombat();
        WaitLock.ready = false;
    }

    static Player findAttackTarget() {
        for (int i = 0; i < GameState.players.size(); i++) {
            Player p;
            if ((p = (Player)GameState.players.elementAt(i)) == null) continue;
            if (p.isInvulnerable()) continue;
            if (p.pkMode == 3) return p;
            if (Player.getLocal().id == p.duelOpponentId) return p;
            if (p.pkMode == 1) return p;
        }
        return null;
    }

    public static void markCastTargets(CastInfo info) {
        if (selectedSites.size() > 0 || candidateList.size() > 0) {
            CastTarget[] targets = new CastTarget[selectedSites.size() + candidateList.size()];
            for (int i = 0; i < selectedSites.size(); i++) {
                targets[i] = new CastTarget();
                targets[i].effect = GameState.classEffects[info.classId - 1];
                targets[i].building = (Building)selectedSites.elementAt(i);
            }
            for (int i = 0; i < candidateList.size(); i++) {
                targets[i + selectedSites.size()] = new CastTarget();
                targets[i + selectedSites.size()].effect = GameState.classEffects[info.classId - 1];
                targets[i + selectedSites.size()].player = (Player)candidateList.elementAt(i);
            }
            if (targets.length > 1) {
                MapPoint origin = new MapPoint();
                if (targets[0].building != null) {
                    origin = new MapPoint(targets[0].building.hitX, targets[0].building.hitY);
                } else if (targets[0].player != null) {
                    origin = new MapPoint(targets[0].player.posX, targets[0].player.posY);
                }
                Vector points = new Vector();
                for (int i = 1; i < targets.length; i++) {
                    if (targets[i].building != null) {
                        points.addElement(new MapPoint(targets[i].building.hitX, targets[i].building.hitY));
                    } else if (targets[i].player != null) {
                        points.addElement(new MapPoint(targets[i].player.posX, targets[i].player.posY));
                    }
                    if (i > 5) {
                        break;
                    }
                }
                PathRenderer.drawLinks(points, origin, true, Player.getLocal().effectColor());
            }
            Player.getLocal().castTargets = targets;
        }
    }

    @Override
    public abstract String toString();

    public static void queueTarget(Building s) {
        if (s.isBoss || (s.kind != 0 && s.category != 3 && s.value != s.getInfo().baseValue)) {
            if (!s.isBoss && s.category == 0) {
                if (s.value == 10 * s.getInfo().baseValue) {
                    s.category = 1;
                } else if (s.value == 100 * s.getInfo().baseValue || s.typeId == 89) {
                    s.category = 2;
                } else return;
            }
            if (!pendingTargets.contains(s)) {
                pendingTargets.addElement(s);
            }
        }
    }

    public static void clearQueue() {
        pendingTargets.removeAllElements();
    }

    public static void clearIgnoredPlayers() {
        ignoredTargets.removeAllElements();
    }

    public static void refresh(boolean flag) {
        BotController.refreshTargets(flag);
    }

    public static boolean isOwnTurn() {
        if (GameState.partyMembers.size() > 0) {
            Ally member = (Ally)GameState.partyMembers.firstElement();
            if (member.playerId == Player.getLocal().id) {
                return true;
            }
        }
        return false;
    }

    public static void setTarget(Player player) {
        Player.getLocal().targetBuilding = null;
        Player.getLocal().stopMoving();
        Player.getLocal().pickupTarget = null;
        Player.forceRefresh = true;
        Player.getLocal().target = player;
    }

    public static void castOnBuilding(Building site) {
        Vector targets = new Vector();
        if (site != null && Player.moveTo(site.hitX, site.hitY)) {
            Player.getLocal().targetBuilding = site;
            targets.addElement(Player.getLocal().targetBuilding);
            Cooldown skill = Player.getLocal().defaultSkill;
            if (System.currentTimeMillis() - skill.startTime >= skill.durationMs) {
                skill.startTime = System.currentTimeMillis();
                PacketSender.getInstance().castSkill(targets, new Vector(), 1);
                skill.flashing = true;
                Player self = Player.getLocal();
                self.energy -= skill.cost;
                if (self.energy < 0) {
                    self.energy = 0;
                }
                if (!AutoBot.frozen) {
                    self.showAnimation(GameState.skillAnimations[skill.stage.skillId], 0);
                }
            }
        }
    }

    public final void setInputData(byte[] abyte0) {
        inputBuffer = new ByteArrayInputStream(abyte0);
        dataStream = new DataInputStream(inputBuffer);
    }

    public static void removeTarget(Building s) {
        pendingTargets.removeElement(s);
    }

    private static void initStrings() {
        missingSkillPrefix = BotController.unpackText(new byte[]{});
        missingSkillSuffix = BotController.unpackText(new byte[]{});
        allyWaitMessage = BotController.unpackText(new byte[]{});
        channelChatPrefix = BotController.unpackText(new byte[]{});
        threatMessage = BotController.unpackText(new byte[]{});
    }

    // Decodes an obfuscated string; the last two bytes carry a checksum of the decoded text.
    private static String unpackText(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] seed = new byte[16]; // placeholder key
        for (int j = 0; j < len; j++) {
            int idx1 = (seed[(j * 7 + 3) & 0xF] & 0xFF) ^ (j * 13 & 0xFF);
            out[j] = (byte)((((data[j] & 0xFF) ^ idx1) - (seed[j & 0xF] & 0xFF)) & 0xFF);
        }
        int hash = 0;
        for (int j = 0; j < len; j++) {
            hash = (hash * 31 + (out[j] & 0xFF)) & 0xFFFF;
        }
        if (hash != ((((int)data[len] & 0xFF) << 8) | ((int)data[len + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(out, 0, len, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    private static boolean isSameTeam(Player a, Player b) {
        if (b.status == 14) return false;
        if (b.status == 5) return false;
        if (b.status == 15) return false;
        if (b.pkMode == 3) return true;
        if (a.pkMode == 3) return true;
        if (b.pkMode == 1 && a.pkMode == 1) return true;
        if (b.pkMode == 5 && a.pkMode == 4) return true;
        if (b.pkMode == 4 && a.pkMode == 5) return true;
        if (a.duelOpponentId >= 0 && a.duelOpponentId == b.id) return true;
        if (a.challengerId >= 0 && a.challengerId == b.id) return true;
        if (b.duelOpponentId >= 0 && b.duelOpponentId == a.id) return true;
        return false;
    }

    private static boolean isWithinRange(Player a, Player b) {
        if (!(a.posX - b.posX > 50 || a.posX - b.posX < -50)) {
            if (!(a.posY - b.posY > 50 || a.posY - b.posY < -50)) return true;
        }
        return false;
    }

    private static boolean isNearby(Player target) {
        Player self = Player.getLocal();
        int leftBound = self.posX - self.viewHalfWidth();
        int rightBound = self.posX + self.viewHalfWidth();
        int topBound = self.posY - self.viewHalfHeight();
        int bottomBound = self.posY + self.viewHalfHeight();
        int dx = Math.abs(self.posX - target.posX);
        int dy = Math.abs(self.posY - target.posY);
        if (target != null && leftBound <= target.posX && target.posX <= rightBound && topBound <= target.posY && target.posY <= bottomBound)
            return true;
        return false;
    }

    public static boolean isDead(Player player) {
        if (player.hp <= 0 || player.status == 14 || player.status == 5) {
            return true;
        }
        return false;
    }

    static boolean hasDefenderBot() {
        for (int i = 0; i < GameState.players.size(); i++) {
            Player p = (Player)GameState.players.elementAt(i);
            if (IgnoreListMenu.containsEntry(p.name)) {
                return true;
            }
        }
        return false;
    }

    protected void runStrategy(int DefGame) {
        Player self = Player.getLocal();
        if (hasRecoveryEffect()) return;
        if (hasActiveEffect()) return;
        Player enemy = self.target;
        if (enemy == null && this.pendingMove) {
            this.pendingMove = false;
            PacketSender.getInstance().setPkMode(0);
        }
        if (self.target == null) {
            if (DefGame == 1) {
                BotController.findNearestEnemy();
            } else if (DefGame == 0) {
                BotController.findNearestPlayer(self);
            } else if (DefGame == 2 || DefGame == 3) {
                BotController.findLastEnemy();
            }
            if (DefGame == 3 && self.target == null) {
                this.handleCombat(-1, this.buildFlags(Player.allowType0, Player.allowType1, Player.allowType2));
                return;
            }
            return;
        } else {
            if (activeAbility == null) {
                return;
            }
            setTarget(enemy);
            Cooldown ability;
            if (DefGame == 1) ability = Player.getLocal().defaultSkill;
            else ability = activeAbility;
            if (activeAbility.isCoolingDown() && DefGame != 1) {
                if (self.heroClass.classId == 3) {
                    for (int j = 0; j < self.activeSkills.size(); j++) {
                        Cooldown ab;
                        if ((ab = (Cooldown)self.activeSkills.elementAt(j)) != null) {
                            if (ab.stage.skillId == 25 &&
                                    System.currentTimeMillis() - ab.startTime >= ab.durationMs - 300L) {
                                ability = ab;
                                GameUtil.sleepMillis(500L);
                            }
                            if (ab.stage.skillId == 24 &&
                                    System.currentTimeMillis() - ab.startTime >= ab.durationMs) {
                                candidateList.removeAllElements();
                                candidateList.addElement(enemy);
                                ability = ab;
                                PacketSender.getInstance().selectSkill(ab.stage.skillId);
                                PacketSender.getInstance().castSkill(new Vector(), candidateList, 2);
                                ab.startTime = System.currentTimeMillis();
                                ab.flashing = true;
                                if (!AutoBot.frozen) {
                                    self.showAnimation(GameState.skillAnimations[ab.stage.skillId], 0);
                                }
                            }
                        }
                    }
                }
                if (self.heroClass.classId == 1) {
                    for (int j = 0; j < self.activeSkills.size(); j++) {
                        Cooldown ab;
                        if ((ab = (Cooldown)self.activeSkills.elementAt(j)) != null && ab.stage.skillId == 7 &&
                                System.currentTimeMillis() - ab.startTime >= ab.durationMs - 300L) {
                            ability = ab;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                }
                if (self.heroClass.classId == 4) {
                    for (int j = 0; j < self.activeSkills.size(); j++) {
                        Cooldown ab;
                        if ((ab = (Cooldown)self.activeSkills.elementAt(j)) != null && ab.stage.skillId == 34 &&
                                System.currentTimeMillis() - ab.startTime >= ab.durationMs - 300L) {
                            ability = ab;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                }
                if (self.heroClass.classId == 5) {
                    for (int j = 0; j < self.activeSkills.size(); j++) {
                        Cooldown ab;
                        if ((ab = (Cooldown)self.activeSkills.elementAt(j)) != null &&
                                ab.stage.skillId == 43 &&
                                System.currentTimeMillis() - ab.startTime >= ab.durationMs - 300L) {
                            ability = ab;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                }
                if (self.heroClass.classId == 6) {
                    for (int j = 0; j < self.activeSkills.size(); j++) {
                        Cooldown ab;
                        if ((ab = (Cooldown)self.activeSkills.elementAt(j)) != null &&
                                ab.stage.targetType == 2 && (ab.stage.skillId < 67 || ab.stage.skillId > 72) &&
                                System.currentTimeMillis() - ab.startTime >= ab.durationMs - 300L) {
                            ability = ab;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                }
            }
            if (ability.stage.targetType == 2) {
                if (System.currentTimeMillis() - ability.startTime >= ability.durationMs) {
                    PacketSender.getInstance().selectSkill(ability.stage.skillId);
                    PacketSender.getInstance().castSelf();
                    ability.startTime = System.currentTimeMillis();
                    ability.flashing = true;
                    GameUtil.sleepMillis(100L);
                    return;
                }
            } else {
                if ((ability.stage.targetType == 1 || ability.stage.targetType == 3) &&
                        (Math.abs(self.posX - enemy.posX) > ability.baseWidth ||
                         Math.abs(self.posY - enemy.posY) > ability.baseHeight)) {
                    if (DefGame != 1 && DefGame != 2 && DefGame != 3 && DefGame != -1) {
                        return;
                    }
                    if (System.currentTimeMillis() - this.lastSpawnTime >= 300L) {
                        BotController.moveAndWait(enemy, 25L);
                        this.lastSpawnTime = System.currentTimeMillis();
                        return;
                    }
                }
                if (IgnoreListMenu.containsEntry(enemy.name) && (DefGame == 2 || DefGame == 3)) {
                    if (!AutoBot.challengeMode) {
                        if (self.pkMode != 3 && enemy.pkMode != 3) {
                            PacketSender.getInstance().setPkMode(3);
                            this.pendingMove = true;
                        }
                    } else if (Player.getLocal().duelOpponentId != enemy.id || Player.getLocal().id != enemy.duelOpponentId) {
                        PacketSender.getInstance().challenge(enemy.id);
                    }
                }
                final int width = ability.baseWidth;
                final int height = ability.baseHeight;
                candidateList.removeAllElements();
                selectedSites.removeAllElements();
                candidateList.addElement(enemy);
                for (int k = 0; k < GameState.players.size() && selectedSites.size() + candidateList.size() < ability.slot; k++) {
                    Player target;
                    if ((target = (Player)GameState.players.elementAt(k)).hp > 0 && target.status != 14 && target.status != 5 && target.status != 15 && !target.equals(enemy)) {
                        if (target.pkMode == 3 || self.pkMode == 3 || (target.pkMode == 1 && self.pkMode == 1) || (self.duelOpponentId >= 0 && self.duelOpponentId == target.id) || (self.challengerId >= 0 && self.challengerId == target.id) || target.duelOpponentId == self.id) {
                            if (AutoBot.isFriend(target.name)) continue;
                            if (WordListScreen2.containsEntry(target.name)) continue;
                            if (enemy.posX - width <= target.posX && target.posX <= enemy.posX + width &&
                                    enemy.posY - height <= target.posY && target.posY <= enemy.posY + height) {
                                candidateList.addElement(target);
                            }
                        }
                    }
                }
                for (int k = 0; k < GameState.buildings.size() && selectedSites.size() + candidateList.size() < ability.slot; k++) {
                    Building s2;
                    if ((s2 = (Building)GameState.buildings.elementAt(k)).kind != 0 && s2.kind != 1 && enemy.posX - 100 <= s2.tileX && s2.tileX <= enemy.posX + 100 && enemy.posY - 50 <= s2.tileY && s2.tileY <= enemy.posY + 50 && BotController.matchesFlags(s2.category, 8)) {
                        selectedSites.addElement(s2);
                    }
                }
                this.selectTarget(ability.stage.skillId);
                PacketSender.getInstance().castSkill(selectedSites, candidateList, 2);
            }
            if (System.currentTimeMillis() - ability.startTime >= ability.durationMs) {
                ability.startTime = System.currentTimeMillis();
                ability.flashing = true;
            }
        }
    }

    protected final void runAutomation() {
        Player self = Player.getLocal();
        if (self.level >= SettingsScreen.lives && SettingsScreen.flagOn && System.currentTimeMillis() - this.lastHintTime >= 1500L && AutoBot.findBotById(257) != null) {
            this.lastHintTime = System.currentTimeMillis();
            PacketSender.getInstance().useItem(AutoBot.findBotById(257).itemSlot);
        }
        if (BotController.hasRecoveryEffect()) return;
        if (BotController.hasActiveEffect()) return;
        Player enemy = self.target;
        candidateList.removeAllElements();
        selectedSites.removeAllElements();
        if (enemy == null) {
            if (Player.getLocal().pkMode == 3 && SettingsScreen.levelIndex != 3) {
                PacketSender.getInstance().setPkMode(0);
            }
            Player target;
            if ((target = BotController.findTargetAmong()) == null && SettingsScreen.controlIndex == 0) {
                this.handleCombat(-1, this.buildFlags(Player.allowType0, Player.allowType1, Player.allowType2));
                return;
            }
            GameUtil.switchPlayer(target);
            if (SettingsScreen.difficultyIndex == 0) {
                BotController.moveAndWait(target, 10L);
            }
            return;
        } else if (SettingsScreen.difficultyIndex == 1 && !BotController.isNearby(enemy)) {
            self.target = null;
            return;
        } else if (WordListScreen2.containsEntry(enemy.name)) {
            self.target = null;
            return;
        } else if (SettingsScreen.soundIndex == 1 && !IgnoreListMenu.containsEntry(enemy.name)) {
            self.target = null;
            return;
        }
        if (System.currentTimeMillis() - this.lastSpawnTime >= AutoBot.lastSyncTime && SettingsScreen.difficultyIndex == 0) {
            BotController.moveAndWait(enemy, AutoBot.refreshInterval);
            this.lastSpawnTime = System.currentTimeMillis();
        }
        Cooldown ability;
        if (Player.useAllSkills) {
            ability = activeAbility;
        } else {
            ability = Player.getLocal().defaultSkill;
        }
        if (ability != null) {
            if (ability.isCoolingDown()) {
                if (AutoBot.hasUnitOnRow(545) && Player.useBuffs && Player.getLocal().heldItem == null) {
                    for (int i2 = 0; i2 < self.activeSkills.size(); i2++) {
                        Cooldown buff;
                        if ((buff = (Cooldown)self.activeSkills.elementAt(i2)) == null || buff.stage.skillId < 67 || buff.stage.skillId > 72 || System.currentTimeMillis() - buff.startTime < buff.durationMs - 300L) continue;
                        ability = buff;
                        GameUtil.sleepMillis(500L);
                    }
                }
                if (Player.useAllSkills) {
                    if (self.heroClass.classId == 3) {
                        for (int i2 = 0; i2 < self.activeSkills.size(); i2++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(i2)) != null && skill.stage.skillId == 24 && System.currentTimeMillis() - skill.startTime >= skill.durationMs) {
                                candidateList.removeAllElements();
                                candidateList.addElement(enemy);
                                ability = skill;
                                PacketSender.getInstance().selectSkill(skill.stage.skillId);
                                PacketSender.getInstance().castSkill(new Vector(), candidateList, 2);
                                skill.startTime = System.currentTimeMillis();
                                skill.flashing = true;
                                if (AutoBot.frozen) continue;
                                self.showAnimation(GameState.skillAnimations[skill.stage.skillId], 0);
                            }
                        }
                    }
                    if (self.heroClass.classId == 6) {
                        for (int j2 = 0; j2 < self.activeSkills.size(); j2++) {
                            Cooldown cd;
                            if ((cd = (Cooldown)self.activeSkills.elementAt(j2)) == null || cd.stage.targetType != 2 || cd.stage.skillId >= 67 && cd.stage.skillId <= 72 || System.currentTimeMillis() - cd.startTime < cd.durationMs - 300L) continue;
                            ability = cd;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 4) {
                        for (int m = 0; m < self.activeSkills.size(); m++) {
                            Cooldown e;
                            if ((e = (Cooldown) self.activeSkills.elementAt(m)) == null || e.stage.targetType != 2 || e.stage.targetType == 31 || System.currentTimeMillis() - e.startTime < e.durationMs - 300L) continue;
                            ability = e;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 3) {
                        for (int i2 = 0; i2 < self.activeSkills.size(); i2++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(i2)) == null || skill.stage.skillId != 25 || System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 2) {
                        for (int n = 0; n < self.activeSkills.size(); n++) {
                            Cooldown newab;
                            if ((newab = (Cooldown)self.activeSkills.elementAt(n)) == null || newab.stage.skillId != 13 || System.currentTimeMillis() - newab.startTime < newab.durationMs - 300L) continue;
                            ability = newab;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 1) {
                        for (int m = 0; m < self.activeSkills.size(); m++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(m)) == null || skill.stage.skillId != 7 || System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 5) {
                        for (int b = 0; b < self.activeSkills.size(); b++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(b)) == null || skill.stage.skillId != 42 && skill.stage.skillId != 43 || System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                } else if (self.heroClass.classId == 6) {
                    for (int j2 = 0; j2 < self.activeSkills.size(); j2++) {
                        Cooldown cd;
                        if ((cd = (Cooldown)self.activeSkills.elementAt(j2)) == null || cd.stage.skillId != 51 && cd.stage.skillId != 52 || System.currentTimeMillis() - cd.startTime < cd.durationMs - 300L) continue;
                        ability = cd;
                        GameUtil.sleepMillis(500L);
                    }
                }
            }
            int width = ability.baseWidth;
            int height = ability.baseHeight;
            if (ability.stage.targetType == 2) {
                PacketSender.getInstance().selectSkill(ability.stage.skillId);
                PacketSender.getInstance().castSelf();
                ability.startTime = System.currentTimeMillis();
                ability.flashing = true;
                if (!AutoBot.frozen) {
                    self.showAnimation(GameState.skillAnimations[ability.stage.skillId], 0);
                }
                GameUtil.sleepMillis(500L);
                return;
            }
            if (!GameConstants.isTeamBattle()) {
                switch (SettingsScreen.levelIndex) {
                    case 0: {
                        if (Player.getLocal().duelOpponentId != enemy.id || Player.getLocal().id != enemy.duelOpponentId) {
                            PacketSender.getInstance().challenge(enemy.id);
                            break;
                        }
                        // already dueling: fall through to the pk mode check
                    }
                    case 1: {
                        if (Player.getLocal().pkMode != 3 || enemy.pkMode != 3) {
                            PacketSender.getInstance().setPkMode(3);
                        }
                        break;
                    }
                    case 3: {
                        if (Player.getLocal().pkMode != 3) {
                            PacketSender.getInstance().setPkMode(3);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            candidateList.removeAllElements();
            candidateList.addElement(enemy);
            if (SettingsScreen.soundIndex == 1) {
                if (SettingsScreen.difficultyIndex != 1) {
                    for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                        Player target;
                        if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(enemy) || target.pkMode != 3 && self.pkMode != 3 && (target.pkMode != 1 || self.pkMode != 1) && (self.duelOpponentId < 0 || self.duelOpponentId != target.id) && (self.challengerId < 0 || self.challengerId != target.id) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || !IgnoreListMenu.containsEntry(target.name)) continue;
                        candidateList.addElement(target);
                    }
                } else {
                    for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                        Player target;
                        if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(self) || target.pkMode != 3 && self.pkMode != 3 && (target.pkMode != 1 || self.pkMode != 1) && (self.duelOpponentId < 0 || self.duelOpponentId != target.id) && (self.challengerId < 0 || self.challengerId != target.id) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || !BotController.isNearby(target) || !IgnoreListMenu.containsEntry(target.name)) continue;
                        candidateList.addElement(target);
                    }
                    for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                        Player target;
                        if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(enemy) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || !BotController.isWithinRange(target, enemy)) continue;
                        candidateList.addElement(target);
                    }
                }
            } else if (SettingsScreen.difficultyIndex != 1) {
                for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                    Player target;
                    if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(enemy) || target.pkMode != 3 && self.pkMode != 3 && (target.pkMode != 1 || self.pkMode != 1) && (self.duelOpponentId < 0 || self.duelOpponentId != target.id) && (self.challengerId < 0 || self.challengerId != target.id) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || enemy.posX - width > target.posX || target.posX > enemy.posX + width || enemy.posY - height > target.posY || target.posY > enemy.posY + height) continue;
                    candidateList.addElement(target);
                }
                for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                    Player target;
                    if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(enemy) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || !BotController.isWithinRange(target, enemy)) continue;
                    candidateList.addElement(target);
                }
            } else {
                for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                    Player target;
                    if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(self) || target.pkMode != 3 && self.pkMode != 3 && (target.pkMode != 1 || self.pkMode != 1) && (self.duelOpponentId < 0 || self.duelOpponentId != target.id) && (self.challengerId < 0 || self.challengerId != target.id) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || !BotController.isNearby(target)) continue;
                    candidateList.addElement(target);
                }
                for (int p1 = 0; p1 < GameState.players.size() && candidateList.size() < ability.slot; p1++) {
                    Player target;
                    if ((target = (Player)GameState.players.elementAt(p1)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.equals(enemy) || AutoBot.isFriend(target.name) || WordListScreen2.containsEntry(target.name) || !BotController.isWithinRange(target, enemy)) continue;
                    candidateList.addElement(target);
                }
            }
            if (candidateList.size() > 0 && System.currentTimeMillis() - ability.startTime >= ability.durationMs) {
                PacketSender.getInstance().selectSkill(ability.stage.skillId);
                PacketSender.getInstance().castSkill(new Vector(), candidateList, 2);
                ability.startTime = System.currentTimeMillis();
                ability.flashing = true;
                if (!AutoBot.frozen) {
                    self.showAnimation(GameState.skillAnimations[ability.stage.skillId], 0);
                }
            }
        }
    }

    protected static boolean hasActiveEffect() {
        Player self = Player.getLocal();
        if (self.effectsActive) {
            for (int i = 0; i < self.effects.size(); i++) {
                Effect at;
                if ((at = (Effect)self.effects.elementAt(i)) == null || at.sheet.category != 10 || at.sheet.variant != 14) continue;
                return true;
            }
        }
        return false;
    }

    protected static boolean hasRecoveryEffect() {
        Player self = Player.getLocal();
        if (self.effectsActive) {
            for (int i = 0; i < self.effects.size(); i++) {
                Effect at;
                if ((at = (Effect)self.effects.elementAt(i)) == null || at.sheet.category != 12) continue;
                return true;
            }
        }
        return false;
    }

    private static boolean hasEffectOf(CardDef card) {
        Player self = Player.getLocal();
        for (int i = 0; i < self.effects.size(); i++) {
            Effect at;
            if ((at = (Effect)self.effects.elementAt(i)) == null || at.sheet.sourceId != card.cost) continue;
            return true;
        }
        return false;
    }

    protected static boolean isLocalDead() {
        return BotController.isDead(Player.getLocal());
    }

    public static void useAvailableItem() {
        if (!BotController.hasEffectOf(ItemId.get((short)275)) && AutoBot.findBotById(275) != null) {
            PacketSender.getInstance().useItem(AutoBot.findBotById(275).itemSlot);
            GameUtil.sleepMillis(200L);
            BotController.hasEffectOf(ItemId.get((short)275));
        } else if (!BotController.hasEffectOf(ItemId.get((short)276)) && AutoBot.findBotById(276) != null) {
            PacketSender.getInstance().useItem(AutoBot.findBotById(276).itemSlot);
            GameUtil.sleepMillis(200L);
            BotController.hasEffectOf(ItemId.get((short)276));
        } else if (!BotController.hasEffectOf(ItemId.get((short)277)) && AutoBot.findBotById(277) != null) {
            PacketSender.getInstance().useItem(AutoBot.findBotById(277).itemSlot);
            GameUtil.sleepMillis(200L);
            BotController.hasEffectOf(ItemId.get((short)277));
        } else if (!BotController.hasEffectOf(ItemId.get((short)278)) && AutoBot.findBotById(278) != null) {
            PacketSender.getInstance().useItem(AutoBot.findBotById(278).itemSlot);
            GameUtil.sleepMillis(200L);
            BotController.hasEffectOf(ItemId.get((short)278));
        }
    }

    public final void setMode(byte n) {
        this.mode = n;
    }

    protected final void handleMessage() {
        try {
            switch (this.mode) {
                case 60:
                case 61:
                    if (Player.getLocal().defaultSkill != null && Player.getLocal().id == this.dataStream.readInt()
                            && Player.getLocal().reserveEnergy > Player.getLocal().defaultSkill.cost) {
                        Player.getLocal().reserveEnergy -= Player.getLocal().defaultSkill.cost;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // malformed message: ignored
        }
    }

    public final int buildFlags(boolean aK, boolean bn, boolean bp) {
        int ignoredItems = 0;
        if (this.paused) {
            ignoredItems = -1;
        } else {
            if (aK) {
                ignoredItems |= 1;
            }
            if (bn) {
                ignoredItems |= 2;
            }
            if (bp) {
                ignoredItems |= 4;
            }
        }
        return ignoredItems;
    }

    // A negative flag set accepts every category; otherwise the category's bit must be set.
    private static boolean matchesFlags(int nFlag, int ignoredItems) {
        if (ignoredItems < 0) {
            return true;
        }
        if (nFlag == 0 && (ignoredItems & 1) > 0) {
            return true;
        }
        if (nFlag == 1 && (ignoredItems & 2) > 0) {
            return true;
        }
        if (nFlag == 2 && (ignoredItems & 4) > 0) {
            return true;
        }
        if (nFlag == 3 && (ignoredItems & 8) > 0) {
            return true;
        }
        return false;
    }

    protected boolean hasNearbyTarget() {
        Player self = Player.getLocal();
        int autoRange = (AutoBot.enabled) ? AutoBot.sleepLimit : ((AutoBot.pickupRange < 0) ? -1 : AutoBot.pickupRange);
        for (int i = 0; i < GameState.groundItems.size(); i++) {
            Tween tile;
            if ((tile = (Tween)GameState.groundItems.elementAt(i)).done) continue;
            if (!(self.heroClass.classId == 1 && tile.def.id == 218 || tile.def.state == 19
                    || AutoBot.isHiddenItem(tile.def) && (AutoBot.countEmptySlots2() > 2 || tile.def.unlocked && AutoBot.hasUnitOnRow(tile.def.id)))) continue;
            if (autoRange >= 0 && MathUtil.distance(self.posX, self.posY, tile.endX, tile.endY) > autoRange) continue;
            if (this.isInIgnoredArea(tile.endX, tile.endY)) continue;
            return true;
        }
        return false;
    }

    protected void selectTarget(int DefGame) {
        if (GameConstants.channel == DefGame) {
            return;
        }
        int n = AutoBot.indexOfBotById(37);
        if (n == -1) {
            n = AutoBot.indexOfBotById(35);
        }
        Player p;
        if ((p = GameState.findNpc(13)) != null && p.status != 15) {
            if (n == -1 && (Math.abs(p.posX - Player.getLocal().posX) > 22 ||
                    Math.abs(p.posY - Player.getLocal().posY) > 22)) {
                Player.moveTo(p.posX, p.posY);
                GameUtil.sleepMillis(100L);
            }
        } else {
            if (GameConstants.mapId != 99
                    && GameConstants.mapId != 103
                    && GameConstants.mapId != 134
                    && GameConstants.mapId != 135
                    && GameConstants.mapId != 136
                    && GameConstants.mapId != 137) {
                return;
            }
            if (n < 0) {
                return;
            }
        }
        PacketSender.getInstance().changeChannel(DefGame, n);
        GameConstants.awaitChannelChange(10000L);
    }

    public void handleCommand(int nLevel, int DefGame, int worldX, int worldY) {
        if ((nLevel < 139 || nLevel > 148) && (GameConstants.mapId >= 139 && GameConstants.mapId <= 148)) {
            BotController.waitForRespawn();
            return;
        }
        if (GameConstants.mapId != nLevel) {
            if (GameConstants.isReachable(nLevel)) {
                GameUtil.sleepMillis(100L);
            } else {
                if (GameConstants.isDungeon(nLevel)) {
                    GameUtil.sleepMillis(100L);
                }
            }
            return;
        }
        if (GameConstants.channel == DefGame) {
            if (worldX > 0 && worldY > 0) {
                if (this instanceof Fighter) {
                    Player.moveTo(worldX, worldY);
                } else {
                    Building site = BotController.findSiteAt(worldX, worldY);
                    this.adjustAndMove(site);
                }
            }
            return;
        }
        if (DefGame == -1) {
            if (AutoBot.useChannelList) {
                int[] selection = AutoBot.parsedIntList;
                AutoBot.channelCursor = 0;
                this.currentTarget = selection[0];
                this.selectTarget(this.currentTarget);
            } else {
                this.selectNextTarget(DefGame);
            }
        } else if (DefGame >= 0) {
            this.selectTarget(DefGame);
        }
    }

    protected final void handleCombat(int nLevel, int ignoredItems) {
        Player self = Player.getLocal();
        if (BotController.hasRecoveryEffect()) return;
        Player ally = (this.enabled && GameState.partyMembers.size() > 0) ? ((Ally)GameState.partyMembers.firstElement()).player : null;
        boolean isLeader = !this.enabled || AutoBot.playerName == null || self.name.equals(AutoBot.playerName);
        Building site = self.targetBuilding;
        boolean retreat = false;
        boolean movedByCycle = false;
        if (AutoBot.debugMode && AutoBot.roomLists[GameConstants.mapId].size() > 0 && AutoBot.waypointIndex < 0) {
            this.cycleWaypoint(ignoredItems, isLeader);
            return;
        }
        boolean hasPersonalThreat = this.hasBlockingEnemy(ignoredItems, self.posX, self.posY);
        boolean hasThreat = this.isInIgnoredArea(self.posX, self.posY);
        boolean targetBlocked = site != null && this.hasBlockingEnemy(ignoredItems, site.hitX, site.hitY);
        if (hasPersonalThreat || hasThreat || targetBlocked) {
            AutoBot.showMessage(threatMessage);
            if ((!hasPersonalThreat && !targetBlocked || !(this instanceof AutoBattle) && !(this instanceof Mage))
                    && PersistentSettings.shouldRun() && isLeader) {
                this.cycleTarget();
                movedByCycle = true;
            }
            if (movedByCycle) return;
            retreat = true;
            site = null;
        }
        if (site == null || site.kind == 0 || site.hp <= 0 || Filter.isExcluded(site) || !matchesFilter(site, nLevel) || !BotController.matchesFlags(site.category, ignoredItems) || System.currentTimeMillis() - this.mtWait > 5000L) {
            site = this.findBestSite(self, nLevel, ignoredItems, ally, isLeader);
        }
        if (site == null && retreat && this.returnX > 0 && this.returnY > 0) {
            Player.moveTo(this.returnX, this.returnY);
        }
        if (Player.partyMode && GameState.partyMembers.size() > 0 && self.heroClass.classId == 6 && self.hp > 0) {
            for (int j = 0; j < self.passiveSkills.size(); j++) {
                Cooldown skill;
                if ((skill = (Cooldown)self.passiveSkills.elementAt(j)) == null || skill.stage.targetType != 4) continue;
                if (!skill.isCoolingDown()) {
                    for (int i = 0; i < GameState.partyMembers.size(); i++) {
                        Ally member;
                        if ((member = (Ally)GameState.partyMembers.elementAt(i)).playerId == self.id || member.player == null || member.player.hp > 0) continue;
                        Player fallen = member.player;
                        if (Math.abs(self.posX - fallen.posX) > 50 || Math.abs(self.posY - fallen.posY) > 50) {
                            Player.moveTo(fallen.posX, fallen.posY);
                        }
                        GameUtil.sleepMillis(500L);
                        PacketSender.getInstance().revive(member.playerId);
                        skill.startTime = System.currentTimeMillis();
                        skill.flashing = true;
                        self.showAnimation(GameState.skillAnimations[skill.stage.skillId], 0);
                        GameUtil.sleepMillis(1000L);
                        return;
                    }
                }
                break;
            }
        }
        if (Player.usePending && !this.paused && (site == null || site.category == 0 && ((ignoredItems & 6) != 0))) {
            boolean allowMp = (ignoredItems & 2) != 0;
            boolean allowHp = (ignoredItems & 4) != 0;
            for (int i = 0; i < pendingTargets.size(); i++) {
                Building candidate;
                if ((candidate = (Building)pendingTargets.elementAt(i)).hp <= 0 || candidate.kind == 0 || candidate.kind == 1 || this.hasBlockingEnemy(ignoredItems, candidate.hitX, candidate.hitY) || this.isInIgnoredArea(candidate.hitX, candidate.hitY) || !BotController.matchesFilter(candidate, nLevel) || (!allowMp || candidate.category != 1) && (!allowHp || candidate.category != 2) || Filter.isExcluded(candidate)) continue;
                site = candidate;
                this.adjustAndMove(candidate);
                break;
            }
        }
        if (activeAbility != null) {
            Cooldown ability = activeAbility;
            if (ability.isCoolingDown()) {
                if (AutoBot.hasUnitOnRow(545) && Player.useBuffs) {
                    for (int j = 0; j < self.activeSkills.size(); j++) {
                        Cooldown skill;
                        if ((skill = (Cooldown)self.activeSkills.elementAt(j)) == null || skill.stage.skillId < 67 || skill.stage.skillId > 72 || System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                        ability = skill;
                        break;
                    }
                }
                if (Player.useAllSkills) {
                    if (self.heroClass.classId == 1) {
                        for (int j = 0; j < self.activeSkills.size(); j++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(j)) != null && (skill.stage.skillId == 7 || skill.stage.skillId == 6) &&
                                    System.currentTimeMillis() - skill.startTime >= skill.durationMs - 300L) {
                                ability = skill;
                                GameUtil.sleepMillis(500L);
                            }
                        }
                    }
                    if (self.heroClass.classId == 6) {
                        for (int j = 0; j < self.activeSkills.size(); j++) {
                            Cooldown skill;
                            if ((skill = (Cooldown) self.activeSkills.elementAt(j)) == null || skill.stage.targetType != 2 ||
                                    skill.stage.skillId >= 67 && skill.stage.skillId <= 72 ||
                                    System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 4) {
                        for (int j = 0; j < self.activeSkills.size(); j++) {
                            Cooldown skill;
                            if ((skill = (Cooldown) self.activeSkills.elementAt(j)) == null || skill.stage.targetType != 2 || skill.stage.targetType == 31 ||
                                    System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 3) {
                        for (int j = 0; j < self.activeSkills.size(); j++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(j)) == null || skill.stage.skillId != 25 ||
                                    System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 2) {
                        for (int k = 0; k < self.activeSkills.size(); k++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(k)) == null || skill.stage.skillId != 13 ||
                                    System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                    if (self.heroClass.classId == 5) {
                        for (int i2 = 0; i2 < self.activeSkills.size(); i2++) {
                            Cooldown skill;
                            if ((skill = (Cooldown)self.activeSkills.elementAt(i2)) == null || skill.stage.skillId != 42 && skill.stage.skillId != 43 ||
                                    System.currentTimeMillis() - skill.startTime < skill.durationMs - 300L) continue;
                            ability = skill;
                            GameUtil.sleepMillis(500L);
                        }
                    }
                }
            }
            if (System.currentTimeMillis() - ability.startTime >= ability.durationMs) {
                if (ability.stage.targetType == 2) {
                    PacketSender.getInstance().selectSkill(ability.stage.skillId);
                    PacketSender.getInstance().castSelf();
                    ability.startTime = System.currentTimeMillis();
                    ability.flashing = true;
                    GameUtil.sleepMillis(500L);
                    return;
                }
                if (site != null && site.hp > 0 && BotController.matchesFilter(site, nLevel) && BotController.matchesFlags(site.category, ignoredItems)) {
                    if (ability.stage.targetType != 1 && ability.stage.targetType != 3
                            || MathUtil.abs(self.posX - site.tileX) <= ability.baseWidth + 30 && MathUtil.abs(self.posY - site.tileY) <= ability.baseHeight + 30) {
                        final int width = ability.baseWidth;
                        final int height = ability.baseHeight;
                        BotController.selectedSites.removeAllElements();
                        BotController.candidateList.removeAllElements();
                        BotController.selectedSites.addElement(site);
                        for (int i = 0; i < GameState.buildings.size() && BotController.selectedSites.size() + BotController.candidateList.size() < ability.slot; i++) {
                            Building candidate;
                            if ((candidate = (Building)GameState.buildings.elementAt(i)).kind == 0 || candidate.kind == 1 || candidate.equals(site) || site.tileX - 100 > candidate.tileX || candidate.tileX > site.tileX + 100 || site.tileY - 50 > candidate.tileY || candidate.tileY > site.tileY + 50 || !BotController.matchesFlags(candidate.category, ignoredItems) || !BotController.matchesFilter(candidate, nLevel)) continue;
                            BotController.selectedSites.addElement(candidate);
                        }
                        for (int i = 0; i < GameState.players.size() && BotController.selectedSites.size() + BotController.candidateList.size() < ability.slot; i++) {
                            Player target;
                            if ((target = (Player)GameState.players.elementAt(i)).hp <= 0 || target.status == 14 || target.status == 5 || target.status == 15 || target.pkMode != 3 && self.pkMode != 3 && (target.pkMode != 1 || self.pkMode != 1) && (self.duelOpponentId < 0 || self.duelOpponentId != target.id) && (self.challengerId < 0 || self.challengerId != target.id) && target.duelOpponentId != self.id || AutoBot.isFriend(target.name)) continue;
                            if (site.hitX - width > target.posX || target.posX > site.hitX + width || site.hitY - height > target.posY || target.posY > site.hitY + height) continue;
                            BotController.candidateList.addElement(target);
                        }
                        PacketSender.getInstance().selectSkill(ability.stage.skillId);
                        PacketSender.getInstance().castSkill(BotController.selectedSites, new Vector(), 1);
                        ability.startTime = System.currentTimeMillis();
                        ability.flashing = true;
                        if (!AutoBot.frozen) {
                            int sound = ability.stage.skillId;
                            if (AutoBot.soundEnabled && AutoBot.animationOverride > 0 && AutoBot.animationOverride < GameState.skillAnimations.length) {
                                sound = AutoBot.animationOverride;
                            }
                            self.showAnimation(GameState.skillAnimations[sound], 0);
                        }
                        this.mtWait = System.currentTimeMillis();
                        return;
                    }
                    this.adjustAndMove(site);
                }
            }
        }
    }

    protected final void adjustAndMove(Building site) {
        if (site != null) {
            int bx = site.tileX;
            int by = site.tileY;
            final Player self = Player.getLocal();
            if (GameConstants.mapId == 35) {
                if (site.tileX == 1428 && site.tileY == 528) {
                    bx = 1452;
                    by = 552;
                } else if (site.tileX == 1284 && site.tileY == 528) {
                    bx = 1308;
                    by = 552;
                } else if (site.tileX == 1836 && site.tileY == 648) {
                    bx = 1812;
                    by = 672;
                }
            } else if (GameConstants.mapId == 37) {
                if ((site.tileX == 876 || site.tileX == 900) && site.tileY == 408) {
                    bx = 900;
                    by = 432;
                } else if ((site.tileX == 828 || site.tileX == 852) && site.tileY == 360) {
                    bx = 852;
                    by = 384;
                } else if ((site.tileX == 924 || site.tileX == 876) && site.tileY == 624) {
                    bx = 924;
                    by = 648;
                } else if (site.tileX == 732 && site.tileY == 600 || site.tileX == 756 && site.tileY == 576) {
                    bx = 756;
                    by = 600;
                }
            }
            if (Player.walkTo(bx, GameConstants.snapY(bx, by))) {
                this.returnX = this.lastX;
                this.returnY = this.lastY;
                this.lastX = self.posX;
                this.lastY = self.posY;
                self.targetBuilding = site;
                GameUtil.sleepMillis(10L);
            } else {
                self.targetBuilding = null;
            }
        }
    }

    public void collectItems(int itemId) {
        Player self = Player.getLocal();
        if (!BotController.hasRecoveryEffect()) {
            if (AutoBot.enabled) {
                this.tryHitEnemy(self, itemId);
                return;
            }
            collectCandidates.removeAllElements();
            int flags = this.buildFlags(Player.allowType0, Player.allowType1, Player.allowType2);
            for (int i = 0; i < GameState.groundItems.size(); i++) {
                Tween tile;
                if (!(tile = (Tween)GameState.groundItems.elementAt(i)).done
                        && (self.heroClass.classId == 1 && tile.def.id == 218
                            || (AutoBot.isHiddenItem(tile.def) || tile.def.id == itemId || this instanceof AutoBattle && AutoBattle.phase == 4 && tile.def.state == 26)
                            && (AutoBot.countEmptySlots2() > 2 || tile.def.state == 19 || tile.def.unlocked && AutoBot.hasUnitOnRow(tile.def.id)))
                        && !this.hasBlockingEnemy(flags, tile.endX, tile.endY)
                        && !this.isInIgnoredArea(tile.endX, tile.endY)
                        && (AutoBot.pickupRange < 0 || MathUtil.distance(self.posX, self.posY, tile.endX, tile.endY) < AutoBot.pickupRange)) {
                    collectCandidates.addElement(tile);
                }
            }
            if (collectCandidates.size() > 0) {
                int startX = self.posX;
                int startY = self.posY;
                Building savedSite = self.targetBuilding;
                int i = 0;
                nextItem:
                while (i < collectCandidates.size()) {
                    Tween tile = (Tween)collectCandidates.elementAt(i);
                    Player.moveTo(tile.endX, GameConstants.snapY(tile.endX, tile.endY));
                    self.pickupTarget = tile;
                    int attempt = 0;
                    while (true) {
                        if (attempt < 4 && tile.state != 2 && !tile.done) {
                            PacketSender.getInstance().pickUp(tile.id);
                            PacketSender.getInstance().pickUp(tile.id);
                            if (!WaitLock.isBusy()) {
                                // retry while the spot stays safe and the player is alive, otherwise stop collecting
                                if (!this.isInIgnoredArea(self.posX, self.posY) && self.hp > 0) {
                                    attempt++;
                                    continue;
                                }
                                break;
                            }
                        }
                        tile.done = true;
                        tile.doneTime = System.currentTimeMillis();
                        i++;
                        continue nextItem;
                    }
                    break;
                }
                Player.moveTo(startX, startY);
                self.targetBuilding = savedSite;
            }
        }
    }

    protected void followLeaderTarget() {
        if (!this.enabled) {
            return;
        }
        if (this instanceof SupportBot) {
            return;
        }
        if (GameState.partyMembers.size() == 0) {
            return;
        }
        Ally leader = (Ally)GameState.partyMembers.firstElement();
        Player self;
        if ((self = Player.getLocal()).id == leader.playerId) {
            return;
        }
        Player leaderPlayer;
        if ((leaderPlayer = leader.player) != null && leaderPlayer.hp > 0) {
            Building site;
            if ((site = leaderPlayer.targetBuilding) != null && site.hp > 0 && site.kind != 0) {
                self.targetBuilding = site;
            }
        }
    }

    protected final void collectHoldingItem() {
        if (GameConstants.mapId != 22) {
            this.handleCommand(22, -2, -1, -1);
        } else {
            Player player;
            if ((player = Player.getLocal()).heldItem != null) {
                GameState.sendAction(12, 3, 0);
                WaitLock.waitFor(500L);
            } else {
                for (int i = 0; i < player.passiveSkills.size(); i++) {
                    Cooldown skill;
                    if ((skill = (Cooldown)player.passiveSkills.elementAt(i)) == null) continue;
                    if (skill.isCoolingDown()) continue;
                    if (skill.stage.skillId < 67) continue;
                    if (skill.stage.skillId > 72) continue;
                    PacketSender.getInstance().selectSkill(skill.stage.skillId);
                    PacketSender.getInstance().castSelf();
                    WaitLock.waitFor(500L);
                    break;
                }
                GameUtil.sleepMillis(200L);
            }
        }
    }

    protected final void selectNextTarget(int nIndex) {
        if (!this.enabled || AutoBot.playerName == null || Player.getLocal().name.equals(AutoBot.playerName)) {
            int n = AutoBot.indexOfBotById(37);
            if (n == -1) {
                n = AutoBot.indexOfBotById(35);
            }
            GameState state = GameState.getInstance();
            Player self = Player.getLocal();
            final Player p;
            if ((p = GameState.findNpc(13)) != null && p.status != 15) {
                if (n == -1 && (Math.abs(p.posX - self.posX) > 22 ||
                        Math.abs(p.posY - self.posY) > 22)) {
                    Player.moveTo(p.posX, p.posY);
                    GameUtil.sleepMillis(100L);
                }
            } else if (GameConstants.mapId != 99
                    && GameConstants.mapId != 103
                    && GameConstants.mapId != 134
                    && GameConstants.mapId != 135
                    && GameConstants.mapId != 136
                    && GameConstants.mapId != 137) {
                this.currentTarget = GameConstants.channel;
                return;
            }
            if (n != -1) {
                GameState.getInstance().openChannelList();
            } else {
                PacketSender.getInstance().requestChannelList();
            }
            for (int i = 0; i < 50; i++) {
                GameUtil.sleepMillis(100L);
                if (GameState.getInstance().channelLoads != null) break;
            }
            if (GameState.getInstance().channelLoads == null) {
                this.currentTarget = GameConstants.channel;
                return;
            }
            int targetId = -1;
            if (nIndex < 0) {
                nIndex = state.channelLoads.length - 1;
            } else if (nIndex >= state.channelLoads.length) {
                nIndex = 0;
            }
            if (this instanceof DialogTask) {
                targetId = (nIndex / 5 + 1) * 5 % state.channelLoads.length;
            } else {
                // pick the least loaded of the other channels
                int a = -1;
                for (int i = (nIndex + 1) % state.channelLoads.length; i != nIndex; i = (i + 1) % state.channelLoads.length) {
                    if (a == -1 || state.channelLoads[i] < a) {
                        targetId = i;
                        a = state.channelLoads[i];
                    }
                }
            }
            PacketSender.getInstance().changeChannel(targetId, n);
            GameConstants.awaitChannelChange(10000L);
            this.currentTarget = targetId;
            if (this.isOwnTurnEnabled()) {
                PacketSender.getInstance().sendChat(channelChatPrefix.concat(String.valueOf(targetId)));
            }
        }
    }

    private boolean isOwnTurnEnabled() {
        if (this.enabled && GameState.partyMembers.size() > 0) {
            Ally member = (Ally)GameState.partyMembers.firstElement();
            if (member.playerId == Player.getLocal().id) {
                return true;
            }
        }
        return false;
    }

    public void resetState() {
        this.preferredTarget = -1;
        this.currentTarget = -1;
        this.linkedBot = null;
        activeAbility = Player.getLocal().defaultSkill;
        Cooldown newAbility = Player.getLocal().defaultSkill;
        boolean on = false;
        byte[] shop = new byte[5];
        for (int i = 0; i < Keys.skillSlots.length; i++) {
            int item = Keys.skillSlots[i];
            if (item != -1) {
                newAbility = Player.getLocal().findSkill(item);
                if (newAbility == null && i == 0) {
                    int a = 0;
                    while (a < 5 && newAbility == null) {
                        GameUtil.sleepMillis(300L);
                        newAbility = Player.getLocal().findSkill(item);
                        ++a;
                    }
                    if (newAbility == null) {
                        AutoBot.showMessage(missingSkillPrefix + item + missingSkillSuffix);
                    }
                }
                if (newAbility != null) {
                    if (i == 0) {
                        activeAbility = newAbility;
                    }
                    shop[i] = (byte)item;
                    on = true;
                    continue;
                }
                shop[i] = 0;
                continue;
            }
            shop[i] = 0;
        }
        if (on) {
            GameState.getInstance().setSkillBar(shop);
            if (activeAbility != null) {
                PacketSender.getInstance().selectSkill(activeAbility.stage.skillId);
            }
        }
        AutoBot.waypointIndex = -1;
        AutoBot.channelCursor = 0;
        this.savedState = Player.getLocal().stateCode;
        this.savedTicks = Player.getLocal().tickCount;
        this.lastUpdateTime = System.currentTimeMillis();
        targetsDirty = false;
        this.enabled = false;
        boolean globalStatus = Player.getLocal().effectsActive;
        this.onSessionStart();
    }

    protected void onSessionStart() {
    }

    protected static void waitForRespawn() {
        final Player self = Player.getLocal();
        if (AutoBot.hasUnitOnRow(37) || AutoBot.hasUnitOnRow(35)) {
            Player.moveTo(self.posX, GameConstants.spawnY);
        } else {
            final Player player;
            if ((player = GameState.findNpc(13)) != null && Math.abs(player.posX - self.posX) <= 400 && Math.abs(player.posY - self.posY) <= 400) {
                Player.moveTo((player.posX > 400) ? (player.posX - 400) : (player.posX + 400), player.posY);
            }
            PacketSender.getInstance().requestChannelList();
        }
        long start = System.currentTimeMillis();
        while (self.hp > 0 && System.currentTimeMillis() - start < 5000L) {
            GameUtil.sleepMillis(100L);
        }
    }

    protected final void cycleWaypoint(int ignoredItems, boolean isLeader) {
        if (AutoBot.waypointIndex < 0 || AutoBot.waypointIndex >= AutoBot.roomLists[GameConstants.mapId].size()) {
            AutoBot.waypointIndex = 0;
        }
        while (true) {
            final int wx = (Integer)AutoBot.roomLists[GameConstants.mapId].elementAt(AutoBot.waypointIndex);
            final int wy = (Integer)AutoBot.itemStores[GameConstants.mapId].elementAt(AutoBot.waypointIndex);
            final Building me = BotController.findSiteAt(wx, wy);
            if (!this.hasBlockingEnemy(ignoredItems, wx, wy) && !this.isInIgnoredArea(wx, wy) && me != null && !this.hasBlockingEnemy(ignoredItems, me.hitX, me.hitY)) {
                this.returnX = Player.getLocal().posX;
                this.returnY = Player.getLocal().posY;
                Player.moveTo(wx, wy);
                Player.getLocal().targetBuilding = me;
                PacketSender.getInstance().selectBuilding(me.serverId);
                GameUtil.sleepMillis(50L);
                return;
            }
            GameUtil.sleepMillis(50L);
            ++AutoBot.waypointIndex;
            if (AutoBot.waypointIndex == AutoBot.roomLists[GameConstants.mapId].size()) {
                AutoBot.waypointIndex = 0;
                if (PersistentSettings.shouldRun() && isLeader) {
                    this.cycleTarget();
                }
            }
        }
    }

    private void cycleTarget() {
        if (PersistentSettings.isTargetMode()) {
            int[] ids = PersistentSettings.getTargetIds();
            int m = PersistentSettings.getMode();
            if (ids != null && ids.length != 0) {
                if (m < 0 || m >= ids.length) {
                    m = 0;
                }
                int nid = ids[m];
                if (GameConstants.channel != nid) {
                    this.currentTarget = nid;
                    this.selectTarget(nid);
                    if (this.isOwnTurnEnabled()) {
                        PacketSender.getInstance().sendChat(channelChatPrefix + this.currentTarget);
                    }
                } else {
                    ++m;
                    if (m >= ids.length) {
                        m = 0;
                    }
                    PersistentSettings.setMode(m);
                }
            } else {
                this.selectNextTarget(GameConstants.channel);
            }
        } else {
            this.selectNextTarget(GameConstants.channel);
        }
    }

    private boolean isInIgnoredArea(int x, int y) {
        if (Player.avoidPlayers) {
            for (int i = 0; i < ignoredTargets.size(); i++) {
                Player player;
                if (BotController.isDead(player = (Player)ignoredTargets.elementAt(i)) || MathUtil.abs(x - player.posX) > 300 || MathUtil.abs(y - player.posY) > 300) continue;
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean hasBlockingEnemy(int ignoredItems, int x, int y) {
        if (ignoredItems >= 4) {
            return false;
        }
        for (int i = 0; i < pendingTargets.size(); i++) {
            Building site;
            if ((site = (Building)pendingTargets.elementAt(i)).category == 0 || site.hp <= 0 || site.kind == 0) {
                pendingTargets.removeElement(site);
                --i;
                continue;
            }
            boolean blocked = false;
            if (site.category == 3) blocked = false;
            else if (site.isBoss && (ignoredItems & 6) != 6 || (site.category == 1 && (ignoredItems & 2) == 0) || (site.category == 2 && (ignoredItems & 4) == 0)) blocked = true;
            if (blocked && MathUtil.abs(x - site.tileX) <= 200 && MathUtil.abs(y - site.tileY) <= 100) {
                return true;
            }
        }
        return false;
    }

    static {
        BotController.initStrings();
        selectedSites = new Vector();
        candidateList = new Vector();
        collectCandidates = new Vector();
        BotController.lastScanTime = 0L;
        BotController.pendingHitId = -1;
        BotController.cooldownIds = new int[16];
        BotController.cooldownTimes = new long[16];
        BotController.solutionFound = false;
        BotController.waitIntervalMs = 0L;
        pendingTargets = new Vector();
        ignoredTargets = new Vector();
        targetsDirty = false;
    }

    private boolean canTarget(Player self, int itemId, int flags, Tween tile) {
        if (tile != null && !tile.done && (self.heroClass.classId == 1 && tile.def.id == 218
                || (AutoBot.isHiddenItem(tile.def) || tile.def.id == itemId || this instanceof AutoBattle && AutoBattle.phase == 4 && tile.def.state == 26)
                && (AutoBot.countEmptySlots2() > 2 || tile.def.state == 19 || tile.def.unlocked && AutoBot.hasUnitOnRow(tile.def.id)))
                && !this.hasBlockingEnemy(flags, tile.endX, tile.endY) && !this.isInIgnoredArea(tile.endX, tile.endY)) {
            return true;
        }
        return false;
    }

    private void tryHitEnemy(Player p, int itemId) {
        long curTime;
        if ((curTime = System.currentTimeMillis()) - BotController.lastScanTime >= AutoBot.pickupInterval) {
            int bf = this.buildFlags(Player.allowType0, Player.allowType1, Player.allowType2);
            Tween best = null;
            int bestIdx = AutoBot.sleepLimit + 1;
            int count = GameState.groundItems.size();
            for (int i = 0; i < count; i++) {
                Tween tile;
                int dist;
                if (this.canTarget(p, itemId, bf, tile = (Tween)GameState.groundItems.elementAt(i)) && !BotController.isOnCooldown(tile.id, curTime)
                        && (dist = MathUtil.distance(p.posX, p.posY, tile.endX, tile.endY)) <= AutoBot.sleepLimit && dist < bestIdx) {
                    bestIdx = dist;
                    best = tile;
                }
            }
            if (best != null) {
                BotController.pendingHitId = best.id;
                p.pickupTarget = best;
                PacketSender.getInstance().pickUp(best.id);
                BotController.lastScanTime = curTime;
                BotController.recordCooldown(best.id, curTime, 500L);
            }
        }
    }

    public static void resetHitId(String data) {
        if (AutoBot.enabled && BotController.pendingHitId >= 0) {
            long curTime = System.currentTimeMillis();
            BotController.recordCooldown(BotController.pendingHitId, curTime, 3000L);
            BotController.pendingHitId = -1;
        }
    }

    private static void recordCooldown(int id, long curTime, long cooldown) {
        int slot = 0;
        for (int i = 0; i < BotController.cooldownIds.length; i++) {
            if (BotController.cooldownIds[i] == id || curTime >= BotController.cooldownTimes[i]) {
                slot = i;
                break;
            }
            if (BotController.cooldownTimes[i] < BotController.cooldownTimes[slot]) {
                slot = i;
            }
        }
        BotController.cooldownIds[slot] = id;
        long cd = curTime + cooldown;
        if (cd > BotController.cooldownTimes[slot]) {
            BotController.cooldownTimes[slot] = cd;
        }
    }

    private static boolean isOnCooldown(int id, long curTime) {
        for (int i = 0; i < BotController.cooldownIds.length; i++) {
            if (BotController.cooldownIds[i] == id && curTime < BotController.cooldownTimes[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesFilter(Building site, int nLevel) {
        if (site.typeId == 202 && site.kind == 8 || site.typeId == 225) {
            return false;
        }
        if (AutoBot.autoFlagF && nLevel == -1) {
            boolean hasItems = false;
            for (int i = 0; i < AutoBot.levelCounts.length; i++) {
                if (AutoBot.levelCounts[i] > 0) {
                    hasItems = true;
                    if (site.typeId == AutoBot.levelCounts[i]) {
                        return true;
                    }
                }
            }
            if (!hasItems) return true;
            return false;
        }
        if (nLevel >= 0 && site.typeId != nLevel) {
            return false;
        }
        return true;
    }

    protected Building findBestSite(Player self, int ru, int eo, Player ally, boolean isLeader) {
        if (AutoBot.debugMode && AutoBot.roomLists[GameConstants.mapId].size() > 0) {
            this.cycleWaypoint(eo, isLeader);
            return BotController.findSiteAt(self.posX, self.posY);
        }
        Player ref = ally;
        int myY = self.posY;
        int myX = self.posX;
        BotController controller = this;
        int best_g = -1;
        int best_d = -1;
        int best_l = -1;
        Building best_r = null;
        Building chosen = null;
        boolean picked = false;
        Vector currentSites = GameState.buildings;
        for (int i = 0; i < currentSites.size(); i++) {
            Building candidate;
            if ((candidate = (Building)currentSites.elementAt(i)) == null || candidate.hp <= 0 || candidate.kind == 0 || candidate.kind == 1 || !BotController.matchesFilter(candidate, ru) || !BotController.matchesFlags(candidate.category, eo) || Filter.isExcluded(candidate) || (ref != null && ref.id != Player.getLocal().id && MathUtil.distance(candidate.tileX, candidate.tileY, ref.posX, ref.posY) > 1000) || controller.hasBlockingEnemy(eo, candidate.hitX, candidate.hitY) || controller.isInIgnoredArea(candidate.hitX, candidate.hitY)) continue;
            if (controller.paused) {
                if (controller.preferredTarget != 157 && controller.preferredTarget != 158 && controller.preferredTarget != 159) {
                    if (best_g == -1 || candidate.category < best_l || candidate.tileY < best_g || candidate.tileY == best_g && candidate.tileX < best_d) {
                        best_l = candidate.category;
                        best_g = candidate.tileY;
                        best_d = candidate.tileX;
                        best_r = candidate;
                    }
                } else if (candidate.isBoss) {
                    chosen = candidate;
                    picked = true;
                    break;
                }
            } else if (AutoBot.selectedIndex == -1 || MathUtil.distance(AutoBot.anchorX, AutoBot.cursorIndex, candidate.tileX, candidate.tileY) <= AutoBot.selectedIndex) {
                int nearbyCount = 0;
                for (int k = 0; k < currentSites.size(); k++) {
                    Building neighbor;
                    if ((neighbor = (Building)currentSites.elementAt(k)) == null || neighbor.hp <= 0 || neighbor.kind == 0 || neighbor.kind == 1 || !BotController.matchesFilter(candidate, ru) || !BotController.matchesFlags(candidate.category, eo) || Filter.isExcluded(candidate) || MathUtil.abs(neighbor.hitX - candidate.hitX) > 100 || MathUtil.abs(neighbor.hitY - candidate.hitY) > 50) continue;
                    ++nearbyCount;
                }
                if (nearbyCount > activeAbility.slot) {
                    nearbyCount = activeAbility.slot;
                }
                // category dominates, then the number of sites hit together
                final int score = candidate.category << 4 | (nearbyCount & 0xF);
                int dist = (ref != null && ref.id != Player.getLocal().id) ? MathUtil.distance(ref.posX, ref.posY, candidate.tileX, candidate.tileY) : MathUtil.distance(myX, myY, candidate.tileX, candidate.tileY);
                if (score > best_l || score == best_l && dist < best_g) {
                    best_l = score;
                    best_g = dist;
                    best_r = candidate;
                }
            }
        }
        if (!picked) {
            chosen = best_r;
        }
        if (chosen != null) {
            if (!GameConstants.isDungeon(GameConstants.mapId)) {
                this.adjustAndMove(chosen);
            } else if (!chosen.isBoss) {
                this.adjustAndMove(chosen);
            } else {
                return null;
            }
            return chosen;
        }
        if (System.currentTimeMillis() - this.mtWait >= 1000L && !this.hasNearbyTarget()) {
            if (this.paused) {
                int target9 = GameConstants.defaultTargetFor(GameConstants.mapId);
                if (target9 >= 0) {
                    this.preferredTarget = target9;
                }
                this.lastY = -1;
                this.lastX = -1;
            } else if (isLeader && PersistentSettings.shouldRun()) {
                this.cycleTarget();
            }
        }
        return null;
    }

    protected static Building findSiteAt(int tx, int ty) {
        Building best = null;
        Player self = Player.getLocal();
        int x_left = tx - self.viewHalfWidth() - 10;
        int x_right = tx + self.viewHalfWidth() + 10;
        int y_top = ty - self.viewHalfHeight() - (((self.heroClass.classId == 0 || self.heroClass.classId == 1 || self.heroClass.classId == 3 || self.heroClass.classId == 5) ? 40 : 0));
        int y_bottom = ty + self.viewHalfHeight();
        if (y_bottom > ty + 30) {
            y_bottom = ty + 30;
        }
        int bestDist = -1;
        for (int i = 0; i < GameState.buildings.size(); i++) {
            Building s = (Building)GameState.buildings.elementAt(i);
            int dx = Math.abs(tx - s.hitX);
            int dy = Math.abs(ty - s.hitY);
            int dist = (dx > dy) ? dx : dy;
            if (x_left <= s.hitX && s.hitX <= x_right && y_top <= s.hitY && s.hitY <= y_bottom && s.kind != 0 && s.kind != 1 && (bestDist == -1 || dist < bestDist)) {
                best = s;
                bestDist = dist;
            }
        }
        return best;
    }

    private static Player findNearestPlayer(Player holder) {
        int myX = holder.posX;
        int myY = holder.posY;
        Player best = null;
        Player self = Player.getLocal();
        int x_left = myX - self.viewHalfWidth() - 10;
        int x_right = myX + self.viewHalfWidth() + 10;
        int y_top = myY - self.viewHalfHeight() - ((self.heroClass.classId == 0 || self.heroClass.classId == 1 || self.heroClass.classId == 3 || self.heroClass.classId == 5) ? 40 : 0);
        int y_bottom = myY + self.viewHalfHeight() + ((self.heroClass.classId == 0 || self.heroClass.classId == 1 || self.heroClass.classId == 3 || self.heroClass.classId == 5) ? 40 : 0);
        int bestDist = -1;
        for (int i = 0; i < GameState.players.size(); i++) {
            Player p = (Player)GameState.players.elementAt(i);
            int dx = Math.abs(myX - p.posX);
            int dy = Math.abs(myY - p.posY);
            int dist = (dx > dy) ? dx : dy;
            if (p != null && x_left <= p.posX && p.posX <= x_right && y_top <= p.posY && p.posY <= y_bottom
                    && !BotController.isDead(p) && BotController.isSameTeam(self, p)
                    && !AutoBot.isFriend(p.name) && !WordListScreen2.containsEntry(p.name)
                    && (bestDist == -1 || dist < bestDist)) {
                best = p;
                bestDist = dist;
            }
        }
        holder.target = best;
        return best;
    }

    private static Player findNearestEnemy() {
        Player self = Player.getLocal();
        Player e = null;
        for (int i = 0; i < GameState.players.size(); i++) {
            Player p;
            if ((p = (Player)GameState.players.elementAt(i)).hp <= 0 || p.status == 14 || p.status == 5 || p.status == 15) continue;
            if (AutoBot.isFriend(p.name)) continue;
            if (WordListScreen2.containsEntry(p.name)) continue;
            if (GameConstants.isTeamBattle()) {
                if (!BotController.isSameTeam(self, p)) continue;
                e = p;
                continue;
            }
            e = p;
        }
        self.target = e;
        return e;
    }

    private static Player findLastEnemy() {
        Player self = Player.getLocal();
        Player e = null;
        for (int i = 0; i < GameState.players.size(); i++) {
            Player p;
            if ((p = (Player)GameState.players.elementAt(i)).hp <= 0 || p.status == 14 || p.status == 5 || p.status == 15) continue;
            if (AutoBot.isFriend(p.name)) continue;
            if (WordListScreen2.containsEntry(p.name)) continue;
            if (IgnoreListMenu.containsEntry(p.name)) {
                e = p;
            }
        }
        self.target = e;
        return e;
    }

    private static Player findTargetAmong() {
        Player self = Player.getLocal();
        for (int i = 0; i < GameState.players.size(); i++) {
            Player p;
            if ((p = (Player)GameState.players.elementAt(i)) == null) continue;
            if (BotController.isDead(p)) continue;
            if (p == Player.getLocal()) continue;
            if (GameConstants.isTeamBattle()) {
                if (p.isInvulnerable()) continue;
                if (WordListScreen2.containsEntry(p.name)) continue;
                if (self.pkMode == 4 && p.pkMode == 5 || self.pkMode == 5 && p.pkMode == 4) {
                    if (!BotController.hasDefenderBot()) {
                        Player.getLocal().target = p;
                        return p;
                    }
                    if (!IgnoreListMenu.containsEntry(p.name)) continue;
                    Player.getLocal().target = p;
                    return p;
                } else continue;
            }
            if (AutoBot.isFriend(p.name)) continue;
            if (WordListScreen2.containsEntry(p.name)) continue;
            if (SettingsScreen.levelIndex == 2) {
                if (p.pkMode == 3 || Player.getLocal().id == p.duelOpponentId || p.pkMode == 1) {
                    if (SettingsScreen.soundIndex == 1) {
                        if (SettingsScreen.difficultyIndex == 1) {
                            if (!IgnoreListMenu.containsEntry(p.name)) continue;
                            if (!BotController.isNearby(p)) continue;
                            Player.getLocal().target = p;
                            return p;
                        }
                        if (!IgnoreListMenu.containsEntry(p.name)) continue;
                        Player.getLocal().target = p;
                        return p;
                    }
                    if (SettingsScreen.difficultyIndex != 1) {
                        Player.getLocal().target = p;
                        return p;
                    }
                    if (!BotController.isNearby(p)) continue;
                    Player.getLocal().target = p;
                    return p;
                }
                continue;
            }
            if (SettingsScreen.soundIndex == 1) {
                if (SettingsScreen.difficultyIndex == 1) {
                    if (!IgnoreListMenu.containsEntry(p.name)) continue;
                    if (!BotController.isNearby(p)) continue;
                    Player.getLocal().target = p;
                    return p;
                }
                if (!IgnoreListMenu.containsEntry(p.name)) continue;
                Player.getLocal().target = p;
                return p;
            }
            if (SettingsScreen.difficultyIndex != 1) {
                Player.getLocal().target = p;
                return p;
            }
            if (!BotController.isNearby(p)) continue;
            Player.getLocal().target = p;
            return p;
        }
        return null;
    }

    protected static void moveAndWait(Player enemy, long span) {
        if (enemy != null) {
            final Player self = Player.getLocal();
            Player.moveTo(enemy.posX, GameConstants.snapY(enemy.posX, enemy.posY));
            self.target = enemy;
            GameUtil.sleepMillis(span);
        }
    }

    protected abstract void runTick();
}
