package game.core;

public class ScreenLayout {
}
