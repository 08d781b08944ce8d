/*
 * Integer x, y, z triple; the two-argument constructor leaves z at 0.
 */
package app.game;

public final class Vec3 {
  public int x;
  public int y;
  public int z;

  public Vec3(int ax, int ay, int az, int aw) {
    x = ax;
    y = ay;
    z = az;
  }

  public Vec3(int ax, int ay) {
    x = ax;
    y = ay;
  }
}
