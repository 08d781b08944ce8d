package unnamed;

public class ActionScreen extends AutoBot {

	private int unitId;
	private int mode;
	private static String titleText;
	private static String missingItemText;
	public static final byte TRAIN_MODE_FRONT = 1;
	public static final byte TRAIN_MODE_ZONE = 0;

	public static int targetType;

	static {
		initStrings();
		new SyncVector();
	}

	@Override
	protected void tick() {
		Avatar player = Avatar.getInstance();

		if (isDead(player)) {
			if (Avatar.stopRequested)
				resetQueue(false);
			return;
		}

		if (Avatar.getInstance().hasTarget && Avatar.hasOrder) {
			useSpecialSkill();
			return;
		}

		if (preferredMode == MapInfo.HOME_STAGE && selectedId == MapInfo.HOME_LEVEL) {
			if (BotLogic.countEmptySlots2() <= 5) {
				if (hasAvailableItem()) {
					collectItems();
					BotController.sleepQuietly(200L);
				}
				return;
			}

			if (mode == TRAIN_MODE_ZONE) {
				if (BotLogic.hasUnitInZone(unitId)) {
					Target target = pickLastTarget();
					if (target == null) {
						// Sistemde hedef yok
						Client client = Client.getInstance();
						client.useItem(BotLogic.findUnitById(unitId).rank);
						BotController.sleepQuietly(300L);
					} else {
						runAttackLoop(targetType, isNearProtected(Avatar.avatarX, Avatar.avatarY, Avatar.avatarZ));
					}
				} else {
					BotLogic.showMessage(missingItemText);
					BotLogic.currentScreen = null;
				}
			}

			if (mode == TRAIN_MODE_FRONT) {
				if (BotLogic.hasUnitInZone(unitId)) {
					Client client = Client.getInstance();
					client.useItem(BotLogic.findUnitById(unitId).rank);
					BotController.sleepQuietly(25L);
				} else {
					BotLogic.showMessage(missingItemText);
					BotLogic.currentScreen = null;
				}
			}
		} else {
			handleClick(preferredMode, selectedId, -1, -1);
		}
	}

	public void isAllowedFlags(int unitId, int mode) {
		super.sendSkillBar();
		this.unitId = unitId;
		preferredMode = MapInfo.HOME_STAGE;
		selectedId = MapInfo.HOME_LEVEL;
		this.mode = mode;
	}

	boolean hasAvailableItem() {
		Avatar avatar = Avatar.getInstance();

		for (int i = 0; i < avatar.cards.length; i++) {
			Card card = avatar.cards[i];

			for (int j = 0; j < BotLogic.armorTable.length; j++) {
				if (card != null && BotLogic.armorTable[j] > 0 && card.type.id == BotLogic.armorTable[j]
						&& !card.locked) {
					return true;
				}
			}
		}

		return false;
	}

	private static Target pickLastTarget() {
		Target found = null;

		for (int i = 0; i < EffectTypes.targetList.size(); i++) {
			Target candidate = (Target) EffectTypes.targetList.elementAt(i);
			if (candidate.state != 0 && candidate.state != 1 && candidate.typeId == targetType) {
				found = candidate;
			}
		}

		return found;
	}

	void collectItems() {
		Avatar avatar = Avatar.getInstance();

		for (int i = 0; i < avatar.cards.length; i++) {
			Card card = avatar.cards[i];

			for (int j = 0; j < BotLogic.armorTable.length; j++) {
				if (card != null && BotLogic.armorTable[j] > 0 && card.type.id == BotLogic.armorTable[j]
						&& !card.locked) {
					Client client = Client.getInstance();
					client.useCard(card.rank);
					BotController.sleepQuietly(50L);
				}
			}
		}
	}

	@Override
	public String toString() {
		return titleText;
	}

	private static void initStrings() {
		missingItemText = decodeText17(new byte[] { });
		titleText = decodeText17(new byte[] {  });
	}

	private static String decodeText17(byte[] encoded) {
		int encodedLen = encoded.length - 2;
		byte[] decoded = new byte[encodedLen];
		byte[] key = { };

		for (int i = 0; i < encodedLen; i++) {
			byte mask = (byte) ((i * 7 + 3) & 0xFF);
			byte step = (byte) ((i * 13) & 0xFF);
			decoded[i] = (byte) (((encoded[i] & 0xFF) ^ step ^ (key[mask & 15] & 0xFF)) - (key[(i & 0xFF) & 15]
					& 0xFF) & 0xFF);
		}

		int checksum = 0;
		for (int i = 0; i < encodedLen; i++) {
			checksum = 31 * checksum + (decoded[i] & 0xFF) & 0xFFFF;
		}

		int hi = (encoded[encodedLen] & 0xFF) << 8;
		int lo = (encoded[encodedLen + 1] & 0xFF);
		if (checksum != (hi | lo))
			return "";
		try {
			return new String(decoded, 0, encodedLen, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
