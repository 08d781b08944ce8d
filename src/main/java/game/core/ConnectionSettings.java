package game.core;

public class ConnectionSettings {
}
