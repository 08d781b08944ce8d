/*
 * Runs on its own thread and reads framed packets from a SocketLink's input until the link drops
 * or a read fails. It decodes each packet's type and length, XOR-decrypting them once encryption
 * is on, and reads the payload into a buffer that grows as needed. Packets of type -27 carry the
 * cipher key and switch the link to encrypted mode. Every other packet goes to the listener. When
 * the loop ends on a link still marked connected, it either calls GameUtil.startOrWait or reports
 * the disconnect, then resets the link.
 */
package game3;

import java.io.EOFException;
import java.io.IOException;

/**
 * Continuously reads packets from the server.
 */
final class MessageReader implements Runnable {
    private SocketLink connection;

    MessageReader(SocketLink connection) {
        this.connection = connection;
    }

    /**
     * The buffer doubles in size but never grows past limit. For example, with limit 10000 it goes
     * from 4096 to 8192, then straight to 10000 because 8192 is more than half the limit.
     */
    private static byte[] growBuffer(byte[] buffer, int used, int limit) {
        int size = buffer.length > limit / 2 ? limit : buffer.length * 2;
        byte[] grown = new byte[size];
        System.arraycopy(buffer, 0, grown, 0, used);
        return grown;
    }

    /**
     * Key packet layout is one length byte followed by that many key bytes. Each key byte is then
     * XORed with the already-chained byte before it. For example, {1,2,3} becomes {1,3,0}.
     */
    private void handleSpecial(Packet packet) {
        try {
            byte len = packet.getInput().readByte();
            connection.cipherKey = new byte[len];
            for (int i = 0; i < len; i++) {
                connection.cipherKey[i] = packet.getInput().readByte();
            }
            for (int i = 0; i < connection.cipherKey.length - 1; i++) {
                connection.cipherKey[i + 1] ^= connection.cipherKey[i];
            }
            // From here on, run() passes every header and payload byte through
            // SocketLink.xorWriteByte.
            connection.encrypted = true;
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void run() {
        readLoop:
        while (true) {
            try {
                if (!connection.isConnected()) {
                    break;
                }
                MessageReader reader = this;
                byte type = connection.input.readByte();
                if (connection.encrypted) {
                    type = SocketLink.xorWriteByte(connection, type);
                }
                int payloadLen;
                // Type -32 marks an extended frame: the real type byte follows, then a 4-byte
                // big-endian length.
                if (type == -32) {
                    type = connection.input.readByte();
                    if (connection.encrypted) {
                        type = SocketLink.xorWriteByte(connection, type);
                    }
                    payloadLen = (SocketLink.xorWriteByte(connection, connection.input.readByte()) & 0xFF) << 24
                            | (SocketLink.xorWriteByte(connection, connection.input.readByte()) & 0xFF) << 16
                            | (SocketLink.xorWriteByte(connection, connection.input.readByte()) & 0xFF) << 8
                            | SocketLink.xorWriteByte(connection, connection.input.readByte()) & 0xFF;
                } else if (connection.encrypted) {
                    byte hi = connection.input.readByte();
                    byte lo = connection.input.readByte();
                    payloadLen = (SocketLink.xorWriteByte(connection, hi) & 0xFF) << 8
                            | SocketLink.xorWriteByte(connection, (byte) lo) & 0xFF;
                } else {
                    payloadLen = connection.input.readUnsignedShort();
                }
                if (payloadLen < 0) {
                    throw new IOException("payload length " + payloadLen);
                }
                // The first allocation is capped at 4096 bytes, so a large declared length does
                // not allocate the whole buffer up front.
                byte[] payload = new byte[Math.min(payloadLen, 4096)];
                int read = 0;
                int total = 0;
                // A read of -1 ends the loop early, and the check below turns the short payload
                // into an EOFException.
                while (read != -1 && total < payloadLen) {
                    if (total == payload.length) {
                        payload = growBuffer(payload, total, payloadLen);
                    }
                    if ((read = reader.connection.input.read(payload, total, payload.length - total)) <= 0) {
                        continue;
                    }
                    total += read;
                    MessageReader msgReader = this;
                    msgReader.connection.pendingCount += total + 5;
                    int bytes = SocketLink.getInstance().pendingCount + SocketLink.getInstance().bytesSent;
                    // Shows the traffic count as kilobytes with one rough decimal digit. For
                    // example, 2560 bytes gives 2560/1024 = 2 and 512/102 = 5, so "2.5".
                    reader.connection.address = bytes / 1024 + "." + bytes % 1024 / 102 + "";
                }
                if (total < payloadLen) {
                    throw new EOFException();
                }
                if (reader.connection.encrypted) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = SocketLink.xorWriteByte(reader.connection, payload[i]);
                    }
                }
                Packet packet = new Packet(type, payload);
                // Listener and key-handling exceptions are swallowed so that one bad packet does
                // not stop the read loop.
                try {
                    if (packet.type != -27) {
                        connection.listener.onMessage(packet);
                        continue readLoop;
                    }
                    handleSpecial(packet);
                    continue readLoop;
                } catch (Exception ignored) {
                    continue readLoop;
                }
            } catch (Exception ignored) {
                break;
            }
        }
        // Runs only when the loop ended without the link having been marked disconnected
        // elsewhere.
        if (connection.connected) {
            if (connection.listener != null) {
                // If more than 500 ms have passed since lastActivity, the code calls
                // GameUtil.startOrWait instead of notifying the listener.
                if (System.currentTimeMillis() - connection.lastActivity > 500L) {
                    GameUtil.startOrWait();
                } else {
                    connection.listener.onDisconnect();
                }
            }
            if (connection.socket != null) {
                SocketLink.resetConnection(connection);
            }
        }
    }
}
