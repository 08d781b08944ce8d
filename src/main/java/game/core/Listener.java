package game.core;

public interface Listener {
}
