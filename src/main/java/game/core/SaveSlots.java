package game.core;

public class SaveSlots {
}
