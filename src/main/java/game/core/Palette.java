package game.core;

public class Palette {
}
