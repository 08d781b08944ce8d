package app.game;

public final class AttackAction extends CombatBot {
    private long lastAttackTime3 = 0L;
    private boolean aggressive;
    private boolean hasTarget;

    private static String labelAggressiveTarget;
    private static String labelTarget;
    private static String labelIdle;

    static {
        initStrings();
    }

    private static void initStrings() {
        labelAggressiveTarget = decodeString(new byte[] {});
        labelTarget = decodeString(new byte[] {});
        labelIdle = decodeString(new byte[] {});
    }

    public final void setup(int stance, int spellId, boolean aggressive, boolean hasTarget) {
        super.prepareSpells();
        this.stance = stance;
        chosenSpell = spellId;
        isRanged = GameState4.isRangedStance(stance);
        this.aggressive = aggressive;
        this.hasTarget = hasTarget;
        isFollowing = true;
    }

    @Override
    public final void doAction() {
        if (CombatBot.isDead(Player.getCurrent())) {
            resetCombat(true);
        } else if (stance == GameState4.targetStance && (isRanged || chosenSpell == GameState4.targetSpell)) {
            GameLoop.requestPeriodicSync();
            Player player = Player.getCurrent();
            int i;
            if (hasTarget && Display2.partyMembers.size() > 1 && player.stateInfo.stateCode == 6) {
                for (i = 0; i < player.skillList.size(); ++i) {
                    Effect2 skillEntry;
                    if ((skillEntry = (Effect2)player.skillList.elementAt(i)) != null && skillEntry.room.roomType == 4) {
                        if (System.currentTimeMillis() - lastAttackTime3 > 3000L) {
                            for (i = 0; i < Display2.partyMembers.size(); ++i) {
                                PartyMember partyMember;
                                if ((partyMember = (PartyMember)Display2.partyMembers.elementAt(i)).memberId != player.playerId && partyMember.player != null && partyMember.player.hp <= 0) {
                                    int savedX = player.posX;
                                    int savedY = player.posY;
                                    Player victim = partyMember.player;
                                    Player.moveTo(victim.posX, victim.posY);
                                    GameHelper.sleepQuietly(500L);
                                    if (CombatBot.isDead(victim)) {
                                        lastAttackTime3 = System.currentTimeMillis();
                                        PacketSender.instance().sendIntW(partyMember.memberId);
                                        skillEntry.startTime = System.currentTimeMillis();
                                        skillEntry.blinking = true;
                                        player.enterRoom(Display2.roomTable[skillEntry.room.roomId], 0);
                                        GameHelper.sleepQuietly(1000L);
                                    }

                                    Player.moveTo(savedX, savedY);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            Player firstPartyMember = Display2.partyMembers.size() > 0 ? ((PartyMember)Display2.partyMembers.firstElement()).player : null;
            if (aggressive && hasOtherPlayer() && firstPartyMember != null && player.stateInfo.stateCode == 6) {
                for (i = 0; i < player.skillList.size(); ++i) {
                    Effect2 skillEntry = (Effect2)player.skillList.elementAt(i);
                    if (skillEntry != null && !skillEntry.isActive()) {
                        int roomId;
                        if (skillEntry.room.roomType == 2 && ((roomId = skillEntry.room.roomId) < 67 || roomId > 72)) {
                            System.currentTimeMillis();
                            for (int j = 0; j < firstPartyMember.skillList.size(); ++j) {
                                firstPartyMember.skillList.elementAt(j);
                            }

                            int savedX = player.posX;
                            int savedY = player.posY;
                            Player.moveTo(firstPartyMember.posX, firstPartyMember.posY);
                            GameHelper.sleepQuietly(200L);
                            Player.moveTo(firstPartyMember.posX, firstPartyMember.posY);
                            PacketSender.instance().sendShortC(skillEntry.room.roomId);
                            PacketSender.instance().sendSelectedAD();
                            skillEntry.startTime = System.currentTimeMillis();
                            skillEntry.blinking = true;
                            player.enterRoom(Display2.roomTable[skillEntry.room.roomId], 0);
                            GameHelper.sleepQuietly(1500L);
                            Player.moveTo(savedX, savedY);
                            return;
                        }
                    }
                }
            }
        } else {
            onCommand(stance, chosenSpell, -1, -1);
        }
    }

    @Override
    public final String toString() {
        return aggressive && hasTarget ? labelAggressiveTarget : (hasTarget ? labelTarget : labelIdle);
    }

    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] decoded = new byte[len];
        byte[] key = new byte[16];

        int val;
        for(int i = 0; i < len; ++i) {
            val = data[i] & 255;
            int k1 = key[i * 7 + 3 & 15] & 255;
            int k2 = key[i & 15] & 255;
            val = (val ^ i * 13 & 255 ^ k1) - k2;
            decoded[i] = (byte)(val & 255);
        }

        val = 0;

        for(int i = 0; i < len; ++i) {
            val = (val * 31 + (decoded[i] & 255)) & '\uffff';
        }

        int expected = ((data[len] & 255) << 8) | (data[len + 1] & 255);
        if (val != expected) {
            return "";
        } else {
            try {
                return new String(decoded, 0, len, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    public boolean hasOtherPlayer() {
        return this.isFollowing && Display2.partyMembers.size() > 0 && ((PartyMember)Display2.partyMembers.firstElement()).memberId != Player.getCurrent().playerId;
    }
}
