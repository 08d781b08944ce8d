/*
 * Pairs an entry of the static sheets table, which must be filled beforehand, with a start, a
 * delay and a duration in whole seconds: 2500 ms gives 2.
 */
package game.core;

public final class Effect2 {
   public short delay;
   public static RecordFields[] sheets;
   public RecordFields sheet;
   public int duration;
   public int start;

   public Effect2(byte sheetIndex, int start, int durationMs, short delay) {
      this.sheet = sheets[sheetIndex];
      this.start = start;
      this.duration = durationMs / 1000;
      this.delay = delay;
   }
}
