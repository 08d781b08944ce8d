package game.core;

/** An NPC standing on the map; the menus of all NPCs by NPC id. */
public final class Command2 {
    public static Chunk[] menus = new Chunk[0];

    public Player target;
    public int x;
    public int y;
}
