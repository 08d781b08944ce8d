package game.core;

public final class Stage {
    public int timeLeft;
    public int rowCount;
    public int mapId;
    public byte difficulty;
    public Cooldown[] cooldowns;
    public String[] labels;
    public String title;
}
