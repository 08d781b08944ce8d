/*
 * Keeps one class-wide text value, exposed read-only through getText.
 */
package game.core;

public final class TextHolder {

    private static String text = "";

    public static String getText()
    {
       return text;
    }
}
