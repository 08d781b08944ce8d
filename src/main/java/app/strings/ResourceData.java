/*
 * Wraps a raw byte array in the public data field.
 */
package app.strings;

public final class ResourceData {
    public byte[] data;

    public ResourceData() {
        new SyncVector();
        new SyncVector();
    }
}
