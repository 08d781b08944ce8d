package game.core;

public class ExploreTask {
}
