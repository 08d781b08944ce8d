package game.core;

public class HotkeyConfig {
}
