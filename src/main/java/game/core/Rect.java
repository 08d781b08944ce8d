package game.core;

public class Rect {
}
