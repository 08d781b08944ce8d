/*
 * Holds one static string, empty by default, exposed through a read-only getter.
 */
package unnamed;

public final class DefaultText {

    private static String defaultText = "";

    public static String getDefaultText() {
        return defaultText;
    }
}
