/*
 * Plain holder pairing a Cooldown with its delay in milliseconds.
 */
package game.core;

/** A skill waiting in the local player's queue, used again after its delay. */
public final class QueuedSkill {
    public Cooldown skill;
    public long delayMs;
}
