/*
 * Static popup box at the top centre that shows one message. showMessage sets the text, subtitle
 * and timeout, but ignores null text. show and showDefault also set visible, which makes draw add
 * an animation frame beside the text. draw shows nothing while the toast is inactive or hidden. In
 * the visible form it also shows nothing while timeout is above 4990, and nothing here lowers
 * timeout from show's 5000.
 */
package unnamed;

public final class Toast
{
	public static void show(final String s) {
		showMessage(s, null, 5000);
		Toast.visible = true;
	}
	
	public static void reset() {
		Toast.text = "";
		Toast.subtitle = null;
		Toast.visible = false;
		Toast.timeout = 0;
		Toast.active = false;
	}
	
	public static void showMessage(final String text, final String subtitle, final int timeout) {
		if (text != null) {
			Toast.active = true;
			Toast.text = text;
			Toast.subtitle = subtitle;
			Toast.timeout = timeout;
		}
	}
	
	public static void draw(final ScaledGraphics scaledGraphics) {
		String overrideText = Toast.text;
		// When MapInfo.overrideText is set, it replaces the stored text.
		if (MapInfo.overrideText != null) {
			overrideText = MapInfo.overrideText;
		}
		if (!Toast.active || (Toast.visible && Toast.timeout > 4990) || EffectTypes.hidden) {
			return;
		}
		ButtonFrame.drawFrame(MainCanvas.centerX - 64, 10, 128, 40, scaledGraphics);
		if (Toast.visible) {
			MainCanvas.drawAnimFrame(MainCanvas.centerX - BitmapFont.fontDigits.measureWidth(overrideText) / 2 - 10, 30, scaledGraphics, false);
			BitmapFont.fontDigits.drawText(scaledGraphics, overrideText, MainCanvas.centerX + 5, 23, 2);
		}
		else if (Toast.subtitle != null) {
			BitmapFont.fontDigits.drawText(scaledGraphics, overrideText, MainCanvas.centerX, 18, 2);
			BitmapFont.fontBold.drawText(scaledGraphics, Toast.subtitle, MainCanvas.centerX, 32, 2);
		}
		else {
			BitmapFont.fontDigits.drawText(scaledGraphics, overrideText, MainCanvas.centerX, 23, 2);
		}
	}
	
	public static void showDefault() {
		showMessage(StringConstants.defaultText, null, 5000);
		Toast.visible = true;
	}
	
	private static String text;
	private static String subtitle;
	public static boolean visible;
	public static int timeout;
	static boolean active;
}
