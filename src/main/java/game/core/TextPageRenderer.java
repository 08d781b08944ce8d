package game.core;

public class TextPageRenderer {
}
