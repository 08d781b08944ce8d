/*
 * Wraps one public byte array, bytes; no other state is kept.
 */
package app.game;

public final class ByteBuffer2 {
    public byte[] bytes;

    public ByteBuffer2() {
        super();
        new SyncVector();
        new SyncVector();
    }
}
