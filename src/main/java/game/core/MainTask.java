package game.core;

public class MainTask {
}
