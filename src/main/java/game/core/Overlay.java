package game.core;

public class Overlay {
}
