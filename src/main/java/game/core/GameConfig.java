package game.core;

/**
 * The value set with the chat console's custom-value command.
 */
public class GameConfig {
    public static int customValue;
}
