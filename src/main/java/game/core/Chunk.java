package game.core;

public class Chunk {
}
