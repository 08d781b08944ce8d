/*
 * Holds a names vector and a values vector, keeping the references passed to the constructor.
 */
package app.strings;

public final class ListPair
{
    public SyncVector values;
    public SyncVector names;
    
    public ListPair(final SyncVector names, final SyncVector values) {
        this.names = new SyncVector();
        this.values = new SyncVector();
        this.names = names;
        this.values = values;
    }
}
