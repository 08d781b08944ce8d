package game.core;

public class ScreenLayoutB {
}
