package game.core;

public class Target {
}
