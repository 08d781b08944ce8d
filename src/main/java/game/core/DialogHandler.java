package game.core;

public class DialogHandler {
}
