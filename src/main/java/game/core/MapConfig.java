package game.core;

public class MapConfig {
}
