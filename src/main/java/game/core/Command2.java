package game.core;

public class Command2 {
}
