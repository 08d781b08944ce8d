package app.strings2;

public class ReturnHomeTask extends BotController {
	private static String label;
	private static void initLabel() {
		label = decodeString(new byte[]{});
	}

	static {
		initLabel();
	}

	public void setReturnPosition() {
		super.reset();
		this.pendingScreen = SettingsForm9.volumeLevel;
		this.targetIndex = SettingsForm9.menuWidth;
		this.savedX = SettingsForm9.brightness;
		this.savedY = SettingsForm9.difficulty;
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

	@Override
	protected void update() {
		if (isAlive(Player.getInstance())) {
			refreshBuildings(true);
			return;
		}
		if (GameState.SCREEN_ID != this.pendingScreen || GameState.INDEX_ID != this.targetIndex) {
			onCommand(this.pendingScreen, this.targetIndex, -1, -1);
		} else if (Player.getInstance().x == SettingsForm9.brightness && Player.getInstance().y == SettingsForm9.difficulty) {
			GameLoop.refreshPlayerList();
		} else {
			if (SettingsForm9.brightness != -1 && SettingsForm9.difficulty != -1) {
				Player.moveTo(SettingsForm9.brightness, SettingsForm9.difficulty);
			} else {
				SettingsForm9.brightness = Player.getInstance().x;
				SettingsForm9.difficulty = Player.getInstance().y;
			}
			GameController.sleepQuietly(500L);
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
