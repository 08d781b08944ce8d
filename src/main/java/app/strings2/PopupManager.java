/*
 * Shows one small panel near the top with a title and an optional subtitle, kept in static state.
 * show ignores a null title. showStatus and showResult set finished, which draws an indicator
 * beside a single line. An override text from GameState replaces the title, and clear hides the
 * panel and resets everything.
 */
package app.strings2;

public final class PopupManager {
    private static String title;
    private static String subtitle;
    public static int timer;
    public static boolean finished;
    static boolean visible;

    public static void show(String title, String subtitle, int delay) {
        if (title != null) {
            visible = true;
            PopupManager.title=title;
            PopupManager.subtitle=subtitle;
            PopupManager.timer=delay;
        }
    }

    public static void showStatus() {
        String msg = StringTable.statusMessage;
        PopupManager.show(msg, null, 5000);
        finished = true;
    }

    public static void showResult(String msg) {
        PopupManager.show(msg, null, 5000);
        finished = true;
    }

    public static void render(ScaledGraphics g) {
        String text = title;
        if (GameState.popupOverride != null) text = GameState.popupOverride;
        // The panel stays hidden while finished and timer is above 4990, so a 5000-delay status or
        // result appears only once code elsewhere lowers timer.
        if (visible && !(finished && timer > 4990) && !GameOverlay.suppressPopups) {
            int x = Actions.halfWidth, y = 10;
            Background.drawPanel(x - 64, y, 128, 40, g);
            if (finished) {
                int tw = BitmapFont.Condensed.measureWidth(text);
                int iconX = x - tw / 2 - 10;
                Actions.drawIndicator(iconX, y + 20, g, false);
                BitmapFont.Condensed.drawText(g, text, x + 5, y + 13, 2);
            } else if (subtitle != null) {
                BitmapFont.Condensed.drawText(g, text, x, y + 8, 2);
                BitmapFont.Light.drawText(g, subtitle, x, y + 22, 2);
            } else {
                BitmapFont.Condensed.drawText(g, text, x, y + 13, 2);
            }
        }
    }

    public static void clear() {
        finished = false;
        title = "";
        subtitle = null;
        timer = 0;
        visible = false;
    }
}
