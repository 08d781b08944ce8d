/*
 * Ties an effect to one of the shared static sheets; sheets must be filled before any
 * construction.
 */
package game3;

public final class Effect {
  public short ticks;
  public int index;
  public Frame sheet;
  public int seconds;
  public static Frame[] sheets;

  public Effect(byte sheetId, int index, int seconds, short ticks) {
    this.sheet = sheets[sheetId];
    this.index = index;
    // The argument is in milliseconds; integer division keeps whole seconds, so 2500 stores 2.
    this.seconds = seconds / 1000;
    this.ticks = ticks;
  }
}
