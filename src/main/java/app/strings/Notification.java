/*
 * Keeps one static notice, drawn in a small panel at the top centre. show stores the text, an
 * optional subtitle and timeLeft. showMessage and showDefault also set visible, which draws a
 * spinner beside the text in place of a subtitle.
 */
package app.strings;

/**
 * Temporary message displayed to the player.
 */
public final class Notification {
    public static boolean visible;
     static boolean active;
    private static String text;          // Notification message
    private static String subtitle;      // Secondary text
    public static int timeLeft;

    public static void showMessage(String str) {
        show(str, null, 5000);
        visible = true;
    }

    public static void reset() {
        text = "";
        subtitle = null;
        visible = false;
        timeLeft = 0;
        active = false;
    }

    public static void show(String str, String str2, int i) {
        // A null message is ignored, which leaves any earlier notice in place.
        if (str != null) {
            active = true;
            text = str;
            subtitle = str2;
            timeLeft = i;
        }
    }

    public static void draw(ScaledGraphics g) {
        String displayText = text;
        // A non-null GameState.overrideText replaces the stored text when drawing.
        if (GameState.overrideText != null) {
            displayText = GameState.overrideText;
        }

        // timeLeft is not lowered here. A visible notice shown with 5000 appears only after
        // timeLeft drops to 4990 or less.
        if (active && (!visible || timeLeft <= 4990) && !GameWorld.overlayHidden) {
            FontManager.drawPanel(MainCanvas.halfWidth - 64, 10, 128, 40, g);
            if (visible) {
                MainCanvas.drawSpinner((MainCanvas.halfWidth - (BitmapFont.tinyFont.measureWidth(displayText) / 2)) - 10, 30, g, false);
                BitmapFont.tinyFont.drawText(g, displayText, MainCanvas.halfWidth + 5, 23, 2);
            } else if (subtitle != null) {
                BitmapFont.tinyFont.drawText(g, displayText, MainCanvas.halfWidth, 18, 2);
                BitmapFont.subtitleFont.drawText(g, subtitle, MainCanvas.halfWidth, 32, 2);
            } else {
                BitmapFont.tinyFont.drawText(g, displayText, MainCanvas.halfWidth, 23, 2);
            }
        }
    }

    public static void showDefault() {
        Notification.show(EncodedStrings.defaultNotice, null, 5000);
        Notification.visible = true;
    }
}
