/*
 * Immutable-in-practice description shared by every Card built on it. It records an id, a display
 * title, a state code that Card's predicates test, a group, a tier used for Card's slot counts, a
 * cost and an unlocked flag.
 */
package game3;

public final class CardDef {
    public short id;
    public String title;
    public byte state;
    public byte group;
    public short maxValue;
    public String description;
    public byte tier;
    public short cost;
    public boolean unlocked;

    /**
     * Parameter names differ from the fields they fill: priority goes to tier and level goes to
     * maxValue. The id is appended to the title, so "Sword" with id 12 becomes "Sword (12)".
     */
    public CardDef(short defId, byte state, byte group, String title, String description, byte priority, short cost, short level, boolean unlocked) {
        this.id = defId;
        this.state = state;
        this.group = group;
        this.title = title + " (" + this.id + ")";
        this.description = description;
        this.tier = priority;
        this.cost = cost;
        this.maxValue = level;
        this.unlocked = unlocked;
    }

    /**
     * Inclusive range: states 23, 24 and 25.
     */
    public final boolean isStateRange23To25() {
        return state >= 23 && state <= 25;
    }

    public final boolean isBasicState() {
        return state >= 0 && state <= 15;
    }
}
