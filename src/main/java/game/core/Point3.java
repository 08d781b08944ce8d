/*
 * Holds integer x, y and z; the four-argument constructor sets them from its first three arguments
 * and ignores the fourth, while the two-argument one leaves z at 0.
 */
package game.core;

public final class Point3
{
  public int posZ;
  public int posY;
  public int posX;
  
  public Point3(final int tileZ, final int screenX, final int worldZ, final int worldX) {
    this.posX = tileZ;
    this.posY = screenX;
    this.posZ = worldZ;
  }
  
  public Point3(final int posX, final int posY) {
    this.posX = posX;
    this.posY = posY;
  }
}
