package game.core;

public class RepeatedRunner {
}
