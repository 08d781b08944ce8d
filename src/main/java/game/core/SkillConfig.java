package game.core;

public class SkillConfig {
}
