/*
 * Holds one static label string, initially empty, returned by getLabel.
 */
package app.strings;

public final class LabelHolder {

    private static String label = "";

    public static String getLabel() {
        return label;
    }

}
