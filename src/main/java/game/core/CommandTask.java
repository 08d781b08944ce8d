package game.core;

public class CommandTask {
}
