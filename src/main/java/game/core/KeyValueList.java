package game.core;

public final class KeyValueList {

    public ObjectList keys = new ObjectList();

    public ObjectList values;

    public KeyValueList(ObjectList keys, ObjectList values) {
        this.values = new ObjectList();
        this.keys = keys;
        this.values = values;
    }
}
