/*
 * Bundles two parallel vectors, keys and values, both replaced by the constructor's arguments.
 */
package game.core;

public final class KeyValueList {

    public SyncVector keys = new SyncVector();

    public SyncVector values;

    public KeyValueList(SyncVector keys, SyncVector values) {
        this.values = new SyncVector();
        this.keys = keys;
        this.values = values;
    }
}
