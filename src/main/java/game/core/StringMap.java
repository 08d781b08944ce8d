package game.core;

public class StringMap {
}
