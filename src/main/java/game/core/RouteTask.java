package game.core;

public class RouteTask {
}
