package game.core;

/**
 * Whether the player takes part in the event held on map 157: registered for it, or already
 * joined. AutoBot.isEventActive reads both.
 */
public class EventState {
    public static boolean registered;
    public static boolean joined;
}
