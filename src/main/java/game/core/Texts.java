package game.core;

public class Texts {
}
