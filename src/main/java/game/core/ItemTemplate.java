package game.core;

public class ItemTemplate {
}
