package game.core;

public class ChatBox {
}
