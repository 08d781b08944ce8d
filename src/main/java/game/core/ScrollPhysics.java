package game.core;

public class ScrollPhysics {
}
