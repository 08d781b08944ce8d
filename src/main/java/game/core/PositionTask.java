package game.core;

public class PositionTask {
}
