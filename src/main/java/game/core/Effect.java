package game.core;

public class Effect {
}
