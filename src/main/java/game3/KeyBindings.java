package game3;

public class KeyBindings {

    private static KeyBindings instance = new KeyBindings();
    public int keyUp;
    public int keyLeft;
    public int keyFire;
    public int keyStart;
    public int keySoft2;
    public int keyZero = 0;
    public int keyRight;
    public int keySoft1;
    public int keyDown;

    public static KeyBindings getInstance() {
        return instance;
    }

    public KeyBindings() {
        keyLeft = 13;
        keyRight = 6;
        keySoft1 = 4;
        keyDown = 11;
        keySoft2 = 2;
        keyFire = 7;
        keyUp = 8;
        keyStart = 15;
    }
}
