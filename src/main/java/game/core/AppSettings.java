package game.core;

public class AppSettings {
}
