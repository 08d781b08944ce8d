/*
 * Keeps one shared socket connection and writes framed packets to it: a type byte, a two-byte
 * length and the payload, XOR-masked with cipherKey once encrypted is set. Other classes in the
 * package drive it through the static accessors, which read and replace the output stream, send
 * buffer and pump and forward to writePacket, resetState and the key cursor. connect records a
 * SocketConnectTask thread, enqueue adds packets to a send buffer, and shutdown or resetConnection
 * clear the key, flags and buffer, close the socket and streams and interrupt the worker threads.
 */
package game3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class SocketLink {
    
    private boolean ready = false;
    /**
     * Created in the constructor around this link; getOutbox returns it and enqueue reaches the
     * send buffer through its owner field.
     */
    private final MessagePump owner;
    public Thread connectThread;
    public Thread receiveThread;
    public Thread monitorThread;
    private DataOutputStream output;
    public DataInputStream input;
    public SocketConnection socket;
    public boolean connected;
    public boolean connecting;
    public ImageDecoder listener;
    /**
     * Null until set elsewhere; the XOR helpers index it directly, so it has to hold a key
     * whenever encrypted is true.
     */
    public byte[] cipherKey;
    public int pendingCount;
    public Thread watchdogThread;
    boolean encrypted;
    long timestamp;
    /**
     * Cursors into cipherKey: writePacket masks through readKeyPos and xorWriteByte advances
     * writeKeyPos, so each steps through the key separately; resetState puts both back to 0.
     */
    private byte readKeyPos;
    private byte writeKeyPos;
    private ObjectList sendBuffer;
    public static boolean logEnabled;
    protected static SocketLink instance;
    /**
     * Grows by 5 for each empty packet and by 5 plus the payload length for the others.
     */
    public int bytesSent;
    public String address;
    private static String logTag;

    static {
        // Runs before the instance is built, so logTag is set before any packet can be written.
        initStrings();
        instance = new SocketLink();
    }

    public SocketLink() {
        this.owner = new MessagePump(this);
        cipherKey = null;
        address = "";
    }

    /**
     * Package-level static helpers let other classes swap the stream, the buffer and the pump that
     * this instance holds privately.
     */
    static void setOutput(SocketLink link, DataOutputStream stream) {
        link.output = stream;
    }

    private static void initStrings() {
        byte[] tmp1 = new byte[]{};
        logTag = decodeString(tmp1);
    }

    /**
     * Stops the logger first, then drops the connection and all its threads through resetState.
     */
    public final void shutdown() {
        Logger2.instance.stop();
        resetState();
    }

    static ObjectList getSendBuffer(SocketLink link) {
        return link.sendBuffer;
    }

    public static SocketLink getInstance() {
        return instance;
    }

    static void setSendBuffer(SocketLink link, ObjectList list) {
        link.sendBuffer = list;
    }

    static void resetConnection(SocketLink link) {
        link.resetState();
    }

    // Decodes an obfuscated string literal; the last two bytes hold a checksum of the decoded text.
    private static String decodeString(byte[] encoded) {
        int outLen = encoded.length - 2;
        byte[] decoded = new byte[outLen];
        byte[] mask = new byte[]{(byte)245, (byte)173, (byte)46, (byte)191, (byte)109, (byte)226, (byte)129, (byte)32, (byte)173, (byte)194, (byte)15, (byte)0, (byte)22, (byte)36, (byte)208, (byte)31};
        for (int i = 0; i < outLen; i++) {
            // Each output byte is the input byte XORed with i*13 and with the mask entry at
            // (7i+3)&15, minus the mask entry at i&15.
            decoded[i] = (byte)(((encoded[i] & 255) ^ ((i * 13) & 255) ^ (mask[((i * 7) + 3) & 15] & 255)) - (mask[i & 15] & 255));
        }
        int checksum = 0;
        for (int i = 0; i < outLen; i++) {
            checksum = ((checksum * 31) + (decoded[i] & 255)) & 65535;
        }
        // The checksum is a rolling hash*31 + byte kept to 16 bits, compared with the last two
        // bytes read big-endian; a mismatch or an encoding failure yields "".
        if (checksum != (((encoded[outLen] & 255) << 8) | (encoded[outLen + 1] & 255))) {
            return "";
        }
        try {
            return new String(decoded, 0, outLen, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Writes type, length and payload; all three are XOR-masked once encryption is on,
    // except the length of packets of type -31.
    private synchronized void writePacket(PacketBuffer packet) {
        // Synchronized so frames from two threads cannot interleave on the stream or both move
        // readKeyPos at once.
        byte[] payload = packet.toByteArray();
        // An IOException anywhere in the frame is swallowed, so the caller never learns that a
        // packet was lost.
        try {
            if (this.encrypted) {
                byte b = xorReadByte(packet.type);
                output.writeByte(b);
            } else {
                output.writeByte(packet.type);
            }
            new StringBuffer(logTag).append(packet.type);

            // A null payload goes out as a zero length with no body.
            if (payload == null) {
                output.writeShort(0);
                bytesSent += 5;
            } else {
                int payloadLen = payload.length;
                if (packet.type != -31 && this.encrypted) {
                    byte hi = xorReadByte((byte)(payloadLen >> 8));
                    output.writeByte(hi);
                    byte lo = xorReadByte((byte)payloadLen);
                    output.writeByte(lo);
                } else {
                    output.writeShort(payloadLen);
                }
                // Each masked byte moves the cursor one step: a frame with a masked type, a masked
                // length and 3 payload bytes uses 6 key bytes.
                if (this.encrypted) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = xorReadByte(payload[i]);
                    }
                }
                output.write(payload);
                bytesSent += 5 + payload.length;
            }
            output.flush();
        } catch (IOException e) {
        }
    }

    static MessagePump getOutbox(SocketLink link) {
        return link.owner;
    }

    static void sendPacket(SocketLink link, PacketBuffer packet) {
        link.writePacket(packet);
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final void connect(String targetAddr) {
        // Returns at once while a connection is up or being made, so a repeated call cannot start
        // a second attempt.
        if (connected || connecting) {
            return;
        }
        // Clearing encrypted means the first frames go out unmasked until encryption is turned on
        // again.
        this.encrypted = false;
        this.socket = null;
        this.connectThread = new Thread(new SocketConnectTask(this, targetAddr));
        ThreadStarter.startDispatcher();
    }

    /**
     * Adds the packet to the buffer without writing it.
     */
    public final void enqueue(PacketBuffer packet) {
        owner.owner.sendBuffer.addElement(packet);
    }

    private void resetState() {
        cipherKey = null;
        writeKeyPos = 0;
        readKeyPos = 0;
        encrypted = false;
        connected = false;
        connecting = false;
        sendBuffer.removeAllElements();
        // Any exception while closing or interrupting skips the steps after it, and the error is
        // not reported.
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (receiveThread != null) {
                if (receiveThread.isAlive()) {
                    receiveThread.interrupt();
                }
                receiveThread = null;
            }
            if (watchdogThread != null) {
                if (watchdogThread.isAlive()) {
                    watchdogThread.interrupt();
                }
                watchdogThread = null;
            }
            if (connectThread != null) {
                if (connectThread.isAlive()) {
                    connectThread.interrupt();
                }
                connectThread = null;
            }
            if (monitorThread != null) {
                if (monitorThread.isAlive()) {
                    monitorThread.interrupt();
                }
                monitorThread = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    // XORs one byte with the next key byte, wrapping around the key.
    private byte xorReadByte(byte b) {
        // With a 4-byte key and readKeyPos 3, this returns key[3] ^ b and the cursor goes to 4,
        // then wraps to 0.
        byte result = (byte)((cipherKey[readKeyPos++] & 255) ^ (b & 255));
        if (readKeyPos >= cipherKey.length) {
            readKeyPos = (byte)(readKeyPos % cipherKey.length);
        }
        return result;
    }

    public final void setListener(ImageDecoder decoder) {
        this.listener = decoder;
    }

    static byte xorWriteByte(SocketLink link, byte b) {
        // Same masking as xorReadByte but driven by writeKeyPos.
        byte result = (byte)((link.cipherKey[link.writeKeyPos++] & 255) ^ (b & 255));
        if (link.writeKeyPos >= link.cipherKey.length) {
            link.writeKeyPos = (byte)(link.writeKeyPos % link.cipherKey.length);
        }
        return result;
    }
}
