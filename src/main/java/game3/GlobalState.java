/*
 * Process-wide static state: a paused flag, a start timestamp and a level number.
 */
package game3;

public final class GlobalState {
	public static boolean paused;
	public static long startTime;
	public static int level;
}
