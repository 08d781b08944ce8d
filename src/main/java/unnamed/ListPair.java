package unnamed;

public final class ListPair
{

    public SyncVector keys = new SyncVector();
    public SyncVector values = new SyncVector();

    /**
     * Create a new pair
     *
     * @param keys key vector
     * @param values value vector
     */
    public ListPair(SyncVector keys, SyncVector values)
    {
        this.keys = keys;
        this.values = values;
    }
}
