package game3;

public final class AttackTask extends BotController {

    private static String labelBoth;
    private static String labelHit;
    private static String labelIdle;
    private long lastAttackTime = 0L;
    private boolean hasTarget;
    private boolean buffLeader;

    static {
        initStrings();
    }


    public final void setup(int preferredTarget, int currentTarget, boolean buffLeader, boolean hasTarget) {
        super.resetState();
        this.preferredTarget = preferredTarget;
        this.currentTarget = currentTarget;
        this.paused = GameConstants.modeFor(preferredTarget);
        this.buffLeader = buffLeader;
        this.hasTarget = hasTarget;
        this.enabled = true;
    }

    @Override
    public final void runTick() {
        if (isDead(Player.getLocalPlayer())) {
            refreshTargets(true);
            return;
        }

        if (preferredTarget == GameConstants.MODE_ATTACK
                && (paused || currentTarget == GameConstants.MODE_TARGET)) {
            AutoBot.refreshPeriodically();
            Player me = Player.getLocalPlayer();

            if (hasTarget && GameState.allies.size() > 1) {
                if (me.job.jobId == 6) {
                    for (int i = 0; i < me.skills.size(); i++) {
                        Cooldown cd = (Cooldown) me.skills.elementAt(i);
                        if (cd == null || cd.stage.kind != 4) continue;

                        if (System.currentTimeMillis() - lastAttackTime > 3000L) {
                            // Revive the first dead ally that is not this player.
                            for (int j = 0; j < GameState.allies.size(); j++) {
                                Ally ally = (Ally) GameState.allies.elementAt(j);
                                if (ally.ownerId == me.playerId) continue;
                                if (ally.player == null || ally.player.hp > 0) continue;

                                int savedX = me.x;
                                int savedY = me.y;
                                Player corpse = ally.player;
                                Player.teleport(corpse.x, corpse.y);
                                GameUtil.sleepMillis(500L);

                                if (isDead(corpse)) {
                                    lastAttackTime = System.currentTimeMillis();
                                    PacketSender.getInstance().sendIntValueW(ally.ownerId);
                                    cd.startTime = System.currentTimeMillis();
                                    cd.flashing = true;
                                    me.useItem(GameState.skillIds[cd.stage.id], 0);
                                    GameUtil.sleepMillis(1000L);
                                }

                                Player.teleport(savedX, savedY);
                                return;
                            }
                        }
                        break;
                    }
                }
            }

            Player leader = GameState.allies.size() > 0
                    ? ((Ally) GameState.allies.firstElement()).player : null;
            if (buffLeader && hasEnemyNearby() && leader != null && me.job.jobId == 6) {
                for (int i = 0; i < me.skills.size(); i++) {
                    Cooldown cd = (Cooldown) me.skills.elementAt(i);
                    if (cd == null || cd.isActive()) continue;
                    if (cd.stage.kind != 2) continue;

                    boolean alive = false;
                    if (cd.stage.id < 67 || cd.stage.id > 72) {
                        alive = true;
                    }
                    if (!alive) continue;

                    long now = System.currentTimeMillis();
                    for (int j = 0; j < leader.skills.size(); j++) {
                        leader.skills.elementAt(j);
                    }

                    int savedX = me.x;
                    int savedY = me.y;
                    Player.teleport(leader.x, leader.y);
                    GameUtil.sleepMillis(200L);
                    Player.teleport(leader.x, leader.y);
                    PacketSender.getInstance().sendShortValueC(cd.stage.id);
                    PacketSender.getInstance().sendExpAction();
                    cd.startTime = System.currentTimeMillis();
                    cd.flashing = true;
                    me.useItem(GameState.skillIds[cd.stage.id], 0);
                    GameUtil.sleepMillis(1500L);
                    Player.teleport(savedX, savedY);
                    return;
                }
            }
            return;
        }

        handleCommand(preferredTarget, currentTarget, -1, -1);
    }

    @Override
    public final String toString() {
        if (buffLeader && hasTarget) return labelBoth;
        if (hasTarget) return labelHit;
        return labelIdle;
    }

    public boolean hasEnemyNearby() {
        if (!enabled || GameState.allies.size() <= 0) return false;
        Ally ally = (Ally) GameState.allies.firstElement();
        return ally.ownerId != Player.getLocalPlayer().playerId;
    }

    // Decodes an encoded string; the last two bytes hold a checksum, and a mismatch yields "".
    private static String decodeString(byte[] data) {
        int len = data.length - 2;
        byte[] out = new byte[len];
        byte[] key = new byte[16]; // 16-byte decoding key
        for (int i = 0; i < len; i++) {
            int v = data[i] & 0xFF;
            v ^= ((i * 13) & 0xFF);
            v ^= (key[(i * 7 + 3) & 0x0F] & 0xFF);
            v -= (key[i & 0x0F] & 0xFF);
            out[i] = (byte) (v & 0xFF);
        }
        int h = 0;
        for (int i = 0; i < len; i++) {
            h = (h * 31 + (out[i] & 0xFF)) & 0xFFFF;
        }
        int expected = ((data[len] & 0xFF) << 8) | (data[len + 1] & 0xFF);
        if (h != expected) return "";
        try {
            return new String(out, 0, len, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private static void initStrings() {
        labelBoth = decodeString(new byte[] {});
        labelHit = decodeString(new byte[] {});
        labelIdle = decodeString(new byte[] {});
    }
}
