package game.core;

public class AutoPlayer4 {
}
