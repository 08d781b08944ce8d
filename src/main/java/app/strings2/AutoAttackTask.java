package app.strings2;

public final class AutoAttackTask extends BotController {
	private long lastTeleportTime = 0L;
	private boolean hasTarget;
	private static String bossLabel;
	private static String targetLabel;
	private static String idleLabel;
	private boolean isBossMode;
	private static void initLabels() {
		bossLabel = decodeString(new byte[]{});
		targetLabel = decodeString(new byte[]{});
		idleLabel = decodeString(new byte[]{});
	}

	// Decodes an encoded string; returns "" when the trailing checksum does not match.
	private static String decodeString(byte[] data) {
		int o = data.length - 2;
		byte[] r = new byte[o];
		byte[] k = new byte[16];
		k[0]=-48; k[1]=42; k[3]=-95; k[4]=-103; k[5]=101; k[6]=54; k[7]=-108;
		k[8]=38; k[9]=-27; k[10]=-81; k[11]=-93; k[12]=-25; k[13]=-84; k[14]=-43; k[15]=88;
		{int i=0;while(i<o) {r[i] = (byte)((((data[i]&0xFF)^(i*13&0xFF)^(k[(i*7+3)&0xF]&0xFF))-(k[i&0xF]&0xFF))&0xFF);i++;}}
		int h=0;for(int i=0;i<o;i++) h=(h*31+(r[i]&0xFF))&0xFFFF;
		if(h!=(((data[o]&0xFF)<<8)|(data[o+1]&0xFF))) return "";
		try { return new String(r,0,o,"UTF-8"); } catch(Exception e){ return ""; }
	}

	static {
		initLabels();
	}

	public final void setTarget(int screenId, int idx, boolean bossMode, boolean shouldThink) {
		super.reset();
		this.pendingScreen = screenId;
		this.targetIndex = idx;
		fastMode = GameState.resolveScreen(screenId);
		this.isBossMode = bossMode;
		this.hasTarget = shouldThink;
		autoEnabled = true;
	}

	@Override
	public final void update() {
		if (BotController.isAlive(Player.getInstance())) {
			BotController.refreshBuildings(true);
			return;
		}
		if (this.pendingScreen == GameState.SCREEN_ID && (this.fastMode || targetIndex == GameState.INDEX_ID)) {
			GameLoop.refreshPlayerList();
			Player me = Player.getInstance();
			if (this.hasTarget && EffectTypes.party.size() > 1 && me.mapZone.mode == 6) {
				for (int si = 0; si < me.skills.size(); si++) {
					AbilitySlot s = (AbilitySlot) me.skills.elementAt(si);
					if (s != null && s.info.category == 4) {
						if (System.currentTimeMillis() - this.lastTeleportTime > 3000L) {
							for (int pi = 0; pi < EffectTypes.party.size(); pi++) {
								Chat p = (Chat) EffectTypes.party.elementAt(pi);
								if (p.playerId != me.id && p.player != null && p.player.health <= 0) {
									int ox = me.x, oy = me.y;
									Player member = p.player;
									Player.moveTo(member.x, member.y);
									GameController.sleepQuietly(500L);
									if (BotController.isAlive(member)) {
										this.lastTeleportTime = System.currentTimeMillis();
										PacketSender.getInstance().sendIntW(p.playerId);
										s.startedAt = System.currentTimeMillis();
										s.flashing = true;
										me.useItem(EffectTypes.itemTable[s.info.itemId], 0);
										GameController.sleepQuietly(1000L);
									}
									Player.moveTo(ox, oy);
									return;
								}
							}
						}
						break;
					}
				}
			}
			Player leader = EffectTypes.party.size() > 0 ? ((Chat) EffectTypes.party.firstElement()).player : null;
			if (this.isBossMode && hasEnemyNearby() && leader != null && me.mapZone.mode == 6) {
				for (int si = 0; si < me.skills.size(); si++) {
					AbilitySlot s = (AbilitySlot) me.skills.elementAt(si);
					if (s != null && !s.isCoolingDown() && s.info.category == 2) {
						if (s.info.itemId >= 67 && s.info.itemId <= 72) continue;
						System.currentTimeMillis();
						for (int ni = 0; ni < leader.skills.size(); ni++) {
							leader.skills.elementAt(ni);
						}
						int ox = me.x, oy = me.y;
						Player.moveTo(leader.x, leader.y);
						GameController.sleepQuietly(200L);
						Player.moveTo(leader.x, leader.y);
						PacketSender.getInstance().sendShortD(s.info.itemId);
						PacketSender.getInstance().sendGoldInfo();
						s.startedAt = System.currentTimeMillis();
						s.flashing = true;
						me.useItem(EffectTypes.itemTable[s.info.itemId], 0);
						GameController.sleepQuietly(1500L);
						Player.moveTo(ox, oy);
						return;
					}
				}
			}
			return;
		}
		onCommand(this.pendingScreen, targetIndex, -1, -1);
	}

	@Override
	public final String toString() {
		if (this.isBossMode && this.hasTarget) return bossLabel;
		if (this.hasTarget) return targetLabel;
		return idleLabel;
	}

	public boolean hasEnemyNearby() {
		if (!autoEnabled) return false;
		if (EffectTypes.party.size() <= 0) return false;
		return ((Chat) EffectTypes.party.firstElement()).playerId != Player.getInstance().id;
	}
}
