package game.core;

public class Combatant {
}
