package app.strings;

/**
 * Plain data record of numeric attributes such as gold, attack, health, range and level.
 */
public final class Stats {
	public int ordinal;
	public int gold;
	public int attack;
	public int defense;
	public int health;
	public int maxHealth;
	public int intelligence;
	public int armor;
	public int fireRate;
	public int range;
	public int jumpPower;
	public int width;
	public int level;
}
