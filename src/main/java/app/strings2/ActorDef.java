/*
 * Plain data record for one actor: its image id, names, label, kind byte and ability slots.
 */
package app.strings2;

public final class ActorDef {
    public int imageId, pattern, frameCount;
    public String[] names;
    public String label;
    public byte kind;
    public AbilitySlot[] abilities;
}
