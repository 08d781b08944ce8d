/*
 * Three static fields shared program-wide: sound flag, start time, frame index.
 */
package app.game;

public final class GameState
{

	public static boolean soundOn;
	public static long startTime;
	public static int frameIndex;
}
