package app.game;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads frames from the owner's input stream for as long as the connection reports connected. Each
 * frame is a type byte, a length and that many payload bytes; once a key has been received, every
 * byte is passed through Connection.encryptFor. Frames of type -27 carry the key and are handled
 * here, and all others go to the listener. When reading stops while the owner still counts as
 * connected, the listener is told or a worker is started, and the socket is reset.
 */
final class ReadLoop implements Runnable {
    private Connection owner;

    ReadLoop(Connection owner) {
        this.owner = owner;
    }

    private static byte[] grow(byte[] buffer, int limit) {
        // Doubles the buffer until doubling would pass limit, then jumps straight to limit; e.g.
        // with limit 3000, a 1024-byte buffer grows to 2048 and then to 3000.
        int size = buffer.length <= limit / 2 ? buffer.length * 2 : limit;
        byte[] larger = new byte[size];
        System.arraycopy(buffer, 0, larger, 0, buffer.length);
        return larger;
    }

    private void readFrame(Packet packet) {
        try {
            byte keyLength = packet.getInput().readByte();
            // A negative key length leaves the cipher state unchanged.
            if (keyLength < 0) {
                return;
            }
            owner.cipherKey = new byte[keyLength];

            int i;
            for (i = 0; i < keyLength; ++i) {
                owner.cipherKey[i] = packet.getInput().readByte();
            }

            // Chains the key so byte i becomes the XOR of all received bytes 0 to i; e.g. 1, 2, 4
            // becomes 1, 3, 7.
            for (i = 0; i < owner.cipherKey.length - 1; ++i) {
                owner.cipherKey[i + 1] = (byte) (owner.cipherKey[i + 1] ^ owner.cipherKey[i]);
            }

            // Set only after the whole key has been read, so ReadLoop decodes bytes from the next
            // frame on.
            owner.encrypted = true;
        } catch (IOException e) {
        }
    }

    @Override
    public final void run() {
        try {
            while (owner.isConnected()) {
                int length = 0;
                byte frameId = owner.input.readByte();
                if (owner.encrypted) {
                    frameId = Connection.encryptFor(owner, frameId);
                }

                byte high;
                // Type byte -32 marks an extended header: the real type byte follows, then a
                // four-byte big-endian length.
                if (frameId == -32) {
                    frameId = owner.input.readByte();
                    if (owner.encrypted) {
                        frameId = Connection.encryptFor(owner, frameId);
                    }

                    length = (Connection.encryptFor(owner, owner.input.readByte()) & 255) << 24
                            | (Connection.encryptFor(owner, owner.input.readByte()) & 255) << 16
                            | (Connection.encryptFor(owner, owner.input.readByte()) & 255) << 8
                            | Connection.encryptFor(owner, owner.input.readByte()) & 255;
                } else if (owner.encrypted) {
                    // In encrypted mode the two length bytes are read separately so each can be
                    // decoded before forming the big-endian 16-bit value.
                    high = owner.input.readByte();
                    byte low = owner.input.readByte();
                    length = (Connection.encryptFor(owner, high) & 255) << 8 | Connection.encryptFor(owner, low) & 255;
                } else {
                    length = owner.input.readUnsignedShort();
                }

                // A four-byte length with its top bit set comes out negative and ends the loop.
                if (length < 0) {
                    throw new IOException("Invalid frame length");
                }

                // The buffer starts at no more than 1 KB and grows only as data actually arrives.
                byte[] payload = new byte[Math.min(length, 1024)];
                int count = 0;
                int offset = 0;

                // Stops when the stream returns -1 or the declared length is filled.
                while (count != -1 && offset < length) {
                    if (offset == payload.length) {
                        payload = grow(payload, length);
                    }
                    count = owner.input.read(payload, offset, payload.length - offset);
                    if (count > 0) {
                        offset += count;
                        owner.bytesRead += offset + 5;
                        int total = Connection.getInstance().bytesRead + Connection.getInstance().bytesWritten;
                        // Combined traffic of the shared instance in kilobytes with one rough
                        // decimal: 2560 bytes gives 2, and 512 / 102 = 5, so "2.5".
                        owner.trafficText = total / 1024 + "." + total % 1024 / 102 + "";
                    }
                }

                // A stream that ended early leaves offset short, and the EOFException ends
                // reading.
                if (offset < length) {
                    throw new EOFException();
                }

                if (owner.encrypted) {
                    for (int i = 0; i < payload.length; ++i) {
                        payload[i] = Connection.encryptFor(owner, payload[i]);
                    }
                }

                Packet packet = new Packet(frameId, payload);

                // Handler failures are swallowed so one bad packet doesn't end the read loop.
                try {
                    if (packet.type == -27) {
                        this.readFrame(packet);
                    } else {
                        owner.listener.onMessage(packet);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // A drop more than 500 ms after connecting starts Delay's worker; an earlier one notifies
        // the listener directly.
        if (owner.connected) {
            if (owner.listener != null) {
                if (System.currentTimeMillis() - owner.connectTime > 500L) {
                    AppSettings listener = owner.listener;
                    Delay.tryStartWorker();
                } else {
                    owner.listener.onDisconnect();
                }
            }

            if (owner.socket != null) {
                Connection.resetConnection(owner);
            }
        }

    }
}
