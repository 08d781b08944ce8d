/*
 * Keeps a start time, a counter and a pause flag as static state that any code can read and
 * change.
 */
package unnamed;

public final class GameState {
    public static long startTime;
    public static int counter;
    public static boolean paused;
}
