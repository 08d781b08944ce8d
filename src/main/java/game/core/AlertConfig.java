package game.core;

public class AlertConfig {
}
