package game.core;

public class TileEntry {
}
