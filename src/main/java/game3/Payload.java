/*
 * Holder for a raw byte array in its public data field.
 */
package game3;

public final class Payload {

    public Payload() {
        new SyncVector();
        new SyncVector();
    }

    public byte data[];
}
