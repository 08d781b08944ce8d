package game.core;

public class ImageDecoder {
}
