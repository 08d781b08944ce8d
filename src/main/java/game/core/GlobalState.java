/*
 * Static holders for the sound switch, elapsed milliseconds and a shared counter.
 */
package game.core;

public final class GlobalState {

    public static boolean soundOn;
    public static long elapsedMillis;
    public static int counter;
}
