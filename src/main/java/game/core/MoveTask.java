package game.core;

public class MoveTask {
}
