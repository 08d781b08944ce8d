package game.core;

public class WaveTask {
}
