package game.core;

public class BotTask {
}
