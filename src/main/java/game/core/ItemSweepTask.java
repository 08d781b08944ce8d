package game.core;

public class ItemSweepTask {
}
