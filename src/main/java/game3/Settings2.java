/*
 * Exposes a single static string, empty at start, through getPlaceholder.
 */
package game3;

public final class Settings2 {
	private static String placeholder = "";
	
	public static String getPlaceholder() {
		return placeholder;
	}
}
