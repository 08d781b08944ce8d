package app.strings;

/**
 * Plain data record holding two Stats arrays and a count.
 */
public final class StatTable {
	public Stats[] primary;
	public Stats[] secondary;
	public int count;
}
