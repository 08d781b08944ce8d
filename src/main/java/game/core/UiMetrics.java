package game.core;

public class UiMetrics {
}
