/*
 * Abstract base for game objects that update and draw themselves, with static shared vectors for
 * queues, effects and the list of live actors.
 */
package game.core;

public abstract class Actor {
   public static SyncVector effects;
   public static SyncVector updateQueue;
   public static SyncVector drawQueue;
   public static SyncVector allActors = new SyncVector();

   public abstract void update();

   public abstract void draw(Graphics2 painter);

   static {
	   updateQueue = new SyncVector();
	   drawQueue = new SyncVector();

	   effects = new SyncVector();
	}
}
