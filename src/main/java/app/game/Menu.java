/*
 * Holds a titled list of Room items and the index of the selected one.
 */
package app.game;

public final class Menu {
  public String title;
  public Room[] items;
  public int selected;

}
