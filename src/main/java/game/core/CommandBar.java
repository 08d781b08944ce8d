package game.core;

public class CommandBar {
}
