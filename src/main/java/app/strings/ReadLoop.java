/*
 * Reads framed packets from the connection until it disconnects, undoing the stream cipher once
 * that is switched on. Each packet goes to the handler, except type -27, which installs the cipher
 * key. A frame is a type byte and a 16-bit length, or, after the marker -32, a real type byte and
 * a 32-bit length. When the loop ends while the connection is still marked connected, the handler
 * or GameUtil is notified and the socket state is reset.
 */
package app.strings;

import java.io.EOFException;
import java.io.IOException;

final class ReadLoop implements Runnable {

    private ServerConnection owner;

    ReadLoop(ServerConnection connection) {
        this.owner = connection;
    }

    /**
     * The buffer doubles when the remaining need is larger than the current size, and otherwise
     * jumps to the exact length. For a 4096-byte buffer, length 10000 gives 8192 and then 10000,
     * while length 6000 gives 6000 at once. Only the first used bytes are copied.
     */
    private static byte[] grow(byte[] data, int used, int length) {
        int size = length - data.length > data.length ? data.length * 2 : length;
        byte[] grown = new byte[size];
        System.arraycopy(data, 0, grown, 0, used);
        return grown;
    }

    /**
     * Reads a length byte and that many key bytes, then folds each byte with its predecessor, so
     * {a, b, c} becomes {a, a^b, a^b^c}. The encrypted flag applies to frames read after this
     * packet.
     */
    private void readKeyPacket(DataPacket packet) {
        try {
            byte length = packet.getInput().readByte();
            owner.cipherKey = new byte[length];
            for (int i = 0; i < length; i++) {
                owner.cipherKey[i] = packet.getInput().readByte();
            }
            for (int i = 0; i < owner.cipherKey.length - 1; i++) {
                owner.cipherKey[i + 1] = (byte) (owner.cipherKey[i + 1] ^ owner.cipherKey[i]);
            }
            owner.encrypted = true;
        } catch (IOException ignore) {
        }
    }

    @Override
    public final void run() {
        try {
            while (owner.isConnected()) {
                ReadLoop loop = this;
                byte type = owner.input.readByte();
                if (owner.encrypted) {
                    type = ServerConnection.xorNextFor(owner, type);
                }
                int length;
                if (type == -32) {
                    type = owner.input.readByte();
                    if (owner.encrypted) {
                        type = ServerConnection.xorNextFor(owner, type);
                    }
                    int b0 = ServerConnection.xorNextFor(owner, owner.input.readByte()) & 0xff;
                    int b1 = ServerConnection.xorNextFor(owner, owner.input.readByte()) & 0xff;
                    int b2 = ServerConnection.xorNextFor(owner, owner.input.readByte()) & 0xff;
                    int b3 = ServerConnection.xorNextFor(owner, owner.input.readByte()) & 0xff;
                    // The length is assembled big-endian, so a value with the top bit set comes
                    // out negative and is rejected below.
                    length = b0 << 24 | b1 << 16 | b2 << 8 | b3;
                } else if (owner.encrypted) {
                    int b0 = owner.input.readByte();
                    int b1 = owner.input.readByte();
                    length = ServerConnection.xorNextFor(owner, (byte) b0) & 0xff;
                    length = length << 8 | (ServerConnection.xorNextFor(owner, (byte) b1) & 0xff);
                } else {
                    length = owner.input.readUnsignedShort();
                }
                if (length < 0) {
                    throw new IOException();
                }
                // The first allocation is at most 4096 bytes and grows only as data arrives, so a
                // large declared length is not allocated up front.
                byte[] data = new byte[Math.min(length, 4096)];
                int read = 0;
                int result = 0;
                while (result != -1 && read < length) {
                    if (read == data.length) {
                        data = grow(data, read, length);
                    }
                    result = loop.owner.input.read(data, read, data.length - read);
                    if (result > 0) {
                        read += result;
                        ServerConnection connection = loop.owner;
                        // Each chunk adds the running total plus 5 to the counter. The sum with
                        // bytesSent is shown as kilobytes and tenths, e.g. 2150 gives 2.1
                        // (2150/1024 = 2, 102/102 = 1).
                        connection.retryCount += read + 5;
                        connection = ServerConnection.getInstance();
                        int total = connection.retryCount + ServerConnection.getInstance().bytesSent;
                        loop.owner.address = (total / 1024) + "." + (total % 1024 / 102) + "";
                    }
                }
                if (read < length) {
                    throw new EOFException();
                }
                // The payload is decrypted byte by byte only after the whole frame has been read.
                if (loop.owner.encrypted) {
                    for (int i = 0; i < data.length; i++) {
                        data[i] = ServerConnection.xorNextFor(loop.owner, data[i]);
                    }
                }
                DataPacket packet = new DataPacket(type, data);
                // Exceptions from one packet's handling are dropped, so the loop goes on to the
                // next frame.
                try {
                    if (packet.type == -27) {
                        readKeyPacket(packet);
                    } else {
                        owner.handler.handlePacket(packet);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
        // Shutdown notifies anyone only while connected is still true. If more than 500 ms have
        // passed since timestamp, GameUtil.startOrCancel is called; otherwise the handler's
        // onDisconnected is called.
        if (owner.connected) {
            if (owner.handler != null) {
                if (System.currentTimeMillis() - owner.timestamp > 500L) {
                    Assets assets = owner.handler;
                    GameUtil.startOrCancel();
                } else {
                    owner.handler.onDisconnected();
                }
            }
            if (owner.socket != null) {
                ServerConnection.resetState(owner);
            }
        }
    }
}
