package game.core;

public class PotionConfig {
}
