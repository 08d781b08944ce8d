package game.core;

public class StringTable {
}
