package game.core;

public class MainMenu {
}
