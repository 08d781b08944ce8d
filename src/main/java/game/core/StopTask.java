package game.core;

public class StopTask {
}
