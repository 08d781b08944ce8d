package game.core;

public class Notifier {
}
