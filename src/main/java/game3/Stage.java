/*
 * Plain stage record; Skill.draw passes its id to Renderer.drawFrameAt.
 */
package game3;

public final class Stage {
   public int id;
   public byte kind;
   public Skill[] cooldowns;
   public int flags;
   public int variant;
   public String title;
   public String[] names;
}
