package game.core;

public class ChatManager {
}
