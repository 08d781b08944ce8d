/*
 * Pairs a PacketHeader from the static table with a delay, a kind and a duration. The constructor
 * truncates millis to whole seconds, so 2500 gives 2.
 */
package app.game;

public final class Effect {
    public short kind;
    public static PacketHeader[] table;
    public PacketHeader data;
    public int seconds;
    public int delay;

    public Effect(byte index, int delay, int millis, short kind) {
        super();
        this.data = Effect.table[index];
        this.delay = delay;
        this.seconds = millis / 1000;
        this.kind = kind;
    }
}
