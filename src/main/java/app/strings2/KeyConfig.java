package app.strings2;

public class KeyConfig {
	public int keyLeft = 13;
	public int keyRight = 6;
	public int keyUp = 8;
	public int keyDown = 4;
	public int keyFire = 2;
	public int keySkill = 7;
	public int keyConfirm = 11;
	public int keyUnused = 0;
	public int keyMenu = 15;
	private static KeyConfig INSTANCE = new KeyConfig();

	public static KeyConfig getInstance() {
		return INSTANCE;
	}
}
