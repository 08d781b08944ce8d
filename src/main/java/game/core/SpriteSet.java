package game.core;

public final class SpriteSet
{
  public int id;
  public String name;
  public Stage[] parts;
  // tile numbers of the pointer frames, one per direction
  public int[] frames;
}
