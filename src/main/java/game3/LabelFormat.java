/*
 * Holds the code and pattern that ValueLabel.getLabel reads to build a label.
 */
package game3;

public final class LabelFormat {
   public int code;
   public String pattern;
}
