package app.strings2;

public class AutoUseItemTask extends BotController {
	private int targetId;
	private static String label;
	private static void initLabel() {
		byte[] data = new byte[]{(byte)0xf0, (byte)0x20, (byte)0x89, (byte)0xc4, (byte)0x90, (byte)0xa1, (byte)0x08, (byte)0x18, (byte)0xb7, (byte)0x04, (byte)0x28, (byte)0x00, (byte)0xf7};
		label = decodeString(data);
	}

	// Decodes an encoded string; returns "" when the trailing checksum does not match.
	private static String decodeString(byte[] data) {
		int o = data.length - 2;
		byte[] r = new byte[o];
		byte[] k = {};
		{int i=0;while(i<o) {r[i] = (byte)((((data[i]&0xFF)^(i*13&0xFF)^(k[(i*7+3)&0xF]&0xFF))-(k[i&0xF]&0xFF))&0xFF);i++;}}
		int h=0;for(int i=0;i<o;i++) h=(h*31+(r[i]&0xFF))&0xFFFF;
		if(h!=(((data[o]&0xFF)<<8)|(data[o+1]&0xFF))) return "";
		try { return new String(r,0,o,"UTF-8"); } catch(Exception e){ return ""; }
	}

	static {
		initLabel();
	}

	public AutoUseItemTask(int id) {
		super.reset();
		this.targetId = id;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	protected void update() {
		if (isAlive(Player.getInstance())) {
			refreshBuildings(false);
			return;
		}
		if (EffectTypes.getEntity(5) != null
				&& (Math.abs(EffectTypes.getEntity(5).x - Player.getInstance().x) > 22
						|| Math.abs(EffectTypes.getEntity(5).y - Player.getInstance().y) > 22)) {
			Player.moveTo(EffectTypes.getEntity(5).x, EffectTypes.getEntity(5).y);
		}
		EffectTypes.getRenderer().setLayer(4);
		int freeSlots = GameLoop.countFreeSlots();
		if (freeSlots > 0) {
			for (int i = 0; i < Player.getInstance().items.length; i++) {
				Item2 item = Player.getInstance().items[i];
				if (this.targetId == -1) {
					if (item != null) {
						PacketSender.getInstance().sendByteA(item.healthLimit);
						GameController.sleepQuietly(10L);
					}
				} else if (item != null
						&& item.type.code == this.targetId) {
					PacketSender.getInstance().sendByteA(item.healthLimit);
					GameController.sleepQuietly(10L);
				}
			}
		}
		GameController.sleepQuietly(1000L);
		GameLoop.currentScreen = null;
	}
}
