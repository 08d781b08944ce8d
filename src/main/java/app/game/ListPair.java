/*
 * Holds the keys and values vectors the caller passes in; the fresh vectors made in the
 * constructor are replaced at once, so the pair shares the caller's vectors.
 */
package app.game;

public final class ListPair {
    public SyncVector keys;
    public SyncVector values;

    public ListPair(SyncVector keys, SyncVector values) {
        this.keys = new SyncVector();
        this.values = new SyncVector();

        this.keys = keys;
        this.values = values;
    }
}
