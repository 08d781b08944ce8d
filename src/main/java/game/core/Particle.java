package game.core;

public class Particle {
}
