package unnamed;

public final class LabelledByte
{

    /**
     * Text label
     */
    public String name;
    /**
     * Byte code
     */
    public byte code;

    /**
     * Create a new name-byte pair
     *
     * @param name text label
     * @param code byte code
     */
    public LabelledByte(String name, byte code)
    {
        this.name = name;
        this.code = code;
    }
}
