package game3;

/**
 * Info notification overlay.
 * Displays a short message at the top-centre of the screen,
 * with an optional subtitle.
 */
public final class InfoPopup
{
    private static String title;      // main message text
    public static boolean visible;    // set by show(): draws the framed single-line form
    static boolean active;    // whether the popup has been configured with text
    public static int timeout; // display timeout
    private static String subtitle;   // optional second line

    /**
     * Show an info popup with a message and a timeout of 5000.
     */
    public static void show(final String message) {
        setMessage(message, null, 5000);
        InfoPopup.visible = true;
    }

    /**
     * Hide the popup and reset all state.
     */
    public static void hide() {
        InfoPopup.title = "";
        InfoPopup.subtitle = null;
        InfoPopup.visible = false;
        InfoPopup.timeout = 0;
        InfoPopup.active = false;
    }

    /**
     * Configure the popup text. If msg is null, the update is ignored.
     * The popup becomes active once a non-null message is provided.
     */
    public static void setMessage(final String msg, final String subtitleText, final int remainingMs) {
        if (msg == null) {
            return;
        }
        InfoPopup.active = true;
        InfoPopup.title = msg;
        InfoPopup.subtitle = subtitleText;
        InfoPopup.timeout = remainingMs;
    }

    /**
     * Paint the popup onto the offscreen buffer.
     */
    public static void paint(final ScaledGraphics scaledGraphics) {
        String displayText = InfoPopup.title;
        if (GameConstants.popupText != null) {
            displayText = GameConstants.popupText;
        }
        if (!InfoPopup.active) {
            return;
        }
        // A popup opened by show() is not drawn while its timeout is still above 4990.
        if (InfoPopup.visible && InfoPopup.timeout > 4990) {
            return;
        }
        if (!GameState.hidePopups) {
            FrameDraw.drawPanel(MainCanvas.centerX - 64, 10, 128, 40, scaledGraphics);
            if (!InfoPopup.visible) {
                if (InfoPopup.subtitle != null) {
                    BitmapFont.outlineFont.drawText(scaledGraphics, displayText, MainCanvas.centerX, 18, 2);
                    BitmapFont.accentFont.drawText(scaledGraphics, InfoPopup.subtitle, MainCanvas.centerX, 32, 2);
                }
                else {
                    BitmapFont.outlineFont.drawText(scaledGraphics, displayText, MainCanvas.centerX, 23, 2);
                }
            }
            else {
                MainCanvas.drawFrame(MainCanvas.centerX - BitmapFont.outlineFont.measureWidth(displayText) / 2 - 10, 30, scaledGraphics, false);
                BitmapFont.outlineFont.drawText(scaledGraphics, displayText, MainCanvas.centerX + 5, 23, 2);
            }
        }
    }
    /**
     * Convenience: show the popup with the default message.
     */
    public static void showDefault() {
        setMessage(StringTable.defaultInfo, null, 5000);
        InfoPopup.visible = true;
    }
}
