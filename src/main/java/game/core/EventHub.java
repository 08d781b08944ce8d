package game.core;

public class EventHub {
}
