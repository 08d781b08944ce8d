/*
 * Plain record of a placed object, holding its type, position, label, tooltip, count and value,
 * each assigned directly from the constructor arguments.
 */
package game3;

public final class ObjectDef {
	public int x;
	public int y;
	public int type;
	public int count;
	public String label;
	public int value;
	public String tooltip;

	public ObjectDef(byte objectType, int posX, int posY, String labelText, String tooltipText, int objectCount, int objectValue) {
		x = posX;
		y = posY;
		type = objectType;
		label = labelText;
		tooltip = tooltipText;
		count = objectCount;
		value = objectValue;
	}
}
