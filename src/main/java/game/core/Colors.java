package game.core;

public class Colors {
}
