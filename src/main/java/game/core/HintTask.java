package game.core;

public class HintTask {
}
