package unnamed;

public final class AttackTask extends AutoBot {

    private long lastCastTime = 0L;

    private boolean hunting;

    private boolean fleeing;

    private static String huntingLabel;

    private static String defaultLabel;

    private static String combinedLabel;

    private static void initStrings() {
        defaultLabel = decodeString(new byte[] {});
        huntingLabel = decodeString(new byte[] {});
        combinedLabel = decodeString(new byte[] {});
    }

    public final void setTarget(int preferredMode, int id, boolean fleeing, boolean hunting) {
        sendSkillBar();

        this.preferredMode = preferredMode;
        this.selectedId = id;
        this.blocked = MapInfo.isBlocked(preferredMode);
        this.fleeing = fleeing;
        this.hunting = hunting;
        this.enabled = true;

    }

    public final void t() {

        if (AutoBot.isDead(Avatar.getInstance())) {
            AutoBot.resetQueue(true);
            return;
        }

        if (preferredMode == MapInfo.currentMap && (blocked || this.selectedId == MapInfo.currentZone)) {
            Logger2.stopMoving();

            Avatar player = Avatar.getInstance();

            if (hunting && EffectTypes.sessions.size() > 1) {

                if (player.state.mode == 6) {

                    for (int i = 0; i < player.skills.size(); i++) {

                        CooldownSlot ch = null;
                        if ((ch = (CooldownSlot) player.skills.elementAt(i)) != null
                                && ch.iconDef.type == 4) {

                            if (System.currentTimeMillis() - lastCastTime > 3000) {

                                for (int l = 0; l < EffectTypes.sessions.size(); l++) {
                                    Session session;
                                    if ((session = (Session) EffectTypes.sessions.elementAt(l))
                                            .avatarId != player.id
                                            && session.avatar != null
                                            && session.avatar.hp <= 0) {

                                        int x = player.x, y = player.y;

                                        Avatar t = session.avatar;

                                        Avatar.moveTo(t.x, t.y);

                                        BotController.sleepQuietly(500);

                                        if (AutoBot.isDead(t)) {
                                            lastCastTime = System.currentTimeMillis();
                                            Client.getInstance().sendTarget(session.avatarId);
                                            ch.startTime = System.currentTimeMillis();
                                            ch.flashing = true;

                                            player.showMessage(EffectTypes.skillNames[ch.iconDef.id], 0);

                                            BotController.sleepQuietly(1000);
                                        }

                                        Avatar.moveTo(x, y);
                                        return;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            Avatar target = EffectTypes.sessions.size() > 0 ? ((Session) EffectTypes.sessions
                    .firstElement()).avatar : null;

            if (fleeing && hasRival() && target != null) {

                if (player.state.mode == 6) {

                    for (int i = 0; i < player.skills.size(); i++) {

                        CooldownSlot ch = null;

                        if ((ch = (CooldownSlot) player.skills.elementAt(i)) != null
                                && !ch.isCoolingDown()
                                && ch.iconDef.type == 2
                                && (ch.iconDef.id < 67 || ch.iconDef.id > 72)) {

                            System.currentTimeMillis();

                            for (int l = 0; l < target.skills.size(); l++) {
                                target.skills.elementAt(l);
                            }

                            int x = player.x, y = player.y;

                            Avatar.moveTo(target.x, target.y);

                            BotController.sleepQuietly(200);

                            Avatar.moveTo(target.x, target.y);

                            Client.getInstance().selectSkill(ch.iconDef.id);
                            Client.getInstance().castSkill();
                            ch.startTime = System.currentTimeMillis();
                            ch.flashing = true;

                            player.showMessage(EffectTypes.skillNames[ch.iconDef.id], 0);

                            BotController.sleepQuietly(1500);

                            Avatar.moveTo(x, y);
                            return;
                        }
                    }
                }
            }
            return;
        }

        handleClick(preferredMode, selectedId, -1, -1);

    }

    // Decodes an embedded string; yields "" when the trailing checksum does not match.
    private static String decodeString(byte[] encoded) {
        final int n = encoded.length - 2;
        byte[] buf = new byte[n];
        byte[] key = new byte[16];
        for (int i = 0; i < n; i++) {
            int b = (encoded[i] & 0xFF) ^ ((i * 13) & 0xFF);
            b ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            b = (b - (key[i & 0x0F] & 0xFF)) & 0xFF;
            buf[i] = (byte) b;
        }
        int chk = 0;
        for (int i = 0; i < n; i++) {
            chk = (chk * 31 + (buf[i] & 0xFF)) & 0xFFFF;
        }
        if (chk != (((encoded[n] & 0xFF) << 8) | (encoded[n + 1] & 0xFF))) {
            return "";
        }
        try {
            return new String(buf, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static {

        initStrings();

    }

    public final String toString() {
        if (fleeing && hunting) {
            return combinedLabel;
        } else if (hunting) {
            return huntingLabel;
        }
        return defaultLabel;
    }

    public boolean hasRival() {

        if (enabled && EffectTypes.sessions.size() > 0) {
            final Session firstSession = (Session) EffectTypes.sessions.firstElement();
            if (firstSession.avatarId != Avatar.getInstance().id) {
                return true;
            }
        }

        return false;
    }

}
