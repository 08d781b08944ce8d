/*
 * Provides split, replace, number grouping, bounded random ids and h:mm:ss formatting on top of
 * CLDC's String, StringBuffer, Vector and Random. split and replace share the same indexOf scan,
 * and makeId draws from one Random shared by all callers.
 */
package game.core;

import java.util.Random;
import java.util.Vector;

/** String helpers that CLDC lacks. */
public final class StringUtil {
    private static Random random = new Random();

    /** The parts of the text between the separators; empty parts are kept. */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // An empty separator skips the scan and returns the whole text as one part. Splitting
        // "a,,b" on "," gives "a", "" and "b"; ",a," gives "", "a" and "".
        if (separator.length() > 0) {
            while ((at = text.indexOf(separator, start)) >= 0) {
                parts.addElement(text.substring(start, at));
                start = at + separator.length();
            }
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The text with every occurrence of the pattern replaced. */
    public static String replace(String text, String pattern, String value) {
        // Without this guard indexOf("") would match at the same position every time and the loop
        // would never advance.
        if (pattern.length() == 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int at;
        while ((at = text.indexOf(pattern, start)) >= 0) {
            sb.append(text.substring(start, at)).append(value);
            start = at + pattern.length();
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    /** A number written with a dot between groups of three digits; other text comes back trimmed. */
    public static String normalize(String text) {
        String s = text.trim();
        int first = s.startsWith("-") ? 1 : 0;
        // A lone "-" or an empty text comes back as is; a non-digit after the optional sign also
        // returns the trimmed text, so "12a" stays "12a".
        if (s.length() <= first) {
            return s;
        }
        for (int i = first; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return s;
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = first; i < s.length(); i++) {
            // A dot goes before each digit that starts a group of three counted from the right. In
            // 1234567, positions 1 and 4 leave 6 and 3 digits, giving 1.234.567; -1234 gives
            // -1.234.
            if (i > first && (s.length() - i) % 3 == 0) {
                sb.append('.');
            }
            sb.append(s.charAt(i));
        }
        return (first == 1 ? "-" : "") + sb.toString();
    }

    /** A random id between the two bounds, both included. */
    public static int makeId(int from, int to) {
        int low = Math.min(from, to);
        int high = Math.max(from, to);
        // nextInt() % n lies between -(n-1) and n-1, so its absolute value is 0..n-1, and
        // makeId(5, 3) gives 3, 4 or 5. high - low + 1 must stay a positive int.
        return low + Math.abs(random.nextInt() % (high - low + 1));
    }

    /** Seconds as h:mm:ss. */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // 3725 seconds gives 1, 2 and 5, shown as 1:02:05. Hours are neither padded nor wrapped,
        // so 90000 gives 25:00:00.
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
    }
}
