/*
 * Keeps the panel layout in static fields shared by all callers; configure overwrites every field
 * in one call and checks none of the values.
 */
package game.core;

/**
 * Stored layout of the bot's on-screen panel (AutoBot reads it from RMS): its bounds, its size and
 * five on/off flags, in the order of the stored record.
 */
public final class Overlay {
	public static int left;
	public static int top;
	public static int right;
	public static int bottom;
	public static int width;
	public static int height;
	/**
	 * flags[i] receives configure's flag i, for i from 0 to 4.
	 */
	public static boolean[] flags = new boolean[5];

	public static void configure(int left, int top, int right, int bottom, int width, int height,
			boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		Overlay.left = left;
		Overlay.top = top;
		Overlay.right = right;
		Overlay.bottom = bottom;
		Overlay.width = width;
		Overlay.height = height;
		flags[0] = flag0;
		flags[1] = flag1;
		flags[2] = flag2;
		flags[3] = flag3;
		flags[4] = flag4;
	}
}
