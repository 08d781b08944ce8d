package game.core;

public class ConnectionEvents {
}
