package game.core;

public class AbilityTable {
}
