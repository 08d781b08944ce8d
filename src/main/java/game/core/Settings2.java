package game.core;

public class Settings2 {
}
