/*
 * Holds one global alert. show stores the title, subtitle and timeout and marks the alert active,
 * but only when the title is non-null; showMessage and showDefault do the same and also set
 * visible. hide clears every field, and render draws the panel each frame. When
 * Board.titleOverride is set, it replaces the stored title at draw time. No code here counts
 * timeoutMs down, so it changes only through show, hide or the public field.
 */
package app.game;

public final class AlertDialog {

    public static boolean visible;
    public static int timeoutMs;
    static boolean active;
    private static String title;
    private static String subtitle;

    public static void showMessage(final String title) {
        show(title, null, 5000);
        AlertDialog.visible = true;
    }

    public static void hide() {
        AlertDialog.title = "";
        AlertDialog.subtitle = null;
        AlertDialog.visible = false;
        AlertDialog.timeoutMs = 0;
        AlertDialog.active = false;
    }

    public static void show(final String title, final String subtitle, final int timeout) {
        if (title != null) {
            AlertDialog.active = true;
            AlertDialog.title = title;
            AlertDialog.subtitle = subtitle;
            AlertDialog.timeoutMs = timeout;
        }
    }

    public static void render(final ScaledGraphics g) {
        String r = AlertDialog.title;
        if (Board.titleOverride != null) {
            r = Board.titleOverride;
        }
        // A visible alert is drawn only once timeoutMs is 4990 or lower, so an alert just raised
        // with 5000 stays hidden until its timer has moved by at least 10. Non-visible alerts draw
        // at once.
        if (AlertDialog.active && (!AlertDialog.visible || AlertDialog.timeoutMs <= 4990) && !Display2.alertsHidden) {
            PanelRenderer.drawPanel(GameCanvas.screenCenterX - 64, 10, 128, 40, g);
            // A visible alert gets a title frame sized from the text width plus 10 px of padding.
            // Otherwise a subtitle splits the panel into rows at y 18 and 32, and a lone title is
            // centred at y 23.
            if (AlertDialog.visible) {
                GameCanvas.drawTitleFrame(GameCanvas.screenCenterX - BitmapFont.outlineFont.measureWidth(r) / 2 - 10, 30, g, false);
                BitmapFont.outlineFont.drawText(g, r, GameCanvas.screenCenterX + 5, 23, 2);
            } else if (AlertDialog.subtitle != null) {
                BitmapFont.outlineFont.drawText(g, r, GameCanvas.screenCenterX, 18, 2);
                BitmapFont.iconFont.drawText(g, AlertDialog.subtitle, GameCanvas.screenCenterX, 32, 2);
            } else {
                BitmapFont.outlineFont.drawText(g, r, GameCanvas.screenCenterX, 23, 2);
            }
        }
    }

    public static void showDefault() {
        show(EncodedStrings.defaultAlert, null, 5000);
        AlertDialog.visible = true;
    }
}
