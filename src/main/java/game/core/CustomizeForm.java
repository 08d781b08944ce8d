package game.core;

public class CustomizeForm {
}
