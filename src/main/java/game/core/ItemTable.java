package game.core;

public class ItemTable {
}
