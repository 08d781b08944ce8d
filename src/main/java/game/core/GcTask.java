package game.core;

public class GcTask {
}
