package game3;

public final class NameRecord {
    public String name;
    public short x;
    public short y;
    public boolean selected = false;

    public NameRecord(String name, short x, short y) {
        this.x = x;
        this.y = y;
        this.name = name;
    }
}
