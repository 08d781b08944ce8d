package game.core;

public class PickupConfig {
}
