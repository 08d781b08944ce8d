package game.core;

public class Player {
}
