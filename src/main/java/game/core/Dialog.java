package game.core;

public class Dialog {
}
