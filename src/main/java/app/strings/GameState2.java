/*
 * Global game settings in static fields: start time, sound flag, level.
 */
package app.strings;

public final class GameState2 {


	public static long startTime;
	public static boolean soundOn;
	public static int level;


}
