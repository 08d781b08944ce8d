package unnamed;

public class MissionScreen extends AutoBot {

	private static String suffixText;
	private static String prefixText;
	private static String fallbackText;
	public int index;

	static {
		initStrings();
	}

	@Override
	protected void tick() {
		Avatar player = Avatar.getInstance();

		if (isDead(player)) {
			if (Avatar.stopRequested)
				resetQueue(true);
			return;
		}

		if (SettingsForm5.musicEnabled) {
			if (HuntTask.getCalendarField(11) == SettingsForm5.minSpeed
					&& HuntTask.getCalendarField(12) == SettingsForm5.maxSpeed) {
				if (HuntTask.getLevelPosition() == 157) {
					if (BotLogic.isSpecialScreen()) {
						BotLogic.openScreen(true);
						return;
					}

					if (SettingsForm5.reportEnabled) {
						HuntTask.pendingGift = true;
						HuntTask.pendingSave = false;
						BotLogic.mainScreen.setupReport();
						BotLogic.pushScreen(BotLogic.mainScreen);
						return;
					}

					HuntTask.pendingGift = true;
					HuntTask.pendingSave = false;
				}

				BotLogic.mainScreen.setupDefault();
				BotLogic.pushScreen(BotLogic.mainScreen);
				return;
			}

			if (!SettingsForm5.reportEnabled && HuntTask.getCalendarField(11) == SettingsForm5.minSpeed + 1
					&& HuntTask.getCalendarField(12) == SettingsForm5.maxSpeed
					&& HuntTask.getLevelPosition() == 157) {
				HuntTask.pendingGift = false;
				HuntTask.pendingSave = true;
				BotLogic.mainScreen.setupDefault();
				BotLogic.pushScreen(BotLogic.mainScreen);
				return;
			}

			if (SettingsForm5.soundEnabled) {
				if (HuntTask.resetRequested) {
					if (BotLogic.isSpecialScreen()) {
						BotLogic.openScreen(true);
						return;
					}

					if (HuntTask.getLevelPosition() == 157 && SettingsForm5.reportEnabled) {
						BotLogic.mainScreen.setupReport();
					} else {
						BotLogic.mainScreen.setupDefault();
					}
					BotLogic.pushScreen(BotLogic.mainScreen);
					return;
				}

				if (HuntTask.getCalendarField(11) == SettingsForm5.spawnDelay
						&& HuntTask.getCalendarField(12) == SettingsForm5.spawnCount
						&& BotLogic.hasUnitInZone(280) && !HuntTask.resetRequested) {
					Client client = Client.getInstance();
					client.useItem(BotLogic.findUnitById(280).rank);
					BotController.sleepQuietly(200L);
				}
			}
		}

		if (preferredMode == MapInfo.HOME_STAGE && selectedId == MapInfo.HOME_LEVEL) {
			if (Avatar.inBattle && !BotLogic.autoHealEnabled2 && BotLogic.hasCompletedStack()
					&& BotLogic.countEmptySlots2() <= 5 && !MapInfo.isStageLocked(MapInfo.HOME_STAGE)) {
				AutoBot.waitForMove();
				return;
			}

			if (hasPendingLoot()) {
				performCombat(-1);
			}

			if (BotLogic.autoFightEnabled && findAttackable() != null) {
				Avatar.getInstance().attackTarget = findAttackable();
				performAction(-1);
				return;
			}

			followLeader();
			runAttackLoop(index, isNearProtected(Avatar.avatarX, Avatar.avatarY, Avatar.avatarZ));
		} else {
			handleClick(preferredMode, selectedId, lastX, lastY);
		}
	}

	public void setup(int index, int mode, int levelId) {
		super.sendSkillBar();
		preferredMode = mode;
		selectedId = levelId;
		this.index = index;
		blocked = MapInfo.loadStage(mode);
	}

	@Override
	public String toString() {
		String actionText = BotLogic.autoBuyEnabled ? suffixText : "";
		if (index > 0 && index < Target.targets.length) {
			return prefixText + Target.targets[index].name + actionText;
		} else {
			return fallbackText + actionText;
		}
	}

	private static void initStrings() {
		suffixText = decodeText15(new byte[] {});
		prefixText = decodeText15(new byte[] {});
		fallbackText = decodeText15(new byte[] {});
	}

	private static String decodeText15(byte[] encoded) {
		int encodedLen = encoded.length - 2;
		byte[] decoded = new byte[encodedLen];
		byte[] key = { };

		for (int i = 0; i < encodedLen; i++) {
			byte mask = (byte) ((i * 7 + 3) & 0xFF);
			byte step = (byte) ((i * 13) & 0xFF);
			decoded[i] = (byte) (((encoded[i] & 0xFF) ^ step ^ (key[mask & 15] & 0xFF)) - (key[(i & 0xFF) & 15] & 0xFF) & 0xFF);
		}

		int checksum = 0;
		for (int i = 0; i < encodedLen; i++) {
			checksum = 31 * checksum + (decoded[i] & 0xFF) & 0xFFFF;
		}

		int hi = (encoded[encodedLen] & 0xFF) << 8;
		int lo = (encoded[encodedLen + 1] & 0xFF);
		if (checksum != (hi | lo)) {
			return "";
		}

		try {
			return new String(decoded, 0, encodedLen, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
