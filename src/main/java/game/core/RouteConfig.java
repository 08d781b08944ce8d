package game.core;

public class RouteConfig {
}
