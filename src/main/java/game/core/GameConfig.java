package game.core;

public class GameConfig {
}
