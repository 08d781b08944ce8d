/*
 * Supplies text through getText, which returns a private static field set to the empty string.
 */
package app.game;

public final class TextHolder {

    private static String emptyText = "";

    public static String getText() {
        return emptyText;
    }
}
