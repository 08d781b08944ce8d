package game.core;

public class EventState {
}
