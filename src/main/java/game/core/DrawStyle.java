package game.core;

public class DrawStyle {
}
