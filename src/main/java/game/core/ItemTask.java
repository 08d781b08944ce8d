package game.core;

public class ItemTask {
}
