package game.core;

public class Item {
}
