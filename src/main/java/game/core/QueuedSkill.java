package game.core;

public class QueuedSkill {
}
