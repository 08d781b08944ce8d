package game.core;

public class WaitManager {
}
