package game.core;

public class GuardTask {
}
