package game.core;

public class ScrollResult {
}
