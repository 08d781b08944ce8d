package game.core;

public class GameState {
}
