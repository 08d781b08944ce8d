/*
 * Holds a text with a short x and y position and a visited flag that starts false.
 */
package game.core;

public final class TextPair {
  public String text;

  public short posX;

  public short posY;

  public boolean visited;

  public TextPair(String text, short posX, short posY) {
    this.visited = false;
    this.posX = posX;
    this.posY = posY;
    this.text = text;
  }
}
