/*
 * Plain data record that pairs a numeric type code with its name text.
 */
package app.strings;

public final class ItemType {
	public int code;
	public String name;
}
