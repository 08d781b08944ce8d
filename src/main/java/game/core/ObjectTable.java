package game.core;

public class ObjectTable {
}
