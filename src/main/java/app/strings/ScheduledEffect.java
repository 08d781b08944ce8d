package app.strings;

/** A template reference with a value, a duration in seconds and a power. */
public final class ScheduledEffect {
    public PacketHeader template;
    public int value;
    public int duration;
    public short power;

    public static PacketHeader[] templates;

    public ScheduledEffect(byte id, int value, int durationMs, short power) {
        this.template = templates[id];
        this.value = value;
        this.duration = durationMs / 1000;
        this.power = power;
    }
}
