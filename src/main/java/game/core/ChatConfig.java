package game.core;

public class ChatConfig {
}
