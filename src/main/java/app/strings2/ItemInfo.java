/*
 * Plain data record pairing an item name template with a numeric type, both read by ItemLabel.
 */
package app.strings2;

public final class ItemInfo {
    public String name;
    public int type;
}
