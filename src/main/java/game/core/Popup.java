/*
 * Static notice centred near the top of the screen, with an optional second line. showWithSub sets
 * the text, subtext and timeout and marks it active; show and showDefault also set visible, which
 * draws a spinner beside the text. hide clears all fields, and render draws nothing until the
 * notice is active again.
 */
package game.core;

public final class Popup {
	public static boolean visible = false;
	public static int timeout;

	private static String text;
	private static String subText;

	static boolean active = false;

	public static void show(String text) {
		showWithSub(text, null, 5000);
		visible = true;
	}

	public static void hide() {
		text = "";
		subText = null;
		visible = false;
		timeout = 0;
		active = false;
	}

	public static void showWithSub(String text, String sub, int duration) {
		// Null text is ignored and the current notice state is kept.
		if (text == null) {
			return;
		}

		active = true;
		Popup.text = text;
		subText = sub;
		timeout = duration;
	}

	public static void render(Graphics2 painter) {
		String displayText = text;

		// A non-null Settings2.overrideText replaces the stored text when drawing.
		if (Settings2.overrideText != null) {
			displayText = Settings2.overrideText;
		}

		if (!active) {
			return;
		}

		// show sets timeout to 5000, so a visible popup stays undrawn until timeout is 4990 or
		// less.
		if (visible && timeout > 4990) {
			return;
		}

		if (!AbilityTable.hidden) {
			Colors.drawPanel(GameScreen.halfWidth - 64, 10, 128, 40, painter);

			if (visible) {
				// The spinner sits 10 pixels left of where the centred text would start.
				GameScreen.drawSpinner(GameScreen.halfWidth - (BitmapFont.fontO.measureWidth(displayText) / 2) - 10, 30, painter, false);
				BitmapFont.fontO.drawString(painter, displayText, GameScreen.halfWidth + 5, 23, 2);
			} else if (subText != null) {
				BitmapFont.fontO.drawString(painter, displayText, GameScreen.halfWidth, 18, 2);
				BitmapFont.fontI.drawString(painter, subText, GameScreen.halfWidth, 32, 2);
			} else {
				BitmapFont.fontO.drawString(painter, displayText, GameScreen.halfWidth, 23, 2);
			}
		}
	}

	public static void showDefault() {
		String message = StringTable.defaultMessage;
		showWithSub(message, null, 5000);
		visible = true;
	}
}
