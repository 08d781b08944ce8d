package game.core;

public class SessionTask {
}
