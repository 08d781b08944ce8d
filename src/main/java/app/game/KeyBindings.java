package app.game;

public class KeyBindings {
    private static KeyBindings instance = new KeyBindings();
    public int keyNext;
    public int keyAttack;
    public int keyPrev;
    public int keyUp;
    public int keyLeft;
    public int keyRight;
    public int keyDown;
    public int keyMenu;
    public int keyNone = 0;

	public static KeyBindings getInstance() {
		return instance;
	}

	public KeyBindings() {
		keyUp = 13;
		keyRight = 6;
		keyPrev = 4;
		keyNext = 11;
		keyLeft = 2;
		keyDown = 7;
		keyAttack = 8;
		keyMenu = 15;
	}
}
