/*
 * Plain record of a bonus code, its "#" text template and a category number, all read by Bonus.
 */
package game3;

public final class BonusType {
    public int code;
    public String unit;
    public int category;
}
