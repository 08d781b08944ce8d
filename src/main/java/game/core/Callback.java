package game.core;

public class Callback {
}
