package game.core;

/** A skill: its id (also its icon), its kind (1, 3: aimed at a target; 2: cast at once; 4: revive), its levels. */
public final class Stage {
    public int timeLeft;
    public int rowCount;
    public int skillId;
    public byte skillType;
    public Cooldown[] cooldowns;
    public String[] labels;
    public String title;
}
