/*
 * Exposes one static text field through its read-only getText accessor.
 */
package app.strings2;

public final class TextHolder {

        private static String text = "";

        public static String getText() {
                return text;
        }
}
