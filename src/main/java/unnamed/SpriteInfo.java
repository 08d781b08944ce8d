/*
 * Holds an entry's type, coordinates, title, description, level and cost, each copied from the
 * constructor arguments as given.
 */
package unnamed;

public final class SpriteInfo {
    public int posX;
    public int posY;
    public int type;
    public String title;
    public String description;
    public int level;
    public int cost;

    public SpriteInfo(byte type, int posX, int posY, String title, String description, int level, int cost) {
        this.posX = posX;
        this.posY = posY;
        // The type arrives as a byte and widens to int, keeping its sign.
        this.type = type;
        this.title = title;
        this.description = description;
        this.level = level;
        this.cost = cost;
    }
}
