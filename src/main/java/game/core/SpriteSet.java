package game.core;

public final class SpriteSet
{
  public int id;
  public String name;
  public Stage[] parts;
}
