package app.strings2;

public final class LabelRecord {
	public short posX;

	public short posY;

	public String label;

	public boolean visible = false;

	public LabelRecord(String label, short posX, short posY) {
		this.posX  = posX;
		this.posY  = posY;
		this.label = label;
	}
}
