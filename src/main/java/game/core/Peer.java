/*
 * Plain data holder with public fields and no behavior of its own.
 */
package game.core;

/** A member of the local player's party: the member's id and name, and the member's character when it is on the map. */
public class Peer {
    public int playerId;
    public String name;
    public Player player;
}
